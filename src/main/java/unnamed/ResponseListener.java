/*
 * Called on the receiving thread, not the UI thread, with the answer and the request it belongs
 * to.
 */
package unnamed;

// Receives the quote server's answer to a request
public interface ResponseListener
{
    void receiveData(ResponseData responseData, StockRequest request);
}
