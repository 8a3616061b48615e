/*
 * Returns a random version 4 UUID in its 36-character hyphenated text form.
 */
package com.quadarix.core;

import java.util.UUID;

/**
 * Makes ids for objects made on the device, such as locations an app builds.
 */
final class IdGenerator
{
    private IdGenerator()
    {
    }

    /**
     * @return a random UUID, as text
     */
    static String generateId()
    {
        return UUID.randomUUID().toString();
    }
}
