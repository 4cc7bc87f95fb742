/*
 * Runnable that spins in an empty loop until its thread is interrupted, then returns;
 * Thread.interrupted clears the flag on exit.
 */
package com.zalbebex.android;

import android.util.Log;

public class BackgroundQueueManager implements Runnable {
    private String TAG = "RL BackgroundQueueManager";

    public BackgroundQueueManager() {
    }

    public void run() {
        try {
            while(!Thread.interrupted()) {}
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.toString());
        }
    }
}
