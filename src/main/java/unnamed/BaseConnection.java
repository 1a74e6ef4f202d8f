/*
 * Keeps the connection state and the two listeners that the socket subclass and its threads share.
 * ConnectThread and the receiver and sender threads report state changes through setState and
 * network errors through fail. The subclass supplies connect, send and close.
 */
package unnamed;

// The base of the app's connection to the quote server; state 6 is closed
public abstract class BaseConnection
{
    static final int CONNECTED = 1;

    static final int DISCONNECTED = 2;

    int state;

    // Told of every state change
    ConnectionState listener;

    // Given every answer received
    ResponseListener callback;

    void setState(int state)
    {
        this.state = state;

        // Copied to a local so a listener cleared by another thread between the check and the call
        // cannot cause a NullPointerException.
        ConnectionState listener = this.listener;

        if (listener != null)
        {
            listener.stateChanged(state);
        }
    }

    // 1: a plain socket
    int getConnectionType()
    {
        return 1;
    }

    // Records the network error for DataCenter.getErrorMessage() and leaves the connected state
    void fail(Exception e)
    {
        // Stored before the state change, so a listener that reacts to DISCONNECTED already sees
        // the new message.
        DataCenter.errorMessage = e.toString();

        Logger.error("BaseConnection", DataCenter.errorMessage);

        setState(DISCONNECTED);
    }

    public abstract void connect(boolean switchaddress);

    public abstract void send(byte[] command);

    public abstract void close();
}
