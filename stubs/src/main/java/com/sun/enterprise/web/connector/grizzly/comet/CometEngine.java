/*
 * Stand-in for GlassFish v2's Grizzly 1.0 comet API, which no registry serves: only the members
 * that MWEB calls, written from MWEB's callers.
 */
package com.sun.enterprise.web.connector.grizzly.comet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one engine. It keeps one comet context per path.
 */
public class CometEngine {
    private static final CometEngine engine = new CometEngine();
    private final Map<String, CometContext> contexts = new ConcurrentHashMap<>();

    public static CometEngine getEngine() {
        return engine;
    }

    /**
     * Creates the context of this path, or returns the one it has.
     */
    public CometContext register(String path) {
        return contexts.computeIfAbsent(path, p -> new CometContext());
    }

    /**
     * @return The context of this path, or null
     */
    public CometContext getCometContext(String path) {
        return contexts.get(path);
    }
}
