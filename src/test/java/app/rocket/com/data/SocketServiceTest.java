/*
 * Binds SocketService in process through its RemoteService binder and records every SocketCallback
 * event as a string in a blocking queue. The test thread then waits on that queue with timeouts.
 * firstTick connects, waits for "connected", subscribes one instrument, then scans each message
 * line by line until it finds a tick for that instrument. The two tests run this over the stub's
 * WebSocket feed and over its TCP feed, each on a fresh stub server.
 */
package app.rocket.com.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import app.config.RemoteService;
import app.config.SocketCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.Market;
import stub.server.StubServer;

/** Live prices through the bound SocketService, over the stub server's WebSocket and TCP feeds. */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private StubServer stub;
    /**
     * A blocking queue lets the test thread wait, with a timeout, for callbacks that may arrive on
     * the service's own threads.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each callback adds one string with its own prefix, so one queue can hold every event type in
     * arrival order.
     */
    private final SocketCallback.Stub client = new SocketCallback.Stub() {
        public void onStatusChanged(String message) { events.add(message); }
        public void onError(String message) { events.add("error " + message); }
        public void onConnected() { events.add("connected"); }
        public void disconnect() { events.add("disconnect"); }
        public void onUpdate(String attempt) { events.add("retry " + attempt); }
        public void onDisconnected() { events.add("disconnected"); }
    };

    @Before
    public void start() throws Exception {
        stub = StubServer.start(0);
    }

    @After
    public void stop() throws Exception {
        stub.close();
    }

    /** Binds the service, subscribes one instrument as the watchlist does and returns its first tick's fields. */
    private String[] firstTick(String url, int mode) throws Exception {
        SocketService service = Robolectric.buildService(SocketService.class).create().get();
        RemoteService feed = RemoteService.Stub.asInterface(service.onBind(new Intent()));
        feed.registerCallback(client);
        feed.sendMessageWithPriority(url, mode);
        // poll returns null after 5 s without an event, so a connection that never comes fails
        // this assertion.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
        Market.Instrument in = stub.market.instruments.get(0);
        feed.sendMessage("OPEN|1|" + in.id + "^" + in.symbol + "^EQ");
        // The loop ends when 5 s pass with no event. One event can carry several newline-separated
        // lines.
        for (String m; (m = events.poll(5, TimeUnit.SECONDS)) != null; )
            for (String line : m.split("\n"))
                if (line.split("\\^").length > 60 && line.split("\\^")[4].equals(in.id)) {
                    // The feed is disconnected before returning, so it does not keep sending after
                    // the test has its tick.
                    feed.disconnect();
                    return line.split("\\^");
                }
        throw new AssertionError("no tick for " + in.id);
    }

    @Test
    public void webSocketFeedTicksTheSubscribedInstrument() throws Exception {
        // A ws URL with -100 as the second argument selects the WebSocket path.
        String[] tick = firstTick("ws://127.0.0.1:" + stub.feeds.getPort() + "/feed", -100);
        // Index 8 of the tick must parse as a positive number.
        assertTrue(Double.parseDouble(tick[8]) > 0);
    }

    @Test
    public void tcpFeedTicksTheSubscribedInstrument() throws Exception {
        // For TCP the host is passed alone and the feed's TCP port goes in the second argument.
        String[] tick = firstTick("127.0.0.1", stub.feeds.tcpPort());
        assertTrue(Double.parseDouble(tick[8]) > 0);
    }
}
