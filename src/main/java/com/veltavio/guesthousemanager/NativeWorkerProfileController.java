/*
 * Opens one staff profile dialog for a peer and fills it from an RPC run on a single worker
 * thread. A generation counter stamps each load, and clear, dialog dismissal and every new load
 * bump it. Results posted back to the main thread are applied only if their token, dialog and API
 * still match, so stale responses are dropped. close marks the controller destroyed so later open
 * calls return false, clears state, drops queued main-thread callbacks and stops the worker.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeWorkerProfileController {
  interface ApiFactory {
    NativeStaffChatApi create(Activity activity) throws Exception;
  }

  /**
   * Static and replaceable; if creation throws, open returns false and leaves everything cleared.
   */
  static ApiFactory apiFactory = NativeStaffChatApi::new;

  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private NativeStaffChatApi api;
  private NativeStaffChatMedia media;
  private NativeStaffProfileDialog dialog;
  private String peer = "";
  private int generation;
  private boolean destroyed;

  NativeWorkerProfileController(Activity activity) {
    this.activity = activity;
  }

  boolean open(String peer) {
    if (destroyed || activity.isFinishing() || !NativeStaffChatApi.validPeer(peer)) return false;
    // Reopening the same peer while its dialog is showing and its API is valid is a no-op that
    // returns true.
    if (dialog != null
        && dialog.isShowing()
        && peer.equals(this.peer)
        && api != null
        && api.valid()) return true;
    clear();
    try {
      api = apiFactory.create(activity);
    } catch (Exception error) {
      return false;
    }
    this.peer = peer;
    media = new NativeStaffChatMedia(api);
    NativeStaffProfileDialog shown = new NativeStaffProfileDialog(activity, new JSONObject(), media);
    dialog = shown;
    // Bumps the generation only if this dialog is still the current one, so loads pending for a
    // dismissed dialog are discarded.
    shown.setOnDismissListener(d -> {
      if (dialog == shown) generation++;
    });
    shown.loading();
    shown.show();
    load();
    return true;
  }

  private void load() {
    NativeStaffProfileDialog shown = dialog;
    if (shown == null || !shown.isShowing() || api == null) return;
    NativeStaffChatApi requestApi = api;
    // The incremented generation becomes this request's token; any later load, clear or dismissal
    // makes it stale.
    int token = ++generation;
    String target = peer;
    shown.loading();
    worker.execute(() -> {
      try {
        JSONObject profile = requestApi.rpc(
            "staff_chat_peer_profile", new JSONObject().put("p_peer", target)).getJSONObject("profile");
        main.post(() -> {
          if (current(token, shown, requestApi)) shown.bind(profile);
        });
      } catch (Exception error) {
        main.post(() -> {
          if (current(token, shown, requestApi)) {
            shown.failed(
                error.getMessage() == null
                    ? "근무자 정보를 불러오지 못했습니다." : error.getMessage(),
                this::load);
          }
        });
      }
    });
  }

  private boolean current(
      int token, NativeStaffProfileDialog shown, NativeStaffChatApi requestApi) {
    // A result applies only if nothing newer started, the same dialog is still current and
    // showing, and the controller is not destroyed.
    if (destroyed || token != generation || dialog != shown || !shown.isShowing()) return false;
    // An API that has become invalid tears the dialog down instead of showing data.
    if (!requestApi.valid()) {
      clear();
      return false;
    }
    return true;
  }

  void clear() {
    generation++;
    if (dialog != null) dialog.dismiss();
    dialog = null;
    if (media != null) media.close();
    media = null;
    api = null;
    peer = "";
  }

  void resume() {
    if (api != null && !api.valid()) clear();
  }

  void close() {
    destroyed = true;
    clear();
    main.removeCallbacksAndMessages(null);
    worker.shutdownNow();
  }
}
