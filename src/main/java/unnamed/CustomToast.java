/*
 * Wraps a platform Toast whose view is a plain TextView, so the shown text can be read back from
 * the view.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

// A toast with its duration in milliseconds, shown at the gravity set
public class CustomToast
{
    private final Toast toast;

    private CustomToast(Toast toast)
    {
        this.toast = toast;
    }

    public static CustomToast makeText(Context context, CharSequence text, int durationMillis, int style)
    {
        TextView view = new TextView(context);

        view.setText(text);

        Toast toast = new Toast(context);

        toast.setView(view);

        // The platform offers only two lengths: more than 2000 ms maps to LENGTH_LONG, so 3000
        // gives long and exactly 2000 gives short.
        toast.setDuration(durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

        return new CustomToast(toast);
    }

    public void setGravity(int gravity)
    {
        toast.setGravity(gravity, 0, 0);
    }

    public void show()
    {
        toast.show();
    }
}
