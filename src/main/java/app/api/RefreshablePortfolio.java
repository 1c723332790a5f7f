/*
 * Keeps a WebSocket subscription of option symbols alive and feeds its prices into the listener's
 * option-chain fragment. The server's first JSON message carries a welcome key. After it arrives a
 * PingTask starts and the queued symbols are sent as "open,key,symbols". pendingOpen holds symbols
 * waiting for a key, and pendingClose holds the set last opened, which sendOpen closes before
 * opening new ones and onClose requeues. Later messages, a one-time JSON snapshot or "token|price"
 * lines, are mapped through the fragment's token table to cached values and adapter prices. Unless
 * stopped, each close schedules a ReconnectTask after 100 ms.
 */
package app.api;

import android.os.Handler;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONException;
import org.json.JSONObject;

import app.order.ui.FutOptFragment;
import app.order.ui.TouchActionListener;

public class RefreshablePortfolio {
    // WebSocket client
    public String welcomeKey = "";
    /**
     * Symbols waiting to be opened; cleared only after an open message is sent.
     */
    public String pendingOpen = "";
    /**
     * Symbols from the last sent open, closed by the next sendOpen.
     */
    public String pendingClose = "";
    public Listener listener;
public WebSocketClient socket;
    public String url = "";
    public String fallbackUrl = "";
    /**
     * Flipped on every connect, so attempts alternate between url and fallbackUrl.
     */
    public boolean usePrimary = true;
    public Runnable welcomeTask;
    public Runnable reconnectTask;
    /**
     * When true, onClose schedules no reconnect.
     */
    public boolean stopped = false;
    /**
     * new Handler() binds to the constructing thread's Looper, so this object must be built on a
     * thread that has one.
     */
    public Handler handler = new Handler();
    public Handler reconnectHandler = new Handler();

    public RefreshablePortfolio(String openSymbols, Listener listener, String primaryUrl, String fallbackUrlRefresh) {
        this.listener = listener;
        this.pendingOpen = openSymbols;
        this.url = primaryUrl;
        this.fallbackUrl = fallbackUrlRefresh;
        // The constructor connects at once; pendingOpen is sent once the welcome key arrives.
        connect();
    }

    public void connect() {
        // alternate between the primary and the fallback url on each attempt
        String connectUrl = usePrimary ? url : fallbackUrl;
        usePrimary = !usePrimary;
        try {

            URI uri = new URI(connectUrl);
            System.out.println("New socket "+connectUrl);
            socket = new WebSocketClient(uri) {
                @Override
                public void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
                    System.out.println("New socket open");

                    // Right after open no welcome key exists yet, so sendOpen does not send an
                    // open and pendingOpen stays queued for the welcome handler. Otherwise symbols
                    // parked on the fragment go to its socketClient and are cleared. The listener
                    // must be a TouchActionListener for these casts.
                    if (!pendingOpen.isEmpty()) {  sendOpen(pendingOpen);}
                    else
                    if (!((TouchActionListener)listener).fragment.pendingSocketSymbols.isEmpty() ) {
                        ((TouchActionListener)listener).fragment.socketClient.sendOpen(((TouchActionListener)listener).fragment.pendingSocketSymbols);
                        ((TouchActionListener)listener).fragment.pendingSocketSymbols="";
                    }

                }

                @Override
                public void onMessage(String message) {
                    System.out.println("New socket "+message);
                    // Only while no key is held; a non-JSON message, or JSON without "welcomekey",
                    // falls through to price handling.
                    if (welcomeKey.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            if (jsonObject.has("welcomekey")) {
                                welcomeKey = jsonObject.getString("welcomekey");
                                if (handler != null) {
                                    // Removing the previous welcomeTask before posting a new
                                    // PingTask keeps repeated welcomes from stacking ping tasks.
                                    handler.removeCallbacks(welcomeTask);
                                }
                                welcomeTask = new PingTask(RefreshablePortfolio.this);
                                handler.postDelayed(welcomeTask, 0);
                                // trim keeps whitespace-only lists from being sent; the sent set
                                // moves to pendingClose.
                                if (!pendingOpen.trim().isEmpty()) {
                                    System.out.println("New socket2 open," + welcomeKey + "," + pendingOpen);
                                    socket.send("open," + welcomeKey + "," + pendingOpen);
                                    pendingClose = pendingOpen;
                                    pendingOpen = "";
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (message.contains("pong")) return;
                    // The JSON snapshot is parsed only while fragment.unused is false. One
                    // successful parse sets it true, so later messages go straight to the pipe
                    // format.
                    if (!((TouchActionListener) listener).fragment.unused) {
                        try {
                            JSONObject jsonObject = new JSONObject(message);
                            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                                String key = it.next();
                                // Keys absent from tokenToSymbol are skipped.
                                String symbol = ((TouchActionListener) listener).fragment.tokenToSymbol.get(key);
                                if (symbol != null) {
                                    // A symbol "X_24500_PE" gives expiry "X", strike "24500" and
                                    // type "PE", so the CE flag is false. The key must split on
                                    // "_" into at least three parts, and its third part is the
                                    // cache key.
                                    String[] tokens = symbol.split("_");
                                    String underKey = key.split("_")[2];
                                    // Cache latest value by token
                                    ((TouchActionListener)listener).fragment.underlyingByToken.put(underKey, jsonObject.getString(key));
                                    // Symbol parts: expiry, strike, option type
                                    String expiry = tokens[0];
                                    // Only contracts of the selected expiry reach the adapter, and
                                    // only while showOptions is set; others only update the cache.
                                    if (expiry.equals(((TouchActionListener)listener).fragment.expiryDates.get(((TouchActionListener)listener).fragment.selectedExpiryIndex)) && ((TouchActionListener)listener).fragment.showOptions) {
                                        String strike = tokens[1];
                                        // The strike is turned by parseLongSafe into the position
                                        // handed to updateContractPrice.
                                        long position = FutOptFragment.parseLongSafe(((TouchActionListener)listener).fragment, strike);
                                        String type = tokens[2];
                                        // update CE/PE price in adapter
                                        ((FutOptFragment.OptionChainAdapter) ((TouchActionListener)listener).fragment.recyclerView.getAdapter()).updateContractPrice(
                                                position,
                                                jsonObject.getString(key),
                                                type.equals("CE")
                                        );
                                    }
                                }
                            }
                            ((TouchActionListener)listener).fragment.unused=true;
                            // Returning here keeps a parsed snapshot from also going through the
                            // pipe parser.
                            return;
                        } catch (JSONException e) {
                            // not a JSON snapshot, try the pipe format below
                        }
                    }
                    // Parse pipe separated: symbol | ltp
                    String[] parts = message.split("\\|");
                    // "A_B_C|101.5" looks up "A_B_C", caches "101.5" under "C" and may update the
                    // adapter; a message without "|" is ignored.
                    if (parts.length > 1) {
                        String symbol = ((TouchActionListener)listener).fragment.tokenToSymbol.get(parts[0]);
                        if (symbol != null) {
                            String[] tokens = symbol.split("_");
                            String underKey = parts[0].split("_")[2];
                            // Cache latest value by token
                            ((TouchActionListener)listener).fragment.underlyingByToken.put(underKey, parts[1]);
                            // Symbol parts: expiry, strike, option type
                            String expiry = tokens[0];
                            // The same expiry and showOptions rule as the snapshot path.
                            if (expiry.equals(((TouchActionListener)listener).fragment.expiryDates.get(((TouchActionListener)listener).fragment.selectedExpiryIndex)) && ((TouchActionListener)listener).fragment.showOptions) {
                                String strike = tokens[1];
                                long position = FutOptFragment.parseLongSafe(((TouchActionListener)listener).fragment, strike);
                                String type = tokens[2];
                                // update CE/PE price in adapter
                                ((FutOptFragment.OptionChainAdapter) ((TouchActionListener)listener).fragment.recyclerView.getAdapter()).updateContractPrice(
                                        position,
                                        parts[1],
                                        type.equals("CE")
                                );
                            }
                        }
                    }


                }

                @Override
                public void onError(Exception e) {
                    // Errors are only logged; only onClose schedules a reconnect.
                    e.printStackTrace();
                    System.out.println("New socket error");
                    e.printStackTrace();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // The next connection must wait for a fresh welcome before opening symbols.
                    welcomeKey = "";
                    // The new connection starts with no subscriptions, so the last opened set is
                    // queued again for it.
                    if (pendingOpen.isEmpty()) pendingOpen = pendingClose;
                    // The new connection has nothing to close.
                    pendingClose = "";
                    System.out.println("New socket closed "+reason+" "+code+" "+remote);
                    if (!stopped) {
                        if (reconnectHandler != null) {
                            // Removing the old reconnectTask leaves at most one pending on this
                            // handler.
                            reconnectHandler.removeCallbacks(reconnectTask);
                        }
                        reconnectTask = new ReconnectTask(RefreshablePortfolio.this);
                        reconnectHandler.postDelayed(reconnectTask, 100);
                    }
                }

                @Override
                public void onMessage(ByteBuffer message) {

                    super.onMessage(message);
                }
            };
            // Only URLs starting with "wss" get a TLS socket.
            if(connectUrl.indexOf("wss") == 0) {

                try {
                    javax.net.ssl.SSLContext sc = null;
                    sc = javax.net.ssl.SSLContext.getInstance("TLS");
                    // default trust managers verify the server certificate
                    sc.init(null, null, new SecureRandom());

                    SSLSocketFactory factory = sc.getSocketFactory();
                    Socket mSocket = factory.createSocket();
                    // The unconnected TLS socket from the factory is handed to the client, which
                    // connects it itself.
                    socket.setSocket(mSocket);
                } catch (NoSuchAlgorithmException e1) {
                    // TLS setup failures are only logged, and the connection still proceeds.
                    e1.printStackTrace();

                } catch (KeyManagementException e1) {
                    e1.printStackTrace();

                }

                catch  ( IOException e1){
                    e1.printStackTrace();

                }

            }
            // Clearing the key makes onMessage treat the first reply as the welcome.
            welcomeKey = "";
            // The library's connect returns at once and runs the connection on its own thread.
            socket.connect();
        } catch (Exception e) {
            // Failures such as a malformed URI are only printed. usePrimary has already flipped,
            // so the next connect tries the other URL.
            e.printStackTrace();
        }



    }

    /**
     * Records symbols as pending first, so they survive a missing socket or key and are sent by
     * the welcome handler later.
     */
    public void sendOpen(String symbols) {
        this.pendingOpen = symbols;
        if (socket == null) return;
        try {
            // The previous set is closed with the current key, even when that key is empty.
            if (!pendingClose.isEmpty())
                socket.send("close," + welcomeKey + "," + pendingClose);


                // Opening needs a welcome key; without one the symbols stay in pendingOpen.
                if (!welcomeKey.isEmpty()&& !pendingOpen.isEmpty()) {
                    System.out.println("New socket2 open," + welcomeKey + "," + pendingOpen);
                    socket.send("open," + welcomeKey + "," + pendingOpen);
                    pendingClose=symbols;
                    pendingOpen = "";
                }
            }

            catch(Exception  e){}




        }

    /**
     * Empty; callers cast the listener to TouchActionListener to reach the fragment.
     */
    public interface Listener {
    }
}
