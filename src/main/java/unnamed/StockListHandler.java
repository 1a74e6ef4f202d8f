/*
 * Runs the adapter's UI work on the Looper thread it was created on. It maps each message code to
 * the error dialog, the settings dialog, the hint toast (only when showHint is set) or a cursor
 * swap.
 */
package unnamed;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

class StockListHandler extends Handler
{
    final StockListAdapter adapter;
    
    StockListHandler(StockListAdapter adapter)
    {
        this.adapter = adapter;
    }
    
	@Override
	public void handleMessage(Message msg)
	{
	    if (msg.what == StockListAdapter.HANDLER_SHOW_ERROR_DIALOG)
		{
	        adapter.showErrorDialog();
		}
		else if (msg.what == StockListAdapter.HANDLER_SHOW_SETTING_DIALLOG)
        {
		    adapter.showSettingsDialog();
        }
		else if (msg.what == StockListAdapter.HANDLER_SHOW_TOAST)
		{
			if (adapter.showHint) 
			{
			    adapter.showToast();
			}
		}
		else if (msg.what == StockListAdapter.HANDLER_SHOW_SERVICE_DATA)
		{
			Logger.info("StockListAdapter", "StockListAdapter HANDLER_SHOW_SERVICE_DATA");
			
			Cursor c = (Cursor) msg.obj;
	        
            // A null cursor leaves adapter.cursor as it was but still goes to changeCursor, which
            // empties the list.
            if (msg.obj != null) {

                adapter.cursor = c;
             
            }
			
			adapter.changeCursor(c);
		}
	}
}
