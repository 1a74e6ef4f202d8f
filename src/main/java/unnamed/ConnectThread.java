/*
 * Runs one connection attempt away from the calling thread. When switchaddress is set, it first
 * closes the existing socket. It then opens a socket to the saved IP and port, publishes its
 * streams on the connection and starts the receiver and sender threads. Success reports CONNECTED.
 * Any IOException from the socket or its streams goes to fail, which records the error and reports
 * DISCONNECTED.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.Socket;

// Opens the socket to the quote server address in the app's settings and starts the receiver and sender
class ConnectThread extends Thread
{
    private final SocketConnection connection;

    // Move to a newly set address: the open socket is closed first
    private final boolean switchaddress;

    ConnectThread(SocketConnection connection, boolean switchaddress)
    {
        this.connection = connection;
        this.switchaddress = switchaddress;
    }

    @Override
    public void run()
    {
        if (switchaddress)
        {
            // Saved across close() and restored after it, so the new socket keeps reporting to the
            // same state listener and answer callback whatever close() does to these fields.
            ConnectionState listener = connection.listener;

            ResponseListener callback = connection.callback;

            connection.close();

            connection.listener = listener;
            connection.callback = callback;
        }

        connection.disableDnsCache();

        SharedPreferences config = DataCenter.getConfig();

        try
        {
            // Blocks until the socket connects or fails; a refused or unreachable address lands in
            // the catch below.
            Socket socket = new Socket(config.getString(DataCenter.IP_KEY, DataCenter.DEFAULT_IP),
                    config.getInt(DataCenter.PORT_KEY, DataCenter.DEFAULT_PORT));

            // Socket, streams and threads are all set under the connection's lock, the same lock
            // close() and the failing threads take, so they never see a half-published connection.
            synchronized (connection)
            {
                connection.socket = socket;
                connection.input = socket.getInputStream();
                connection.output = socket.getOutputStream();

                // ReceiverThread and SenderThread read input and output in their constructors, so
                // these fields are set before the threads are started.
                connection.startReceiver();
                connection.startSender();
            }

            // Reached only after both threads are started, so isConnected turns true only for a
            // working socket.
            connection.setState(BaseConnection.CONNECTED);
        }
        catch (IOException e)
        {
            connection.fail(e);
        }
    }
}
