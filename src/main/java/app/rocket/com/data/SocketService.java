/*
 * Keeps one server feed open, either a WebSocket when connectionMode is -100 or a SocketClient for
 * any other mode, and reports its events to bound clients through a RemoteCallbackList. Clients
 * drive it through the RemoteService binder: sendMessageWithPriority stores the URL and mode and
 * connects, sendMessage writes to whichever transport the mode selects, and disconnect closes it.
 * connect and connectSocketClient share the reconnect state: while reconnectEnabled is false, as
 * the WebSocket onClose leaves it after a close that was not requested, the next call schedules a
 * delayed retry through scheduleReconnect instead of connecting. Every outcome reaches clients as
 * an event code passed to broadcastEvent.
 */
package app.rocket.com.data;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import app.api.HeartbeatTask;
import app.api.Prefs;
import app.api.SocketClient;
import app.config.RemoteService;
import app.config.SocketCallback;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends Service {

    /**
     * Bound clients that receive events; onBind replaces the list and onDestroy sets it to null.
     */
    public RemoteCallbackList<SocketCallback> callbacks = new RemoteCallbackList<>();

    /**
     * Created while the service is constructed on the main thread, so heartbeat tasks posted here
     * run on the main looper.
     */
    public Handler mainHandler = new Handler();
    /**
     * The heartbeat currently posted; cancelTimeout removes only this instance.
     */
    public Runnable timeoutRunnable;
    /**
     * Time in milliseconds of the latest connect, open or WebSocket message.
     */
    public long lastMessageTime;
    public SocketClient socketClient;
    public WebSocketClient webSocketClient;
    public String serverUrl;
    /**
     * -100 selects the WebSocket transport; any other value is handed to SocketClient.
     */
    public int connectionMode;
    /**
     * Counts retries in the current series; together with lastReconnectTime it sets the 5, 15 and
     * 30 second backoff in connect and connectSocketClient.
     */
    public int reconnectAttempts = 0;
    public Handler reconnectHandler = new Handler();
    public Runnable reconnectRunnable;
    public long lastReconnectTime = 0;
    /**
     * True only while broadcastEvent is inside a beginBroadcast and finishBroadcast pair.
     */
    public boolean broadcastStarted = false;
    /**
     * Remote interface for clients; its methods can be called on binder threads while WebSocket
     * callbacks run on the library's own thread.
     */
    public final RemoteService.Stub binder = new RemoteService.Stub() {

        // For the TCP transport, a client whose socket is still null counts as connected, so true
        // can mean a connection is still being made.
        @Override
        public boolean isConnected() throws RemoteException {

            if (connectionMode != -100) {
                if (socketClient == null) {
                    return false;
                }

                Socket socket = socketClient.socket;
                return socket == null || !socket.isClosed();
            }

            // In mode -100, a missing webSocketClient counts as not connected.
            return webSocketClient != null && !webSocketClient.isClosed();
        }

        // Setting disconnecting before the close makes the WebSocket onClose report event 0, and
        // clearing pending reconnect callbacks stops a scheduled retry from reopening the feed.
        @Override
        public void disconnect() throws RemoteException {
            System.out.println("Sock disconnect again");

            reconnectEnabled = true;
            disconnecting = true;
            reconnectHandler.removeCallbacksAndMessages(null);
            if (connectionMode != -100) {
                disconnectAll();
            }
            else {
                closeWebSocket();
            }

        }

        // RemoteCallbackList drops a registered callback by itself when its process dies.
        @Override
        public void registerCallback(SocketCallback callback) throws RemoteException {
            if (callback != null) {
                try {
                    callbacks.register(callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }

        @Override
        public void unregisterCallback(SocketCallback callback) throws RemoteException {
            if (callback != null) {
                try {
                    callbacks.unregister(callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The TCP write goes through SendMessageTask on a background thread; the WebSocket send is
        // called directly. A null transport throws, and the message is dropped after the exception
        // is printed.
        @Override
        public void sendMessage(String message) throws RemoteException {
            if (connectionMode != -100) {
                try {
                    new SendMessageTask().execute(message);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                try {
                    webSocketClient.send(message);

                } catch (Exception ex) {
                    ex.printStackTrace();

                }
            }


        }

        // Despite its name this opens a connection: it stores the URL and mode for later retries,
        // and connectPending suppresses event 5 when an existing transport is replaced.
        @Override
        public void sendMessageWithPriority(String url, int mode) throws RemoteException {
            serverUrl = url;
            connectionMode = mode;
            connectPending = true;
            disconnecting = true;
            if (mode != -100) {
                connectSocketClient(url, mode);
            } else {
                connect();
            }

        }
    };
    /**
     * While false, the next connect or connectSocketClient call schedules a retry instead of
     * connecting.
     */
    public boolean reconnectEnabled = true;
    /**
     * True when a WebSocket close is expected and should be reported to clients as event 0; onOpen
     * clears it.
     */
    public boolean disconnecting = false;

    /**
     * Set by sendMessageWithPriority and cleared once a connection starts.
     */
    public boolean connectPending = false;

    /**
     * Each bind starts a new empty callback list, so callbacks registered before it no longer get
     * events.
     */
    @Override
    public IBinder onBind(Intent intent) {
        callbacks = new RemoteCallbackList<>();
        return binder;

    }

    /**
     * Returns false when there is no active network or the lookup throws.
     */
    public static boolean isNetworkAvailable(SocketService service) {
        ConnectivityManager cm = null;
        try {
            cm = (ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; no connection is
     * opened here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        return START_STICKY;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the heartbeat, closes the active transport, then nulls the callbacks so later
        // events are no-ops. Each broadcast finishes itself, so none is left open here.
        cancelTimeout();
        reconnectHandler.removeCallbacksAndMessages(null);
        if (connectionMode != -100) {
            disconnectAll();
        }
        else {
            closeWebSocket();
        }
        callbacks = null;
    }

    /**
     * Opens a WebSocket to serverUrl, first closing any previous client, and reports the
     * replacement as event 5 unless a retry or a requested connect is in progress.
     */
    public void connect() {

        if (webSocketClient != null) {
            // notify disconnect to main
            if (reconnectEnabled) {
                if (!connectPending) {
                    broadcastEvent(5, "");
                }
            }
            closeWebSocket();
        }

        final String url = serverUrl;
        System.out.println("begin connection");
        // Retry branch, with the series timed from its first attempt: a drop at t=0 s gives
        // attempt 1 and a retry in 5 s; calls at t=20 s and t=50 s give attempts 2 and 3 with 15 s
        // and 30 s delays; a fourth call at t=70 s resets the count and sends event 2
        // "showDialog". A call more than 80 s after the first attempt starts a new series. Setting
        // reconnectEnabled lets the scheduled run connect for real.
        if (!reconnectEnabled) {
            System.out.println("new attempt");
            cancelTimeout();
            if (System.currentTimeMillis() - lastReconnectTime > 80000) {
                reconnectAttempts = 0;
            }
            reconnectAttempts++;
            reconnectEnabled = true;
            if (reconnectAttempts == 1) {
                lastReconnectTime = System.currentTimeMillis();
                scheduleReconnect(5000);
                broadcastEvent(4, "" + reconnectAttempts);
            } else if (reconnectAttempts == 2) {
                scheduleReconnect(15000);
                broadcastEvent(4, "" + reconnectAttempts);
            } else if (reconnectAttempts == 3) {
                scheduleReconnect(30000);
                broadcastEvent(4, "" + reconnectAttempts);
            } else {
                reconnectAttempts = 0;
                broadcastEvent(2, "showDialog");
            }
            return;
        }

        connectPending = false;
        reconnectEnabled = true;
        lastMessageTime = System.currentTimeMillis();
        cancelTimeout();

        // A fresh HeartbeatTask is posted 3 s after each connection attempt, replacing the
        // previous one.
        timeoutRunnable = new HeartbeatTask(SocketService.this, false);
        mainHandler.postDelayed(timeoutRunnable, 3000);
        long startTime = System.currentTimeMillis();

        try {


            // These callbacks run on the WebSocket library's own thread, not the main thread;
            // broadcastEvent is synchronized for that reason.
            webSocketClient = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {

                    disconnecting = false;
                    //set last message time since we just connected
                    lastMessageTime = System.currentTimeMillis();
                    broadcastEvent(3, "");
                }

                @Override
                public void onMessage(String s) {
                    lastMessageTime = System.currentTimeMillis();
                    broadcastEvent(1, s);
                }

                @Override
                public void onClose(int i, String s, boolean wasClean) {

                    // A client that a newer feed (a WebSocket or the TCP one) replaced reports nothing.
                    if (connectionMode != -100 || webSocketClient != null && webSocketClient != this) {
                        return;
                    }
                    // A close while disconnecting is false is treated as a drop: no event is sent,
                    // and the next connect call takes the retry branch.
                    if (!disconnecting) {
                        reconnectEnabled = false;
                        return;
                    }
                    broadcastEvent(0, "");
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            };
            // An indexOf of 0 means the URL starts with "wss". If building the TLS socket fails,
            // the exception is printed and the client connects without a custom socket.
            if (url.indexOf("wss") == 0) {
                try {
                    // Create the SSL context with the platform's default trust managers
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new SecureRandom());

                    //Get the SSLSocketFactory instance that we'll use to create a socket
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();

                    webSocketClient.setSocket(socketFactory.createSocket());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // connect() returns at once and performs the handshake on the library's thread;
            // results arrive through onOpen, onClose and onError, and a bad URI is only printed.
            webSocketClient.connect();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Same flow as connect for the TCP transport; the connectionMode parameter shadows the field
     * and is passed to the new SocketClient.
     */
    public void connectSocketClient(String url, int connectionMode) {
        try {
            if (socketClient != null) {
                // notify disconnect to main
                if (reconnectEnabled) {
                    if (!connectPending) {
                        broadcastEvent(5, "");
                    }
                }
                // Marking the old client stopped before closing it makes its
                // onDisconnected return early, so no event 0 is sent for a deliberate
                // replacement.
                socketClient.stopped = true;
                socketClient.close();
                socketClient = null;
            }

            System.out.println("begin connection");
            if (!reconnectEnabled) {
                System.out.println("new attempt");
                cancelTimeout();
                if (System.currentTimeMillis() - lastReconnectTime > 80000) {
                    reconnectAttempts = 0;
                }
                reconnectAttempts++;
                reconnectEnabled = true;
                if (reconnectAttempts == 1) {
                    lastReconnectTime = System.currentTimeMillis();
                    scheduleReconnect(5000);
                    broadcastEvent(4, "" + reconnectAttempts);
                } else if (reconnectAttempts == 2) {
                    scheduleReconnect(15000);
                    broadcastEvent(4, "" + reconnectAttempts);
                } else if (reconnectAttempts == 3) {
                    scheduleReconnect(30000);
                    broadcastEvent(4, "" + reconnectAttempts);
                } else {
                    reconnectAttempts = 0;
                    broadcastEvent(2, "showDialog");
                }
                return;
            }
            connectPending = false;
            reconnectEnabled = true;
            lastMessageTime = System.currentTimeMillis();
            cancelTimeout();

            timeoutRunnable = new HeartbeatTask(SocketService.this, false);
            mainHandler.postDelayed(timeoutRunnable, 3000);
            long startTime = System.currentTimeMillis();

            // onDisconnected checks the service's current socketClient field, so it returns early
            // when no client exists, when that client was stopped on purpose, or when there is no
            // network. Otherwise it marks the client stopped, so a second call returns early, and
            // sends event 0.
            SocketClient.Callback callback = new SocketServiceListener(SocketService.this) {

                public void onDisconnected() {
                    cancelTimeout();
                    if (socketClient == null || socketClient.stopped) {
                        return;
                    }
                    if (!isNetworkAvailable(SocketService.this)) {
                        return;
                    }
                    try {
                        socketClient.setStopped(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    broadcastEvent(0, "");
                }

            };
            // start() is called only after the field is set, so the callback can already see this
            // client.
            socketClient = new SocketClient(url, connectionMode, callback);
            socketClient.start();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also cancels the heartbeat; clearing the field afterwards means a later connect has no old
     * client to report as event 5.
     */
    public final void closeWebSocket() {
        try {
            cancelTimeout();
            if (webSocketClient != null) {
                webSocketClient.close();
                webSocketClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Always sends event 5 first, even with no client. The field is cleared outside the try, so it
     * is null afterwards even if close throws.
     */
    public final void disconnectAll() {
        try {


            broadcastEvent(5, "");
            cancelTimeout();
            if (socketClient != null) {
                socketClient.setStopped(true);
                socketClient.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        socketClient = null;
    }

    /**
     * Event codes: 0 disconnect, 1 message, 2 error, 3 connected, 4 retry attempt, 5 and 6
     * disconnected, and any other code does nothing. Each call begins and finishes its own
     * broadcast, and broadcastStarted is true only in between.
     */
    public final synchronized void broadcastEvent(int eventType, String msg) {
        if (callbacks == null) {
            return;
        }
        try {


            // RemoteCallbackList allows only one broadcast at a time, which the synchronized
            // modifier enforces across the threads that call here.
            final int N = callbacks.beginBroadcast();
            broadcastStarted = true;
            try {
            for (int i = 0; i < N; i++) {
                switch (eventType) {
                    case 1:
                        // Each call catches its own RemoteException, so one dead client does not
                        // stop delivery to the rest.
                        try {
                            callbacks.getBroadcastItem(i).onStatusChanged(msg) ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            callbacks.getBroadcastItem(i).onError(msg) ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            callbacks.getBroadcastItem(i).onConnected() ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 0:
                        try {
                            callbacks.getBroadcastItem(i).disconnect() ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            callbacks.getBroadcastItem(i).onUpdate(msg) ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            callbacks.getBroadcastItem(i).onDisconnected() ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 6:
                        try {
                            callbacks.getBroadcastItem(i).onDisconnected() ;
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                        break;
                }


            }
            } finally {
                // finishBroadcast must follow every beginBroadcast, or the next beginBroadcast
                // throws; the finally block guarantees it.
                broadcastStarted = false;
                callbacks.finishBroadcast();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one record, the CODE2 pref with a fixed suffix and the time in seconds, to the
     * "sock_broke" array in the LOG_ANALYTICS pref. With two records stored, size is 2 and the new
     * one goes to index 2. Stored JSON that cannot be parsed throws JSONException, and nothing is
     * written.
     */
    public void logSocketBreak() {
        String log_obj = Prefs.getString2(this, "LOG_ANALYTICS");
        try {
            JSONObject json_obj = new JSONObject();

            json_obj.put("user_id", Prefs.getString2(this, "CODE2") + "-T6341");
            json_obj.put("sock_broke_time", System.currentTimeMillis() / 1000);
            JSONObject jsonObj = null;
            if (log_obj.isEmpty()) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = new JSONObject(log_obj);
            }
            JSONArray sock_broke_times = new JSONArray();
            int size = 0;
            if (jsonObj.has("sock_broke")) {
                sock_broke_times = jsonObj.getJSONArray("sock_broke");
                size = sock_broke_times.length();
            }

            sock_broke_times.put(size, json_obj);
            jsonObj.put("sock_broke", sock_broke_times);
            Prefs.putString(this, "LOG_ANALYTICS", jsonObj.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The runnable reads the mode and URL when it fires, not when it is scheduled. Each call
     * replaces reconnectRunnable, but earlier posts stay queued until
     * removeCallbacksAndMessages(null) clears them.
     */
    public void scheduleReconnect(int millis) {
        reconnectRunnable = new Runnable() {

            @Override
            public void run() {
                if (connectionMode != -100) {
                    connectSocketClient(serverUrl, connectionMode);
                } else {
                    connect();
                }
            }


        };
        reconnectHandler.postDelayed(reconnectRunnable, millis);
    }


    /**
     * Performs the TCP write on AsyncTask's background executor; the mode is read again when it
     * runs, and any failure is printed and the message dropped.
     */
    public class SendMessageTask extends AsyncTask<String, Integer, String> {


        @Override
        public String doInBackground(String... messages) {
            try {
                if (connectionMode == -100) {
                    webSocketClient.send(messages[0]);
                } else {
                    socketClient.send(messages[0]);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }
}
