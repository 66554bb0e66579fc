package com.torrotro.deployit.event;

/**
 * Published to ask the running server to stop.
 */
public class ShutdownEvent {
}
