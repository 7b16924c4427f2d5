/*
 * Shows one photo or video at a time in a full-screen dialog, with a three-column grid of the same
 * list behind a toggle. show binds a still image through NativeStaffChatMedia; for a video it also
 * fetches the file and switches to the VideoView once the file arrives. Stepping back at the first
 * item, or scrolling the grid to its top, calls older. older asks History for a page, then refresh
 * re-reads History.items() and keeps the selection by id. The closed flag set on dismiss and the
 * olderToken counter stop late callbacks from touching the views.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Full-screen viewer for a room's photos and videos, opened at one message, with a gallery grid.
 * Reaching the oldest loaded item pages older history in through `History`.
 */
final class NativeStaffMediaViewer {
    /**
     * complete reports that no older history remains, and items returns the current media list.
     * older must run done once its page is merged; until done runs or pause bumps the token,
     * loading stays set and blocks further paging.
     */
    interface History {
        boolean complete();
        List<JSONObject> items();
        void older(Runnable done);
    }

    private final NativeStaffChatMedia media;
    private final String peer;
    private final History history;
    private final Dialog dialog;
    private final ImageView photo;
    private final VideoView video;
    private final TextView position, status, previous, next;
    private final LinearLayout bottom;
    private final GridView gallery;
    private final BaseAdapter cells;
    /**
     * A private copy, replaced by refresh, that the adapter, index and labels all read.
     */
    private List<JSONObject> items;
    /**
     * Position in items of the item on screen; show clamps it to 0..size-1.
     */
    private int index;
    /** `olderToken` is bumped by `pause`, so a page request from before it cannot leave `loading` set. */
    private int olderToken;
    private boolean loading, closed;

    NativeStaffMediaViewer(Activity activity, NativeStaffChatMedia media, String peer, List<JSONObject> items, String messageId, History history) {
        // Copied so later changes to the caller's list reach the adapter only through refresh.
        this.media = media; this.peer = peer; this.history = history; this.items = new ArrayList<>(items);
        LinearLayout root = StaffChatUi.column(activity);
        root.setTag("staff-media-viewer");
        root.setBackgroundColor(Color.BLACK);
        root.setFitsSystemWindows(true);

        LinearLayout top = StaffChatUi.row(activity);
        top.setPadding(StaffChatUi.dp(activity, 8), StaffChatUi.dp(activity, 6), StaffChatUi.dp(activity, 8), StaffChatUi.dp(activity, 6));
        TextView close = StaffChatUi.button(activity, "닫기", "전체화면 닫기");
        close.setTag("staff-media-close");
        top.addView(close);
        position = StaffChatUi.text(activity, "", 15, Color.WHITE);
        position.setTag("staff-media-position");
        position.setGravity(Gravity.CENTER);
        top.addView(position, StaffChatUi.weighted());
        View grid = StaffChatUi.icon(activity, "grid", "사진·동영상 모아보기");
        grid.setTag("staff-media-grid");
        top.addView(grid, new LinearLayout.LayoutParams(StaffChatUi.dp(activity, 44), StaffChatUi.dp(activity, 44)));
        root.addView(top);

        FrameLayout content = new FrameLayout(activity);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        photo = new ImageView(activity);
        photo.setTag("staff-media-photo");
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        video = new VideoView(activity);
        video.setTag("staff-media-video");
        video.setContentDescription("동영상 재생");
        video.setMediaController(new MediaController(activity));
        video.setVisibility(View.GONE);
        content.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        gallery = new GridView(activity);
        gallery.setTag("staff-media-gallery");
        gallery.setContentDescription("사진·동영상 모아보기");
        gallery.setBackgroundColor(Color.BLACK);
        gallery.setNumColumns(3);
        gallery.setHorizontalSpacing(StaffChatUi.dp(activity, 2)); gallery.setVerticalSpacing(StaffChatUi.dp(activity, 2));
        gallery.setVisibility(View.GONE);
        content.addView(gallery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        bottom = StaffChatUi.row(activity);
        bottom.setPadding(StaffChatUi.dp(activity, 8), StaffChatUi.dp(activity, 6), StaffChatUi.dp(activity, 8), StaffChatUi.dp(activity, 6));
        previous = StaffChatUi.button(activity, "‹ 이전", "이전 사진·동영상");
        previous.setTag("staff-media-previous");
        bottom.addView(previous);
        status = StaffChatUi.text(activity, "", 12, 0xFFC9D3E0);
        status.setTag("staff-media-status");
        status.setGravity(Gravity.CENTER);
        bottom.addView(status, StaffChatUi.weighted());
        next = StaffChatUi.button(activity, "다음 ›", "다음 사진·동영상");
        next.setTag("staff-media-next");
        bottom.addView(next);
        root.addView(bottom);

        // Rows are a third of the screen width to match three columns; e.g. 1080 px wide gives 360
        // px rows, with spacing not subtracted.
        int cell = activity.getResources().getDisplayMetrics().widthPixels / 3;
        cells = new BaseAdapter() {
            public int getCount() { return NativeStaffMediaViewer.this.items.size(); }
            public Object getItem(int item) { return NativeStaffMediaViewer.this.items.get(item); }
            public long getItemId(int item) { return item; }
            public View getView(int item, View reused, ViewGroup parent) {
                // A reused FrameLayout was built below, so child 0 is the image and child 1 the
                // play mark.
                FrameLayout frame = reused instanceof FrameLayout ? (FrameLayout) reused : null;
                if (frame == null) {
                    frame = new FrameLayout(activity);
                    frame.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cell));
                    ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    TextView play = StaffChatUi.text(activity, "▶", 24, Color.WHITE);
                    play.setShadowLayer(4, 0, 1, Color.BLACK); play.setGravity(Gravity.CENTER);
                    frame.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
                JSONObject row = NativeStaffMediaViewer.this.items.get(item);
                boolean clip = isVideo(row);
                // Reused cells are bound again; the media loader drops the earlier request's result.
                media.bind((ImageView) frame.getChildAt(0), peer, row.optString("id"), clip);
                frame.getChildAt(1).setVisibility(clip ? View.VISIBLE : View.GONE);
                frame.setTag("staff-media-gallery-item-" + row.optString("id"));
                frame.setContentDescription((clip ? "동영상 " : "사진 ") + (item + 1) + " 보기");
                return frame;
            }
        };
        gallery.setAdapter(cells);
        gallery.setOnItemClickListener((parent, view, item, id) -> { index = item; showGallery(false); });
        gallery.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {}
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires whenever the grid is showing with its first row in view; older ignores the
                // repeats while a page is loading.
                if (gallery.getVisibility() == View.VISIBLE && total > 0 && first == 0) older(0);
            }
        });
        close.setOnClickListener(view -> dismiss());
        grid.setOnClickListener(view -> showGallery(gallery.getVisibility() != View.VISIBLE));
        // At the first item, previous asks for older history instead of moving.
        previous.setOnClickListener(view -> { if (index > 0) show(index - 1); else older(0); });
        next.setOnClickListener(view -> { if (index < this.items.size() - 1) show(index + 1); });

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        // Back from the gallery returns to the single item; otherwise it closes the viewer.
        dialog.setOnKeyListener((shown, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK || gallery.getVisibility() != View.VISIBLE) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) showGallery(false);
            return true;
        });
        // closed makes pending video and paging callbacks return without touching the views.
        dialog.setOnDismissListener(shown -> { closed = true; video.stopPlayback(); });
        dialog.show();
        // An unknown messageId gives -1, so the viewer opens at the first item; with an empty list
        // show does nothing.
        show(Math.max(0, find(messageId)));
    }

    boolean showing() { return dialog.isShowing(); }

    void dismiss() { dialog.dismiss(); }

    /**
     * Bumping olderToken makes any outstanding page callback fail its token check, and clearing
     * loading lets the next reach ask again.
     */
    void pause() {
        if (video.isPlaying()) video.pause();
        loading = false; olderToken++;
    }

    void showGallery(boolean open) {
        gallery.setVisibility(open ? View.VISIBLE : View.GONE);
        bottom.setVisibility(open ? View.GONE : View.VISIBLE);
        // Closing the grid re-shows the item at index, which a tap on a cell has just set.
        if (!open) { show(index); return; }
        // The player is stopped and both single-item views hidden, so the grid alone fills the
        // content area.
        video.stopPlayback(); video.setVisibility(View.GONE); photo.setVisibility(View.GONE);
        position.setText("사진·동영상 " + items.size() + "개");
        cells.notifyDataSetChanged();
        gallery.setSelection(index);
    }

    private void show(int target) {
        if (items.isEmpty()) return;
        // Out-of-range targets are clamped; e.g. 7 in a 5-item list shows item 4.
        index = Math.max(0, Math.min(target, items.size() - 1));
        JSONObject item = items.get(index);
        String id = item.optString("id");
        boolean clip = isVideo(item);
        video.stopPlayback(); video.setVisibility(View.GONE);
        // A video shows its first frame here until the file is ready to play.
        photo.setVisibility(View.VISIBLE);
        photo.setContentDescription(clip ? "동영상" : "사진");
        media.bind(photo, peer, id, clip);
        status.setText(clip ? "동영상을 불러오는 중…" : "");
        // media.file is keyed on the video view, so a result from an earlier request for it is
        // dropped.
        if (clip) media.file(video, peer, id, file -> {
            // Also dropped if the viewer closed, the grid opened, or the reader moved to another
            // item, compared by id.
            if (closed || gallery.getVisibility() == View.VISIBLE || !id.equals(items.get(index).optString("id"))) return;
            if (file == null) { status.setText("동영상을 불러오지 못했습니다."); return; }
            status.setText("");
            photo.setVisibility(View.GONE); video.setVisibility(View.VISIBLE);
            video.setVideoPath(file.getPath()); video.start();
        });
        labels();
        // Reaching the oldest loaded item starts paging older history.
        if (index == 0) older(0);
    }

    private void labels() {
        if (gallery.getVisibility() != View.VISIBLE) position.setText((index + 1) + " / " + items.size());
        // Previous stays enabled at the first item while older history remains, because that press
        // loads it.
        previous.setEnabled(index > 0 || !history.complete());
        next.setEnabled(index < items.size() - 1);
    }

    /**
     * Asks for one older page. A page may hold no media, so while the reader is still at the
     * oldest item it keeps paging, up to 20 pages per reach.
     */
    private void older(int page) {
        if (loading || closed || history.complete()) return;
        // token lets a callback from before pause be ignored; before lets the callback tell
        // whether the page added any media.
        loading = true; int token = ++olderToken, before = items.size();
        status.setText("이전 사진·동영상을 불러오는 중…");
        history.older(() -> {
            if (closed || token != olderToken) return;
            loading = false;
            // Clears only the paging message, whose text starts with "이전", leaving a video status
            // in place.
            if (status.getText().toString().startsWith("이전")) status.setText("");
            refresh();
            // Oldest means the grid's top row is visible, or else that the single view shows the
            // first item.
            boolean oldest = gallery.getVisibility() == View.VISIBLE ? gallery.getFirstVisiblePosition() == 0 : index == 0;
            // loading was cleared above, so this call can proceed. Example: page 0 adds no media
            // and the reader is still at the oldest item, so page 1 is asked. The chain stops once
            // media arrive or after page 19, which makes 20 pages.
            if (items.size() == before && oldest && page < 19) older(page + 1);
        });
    }

    /** Takes the current media list, keeping the shown item and the gallery's first row in place. */
    private void refresh() {
        List<JSONObject> fresh = history.items();
        // The same ids in the same order only refresh the buttons and keep the current list.
        if (ids(fresh).equals(ids(items))) { labels(); return; }
        String current = items.isEmpty() ? "" : items.get(index).optString("id");
        int first = gallery.getFirstVisiblePosition();
        String firstId = first >= 0 && first < items.size() ? items.get(first).optString("id") : "";
        items = new ArrayList<>(fresh);
        // Keeps the shown item by id, or the old position clamped to the new size if it is gone;
        // e.g. showing b at index 0 of [b, c], then [a, b, c] arrives and index becomes 1.
        index = Math.max(0, Math.min(find(current) < 0 ? index : find(current), items.size() - 1));
        cells.notifyDataSetChanged();
        // The grid scrolls back to the row that was first in view, so a prepended page does not
        // move what the reader sees.
        if (gallery.getVisibility() == View.VISIBLE) { position.setText("사진·동영상 " + items.size() + "개"); gallery.setSelection(Math.max(0, find(firstId))); }
        labels();
    }

    private int find(String id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).optString("id").equals(id)) return i;
        return -1;
    }

    private static List<String> ids(List<JSONObject> rows) {
        List<String> out = new ArrayList<>();
        for (JSONObject row : rows) out.add(row.optString("id"));
        return out;
    }

    private static boolean isVideo(JSONObject row) { return row.optString("attachment_type").startsWith("video/"); }
}
