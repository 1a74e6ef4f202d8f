/*
 * Hides the soft keyboard through the adapter's KeyboardListener whenever a row is touched.
 * Returning false leaves the event unconsumed, so normal row handling still runs.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

class StockListTouchListener implements View.OnTouchListener
{
    final StockListAdapter adapter;
    
	StockListTouchListener(StockListAdapter adapter)
	{
	    this.adapter = adapter;
	}
	
    	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Logger.debug("StockListAdapter", "View.OnTouchListener() action=>" + event.getAction());

		if (adapter.keyboardListener != null)
		{
			adapter.keyboardListener.hideSoftKeyboard();
		}

		return false;
	}

}
