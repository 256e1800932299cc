/*
 * Stand-in for GlassFish v2's Grizzly 1.0 comet API, which no registry serves: only the members
 * that MWEB calls, written from MWEB's callers.
 */
package com.sun.enterprise.web.connector.grizzly.comet;

/**
 * What a comet context hands its handlers. The events of onInitialize, onTerminate and
 * onInterrupt have type 0 and no attachment.
 */
public class CometEvent {
    public static final int NOTIFY = 1;
    public static final int READ = 4;

    private final int type;
    private final CometContext context;
    private final Object attachment;

    CometEvent(int type, CometContext context, Object attachment) {
        this.type = type;
        this.context = context;
        this.attachment = attachment;
    }

    public int getType() {
        return type;
    }

    public Object attachment() {
        return attachment;
    }

    public CometContext getCometContext() {
        return context;
    }
}
