/*
 * Stand-in for GlassFish v2's Grizzly 1.0 comet API, which no registry serves: only the members
 * that MWEB calls, written from MWEB's callers.
 */
package com.sun.enterprise.web.connector.grizzly.comet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Handlers stay registered once added, so they get every event, held or not. A handler added
 * while a request passes CometFilter holds that request's response open until it is resumed or
 * the expiration delay passes.
 */
public class CometContext {
    private final Map<CometHandler, Integer> handlers = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<CometHandler, AsyncContext> held = new HashMap<>();
    private long expirationDelay;

    CometContext() {
    }

    public void setExpirationDelay(long expirationDelay) {
        this.expirationDelay = expirationDelay;
    }

    /**
     * @return The id of the handler, the same each time it is added
     */
    public int addCometHandler(CometHandler handler) {
        CometFilter.Pending pending = CometFilter.current.get();
        if (pending != null) {
            pending.context = this;
            pending.handler = handler;
        }
        return handlers.computeIfAbsent(handler, h -> lastId.incrementAndGet());
    }

    /**
     * Calls onEvent of every handler with an event of this type.
     */
    public synchronized void notify(Object attachment, int type) throws IOException {
        CometEvent event = new CometEvent(type, this, attachment);
        for (CometHandler handler : handlers.keySet()) {
            handler.onEvent(event);
        }
    }

    /**
     * Ends the response the handler holds, if any.
     */
    public void resumeCometHandler(CometHandler handler) throws IOException {
        end(handler, false);
    }

    /**
     * Called by CometFilter once the servlet has returned. A response already committed is not
     * held.
     */
    synchronized void hold(CometHandler handler, ServletRequest request, ServletResponse response) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        AsyncContext async = request.startAsync();
        async.setTimeout(expirationDelay);
        async.addListener(new AsyncListener() {
            public void onTimeout(AsyncEvent event) throws IOException {
                end(handler, true);
            }

            public void onComplete(AsyncEvent event) {
            }

            public void onError(AsyncEvent event) {
            }

            public void onStartAsync(AsyncEvent event) {
            }
        });
        held.put(handler, async);
        handler.onInitialize(new CometEvent(0, this, null));
    }

    private synchronized void end(CometHandler handler, boolean expired) throws IOException {
        AsyncContext async = held.remove(handler);
        if (async == null) {
            return;
        }
        try {
            CometEvent event = new CometEvent(0, this, null);
            if (expired) {
                handler.onInterrupt(event);
            } else {
                handler.onTerminate(event);
            }
        } finally {
            async.complete();
        }
    }
}
