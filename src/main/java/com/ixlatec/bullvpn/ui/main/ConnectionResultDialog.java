/*
 * A result dialog shown after a connect or disconnect: the image and title follow the connected
 * flag, the body line names the server whose id is in DataManager.Server_ID, and both buttons only
 * dismiss it.
 */
package com.ixlatec.bullvpn.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Model.Server;
import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;

/**
 * "Connected" or "Disconnected" with the selected server's "country #n", and OK.
 */
public class ConnectionResultDialog extends QuestionDialog {
    public ConnectionResultDialog(Activity activity, boolean connected) {
        super(activity, connected ? R.drawable.image_connect_connecting : R.drawable.image_connect_not_connected,
                activity.getString(connected ? R.string.connected : R.string.disconnected), "", true);
        // If no server matches the stored id, the body keeps the empty text passed to super.
        // Position is zero-based, so position 0 shows as #1.
        Server server = DataManager.findVPNServerById(DataManager.Server_ID);
        if (server != null)
            ((TextView) findViewById(R.id.txtText)).setText(server.getHostname() + " #" + (server.getPosition() + 1));
        btnTop.setText(R.string.ok);
        // Only one button is wanted; the bottom one is hidden, though its handler would still
        // dismiss.
        btnBottom.setVisibility(View.GONE);
    }

    @Override
    public void onPositiveButtonClick(Dialog dialog) {
        dismiss();
    }

    @Override
    public void onNegativeButtonClick(Dialog dialog) {
        dismiss();
    }
}
