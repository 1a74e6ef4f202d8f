/*
 * Drains the connection's send queue in order. It waits on the queue's monitor while the queue is
 * empty, takes the head command, and writes a length header and then the command bytes. Whoever
 * adds to the queue must lock the queue and notify it, or this thread keeps waiting. A failed
 * write or an interrupt ends the thread and is reported through fail unless the thread was
 * stopped.
 */
package unnamed;

import java.io.OutputStream;

// Writes each queued command to the socket behind its header
class SenderThread extends Thread
{
    private final SocketConnection connection;

    private final OutputStream output;

    private volatile boolean stopped;

    SenderThread(SocketConnection connection)
    {
        this.connection = connection;
        this.output = connection.output;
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
                byte[] command;

                synchronized (connection.sendQueue)
                {
                    // A while rather than an if, so a spurious wakeup, or a notify with nothing
                    // left to take, goes back to waiting.
                    while (connection.sendQueue.isEmpty())
                    {
                        connection.sendQueue.wait();
                    }

                    command = (byte[]) connection.sendQueue.poll();
                }

                // Header and body are written back to back by this one thread, so frames never
                // interleave; flush pushes each command out at once.
                output.write(SocketConnection.buildHeader(command.length));
                output.write(command);
                output.flush();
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
