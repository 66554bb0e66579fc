package com.torrotro.deployit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.javadude.t2bus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's event bus. A published event is handed, on the publishing thread, to every method annotated with
 * {@link Subscribe} of the registered objects whose single parameter accepts the event's type.
 */
public class EventBusHolder {

    private static final List<Object> subscribers = new CopyOnWriteArrayList<Object>();

    public static void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public static void publish(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    deliver(subscriber, method, event);
                }
            }
        }
    }

    private static void deliver(Object subscriber, Method method, Object event) {
        try {
            method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            logger.error("Subscriber " + method + " failed on event " + event, e.getCause());
        } catch (IllegalAccessException e) {
            logger.error("Cannot call subscriber " + method, e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(EventBusHolder.class);
}
