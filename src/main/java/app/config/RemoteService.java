package app.config;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder SocketService returns from onBind. The service is not exported, so the Stub is an
 * in-process Binder and a client gets it back through asInterface.
 */
public interface RemoteService extends IInterface {

    boolean isConnected() throws RemoteException;

    void disconnect() throws RemoteException;

    void registerCallback(SocketCallback callback) throws RemoteException;

    void unregisterCallback(SocketCallback callback) throws RemoteException;

    void sendMessage(String message) throws RemoteException;

    /** Connects to url: a WebSocket when mode is -100, otherwise a TCP socket on port mode. */
    void sendMessageWithPriority(String url, int mode) throws RemoteException;

    abstract class Stub extends Binder implements RemoteService {
        @Override
        public IBinder asBinder() {
            return this;
        }

        public static RemoteService asInterface(IBinder binder) {
            return (RemoteService) binder;
        }
    }
}
