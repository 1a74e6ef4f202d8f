/*
 * Pairs the id that RequestManager assigned with the listener that receives the answer; both are
 * fixed at construction.
 */
package unnamed;

// A request sent to the quote server; its answer goes to its listener
public class StockRequest
{
    final int id;

    final ResponseListener listener;

    StockRequest(int id, ResponseListener listener)
    {
        this.id = id;
        this.listener = listener;
    }
}
