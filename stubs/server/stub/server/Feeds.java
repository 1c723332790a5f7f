// Stands in for the trading server's price feeds: the WebSocket path /ltp that
// app/api/RefreshablePortfolio.java reads (welcome key, open/close/ping, a JSON snapshot, then
// "symbol|ltp" lines), and the main feed that app/rocket/com/data/SocketService.java reads, over
// WebSocket (path /feed) or raw TCP: OPEN... and CLOSE... lines in, caret-separated ticks out.
package stub.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class Feeds extends WebSocketServer {

    static class Client {
        final boolean ltp;
        final Consumer<String> out;
        String key = "";
        final Map<String, Map<String, Market.Instrument>> subs = new LinkedHashMap<>(); // family -> sent name -> instrument

        Client(boolean ltp, Consumer<String> out) {
            this.ltp = ltp;
            this.out = out;
        }
    }

    final Market market;
    final List<Client> clients = new CopyOnWriteArrayList<>();
    final CountDownLatch started = new CountDownLatch(1);
    final ServerSocket tcp;

    public Feeds(Market market) throws Exception {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.market = market;
        setReuseAddr(true);
        setDaemon(true);
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTcp, "stub-feed-tcp");
        accept.setDaemon(true);
        accept.start();
        start();
        started.await();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                OutputStream os = s.getOutputStream();
                Client c = new Client(false, line -> {
                    try {
                        synchronized (os) {
                            os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                            os.flush();
                        }
                    } catch (Exception e) {
                        try { s.close(); } catch (Exception ignored) { }
                    }
                });
                clients.add(c);
                Thread reader = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = in.readLine()) != null; ) handle(c, line);
                    } catch (Exception ignored) {
                    }
                    clients.remove(c);
                }, "stub-feed-tcp-client");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Client c = new Client(handshake.getResourceDescriptor().startsWith("/ltp"), ws::send);
        ws.setAttachment(c);
        clients.add(c);
        if (c.ltp) {
            c.key = Long.toHexString(market.random.nextLong() & Long.MAX_VALUE);
            c.out.accept(new JSONObject(Map.of("welcomekey", c.key)).toString());
        }
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        handle(ws.getAttachment(), message);
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        clients.remove((Client) ws.getAttachment());
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.out.println("[stub server] feed: " + e);
        if (ws == null) started.countDown(); // the server itself failed: don't wait for onStart
    }

    void handle(Client c, String message) {
        synchronized (c) {
            answer(c, message);
        }
    }

    void answer(Client c, String message) {
        if (c.ltp) {
            // "open,<key>,<sym>,<sym>..." / "close,<key>,..." / "ping,<key>"; sym = PREFIX_PART_token
            String[] parts = message.split(",");
            if (parts.length < 2 || !parts[1].equals(c.key)) return;
            Map<String, Market.Instrument> set = c.subs.computeIfAbsent("", k -> new LinkedHashMap<>());
            if (parts[0].equals("ping")) {
                c.out.accept("pong");
            } else if (parts[0].equals("close")) {
                for (String sym : Arrays.copyOfRange(parts, 2, parts.length)) set.remove(sym);
            } else if (parts[0].equals("open")) {
                JSONObject snapshot = new JSONObject();
                for (String sym : Arrays.copyOfRange(parts, 2, parts.length)) {
                    String[] p = sym.split("_");
                    Market.Instrument in = p.length > 2 ? market.find(p[2]) : null;
                    if (in == null) continue;
                    set.put(sym, in);
                    try { snapshot.put(sym, ltp(in)); } catch (Exception ignored) { }
                }
                c.out.accept(snapshot.toString());
            }
            return;
        }
        if (message.trim().isEmpty()) {
            c.out.accept(""); // heartbeat: answer so the client sees traffic
            return;
        }
        // "<OPENxxx>|...|<entry>~<entry>" where each entry is "piece^piece..." and one piece is an
        // instrument's id, token or symbol; "CLOSExxx|..." drops what OPENxxx opened.
        String[] fields = message.trim().split("\\|");
        String command = fields[0].toUpperCase();
        if (command.startsWith("CLOSE")) {
            c.subs.remove(command.substring(5));
        } else if (command.startsWith("OPEN") && fields.length > 1) {
            Map<String, Market.Instrument> set = new LinkedHashMap<>();
            for (String entry : fields[fields.length - 1].split("~"))
                for (String piece : entry.split("[\\^,]")) {
                    Market.Instrument in = market.find(piece);
                    if (in != null) {
                        set.put(in.id, in);
                        break;
                    }
                }
            // the index chooser opens one index a tap: OPENCONCISEINDEX adds to what it opened
            if (command.equals("OPENCONCISEINDEX")) set.putAll(c.subs.getOrDefault("CONCISEINDEX", Map.of()));
            c.subs.put(command.substring(4), set);
            for (Market.Instrument in : set.values()) c.out.accept(tick(in));
        }
    }

    /** Sends every client a tick for each instrument it has open. */
    public void tick() {
        for (Client c : clients)
            synchronized (c) {
                Set<Market.Instrument> seen = new LinkedHashSet<>();
                try {
                    for (Map<String, Market.Instrument> set : c.subs.values())
                        for (Map.Entry<String, Market.Instrument> e : set.entrySet())
                            if (c.ltp) c.out.accept(e.getKey() + "|" + ltp(e.getValue()));
                            else if (seen.add(e.getValue())) c.out.accept(tick(e.getValue()));
                } catch (Exception e) {
                    clients.remove(c); // closed under us
                }
            }
    }

    /** A last price on /ltp as app/order/ui/FutOptFragment reads it: in paise (currency: 1/10,000 rupee). */
    static String ltp(Market.Instrument in) {
        return "" + Math.round(in.price * (in.seg.equals("CNFO") ? 10000 : 100));
    }

    /**
     * A caret-separated tick in the field layout app/market/dialog/OrdersFragment.onTickUpdate
     * reads: 4 token, 7 time, 8 ltp, 9 last quantity, 10 change, 11 change %, 12/13 change and
     * change % again, where app/order/ui/RefreshablePortfolio.onSocketMessage reads them (this
     * reader takes volume and average there),
     * 47 open, 48 high, 49 low, 50 close, 51/52 circuits, 53/54 year high/low, 55/56 total buy/sell
     * quantity, 59 open interest, 61 daily price range, 62 update time; 63 circuit range as
     * app/order/ui/QuoteListFragment.applyTickerUpdate reads it; 15-44 the market depth, five bids
     * and five offers as quantity, price, orders, and 45/46 their totals, as every reader of the
     * levels takes them (DetailFragment.populateDepth, LadderPage.applyUpdate, QuoteDetailSheet).
     * Other fields stay empty.
     */
    String tick(Market.Instrument in) {
        String[] f = new String[65];
        Arrays.fill(f, "");
        synchronized (market) {
            double change = in.price - in.open;
            String time = LocalTime.now(ZoneId.of("Asia/Kolkata")).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            f[0] = in.seg;
            f[1] = in.symbol;
            f[4] = in.id;
            f[5] = in.token;
            f[7] = f[62] = time;
            f[8] = in.price(in.price);
            f[9] = "" + in.lot;
            f[10] = in.price(change);
            f[11] = String.format(java.util.Locale.ROOT, "%.2f", change * 100 / in.open);
            f[12] = f[10];
            f[13] = f[11];
            f[47] = f[50] = in.price(in.open);
            f[48] = in.price(in.high);
            f[49] = in.price(in.low);
            f[51] = in.price(in.open * 1.2);
            f[52] = in.price(in.open * 0.8);
            f[53] = in.price(in.open * 1.5);
            f[54] = in.price(in.open * 0.6);
            f[55] = f[56] = "" + in.volume / 2;
            f[59] = "0";
            f[61] = f[63] = f[52] + "-" + f[51];
            f[64] = "0"; // read but not used; a blank last field would be dropped by String.split
            for (int i = 0; i < 5; i++) {
                f[15 + i * 3] = "" + in.lot * (5 + i);
                f[16 + i * 3] = in.price(in.price - (i + 1) * in.step());
                f[17 + i * 3] = "" + (1 + i);
                f[30 + i * 3] = "" + in.lot * (4 + i);
                f[31 + i * 3] = in.price(in.price + (i + 1) * in.step());
                f[32 + i * 3] = "" + (1 + i);
            }
            f[45] = "" + in.lot * 35;
            f[46] = "" + in.lot * 30;
        }
        return String.join("^", f);
    }

    public void close() throws Exception {
        tcp.close();
        stop(1000);
    }
}
