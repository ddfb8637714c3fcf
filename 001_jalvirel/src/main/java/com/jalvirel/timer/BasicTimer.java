package com.jalvirel.timer;

import java.util.Calendar;

public class BasicTimer {

    private long startTime = 0;

    public void start() {
        // Wall-clock time, so changes to the system clock shift the measured interval.
        this.startTime = Calendar.getInstance().getTimeInMillis();
    }

    // Milliseconds elapsed since the last call to start()
    public long getTimer() {
        long currTime = Calendar.getInstance().getTimeInMillis();
        // Returns milliseconds since the epoch if start() was never called, since startTime begins
        // at 0.
        return currTime - this.startTime;
    }
}
