/*
 * Runs the example host on a free port and drives it over real long polls, checking what MWeb
 * calls deliver and what listeners hear. Each Client keeps cookies, so each is one session and its
 * later polls come back as the same user. held sends a GET and waits until the shared Recorder
 * hears a connect, which gives the client its id and user name. packet then waits for that poll's
 * body and parses it as JSON. Events pile up in the static Recorder across tests, so its queues
 * are cleared before each test.
 */
package com.galdavik.monkeywrench.mweb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdavik.monkeywrench.mweb.api.MWEBListener;
import com.galdavik.monkeywrench.mweb.api.MWeb;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Long polls against the example host, each client with its own session.
 */
class MwebExampleTest {
    static Server server;
    static URI uri;
    /**
     * Added as a listener once, in start, and shared by every test.
     */
    static final Recorder heard = new Recorder();

    /** Records what a listener hears, as "ID NAME" and "ID TIMEDOUT". */
    static class Recorder implements MWEBListener {
        /**
         * Blocking queues let a test wait with a timeout for an event fired on a server thread.
         */
        final BlockingQueue<String> connects = new LinkedBlockingQueue<>();
        final BlockingQueue<String> disconnects = new LinkedBlockingQueue<>();

        public void connected(long connectionId, String userName) {
            connects.add(connectionId + " " + userName);
        }

        public void disonnected(long connectionId, boolean timedOut) {
            disconnects.add(connectionId + " " + timedOut);
        }
    }

    /** One browser: it keeps its session cookie. */
    static class Client {
        /**
         * The cookie manager carries the session cookie, so every request from this client reuses
         * one session.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        CompletableFuture<HttpResponse<String>> response;
        String id;
        String name;

        Client get() {
            // Async, since a held poll only answers once the server ends it.
            response = http.sendAsync(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            return this;
        }

        /** Sends a GET and waits until the server holds it. */
        Client held() throws Exception {
            get();
            // A connect is taken to belong to the GET just sent; if none comes within 10 seconds,
            // poll returns null and split throws, failing the test.
            String[] connected = heard.connects.poll(10, TimeUnit.SECONDS).split(" ");
            id = connected[0];
            name = connected[1];
            return this;
        }

        /** @return The JSON object that ended the poll, empty when it ended with none */
        Map<?, ?> packet() throws Exception {
            String body = response.get(10, TimeUnit.SECONDS).body();
            // An ended poll with no packet has an empty body, which is not JSON, so it maps to an
            // empty map.
            return body.isEmpty() ? Map.of() : new ObjectMapper().readValue(body, Map.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = MwebExample.start(0);
        uri = server.getURI().resolve("/MWEB/mweb");
        MWeb.addListener(heard);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void forgetEarlierEvents() {
        heard.connects.clear();
        heard.disconnects.clear();
    }

    @Test
    void heldPollReturnsTypedChannelPacket() throws Exception {
        Client client = new Client().held();
        MwebExample.command("channel bob test hi");
        assertEquals(Map.of("packetType", "channel", "channelName", "test", "data", "hi", "from", "bob"), client.packet());
        // false means the poll was resumed, not expired.
        assertEquals(client.id + " false", heard.disconnects.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void expiredPollDisconnectsTimedOut() throws Exception {
        // The delay is read when a response is held, so this 300 ms applies to the next poll;
        // finally restores 30 seconds for the other tests.
        MWeb.getCometContext().setExpirationDelay(300);
        try {
            Client client = new Client().held();
            assertEquals(Map.of(), client.packet());
            assertEquals(client.id + " true", heard.disconnects.poll(10, TimeUnit.SECONDS));
        } finally {
            MWeb.getCometContext().setExpirationDelay(30 * 1000);
        }
    }

    @Test
    void removedListenerHearsNothing() throws Exception {
        Recorder removed = new Recorder();
        MWeb.addListener(removed);
        // The connect and disconnect below still fire, but only heard should get them.
        MWeb.removeListener(removed);
        Client client = new Client().held();
        MWeb.sendChannelPacket("bob", "test", "hi");
        assertEquals("hi", client.packet().get("data"));
        assertEquals(0, removed.connects.size() + removed.disconnects.size());
    }

    @Test
    void privatePacketReachesOnlyItsUser() throws Exception {
        Client client = new Client().held();
        MWeb.sendPrivatePacket("bob", client.name + "x", "hi");
        assertEquals(Map.of(), client.packet());
        // The same session polls again, so name stays the user the next packet is addressed to.
        client.held();
        MWeb.sendPrivatePacket("bob", client.name, "hi");
        assertEquals(Map.of("packetType", "private", "userName", client.name, "data", "hi", "from", "bob"), client.packet());
    }

    @Test
    void channelPacketsFollowJoinAndLeave() throws Exception {
        Client client = new Client().held();
        MWeb.sendChannelPacket("bob", "news", "hi");
        assertEquals(Map.of(), client.packet());
        MWeb.addUserToChannel(client.name, "news");
        client.held();
        MWeb.sendChannelPacket("bob", "news", "hi");
        assertEquals("hi", client.packet().get("data"));
        MWeb.removeUserFromChannel(client.name, "news");
        client.held();
        MWeb.sendChannelPacket("bob", "news", "hi");
        assertEquals(Map.of(), client.packet());
    }

    @Test
    void dataFilterChangesOnlyItsUsersData() throws Exception {
        Client filtered = new Client().held();
        MWeb.addDataFilter(filtered.name, MwebExample.UpperCaseFilter.class);
        // A class that does not implement MWEBDataFilter; the test still expects the upper-case
        // filter to apply.
        MWeb.addDataFilter(filtered.name, String.class);
        // Waits for the first poll to end before holding a new one.
        filtered.packet();
        filtered.held();
        Client plain = new Client().held();
        MWeb.sendChannelPacket("bob", "test", "hi");
        assertEquals("HI", filtered.packet().get("data"));
        assertEquals("hi", plain.packet().get("data"));
        MWeb.removeDataFilter(filtered.name, MwebExample.UpperCaseFilter.class);
        filtered.held();
        MWeb.sendChannelPacket("bob", "test", "hi");
        assertEquals("hi", filtered.packet().get("data"));
    }

    @Test
    void packetsQueuedBetweenPollsComeBackInOrder() throws Exception {
        Client client = new Client().held();
        MWeb.sendChannelPacket("bob", "test", "one");
        assertEquals("one", client.packet().get("data"));
        MWeb.sendChannelPacket("bob", "test", "two");
        MWeb.sendChannelPacket("bob", "test", "three");
        // get, not held: held would wait for a connect, and these polls are expected to answer
        // from the queued packets.
        assertEquals("two", client.get().packet().get("data"));
        assertEquals("three", client.get().packet().get("data"));
    }
}
