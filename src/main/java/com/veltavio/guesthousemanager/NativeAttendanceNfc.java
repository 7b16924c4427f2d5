/*
 * Runs one NFC tag read at a time for the web page. start records a request id and turns on reader
 * mode, but only while the activity is resumed and the page passes the URL check. The first tag's
 * ID goes back to the page as hex in a JavaScript event, and setup problems go back as error text
 * in the same event. The activity must call resume and pause from its lifecycle. requestId and
 * resumed decide at every step whether reader mode may run and whether a result may be delivered.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.webkit.WebView;

import org.json.JSONObject;

final class NativeAttendanceNfc {
	private final Activity activity;
	private final WebView web;
	private final NfcAdapter adapter;
	/**
	 * The pending request id, or null when no read is pending.
	 */
	private String requestId;
	/**
	 * Mirrors the activity lifecycle, because reader mode can only be enabled for a foreground
	 * activity.
	 */
	private boolean resumed;

	NativeAttendanceNfc(Activity activity, WebView web) {
		this.activity = activity;
		this.web = web;
		adapter = NfcAdapter.getDefaultAdapter(activity);
	}

	private boolean trusted() {
		Uri uri = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
		// A null URL parses as empty and fails the scheme test. Port -1 means the URL has no
		// explicit port, so both the default and an explicit 443 pass.
		return "https".equals(uri.getScheme()) && ("staffportal.example".equals(uri.getHost()) || "www.staffportal.example".equals(uri.getHost())) && (uri.getPort() == -1 || uri.getPort() == 443) && ("/owner-settings.html".equals(uri.getPath()) || "/app.html".equals(uri.getPath()) || "/report.html".equals(uri.getPath()));
	}

	void start(String id) {
		// The id must look like "nfc-12-3". A bad call returns early and leaves any existing
		// request running.
		if (!trusted() || id == null || !id.matches("nfc-[0-9]+-[0-9]+")) return;
		clear();
		requestId = id;
		enable();
	}

	void stop(String id) {
		// Only the matching id cancels, so a late stop for an older request cannot cancel a newer
		// one.
		if (id != null && id.equals(requestId)) clear();
	}

	void resume() {
		resumed = true;
		enable();
	}

	void pause() {
		resumed = false;
		disable();
	}

	void clear() {
		disable();
		requestId = null;
	}

	private void disable() {
		if (adapter != null) {
			try {
				adapter.disableReaderMode(activity);
			} catch (RuntimeException ignore) {
			}
		}
	}

	private void enable() {
		// Called from both start and resume, so reader mode turns on once a request exists and the
		// activity is in the foreground, whichever happens last.
		if (!resumed || requestId == null) return;
		if (!trusted()) {
			clear();
			return;
		}
		// Captured so the callback reports for the request that armed it. complete drops the
		// result if requestId has changed since.
		String id = requestId;
		if (adapter == null) {
			complete(id, null,
					"이 휴대폰은 NFC 태그 읽기를 지원하지 않습니다.");
			return;
		}
		if (!adapter.isEnabled()) {
			complete(id, null,
					"휴대폰 설정에서 NFC를 켠 뒤 다시 시도해주세요.");
			return;
		}
		try {
			adapter.enableReaderMode(activity, tag -> {
				String uid = hex(tag.getId());
				// The callback is switched to the UI thread because the WebView must be used
				// there. A tag with no ID bytes gives "" and is reported as an error.
				activity.runOnUiThread(() -> complete(id, uid,
						uid.isEmpty()
								? "고유번호가 없는 태그입니다. 다른 태그를 사용해주세요."
								: null));
			}, NfcAdapter.FLAG_READER_NFC_A
					| NfcAdapter.FLAG_READER_NFC_B
					| NfcAdapter.FLAG_READER_NFC_F
					| NfcAdapter.FLAG_READER_NFC_V
					| NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		} catch (RuntimeException ignore) {
			complete(id, null,
					"NFC를 시작하지 못했습니다. 휴대폰 설정을 확인해주세요.");
		}
	}

	private void complete(String id, String uid, String error) {
		// Drops results for a replaced request, a page that has navigated away, or a paused
		// activity.
		if (!id.equals(requestId) || !trusted() || !resumed) return;
		// Clearing first turns reader mode off, so a second tap cannot deliver a second result for
		// the same request.
		clear();
		try {
			JSONObject body = new JSONObject().put("request_id", id);
			if (error != null) body.put("error", error);
			else body.put("uid", uid);
			// The JSON text is placed directly in the script as the event detail, for example
			// {"request_id":"nfc-1-2","uid":"04A1"}.
			web.evaluateJavascript("window.dispatchEvent(new CustomEvent('omg:nfc-result',{detail:" + body + "}))", null);
		} catch (Exception ignore) {
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		if (bytes != null) for (byte item : bytes) {
			// Two uppercase hex digits per byte, high nibble first. Masking with 15 discards sign
			// extension, so byte -1 becomes "FF".
			out.append("0123456789ABCDEF".charAt((item >> 4) & 15)).append("0123456789ABCDEF".charAt(item & 15));
		}
		return out.toString();
	}
}
