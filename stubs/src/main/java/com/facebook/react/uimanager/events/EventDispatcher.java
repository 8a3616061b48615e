// Stand-in for React Native's EventDispatcher: with no JS engine here, each event that a view
// dispatches is printed, one line each, where JavaScript would receive it.
package com.facebook.react.uimanager.events;

public class EventDispatcher {
  public void dispatchEvent(Event event) {
    System.out.println("event " + event.getViewTag() + " " + event.getEventName() + " " + event.getEventData());
  }
}
