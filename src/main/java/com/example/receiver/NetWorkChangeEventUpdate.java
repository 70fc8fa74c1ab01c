/*
 * Holds a connectivity flag that the network receiver posts as an event.
 */
package com.example.receiver;

public class NetWorkChangeEventUpdate {
    public boolean isConnected;

    public NetWorkChangeEventUpdate(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
