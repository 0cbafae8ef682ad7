/*
 * Ends QR provisioning in two passes: on the GET_PROVISIONING_MODE request it answers fully
 * managed mode and closes; on the later launch it stores a valid enroll code from the admin extras
 * and starts GuardianService for post-wizard setup.
 */
package com.raltetro.guardian;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/** Fin du provisionnement QR : répond à GET_PROVISIONING_MODE, mémorise le
 * code d'inscription reçu dans les extras admin puis démarre le service. */
public class ProvisioningActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(in.getAction())) {
            setResult(RESULT_OK, new Intent().putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE));
            finish();
            return;
        }
        PersistableBundle extras = in.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // Trimmed and uppercased before saving, so " ab3k7mnpqr " is stored as AB3K7MNPQR; a code
        // that fails the check is not stored, and commit() writes it before the service is
        // started.
        String code = extras == null ? null : extras.getString("enroll_code");
        // 10 caractères : lettres et chiffres 2-9.
        if (code != null && code.trim().matches("[A-Za-z2-9]{10}"))
            getSharedPreferences("guardian", Context.MODE_PRIVATE).edit()
                    .putString("enroll_code", code.trim().toUpperCase()).commit();
        // The note depends only on a code being present, not on it having been stored.
        Glog.i("provisionnement QR terminé" + (code != null ? " (code d'inscription reçu)" : ""));
        startForegroundService(new Intent(this, GuardianService.class)
                .putExtra("setup_after_wizard", true));
        setResult(RESULT_OK);
        finish();
    }
}
