package com.lannelio.fplan.ui

/**
 * Listener interface for messages sent from the web content
 */
public interface ILanneLioMessageListener {

    /**
     * Called when a message is received from the JavaScript layer of the webpage.
     *
     * @param message The contents (as a String) of the message
     */
    public fun messageDidReceive(message: String)
}
