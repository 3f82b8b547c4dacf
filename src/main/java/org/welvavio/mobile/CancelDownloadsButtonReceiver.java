/*
 * Broadcast receiver for the cancel-downloads notification button. It forwards the press to the
 * ClientRequestHandler in the booted app's component map.
 */
package org.welvavio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.welvavio.common.admin.ClientRequestHandler;

public class CancelDownloadsButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CTApplication application = (CTApplication) context.getApplicationContext();
        // Relies on boot having completed, since getApp returns null until the first boot
        // finishes.
        ClientRequestHandler handler = application.getApp().getComponents().get(ClientRequestHandler.class);
        handler.handleCancelDownloads();
    }

}
