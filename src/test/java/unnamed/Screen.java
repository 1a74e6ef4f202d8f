/*
 * Gives the tests and AppHost one way to show the Activity, tap a suggestion and wait for
 * background work. show must come first, because tapSuggestion and await need a shown, focused
 * field. await is where the main looper runs between actions, so work the app's threads post to it
 * takes effect only during await.
 */
package unnamed;

import android.widget.ListPopupWindow;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// Shows the launcher Activity as a device does: Robolectric leaves its window invisible and unfocused,
// and the suggestion list shows only in a visible, focused window
final class Screen
{
    static StockSearchActivity show(ActivityController<StockSearchActivity> controller)
    {
        // setup runs create, start, resume and visible; the window focus change is sent on top of
        // that because the suggestion popup needs a focused window.
        StockSearchActivity activity = controller.setup().windowFocusChanged(true).get();

        // Marks the window as visible to the app.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);

        // Runs what the visibility and focus changes posted before the field takes focus.
        shadowOf(getMainLooper()).idle();

        activity.field.requestFocus();

        return activity;
    }

    // A tap on a row of the suggestion list
    static void tapSuggestion(StockSearchActivity activity, int position)
    {
        ((ListPopupWindow) ReflectionHelpers.getField(activity.field, "mPopup")).performItemClick(position);
    }

    // Lets the app's threads and handlers run until the condition holds, for the given time at the most
    static boolean await(BooleanSupplier condition, int millis) throws InterruptedException
    {
        // Checks every 50 ms, so 3500 ms allows 70 rounds; each round sleeps to let background
        // threads run, then runs what they posted to the main looper.
        for (int i = 0; i < millis / 50 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);

            shadowOf(getMainLooper()).idle();
        }

        // Checked once more, so a condition that came true in the last round is reported.
        return condition.getAsBoolean();
    }
}
