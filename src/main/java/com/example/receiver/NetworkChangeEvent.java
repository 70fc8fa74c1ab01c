/*
 * Holds a connectivity flag; the network receiver posts it alongside the update event.
 */
package com.example.receiver;

public class NetworkChangeEvent {
    public boolean isConnected;

    public NetworkChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
