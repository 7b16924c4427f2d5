/*
 * Robolectric tests exercise the launcher activity's native jobs through the JavaScript bridge
 * object, registered as OMSNative, that launch returns. NFC results reach the page as evaluated
 * script, which nfcResult parses back to JSON. Update checks run on a background thread named
 * oms-update-check, and its results are read from dialogs and toasts. Worker profile cards are
 * read by their tagged fields. navigate sends the activity a new intent with a URL and top-reuse
 * flags, so the same instance moves between pages.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * The Robolectric application context, used for preferences, the package manager and intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<AttendanceActivity> controller;
    /**
     * The activity's WebView, taken as the first child of the content view.
     */
    private WebView web;

    /** Opens the launcher as the home screen does and returns the bridge the page's script calls. */
    private AttendanceActivity.Bridge launch(boolean checkedToday) {
        // Records an update check as done now; the update test passes false and then expects the
        // update dialog straight after launch.
        if (checkedToday) context.getSharedPreferences("oms_updates", Context.MODE_PRIVATE).edit()
                .putLong("last_check", System.currentTimeMillis()).commit();
        // The package's launcher intent, which is what the home screen starts.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(AttendanceActivity.class, launch).setup();
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return (AttendanceActivity.Bridge) shadowOf(web).getJavascriptInterface("OMSNative");
    }

    private void navigate(String url) {
        // CLEAR_TOP with SINGLE_TOP hands the URL to the running activity as a new intent rather
        // than starting a second one.
        controller.newIntent(new Intent(context, AttendanceActivity.class).setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private JSONObject nfcResult() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        String head = "window.dispatchEvent(new CustomEvent('omg:nfc-result',{detail:";
        // The event text must start with the dispatch prefix and end with the three closing
        // characters of the options object and both calls.
        assertTrue(js, js.startsWith(head) && js.endsWith("}))"));
        // Dropping the prefix and the last three characters leaves just the detail JSON object.
        return new JSONObject(js.substring(head.length(), js.length() - 3));
    }

    @Test
    public void nfcTagReadForHomePageOnlyAndNfcOffReportsError() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        AttendanceActivity.Bridge page = launch(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(controller.get());
        shadowOf(adapter).setEnabled(true);
        // Mock tag whose four id bytes should be reported as uppercase hex: 4, 0x3A, 0xBC and 1
        // give 04, 3A, BC and 01.
        Tag tag = Tag.createMockTag(new byte[] {4, 0x3A, (byte) 0xBC, 1}, new int[0], new Bundle[0], 0);

        page.startNfc("nfc-17-1");
        // Pausing and resuming passes the activity through onResume again before reader mode is
        // checked.
        controller.pause().resume();
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(tag);
        JSONObject result = nfcResult();
        assertEquals("nfc-17-1", result.getString("request_id"));
        assertEquals("043ABC01", result.getString("uid"));
        // Reader mode is off again once a result has been sent.
        assertFalse(shadowOf(adapter).isInReaderMode());

        navigate("https://guesthouse.example/messages.html");
        // On a page other than home the request is ignored, reader mode stays off, and a tag
        // produces no new event, so the last result still has the first request id.
        page.startNfc("nfc-17-2");
        assertFalse(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertEquals("nfc-17-1", nfcResult().getString("request_id"));

        navigate(AttendanceActivity.HOME);
        shadowOf(adapter).setEnabled(false);
        // With NFC turned off on the home page the result carries the request id and an error
        // message but no uid.
        page.startNfc("nfc-17-3");
        result = nfcResult();
        assertEquals("nfc-17-3", result.getString("request_id"));
        assertEquals("휴대폰 설정에서 NFC를 켠 뒤 다시 시도해주세요.", result.getString("error"));
        assertFalse(result.has("uid"));
    }

    private static boolean updateIdle() {
        // The check is idle once no live thread has the update checker's name.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("oms-update-check"));
    }

    private static JSONObject manifest(long code, String apk, String sha) throws Exception {
        // Update manifest with the fields the checker reads: version code, name, download URL and
        // the signing certificate's SHA-256 in hex.
        return new JSONObject().put("version_code", code).put("version_name", "0.19.0").put("apk_url", apk).put("certificate_sha256", sha);
    }

    @Test
    public void updateOfferedForNewerSignedVersionLatestOnManualCheckNothingForForeignHostOrSigner() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            byte[] certificate = "OMS release signing certificate".getBytes();
            PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
            // Gives the installed package one signature so the manifest digest can be compared
            // with it.
            installed.signingInfo = new SigningInfo();
            shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
            StringBuilder sha = new StringBuilder();
            // Lowercase hex SHA-256 of the certificate bytes, the form the manifest carries.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) sha.append(String.format("%02x", b & 0xff));
            long current = installed.getLongVersionCode();
            String apk = "https://updates.example/downloads/oms-0.19.0.apk";

            f.server.update(manifest(current + 1, apk, sha.toString()));
            AttendanceActivity.Bridge page = launch(false);
            // The launch-time check offers the newer version in an AlertDialog; confirming opens
            // the download in a view intent.
            ChatFixture.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && updateIdle());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The download URL gets the new version code as a v query value, for example code 5
            // gives ?v=5.
            assertEquals(apk + "?v=" + (current + 1), download.getDataString());

            f.server.update(manifest(current, apk, sha.toString()));
            // A manual check for the installed version shows the up-to-date toast.
            page.checkForUpdate();
            ChatFixture.await(() -> ShadowToast.shownToastCount() == 1 && updateIdle());
            assertEquals("최신 버전입니다.", ShadowToast.getTextOfLatestToast());

            // Refused manifests: one from a download host other than the trusted one, one with a
            // digest that does not match the installed certificate.
            JSONObject[] refused = {manifest(current + 1, "https://files.example/downloads/oms-0.19.0.apk", sha.toString()),
                    manifest(current + 1, apk, "00".repeat(32))};
            for (JSONObject bad : refused) {
                int toasts = ShadowToast.shownToastCount();
                f.server.update(bad);
                page.checkForUpdate();
                ChatFixture.await(() -> ShadowToast.shownToastCount() > toasts && updateIdle());
                assertEquals("업데이트 정보를 확인하지 못했습니다. 잠시 후 다시 시도해주세요.", ShadowToast.getTextOfLatestToast());
                // Each refusal shows the failure toast and opens no dialog beyond the first update
                // dialog.
                assertEquals(1, ShadowDialog.getShownDialogs().size());
            }
        }
    }

    private static <T extends View> T view(Dialog card, String tag) { return card.getWindow().getDecorView().findViewWithTag(tag); }

    /**
     * Reads a profile field by its staff-profile tag key.
     */
    private static String text(Dialog card, String key) { return ((TextView) view(card, "staff-profile-" + key)).getText().toString(); }

    @Test
    public void workerProfileFromPortalShowsStandInProfileAndRetriesAfterFailedLoad() throws Exception {
        try (ChatFixture f = new ChatFixture()) {
            AttendanceActivity.Bridge page = launch(true);
            // The profile card loads the worker's name, job title, property and phone, and hides
            // the status line on success.
            page.openWorkerProfile(f.peer);
            Dialog card = ShadowDialog.getLatestDialog();
            ChatFixture.await(() -> "박서준".equals(text(card, "display_name")));
            assertEquals("하우스키핑", text(card, "job_title"));
            assertEquals("본점", text(card, "property_name"));
            assertEquals("010-3333-4444", text(card, "contact_phone"));
            assertEquals(View.GONE, view(card, "staff-profile-status").getVisibility());
            view(card, "staff-profile-close").performClick();

            f.server.down(true);
            // With the server down the card shows a status message, a dash for the name and a
            // retry button; retrying after recovery loads the name and hides the button.
            page.openWorkerProfile(f.peer);
            Dialog failed = ShadowDialog.getLatestDialog();
            ChatFixture.await(() -> view(failed, "staff-profile-retry").getVisibility() == View.VISIBLE);
            assertEquals("서버에 잠시 연결할 수 없습니다.", text(failed, "status"));
            assertEquals("-", text(failed, "display_name"));
            f.server.down(false);
            view(failed, "staff-profile-retry").performClick();
            ChatFixture.await(() -> "박서준".equals(text(failed, "display_name")));
            assertEquals(View.GONE, view(failed, "staff-profile-retry").getVisibility());
        }
    }
}
