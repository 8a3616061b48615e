/*
 * Adds nothing to ThreadManager; its static calls run ThreadManager's methods unchanged.
 */
package com.quadarix.core;

/**
 * The name the Java files of the SDK use for {@link ThreadManager}.
 */
final class TaskRunner extends ThreadManager
{
    private TaskRunner()
    {
    }
}
