package com.torrotro.deployit.engine.spi.event;

/**
 * Published once the server has started.
 */
public class SystemStartedEvent {
}
