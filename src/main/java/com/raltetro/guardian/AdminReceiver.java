package com.raltetro.guardian;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/** Admin du device owner ; au démarrage, relance le service : la bascule réseau
 * en attente et l'essai de rollback reprennent. */
public class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            GuardianService.start(ctx);
            return;
        }
        super.onReceive(ctx, intent);
    }
}
