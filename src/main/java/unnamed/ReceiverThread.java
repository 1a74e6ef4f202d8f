/*
 * Loops on the socket input. For each answer it reads a fixed header, takes the body length from
 * it and reads the body into the connection's growable buffer. It then splits the body into lines
 * and hands a ResultTable to the connection's callback, together with the request named on the
 * first line. An answer whose request was cancelled or already answered is read and dropped. Any
 * exception ends the loop and is reported through fail unless the thread was stopped.
 */
package unnamed;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

// Reads each framed answer and hands it on for the request that asked for it
class ReceiverThread extends Thread
{
    private final SocketConnection connection;

    private final DataInputStream input;

    private volatile boolean stopped;

    ReceiverThread(SocketConnection connection)
    {
        this.connection = connection;
        this.input = new DataInputStream(connection.input);
    }

    void setStopped(boolean stopped)
    {
        this.stopped = stopped;
    }

    @Override
    public void run()
    {
        try
        {
            while (!stopped)
            {
                // readFully blocks until the whole header has arrived, and throws EOFException
                // when the peer closes, which ends the loop.
                input.readFully(SocketConnection.headBuffer);

                // Header bytes 4 to 11 hold the body length as eight hex digits; for example
                // "00002801" gives 10241. A non-hex header throws and ends the thread.
                int length = Integer.parseInt(new String(SocketConnection.headBuffer, 4, 8, StandardCharsets.US_ASCII), 16);

                // The buffer only grows, to the longest answer seen so far, and later shorter
                // answers reuse it.
                if (length > connection.buffer.length)
                {
                    connection.buffer = new byte[length];
                }

                input.readFully(connection.buffer, 0, length);

                // Only the first length bytes are decoded, since the buffer may still hold older,
                // longer data past them.
                String[] lines = new String(connection.buffer, 0, length, StandardCharsets.UTF_8).split("\n");

                // take removes the request, so a second answer with the same id finds null and is
                // dropped; a non-numeric first line throws and ends the thread.
                StockRequest request = RequestManager.take(Integer.parseInt(lines[0]));

                // Read once, so a callback cleared by another thread cannot become null between
                // the check and the call.
                ResponseListener callback = connection.callback;

                if (request != null && callback != null)
                {
                    callback.receiveData(new ResultTable(lines), request);
                }
            }
        }
        catch (Exception e)
        {
            // close() holds the lock until this thread is stopped: an error that it caused is not recorded
            synchronized (connection)
            {
                if (!stopped)
                {
                    connection.fail(e);
                }
            }
        }
    }
}
