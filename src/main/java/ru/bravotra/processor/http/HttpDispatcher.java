/*
 * Runs two background senders, each on its own thread with its own HttpSender. QueueWorker sends
 * every enqueued request in arrival order, while SlotWorker holds at most one waiting request, so
 * a newer submitLatest replaces one not yet sent. The workers live in static fields, so the static
 * methods work only after a dispatcher has been constructed, and a second construction replaces
 * them. Both loops share the dispatcher's running flag. During each send a worker registers with
 * the TickScheduler, so 90 ticks cancel the request.
 */
package ru.bravotra.processor.http;

import java.util.Vector;

public final class HttpDispatcher {

    private static SlotWorker slotWorker;
    private static QueueWorker queueWorker;

    private TickScheduler ticker;

    private boolean running = true;

    public HttpDispatcher() {
        startQueueWorker();
        startSlotWorker();

        ticker = new TickScheduler();
    }

    /**
     * True only when both workers' senders report busy at the same moment.
     */
    public static boolean isReady() {
        if(queueWorker.isBusy() && slotWorker.isBusy())
            return true;

        return false;
    }

    public static void enqueue(HttpRequest request) {
        queueWorker.enqueue(request);
    }

    public static void submitLatest(HttpRequest request) {
        slotWorker.submit(request);
    }

    /**
     * Clears running and wakes both workers; a send already in progress is not cancelled here.
     */
    public final void stop() {

        running = false;

        queueWorker.stop();
        slotWorker.stop();
    }

    private void startSlotWorker() {

        slotWorker = new SlotWorker();

        new Thread(slotWorker).start();

        pause();
    }

    private void startQueueWorker() {

        queueWorker = new QueueWorker();

        new Thread(queueWorker).start();

        pause();
    }

    /**
     * Gives each newly started thread a 50 ms head start before the constructor moves on.
     */
    private static void pause() {

        try {
            Thread.sleep(50);

        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    private final class SlotWorker implements Runnable, TickListener {

        // monitor lock
        private final Object lock;
        private HttpSender sender;

        /**
         * Ticks counted during the current send; reset to 0 before each send.
         */
        private int attempts;

        /**
         * The single waiting request, or null when nothing is pending.
         */
        private HttpRequest pending;

        SlotWorker() {
            lock = new Object();

            HttpDispatcher.this.running = true;

            pending = null;
            attempts = 0;

            sender = new HttpSender("http://203.0.113.42/jc/a.do?");
        }

        public final void run() {

            while (HttpDispatcher.this.running) {

                // The lock is held through the whole send, so a submit made during a send blocks
                // until it finishes and pending is cleared. The new request then becomes pending
                // instead of being wiped.
                synchronized (lock) {

                    try {
                        while (pending == null && HttpDispatcher.this.running) {
                            lock.wait();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (pending != null) {

                        attempts = 0;

                        ticker.addListener(this);

                        sender.send(pending);

                        ticker.removeListener(this);

                        pending = null;
                    }
                }
            }
        }

        /**
         * Replaces any request still waiting, so only the most recent one is sent.
         */
        public final void submit(HttpRequest request) {
            synchronized (lock) {
                pending = request;

                lock.notify();
            }
        }

        public final void stop() {

            synchronized (lock) {

                pending = null;
                HttpDispatcher.this.running = false;

                lock.notify();
            }
        }

        /**
         * Runs on the timer thread about once a second. At the 90th tick since the send began, the
         * sender is cancelled and the worker unregisters.
         */
        public final void tick() {

            attempts++;

            // cancel the request after 90 ticks
            if (attempts >= 90) {

                sender.cancel();

                HttpDispatcher.this.ticker.removeListener(this);
            }
        }

        public final boolean isBusy() {
            return sender.isBusy();
        }
    }

    private final class QueueWorker implements Runnable, TickListener {

        // monitor lock
        private final Object lock;
        private HttpSender sender;

        private int attempts;

        private HttpRequest current;
        private Vector pending;

        QueueWorker() {
            lock = new Object();
            pending = new Vector(10);

            sender = new HttpSender("http://203.0.113.42/jc/a.do?");

            attempts = 0;
        }

        public final void run() {

            while (HttpDispatcher.this.running) {

                // The lock guards only the wait; sending happens outside it, so enqueue never
                // blocks on a send.
                synchronized (lock) {

                    try {
                        while (pending.size() == 0 && HttpDispatcher.this.running) {
                            lock.wait();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                boolean success = false;

                // Each request is removed after its send whether it succeeded or not. A failure
                // breaks out to the outer loop, so running is checked again before the next
                // request.
                while (pending.size() > 0) {

                    current = (HttpRequest) pending.firstElement();

                    attempts = 0;

                    ticker.addListener(this);

                    success = sender.send(current);

                    ticker.removeListener(this);

                    current = null;

                    // stop may have emptied the vector during the send, hence the size check.
                    if (pending.size() > 0) pending.removeElementAt(0);

                    if (!success) break;
                }
            }
        }

        /**
         * Vector is synchronized, so the add is done outside the lock; the notify wakes a waiting
         * run loop.
         */
        public final void enqueue(HttpRequest request) {
            pending.addElement(request);

            synchronized (lock) {
                lock.notify();
            }
        }

        public final void stop() {

            synchronized (lock) {
                HttpDispatcher.this.running = false;

                pending.removeAllElements();

                lock.notify();
            }
        }

        public final void tick() {

            attempts++;

            // cancel the request after 90 ticks
            if (attempts >= 90) {

                sender.cancel();

                ticker.removeListener(this);
            }
        }

        public final boolean isBusy() {
            return sender.isBusy();
        }
    }
}
