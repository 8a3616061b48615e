/*
 * Holds a single static listener, initially a no-op, that display rule changes are sent to;
 * whoever sets it replaces any earlier listener.
 */
package com.quadarix.core;

/**
 * Where a display rule reports that one of its values was set. The map control that is shown
 * listens here to draw the change; with no map control the report goes nowhere.
 */
final class DisplayRuleEvents
{
    static MPReadyListener ruleChangedListener = () -> {
    };

    private DisplayRuleEvents()
    {
    }
}
