/*
 * Routes events to listeners by topic. subscribe files a listener under a topic in a copy-on-write
 * list, and publish looks up the event's own topic and hands one task per listener to the delivery
 * executor. get lazily builds a process-wide instance that runs listeners synchronously on the
 * caller's thread, unless init installed one first. Calling init after get has created that
 * default replaces the shared instance, so listeners subscribed on the earlier one no longer
 * receive events published through get.
 */
package com.elmevel.ai.eventcenter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Lightweight in-process pub/sub: topic-keyed listener lists delivered on a
 * supplied Executor (the calling thread by default).
 */
public final class EventDispatcher {

    public interface Listener<E extends Event> {
        void onEvent(E event);
    }

    /**
     * Copy-on-write lists let publish iterate a snapshot while listeners subscribe or unsubscribe
     * concurrently, including from inside onEvent.
     */
    private final Map<Event.Topic, List<Listener<Event>>> listeners = new ConcurrentHashMap<>();
    private final Executor deliveryExecutor;

    private static volatile EventDispatcher INSTANCE;

    public EventDispatcher(Executor executor) {
        this.deliveryExecutor = executor;
    }

    /** Wire a dispatcher with a custom executor. */
    public static void init(EventDispatcher dispatcher) {
        INSTANCE = dispatcher;
    }

    public static EventDispatcher get() {
        if (INSTANCE == null) {
            synchronized (EventDispatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventDispatcher(Runnable::run);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The unchecked cast lets a listener typed for one subclass receive every event on the topic,
     * so it must only be subscribed to the topic its event type publishes on.
     */
    @SuppressWarnings("unchecked")
    public <E extends Event> void subscribe(Event.Topic topic, Listener<E> listener) {
        listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>())
                 .add((Listener<Event>) listener);
    }

    @SuppressWarnings("unchecked")
    public <E extends Event> void unsubscribe(Event.Topic topic, Listener<E> listener) {
        List<Listener<Event>> ls = listeners.get(topic);
        if (ls != null) ls.remove((Listener<Event>) listener);
    }

    /**
     * Publish an event. Each listener is invoked through the delivery executor.
     */
    public void publish(Event event) {
        List<Listener<Event>> ls = listeners.get(event.topic());
        // With no list, or an emptied one, publish does nothing.
        if (ls == null || ls.isEmpty()) return;
        for (Listener<Event> l : ls) {
            // With the default Runnable::run executor each listener finishes before the next
            // starts, and an exception thrown by one stops delivery to the rest.
            deliveryExecutor.execute(() -> l.onEvent(event));
        }
    }
}
