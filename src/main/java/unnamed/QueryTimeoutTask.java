/*
 * Runs on the adapter's Timer thread when a server query times out: it marks the adapter timed
 * out, drops pending requests and reruns the search locally.
 */
package unnamed;

import java.util.TimerTask;

class QueryTimeoutTask extends TimerTask
{
    final StockListAdapter adapter;
    
    QueryTimeoutTask(StockListAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    
    @Override
    public void run()
    {
        adapter.timedOut = true;
        
        adapter.cancelPendingRequests();
      
        adapter.queryCursor(adapter.searchText);
    }

}
