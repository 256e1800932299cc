/*
 * Stand-in for GlassFish v2's Grizzly 1.0 comet API, which no registry serves: only the members
 * that MWEB calls, written from MWEB's callers.
 */
package com.sun.enterprise.web.connector.grizzly.comet;

import java.io.IOException;

/**
 * Gets the events of the comet context it is added to.
 */
public interface CometHandler {
    void attach(Object attachment);

    void onEvent(CometEvent event) throws IOException;

    /** The response of the request that added this handler is held open. */
    void onInitialize(CometEvent event) throws IOException;

    /** The held response was resumed and has ended. */
    void onTerminate(CometEvent event) throws IOException;

    /** The expiration delay passed and the held response has ended. */
    void onInterrupt(CometEvent event) throws IOException;
}
