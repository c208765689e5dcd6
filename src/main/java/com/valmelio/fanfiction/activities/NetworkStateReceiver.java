/*
 * Turns connectivity broadcasts into listener callbacks. On each broadcast the online state is
 * read once through Helper.isOnline, and every registered listener gets either networkAvailable or
 * networkUnavailable.
 */
package com.valmelio.fanfiction.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives CONNECTIVITY_ACTION and tells each listener whether the device is online now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private List<NetworkStateReceiverListener> listeners = new ArrayList<NetworkStateReceiverListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once before the loop, so every listener sees the same state for one broadcast.
        boolean online = Helper.isOnline(context);
        for (NetworkStateReceiverListener listener : listeners) {
            if (online) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        // Adding the same listener twice makes it called twice per broadcast.
        listeners.add(listener);
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
