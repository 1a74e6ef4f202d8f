/*
 * Builds the quote server address form from the saved settings and saves whatever the user typed
 * when writeIpPortForXml is called, then reconnects. The fields are filled only once, in the
 * constructor, so they show the address saved when the form was inflated. ConnectThread reads the
 * same keys and defaults when it opens the socket.
 */
package com.hexin.android.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import unnamed.DataCenter;

// The quote server address form of the settings dialog: an IP field and a port field
public class ShowAppSetLayout extends LinearLayout
{
    private final EditText ip;

    private final EditText port;

    public ShowAppSetLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        SharedPreferences config = DataCenter.getConfig();

        ip = new EditText(context);
        ip.setText(config.getString(DataCenter.IP_KEY, DataCenter.DEFAULT_IP));

        port = new EditText(context);
        // Only digits can be typed here. writeIpPortForXml parses the text with Integer.parseInt,
        // so an empty field throws NumberFormatException before anything is committed.
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(String.valueOf(config.getInt(DataCenter.PORT_KEY, DataCenter.DEFAULT_PORT)));

        addView(ip);
        addView(port);
    }

    // Saves the address into the app's settings and moves the connection there
    public void writeIpPortForXml()
    {
        // commit() writes synchronously, so the settings already hold the new address when
        // ConnectThread reads them to open the socket.
        DataCenter.getConfig().edit()
                .putString(DataCenter.IP_KEY, ip.getText().toString().trim())
                .putInt(DataCenter.PORT_KEY, Integer.parseInt(port.getText().toString().trim()))
                .commit();

        // Passes true for switchaddress, the flag ConnectThread uses to close the open socket
        // before connecting to the saved address.
        DataCenter.connection.connect(true);
    }
}
