/*
 * Receives the server reply for one search string. Replies to requests that are no longer recent
 * are dropped; otherwise the timeout is cancelled and processResult turns the table into a cursor.
 */
package unnamed;

class StockQueryCallback implements ResponseListener
{
    final StockListAdapter adapter;
    
    final String query;
    
    StockQueryCallback(StockListAdapter adapter, String query)
    {
        this.adapter = adapter;
        this.query = query;
    }
    
	@Override
	public void receiveData(ResponseData responseData, StockRequest request)
	{
	    
	    if (adapter.isRecent(request)) {
	        
	            adapter.timeoutTask.cancel(); 
	        
        	    if ((responseData instanceof ResultTable))
        	    {
                    ResultTable resultTable = (ResultTable) responseData;
                    
                    boolean success = adapter.processResult(resultTable, query);
        	        
        	        // If no row could be built, the same text is searched locally instead.
        	        if (!success) {
        	            
        	            adapter.queryCursor(query);
        	        }
        	        
        
                }
        	    else
        	    {
        	        Logger.error("StockListAdapter",
        	        		"StockListAdapter the strust type is not right");

        	    }
	    }
	}
}
