package com.galdavik.monkeywrench.mweb.example;

import com.galdavik.monkeywrench.mweb.MwebServlet;
import com.galdavik.monkeywrench.mweb.api.MWEBDataFilter;
import com.galdavik.monkeywrench.mweb.api.MWEBListener;
import com.galdavik.monkeywrench.mweb.api.MWeb;
import com.sun.enterprise.web.connector.grizzly.comet.CometFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the host's part in place of GlassFish v2: embedded Jetty serves MwebServlet at /MWEB/mweb
 * behind the comet stand-in's filter, and each line of standard input is one MWeb call.
 */
public class MwebExample {
    private static final Logger logger = LoggerFactory.getLogger(MwebExample.class);

    /**
     * The example's data filter, for the filter and unfilter commands.
     */
    public static class UpperCaseFilter implements MWEBDataFilter {
        public String filter(String data) {
            return data.toUpperCase();
        }
    }

    /**
     * Starts Jetty on localhost at this port; 0 takes a free one.
     */
    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(CometFilter.class, "/MWEB/mweb", EnumSet.of(DispatcherType.REQUEST)).setAsyncSupported(true);
        context.addServlet(MwebServlet.class, "/MWEB/mweb").setAsyncSupported(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Runs one command line as one MWeb call. DATA is the rest of the line.
     */
    public static void command(String line) throws Exception {
        String[] word = line.trim().split(" ", 4);
        switch (word[0]) {
            case "private": MWeb.sendPrivatePacket(word[1], word[2], word[3]); break;
            case "channel": MWeb.sendChannelPacket(word[1], word[2], word[3]); break;
            case "join": MWeb.addUserToChannel(word[1], word[2]); break;
            case "leave": MWeb.removeUserFromChannel(word[1], word[2]); break;
            case "filter": MWeb.addDataFilter(word[1], Class.forName(word[2])); break;
            case "unfilter": MWeb.removeDataFilter(word[1], Class.forName(word[2])); break;
            default: System.out.println("Commands: private FROM TO DATA, channel FROM CHANNEL DATA, join USER CHANNEL, "
                    + "leave USER CHANNEL, filter USER CLASS, unfilter USER CLASS");
        }
    }

    /**
     * @param args The port, 8080 if none is given
     */
    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Prints the guest names that the commands need.
        MWeb.addListener(new MWEBListener() {
            public void connected(long connectionId, String userName) {
                System.out.println("connected " + connectionId + " " + userName);
            }

            public void disonnected(long connectionId, boolean timedOut) {
                System.out.println("disconnected " + connectionId + " " + timedOut);
            }
        });
        System.out.println("MWEB listening on " + server.getURI() + "MWEB/mweb");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                command(line);
            } catch (Exception e) {
                logger.error("Command failed: " + line, e);
            }
        }
        server.stop();
    }
}
