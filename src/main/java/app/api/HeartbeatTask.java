/*
 * Watches for silence on the shared SocketService's connection and drives its keep-alive cycle on
 * the service's main handler, reading lastMessageTime, connectionMode and serverUrl from it. While
 * messages are under 25 s old or the network is down, a task reposts itself every 3 s. After 25 s
 * of silence, a first task sends a newline ping and schedules a retry task 3 s later.
 */
package app.api;

import app.rocket.com.data.SocketService;

public class HeartbeatTask implements Runnable {

    public final SocketService service;
    public final boolean retry;

    public HeartbeatTask(final SocketService service, boolean isRetry) {
        this.service = service;
        this.retry = isRetry;
    }

    @Override
    public void run() {
        // after 25 s of silence: ping once, and reconnect if the retry still sees silence
        if (retry && System.currentTimeMillis() - service.lastMessageTime >= 25000) {
            service.logSocketBreak();
            service.broadcastEvent(4, "2");
            // -100 selects connect(); any other mode reconnects the socket client to serverUrl
            // with that mode.
            if (service.connectionMode == -100) {
                service.connect();
            } else {
                service.connectSocketClient(service.serverUrl, service.connectionMode);
            }
        } else if (System.currentTimeMillis() - service.lastMessageTime < 25000 || !SocketService.isNetworkAvailable(service)) {
           
                // A retry task reposted here stays a retry, so it reconnects on the first check
                // that sees 25 s of silence.
                service.mainHandler.postDelayed(this, 3000);
        
            
        } else {
            try {
                service.broadcastEvent(4, "1");
                service.new SendMessageTask().execute("\n");
                // The retry is kept in the service's timeoutRunnable field.
                service.timeoutRunnable = new HeartbeatTask(service, true);
                service.mainHandler.postDelayed(service.timeoutRunnable, 3000);
            } catch (Exception e) {
                e.printStackTrace();
                service.logSocketBreak();
                if (service.connectionMode == -100) {
                    service.connect();
                } else {
                    service.connectSocketClient(service.serverUrl, service.connectionMode);
                }
            }
        }
    }
}
