/*
 * Runs a plain TCP connection on its own thread and relays what it reads to the SocketService
 * behind its callback. The callback must be a SocketServiceListener, since every use casts to it.
 * run connects, stamps lastMessageTime and broadcasts event 3, then broadcasts each chunk read as
 * event 1, keeping HeartbeatTask's silence timer fresh. End of stream or a read error disables
 * reconnectEnabled and calls onDisconnected. send writes one newline-terminated line from the
 * caller's thread.
 */
package app.api;

import app.rocket.com.data.SocketServiceListener;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class SocketClient extends Thread {
    
    public Socket socket = null;
    public String host;
    public int port;
    public Callback listener;
    public boolean stopped = false;
    public BufferedInputStream input;

    public interface Callback {
  

      
    }

    public SocketClient(String host,int port, Callback callback_)
    {
        super("SocketClient");
        this.host = host;
        this.port = port;
        this.listener = callback_;
        // false only stores the flag; true also closes the socket and calls onDisconnected.
        setStopped(false);
    }

    public void setStopped(boolean val) {
        this.stopped = val;
        if (val) {
            // Closing makes a blocked read fail. Because stopped is already true, the read-error
            // path then skips a second onDisconnected.
            close();
            ((SocketServiceListener)listener).onDisconnected();
        }
    }

    // Reads one byte (blocking) plus whatever is already available
    public static String readMessage(BufferedInputStream input) throws IOException
    {
        // Blocks for one byte; -1 means end of stream and yields null.
        int readByte = input.read();
        if (readByte == -1) {
            return null;
        }
        String message=new StringBuilder().append((char)readByte).toString();
        // Whatever is already buffered is appended. If "ab\n" arrives at once, the message is "a"
        // plus "b\n". Chunk boundaries do not follow line boundaries.
        int del = input.available();
        if (del>0)
        {
            byte[] bytesa=new byte[del];
            input.read(bytesa);
            message+=new String(bytesa);
        }
        return message;
    }


    public void run()
    {
        try
        {
            // A failed connect calls onDisconnected and ends the thread.
            socket = new Socket(host,port);

        } catch (  Exception e ) {
            ((SocketServiceListener)listener).onDisconnected();
            e.printStackTrace();
            return;
        }

        ((SocketServiceListener)listener).service.lastMessageTime = System.currentTimeMillis();
        ((SocketServiceListener)listener).service.broadcastEvent(3, "");

        InputStream inputStream;
        try
        {
            inputStream = socket.getInputStream();
            input = new BufferedInputStream(inputStream);
        } catch (Exception e )
        {
            if(socket != null )
            {
                try
                {
                    socket.close();
                }
                catch(Exception ex){ System.err.println("Socket not closed :"+ex); }
            }
            ((SocketServiceListener)listener).service.broadcastEvent(2, e.getMessage());
            return;
        }

        while (true) {
            // stopped is checked only between reads; a blocked read ends when close() shuts the
            // socket.
            if (stopped) {
                System.err.println("Socket closed ");
                break;
            }
            try {
                String message = readMessage(input);
                if (message != null) {
                    ((SocketServiceListener)listener).service.lastMessageTime = System.currentTimeMillis();
                    ((SocketServiceListener)listener).service.broadcastEvent(1, message);
                } else {
                    ((SocketServiceListener)listener).service.reconnectEnabled = false;
                    ((SocketServiceListener)listener).onDisconnected();
                    break;
                }
            } catch (IOException e) {
                // When stopped is set, setStopped has already called onDisconnected.
                if (!stopped) {
                    ((SocketServiceListener)listener).service.reconnectEnabled = false;
                    ((SocketServiceListener)listener).onDisconnected();
                }
                try {
                    inputStream.close();
                    input.close();
                } catch (Exception e2) {
                }
                // A null socket turns later send and close calls into no-ops.
                socket = null;
                return;
            }
        }
        try {
            inputStream.close();
            input.close();
        } catch (Exception e) {
        }
        socket = null;
    }

    public void close()
    {
        if(socket != null && !socket.isClosed())
        {
            try
            {
                socket.close();
            }
            catch(Exception e){}
        }
    }

    /**
     * Does nothing before the socket exists. Each call wraps the stream in a new writer, and
     * failures are only printed.
     */
    public void send(String message)
    {
        if(socket != null)
        {
            try
            {
                OutputStream is = socket.getOutputStream();
                OutputStreamWriter isw = new OutputStreamWriter(is);
                BufferedWriter writer = new BufferedWriter(isw);
                writer.write(message + "\n");
                writer.flush();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
