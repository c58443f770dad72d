// Stand-in for the Fyber SDK's RequestError: why a request could not be made.
package com.fyber.requesters;

public enum RequestError {
    DEVICE_NOT_CONNECTED("The device is not connected to the internet");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
