/*
 * Part of the stand-in for GlassFish v2's Grizzly 1.0 comet API, which no registry serves: it
 * lets a comet context learn the request that adds a handler. Map it, async supported, in front
 * of every servlet that adds comet handlers.
 */
package com.sun.enterprise.web.connector.grizzly.comet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CometFilter implements Filter {
    /** The handler the request on this thread added last, if any. */
    static class Pending {
        CometContext context;
        CometHandler handler;
    }

    static final ThreadLocal<Pending> current = new ThreadLocal<>();

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        Pending pending = new Pending();
        current.set(pending);
        try {
            chain.doFilter(request, response);
        } finally {
            current.remove();
        }
        if (pending.handler != null) {
            pending.context.hold(pending.handler, request, response);
        }
    }

    public void destroy() {
    }
}
