/*
 * Drives the real app in one JUnit method and prints what happens. For each input word it acts on
 * the screen, then waits 3.5 seconds for threads and handlers. It then prints the field text, the
 * suggestion rows, any new toast and any newly shown dialog. Android log output is routed to
 * standard out first, so log lines appear between the printed screen states.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

// The start command's host, not a test: launches the app's launcher Activity under Robolectric, types each
// word of -Dapp.input into the search field in turn and prints what the screen then shows.
// A word "=IP:PORT" fills the open server address dialog with that address and presses OK; "#N" taps suggestion N.
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    @Test
    public void run() throws Exception
    {
        // Sends android.util.Log output to standard out, so Logger lines show among the printed
        // screen states.
        ShadowLog.stream = System.out;

        ActivityController<StockSearchActivity> controller = Robolectric.buildActivity(StockSearchActivity.class);

        StockSearchActivity activity = Screen.show(controller);

        Dialog shown = null;

        // An unset or blank property splits into one empty word, which takes the typing branch and
        // types an empty string.
        for (String input : System.getProperty("app.input", "").trim().split("\\s+"))
        {
            if (input.startsWith("="))
            {
                // Uses the latest dialog, so a '=' word only works after a command has opened the
                // address dialog; with no dialog the lookups below throw.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ViewGroup form = dialog.findViewById(R.id.app_setting_id);
                String[] address = input.substring(1).split(":");
                ((EditText) form.getChildAt(0)).setText(address[0]);
                ((EditText) form.getChildAt(1)).setText(address[1]);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                System.out.println("> OK with " + input.substring(1));
            }
            else if (input.startsWith("#"))
            {
                System.out.println("> tap suggestion " + input.substring(1));
                Screen.tapSuggestion(activity, Integer.parseInt(input.substring(1)));
            }
            else
            {
                System.out.println("> type " + input);
                activity.field.setText(input);
            }

            // Counted before the wait, so only a toast shown after this word's action is printed.
            int toasts = ShadowToast.shownToastCount();

            // The condition is never true, so await runs the full 3500 ms, just over the three
            // seconds after which a silent server's search falls back to local rows.
            Screen.await(() -> false, 3500);

            System.out.println("field: " + activity.field.getText());

            StockListAdapter adapter = (StockListAdapter) activity.field.getAdapter();

            // Rows are printed only while the popup is showing, so an adapter with rows behind a
            // hidden list prints none.
            for (int i = 0; activity.field.isPopupShowing() && i < adapter.getCount(); i++)
            {
                // Builds a fresh row view for each position with a throwaway parent, so printing
                // leaves the list itself alone.
                View row = adapter.getView(i, null, new FrameLayout(activity));
                System.out.println("row: " + text(row, R.id.code_tv) + " | " + text(row, R.id.name_tv) + " | " + text(row, R.id.pinyin_tv));
            }

            Toast toast = ShadowToast.getLatestToast();

            if (ShadowToast.shownToastCount() > toasts)
            {
                System.out.println("toast: " + ((TextView) toast.getView()).getText());
            }

            Dialog dialog = ShadowDialog.getLatestDialog();

            // Comparing with the last printed dialog prints each dialog once, even though it stays
            // the latest across later words.
            if (dialog != null && dialog != shown && dialog.isShowing())
            {
                shown = dialog;
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView());
            }
        }

        // Destroying runs onDestroy, which closes the connection and cancels the adapter's timer.
        controller.destroy();
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void print(View view)
    {
        // Only visible, non-empty TextViews are printed, indented, so a dialog's title, message
        // and buttons show but hidden views don't.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }

        // Walks the view tree depth first, so text prints in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
