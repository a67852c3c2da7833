/*
 * Immutable carrier of a title and a message for a failed settings check. Both are set once in the
 * constructor and read through getters.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus when the settings fail a check.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
