/*
 * Records an event with its domain, its creation time and string parameters kept in order. An
 * entry is built by create followed by chained addParameter calls.
 */
package com.quadarix.log.model;

import com.quadarix.log.enums.Event;
import com.quadarix.log.enums.LogDomain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One logged event: its domain, its name, when it happened and its parameters.
 */
public class LogEvent
{
    final LogDomain domain;
    final Event event;
    final long timestamp;
    /**
     * Insertion-ordered, so toString lists the parameters in the order they were added; adding a
     * name again overwrites its value in place.
     */
    final Map<String, String> parameters = new LinkedHashMap<>();

    private LogEvent( LogDomain domain, Event event )
    {
        this.domain = domain;
        this.event = event;
        // Stamped in epoch milliseconds when the event is created, not when it is logged.
        this.timestamp = System.currentTimeMillis();
    }

    public static LogEvent create( LogDomain domain, Event event )
    {
        return new LogEvent( domain, event );
    }

    /**
     * Adds a parameter; returns this event, so calls can be chained.
     */
    public LogEvent addParameter( String name, String value )
    {
        parameters.put( name, value );
        return this;
    }

    /**
     * For example "Search SearchPerformed {parameters_used=categories:food,query:room}".
     */
    @Override
    public String toString()
    {
        return domain + " " + event + " " + parameters;
    }
}
