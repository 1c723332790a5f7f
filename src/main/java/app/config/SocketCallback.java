package app.config;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What SocketService tells its bound clients (SocketService.broadcastEvent): 1 a feed message,
 * 2 an error, 3 connected, 0 a disconnect, 4 a retry attempt, 5 and 6 disconnected. The service
 * is not exported, so a client's Stub is an in-process Binder.
 */
public interface SocketCallback extends IInterface {

    void onStatusChanged(String message) throws RemoteException;

    void onError(String message) throws RemoteException;

    void onConnected() throws RemoteException;

    void disconnect() throws RemoteException;

    void onUpdate(String attempt) throws RemoteException;

    void onDisconnected() throws RemoteException;

    abstract class Stub extends Binder implements SocketCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
