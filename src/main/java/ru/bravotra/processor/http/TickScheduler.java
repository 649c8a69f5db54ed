/*
 * Drives per-request timeouts. A Timer fires at once and then every 1000 ms, calling tick on each
 * registered listener on the timer thread. Workers add themselves before a send and remove
 * themselves after it, so ticks count only while a request is in flight.
 */
package ru.bravotra.processor.http;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

final class TickScheduler {

    private Vector listeners;
    private Timer timer;

    TickScheduler() {

        listeners = new Vector(2);

        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {

                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        ((TickListener) listeners.elementAt(i)).tick();
                    }
                }
            }
        }, 0, 1000);
    }

    public final void addListener(TickListener listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(TickListener listener) {
        listeners.removeElement(listener);
    }
}
