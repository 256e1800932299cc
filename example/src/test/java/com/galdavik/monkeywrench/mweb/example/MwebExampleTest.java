package com.galdavik.monkeywrench.mweb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galdavik.monkeywrench.mweb.api.MWeb;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Long polls against the example host, each client with its own session.
 */
class MwebExampleTest {
    static Server server;
    static URI uri;

    /** One browser: it keeps its session cookie. */
    static class Client {
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        CompletableFuture<HttpResponse<String>> response;

        /** Sends a GET and checks that the server holds it. */
        Client held() throws Exception {
            response = http.sendAsync(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
            assertThrows(TimeoutException.class, () -> response.get(500, TimeUnit.MILLISECONDS));
            return this;
        }

        /** @return The JSON object that ended the poll, empty when it ended with none */
        Map<?, ?> packet() throws Exception {
            String body = response.get(10, TimeUnit.SECONDS).body();
            return body.isEmpty() ? Map.of() : new ObjectMapper().readValue(body, Map.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = MwebExample.start(0);
        uri = server.getURI().resolve("/MWEB/mweb");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void heldPollReturnsTypedChannelPacket() throws Exception {
        Client client = new Client().held();
        MwebExample.command("channel bob test hi");
        assertEquals(Map.of("packetType", "channel", "channelName", "test", "data", "hi", "from", "bob"), client.packet());
    }

    @Test
    void channelNotJoinedDoesNotReachPoll() throws Exception {
        Client client = new Client().held();
        MWeb.sendChannelPacket("bob", "news", "hi");
        assertEquals(Map.of(), client.packet());
    }
}
