/*
 * Handles the OK button of the service-address settings dialog. It looks up the app-setting layout
 * inside the dialog's own inflated view and, when that layout is present, calls its
 * writeIpPortForXml; otherwise the click does nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import com.hexin.android.component.ShowAppSetLayout;

class IpPortSaveClickListener implements
        android.content.DialogInterface.OnClickListener
{
    final StockListAdapter adapter;
    
    final View view;
    
    IpPortSaveClickListener(StockListAdapter adapter, View view)
    {
        this.adapter = adapter;
        this.view = view;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
       
        ShowAppSetLayout appSetLayout = (ShowAppSetLayout) view.findViewById(R.id.app_setting_id);

        if (appSetLayout != null)
        {
            appSetLayout.writeIpPortForXml();
        }
    
    }

}
