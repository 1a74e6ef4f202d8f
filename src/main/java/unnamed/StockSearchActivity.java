/*
 * Starts the app's data and connection in onCreate, then shows a single autocomplete field fed by
 * the stock list adapter. The adapter gets this Activity as its KeyboardListener, so a touch on
 * the list hides the keyboard. onDestroy closes the connection and cancels the adapter's timer,
 * and depends on onCreate having set the field and DataCenter.connection.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

// The search screen: the search field with its stock suggestions
public class StockSearchActivity extends Activity implements KeyboardListener
{
    AutoCompleteTextView field;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the adapter is made, so the database, settings and connection exist before
        // any search.
        DataCenter.open(getApplicationContext());

        StockListAdapter adapter = new StockListAdapter(this, null, false);

        adapter.setKeyboardListener(this);

        field = new AutoCompleteTextView(this)
        {
            // The adapter reads the typed text as a String
            @Override
            protected void performFiltering(CharSequence text, int keyCode)
            {
                super.performFiltering(text.toString(), keyCode);
            }
        };

        // A threshold of 1 starts filtering after a single character, which lets the adapter react
        // to one-character input.
        field.setThreshold(1);

        field.setAdapter(adapter);

        setContentView(field);
    }

    @Override
    protected void onDestroy()
    {
        // The connection is held statically in DataCenter, so it outlives this Activity unless it
        // is closed here.
        DataCenter.connection.close();

        ((StockListAdapter) field.getAdapter()).timer.cancel();

        super.onDestroy();
    }

    @Override
    public void hideSoftKeyboard()
    {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Uses the field's window token, so it only has an effect while the field is attached to a
        // window.
        manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }
}
