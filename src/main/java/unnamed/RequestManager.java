/*
 * Keeps open requests in a static map keyed by a rising id. The map is shared by sendRequest,
 * which adds requests, the UI, which cancels them, and ReceiverThread, which takes them. As the
 * connection's callback, RequestManager forwards each answer to the listener stored on the
 * request. All map access is synchronized on the class because these calls come from different
 * threads.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

// Keeps the requests not yet answered nor cancelled, and hands each answer to its request's listener
public class RequestManager implements ResponseListener
{
    private static final Map<Integer, StockRequest> open = new HashMap<Integer, StockRequest>();

    private static int lastId;

    static synchronized StockRequest add(ResponseListener listener)
    {
        // Pre-increment makes the first id 1, and each later request gets the next integer.
        StockRequest request = new StockRequest(++lastId, listener);

        open.put(request.id, request);

        return request;
    }

    // The open request with this id, no longer open; null once cancelled or answered
    static synchronized StockRequest take(int id)
    {
        return open.remove(id);
    }

    public static synchronized void cancel(StockRequest request)
    {
        open.remove(request.id);
    }

    @Override
    public void receiveData(ResponseData responseData, StockRequest request)
    {
        // Called only for requests already removed by take, so each listener hears at most one
        // answer per request.
        request.listener.receiveData(responseData, request);
    }
}
