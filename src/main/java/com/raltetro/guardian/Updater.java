/*
 * Handles update_agent. update downloads the player APK to one file while hashing it, then checks
 * the hash against a response header, the package name, and that the first signer matches this
 * app's. After rollback.keepStable it hands off to install, which commits a package-installer
 * session. The command is acked here only on failure before the commit; the outcome of the commit
 * arrives later through InstallResult, with the command id and version code set in the session
 * callback.
 */
package com.raltetro.guardian;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Commande update_agent : téléchargement comme à l'installation, contrôles
 * (hash annoncé, paquet, signataire), version saine gardée, puis installation ;
 * le résultat arrive par InstallResult ("cmd", "vc"). */
final class Updater {
    private final Guardian g;

    Updater(Guardian g) { this.g = g; }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** SHA-256 du certificat du premier signataire. */
    static String certSha(Signature[] sigs) throws Exception {
        // Only the first signer is compared; an empty array would throw.
        return hex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
    }

    String ownCert() throws Exception {
        PackageInfo pi = g.ctx.getPackageManager().getPackageInfo(g.ctx.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        return certSha(pi.signingInfo.getApkContentsSigners());
    }

    void update(String id, JSONObject cmd) {
        String code;
        try {
            File apk = new File(new File(g.ctx.getFilesDir(), "apk"), "agent-update.apk");
            // Every update writes the same path, so each download overwrites the last.
            apk.getParentFile().mkdirs();
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://signage.example/device/agent.apk").openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(60000);
            c.setRequestProperty("authorization",
                    "Bearer " + g.state.screenId() + ":" + g.state.secret());
            int status = c.getResponseCode();
            // A status other than 200 becomes the code http_<status>, for example http_404.
            if (status != 200) { c.disconnect(); throw new Exception("http_" + status); }
            // A missing header becomes the text null, which never equals a hex digest, so it fails
            // as hash_mismatch.
            String want = String.valueOf(c.getHeaderField("x-sdm-sha256"));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(apk)) {
                byte[] b = new byte[65536]; int n;
                // The digest gets exactly the bytes written to the file, so the hash covers what
                // is installed.
                while ((n = in.read(b)) > 0) { os.write(b, 0, n); md.update(b, 0, n); }
            }
            if (!want.equalsIgnoreCase(hex(md.digest()))) throw new Exception("hash_mismatch");
            PackageInfo p = g.ctx.getPackageManager()
                    .getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            // getPackageArchiveInfo returns null for an unreadable file, which also counts as
            // wrong_package.
            if (p == null || !Kiosk.AGENT.equals(p.packageName)) throw new Exception("wrong_package");
            if (!certSha(p.signingInfo.getApkContentsSigners()).equalsIgnoreCase(ownCert()))
                throw new Exception("signer_mismatch");
            // Reached only after all three checks pass, and before any session is created.
            g.rollback.keepStable();
            install(apk, id, (int) p.getLongVersionCode());
            return;
        } catch (Exception e) {
            // A message made only of lowercase letters, digits and underscores passes as the code;
            // any other message, such as one from a library, is reported as exception.
            code = e.getMessage() != null && e.getMessage().matches("[a-z_0-9]+")
                    ? e.getMessage() : "exception";
            Glog.w("update_agent " + e);
        }
        g.commandDone(id, "update_agent", false, code);
    }

    private void install(File apk, String id, int vc) throws Exception {
        PackageInstaller installer = g.ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(Kiosk.AGENT);
        sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        int sid = installer.createSession(sp);
        try (PackageInstaller.Session s = installer.openSession(sid)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = s.openWrite("agent.apk", 0, apk.length())) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) os.write(b, 0, n);
                // fsync makes the written bytes durable before the commit.
                s.fsync(os);
            }
            Intent cb = new Intent(g.ctx, InstallResult.class).putExtra("cmd", id).putExtra("vc", vc);
            // Using the session id as the request code keeps each session's callback distinct; it
            // is mutable so the installer can add its status extras.
            PendingIntent p = PendingIntent.getBroadcast(g.ctx, sid, cb,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            s.commit(p.getIntentSender());
        } catch (Exception e) {
            // A failure while writing or committing abandons the session and rethrows, so update
            // acks it false.
            installer.abandonSession(sid);
            throw e;
        }
    }
}
