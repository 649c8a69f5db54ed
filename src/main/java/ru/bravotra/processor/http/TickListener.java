/*
 * Implemented by the dispatcher's workers; TickScheduler calls tick about once a second.
 */
package ru.bravotra.processor.http;

interface TickListener {

    void tick();
}
