package ru.bravotra.processor;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages over SMS on a background thread
 */
public final class SmsSender implements Runnable {

    /**
     * lock
     */
    private static final Object LOCK = new Object();
    /**
     * thread
     */
    private Thread thread;
    /**
     * message connection
     */
    private MessageConnection connection;
    private String phoneNumber;
    private String text;
    /**
     * Set before the thread starts; the worker loop runs while it is true.
     */
    private boolean running;

    public SmsSender() {
        startThread();
    }

    /**
     * Hands a text message over to the sending thread.
     *
     * @param phoneNumber
     * @param text
     */
    public final void send(String phoneNumber, String text) {
        synchronized (LOCK) {
            this.phoneNumber = phoneNumber;
            this.text = text;
            notifyLock();
        }
    }

    public final void run() {
        while (running) {
            synchronized (LOCK) {
                try {
                    // Waits in a loop so that a wake-up with no pending number goes back to
                    // waiting.
                    while (phoneNumber == null) {
                        LOCK.wait();
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }

                // After an interrupt the number may still be null, so sending is guarded a second
                // time.
                if (phoneNumber != null) {
                    sendMessage();
                }
            }
        }
    }

    private void sendMessage() {
        try {
            // Open a connection.
            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);

            // Create a new message.
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);

            // Send the message.
            connection.send(message);
        } catch (IOException ioe) {
            ProcessorMIDlet.getInstance().showError("Произошла ошибка во время установки соединения. Проблема с сетью оператора");
            ioe.printStackTrace();
        } catch(Exception e) {
            ProcessorMIDlet.getInstance().showError("Произошла ошибка во время отправки сообщения");
            e.printStackTrace();
        } finally {
            // Clearing the number in finally returns the worker to waiting whether the send
            // succeeded or failed.
            phoneNumber = null;

            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ioe) {
                ProcessorMIDlet.getInstance().showError("Произошла ошибка во время завершения соединения");
                ioe.printStackTrace();
            }
        }
    }

    private static void notifyLock() {
        synchronized (LOCK) {
            // Object.notifyAll requires holding LOCK; when this is called from send, the nested
            // synchronized block reacquires the lock reentrantly.
            LOCK.notifyAll();
        }
    }

    private void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }
}
