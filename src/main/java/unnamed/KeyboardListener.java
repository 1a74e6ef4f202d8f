/*
 * Lets the suggestion adapter ask the screen to hide the keyboard without depending on the
 * Activity type.
 */
package unnamed;

// Told when a touch on the suggestion list should hide the soft keyboard
public interface KeyboardListener
{
    void hideSoftKeyboard();
}
