/*
 * Keeps the most recent Spring application event of type T so callers can read it back or clear it
 * with reset.
 */
package com.velrerix.insight.repo.util.spring;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class ApplicationEventCapturer<T extends ApplicationEvent> implements ApplicationListener<T> {

    private T lastEvent;

    @Override
    public void onApplicationEvent(T event) {
        // Overwrites any earlier event, so only the latest is kept.
        this.lastEvent = event;
    }

    public void reset() {
        this.lastEvent = null;
    }
    public T getLastEvent() {
        return lastEvent;
    }
}
