/*
 * Looks up a remote JSON manifest for a newer build and offers a download dialog. check runs at
 * most once a day unless manual, and a static flag blocks overlapping runs. Fetching, parsing and
 * the package and signature checks run on a background thread, and the result is posted back to
 * the UI thread. Any failure is swallowed, with a toast shown only for manual checks.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class AppUpdateChecker {
    /**
     * Guarded by the class lock: set in check and cleared in the worker's finally block, so only
     * one check runs at a time.
     */
    private static boolean checking;

    public static synchronized void check(Activity a, boolean manual) {
        if (checking) return;
        SharedPreferences p = a.getSharedPreferences("oms_updates", Activity.MODE_PRIVATE);
        long last = p.getLong("last_check", 0L);
        // Automatic checks are skipped within 24 hours of the last successful one; a first run
        // reads 0 and goes ahead.
        if (!manual && System.currentTimeMillis() - last < 24L * 60L * 60L * 1000L) return;
        checking = true;
        new Thread(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL("https://updates.example/downloads/oms-update.json?t=" + System.currentTimeMillis()).openConnection();
                con.setConnectTimeout(12000); con.setReadTimeout(12000); con.setRequestProperty("Cache-Control", "no-cache");
                JSONObject j;
                try (InputStream in = con.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] b = new byte[4096]; int n;
                    while ((n = in.read(b)) != -1) {
                        // Caps the body at 32000 bytes; a larger response throws and counts as a
                        // failed check.
                        if (out.size() + n > 32000) throw new IllegalArgumentException();
                        out.write(b, 0, n);
                    }
                    j = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } finally { con.disconnect(); }
                PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                // Android P and later give a long version code; older releases use the int field.
                long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                long remote = j.getLong("version_code"); Uri url = Uri.parse(j.getString("apk_url"));
                // The download link must be HTTPS on the expected update host, under the downloads
                // path and ending in .apk, or the check fails.
                if (!"https".equals(url.getScheme()) || !"updates.example".equals(url.getHost()) || url.getPath() == null || !url.getPath().startsWith("/downloads/") || !url.getPath().endsWith(".apk")) throw new IllegalArgumentException();
                // Only the first signer certificate is hashed and compared.
                Signature s = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.signingInfo.getApkContentsSigners()[0] : pi.signatures[0];
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()); StringBuilder hash = new StringBuilder();
                // Builds lowercase two-digit hex, so the manifest value must use the same form to
                // match.
                for (byte v : digest) hash.append(String.format("%02x", v & 0xff));
                if (!hash.toString().equals(j.getString("certificate_sha256"))) throw new IllegalStateException("signature");
                // The timestamp is stored only after every check passes, so a failed check is
                // retried on the next automatic call.
                p.edit().putLong("last_check", System.currentTimeMillis()).apply();
                // The activity may have closed while the network call ran, so nothing is shown
                // then.
                a.runOnUiThread(() -> { if (a.isFinishing() || a.isDestroyed()) return;
                    // An equal or older remote version means nothing to install, and only a manual
                    // check reports that.
                    if (remote <= current) {
                        if (manual) Toast.makeText(a, "최신 버전입니다.", Toast.LENGTH_SHORT).show();
                        return; }
                    // Opens the validated URL with the remote version code appended as a v query
                    // parameter through ACTION_VIEW.
                    new AlertDialog.Builder(a).setTitle("OMS 업데이트").setMessage("새 버전 " + j.optString("version_name") + "을 설치할 수 있습니다. 기존 앱을 삭제하지 않고 업데이트하세요.").setNegativeButton("나중에", null).setPositiveButton("다운로드", (dialog, which) -> a.startActivity(new Intent(Intent.ACTION_VIEW, url.buildUpon().appendQueryParameter("v", String.valueOf(remote)).build()))).show(); });
            } catch (Exception ignored) { if (manual) a.runOnUiThread(() -> Toast.makeText(a, "업데이트 정보를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_LONG).show()); }
            finally { synchronized (AppUpdateChecker.class) { checking = false; } }
        }, "oms-update-check").start();
    }
    private AppUpdateChecker() {}
}
