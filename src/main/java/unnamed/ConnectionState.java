/*
 * Turns each state change into one static volatile flag that any thread, such as a test polling
 * isConnected, reads without a lock.
 */
package unnamed;

// Follows the connection's state: connected only while its socket is
public class ConnectionState
{
    private static volatile boolean connected;

    public static boolean isConnected()
    {
        return connected;
    }

    void stateChanged(int state)
    {
        // Any state other than CONNECTED, including the closed state, counts as not connected.
        connected = (state == BaseConnection.CONNECTED);
    }
}
