/*
 * Shows a staff chat screen built entirely in code: a list of conversations when `peer` is empty,
 * or one conversation with `peer`. Network calls run one at a time on the `worker` thread and post
 * their results back through `main`. `build` and `onDestroy` increment `generation`, and load,
 * profile, read and upload callbacks compare the value they captured with it, so replies for an
 * earlier room or a destroyed screen are dropped. Outgoing messages go into `outbox`, which
 * reports changes through `outboxChanged`, and `shownMessages` merges its rows with the server
 * rows. `finishLoad` drives polling, `scheduleRead` drives read marking, and the composer state is
 * kept as a draft in shared preferences.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeStaffChatActivity extends AppCompatActivity {
    /**
     * Creates the API client for a context. `onCreate` calls it first; if it throws, the exception
     * message is shown in a toast and the activity finishes before any other setup runs.
     */
    interface ApiFactory {
        NativeStaffChatApi create(Context context) throws Exception;
    }

    /**
     * Static and non-final, so assigning another factory affects every activity created after the
     * assignment. By default it calls the `NativeStaffChatApi` constructor.
     */
    static ApiFactory apiFactory = NativeStaffChatApi::new;
    /**
     * Request code for the media picker started in `buildComposer`; `onActivityResult` ignores
     * results carrying any other code.
     */
    private static final int PICK_MEDIA = 7301;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so load, leave, read, profile and people requests run in the order they
     * were submitted, never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the merged server messages and receipts for the current peer. `build` clears it
     * whenever the peer changes.
     */
    private final NativeStaffChatState state = new NativeStaffChatState();
    private NativeStaffChatApi api;
    private NativeStaffChatMedia media;
    private NativeChatOutbox outbox;
    private NativeChatUpload upload;
    private NativeChatLive live;
    /**
     * Runs 80 ms after the latest live event. It reloads now or marks a reload as owed, pushes
     * queued messages and refreshes the unread badge.
     */
    private final Runnable liveRefresh = () -> {
        refreshNow();
        if (outbox != null) outbox.pump();
        NativeMessageBadge.refresh(this);
    };
    /**
     * Kept in a field so `onDestroy` can pass the same instance to `unobserve` that `onCreate`
     * passed to `observe`.
     */
    private final Runnable outboxChanged = this::onOutboxChanged;
    private String peer = "";
    /**
     * `active` is true between `onResume` and `onPause`. `busy` is true while a load is in flight.
     * `refreshAgain` records a refresh asked for during a load, so the next poll runs with no
     * delay. `destroyed` is set first in `onDestroy`. `readingRoom` blocks a second `read_room`
     * call while one is pending.
     */
    private boolean active, busy, refreshAgain, destroyed, readingRoom;
    /**
     * Incremented by `build` and `onDestroy`. Async work captures it and compares on return, so a
     * reply for a room left in the meantime changes nothing.
     */
    private int generation;
    /**
     * True once a first or older page comes back with fewer than 50 rows, which hides the "older"
     * header and ends history searches and media collection.
     */
    private boolean complete;
    private JSONObject profile;
    private boolean profileLoading;
    private boolean searching;
    /** Loads with a follow-up that came while paused; `onResume` runs them, so their follow-ups still run. */
    private Runnable waiting;
    /**
     * `canSend` mirrors the server's `can_send` flag. `preparing` is true while a picked
     * attachment is being processed and locks the composer until the upload callback finishes.
     */
    private boolean urgent, canSend = true, preparing, keyboardVisible;
    /**
     * `draftKey` is the preferences key for the current peer's draft ("scope:peer"). `mime`
     * belongs to `pendingFile`. The ids are carried through the saved draft JSON.
     */
    private String draftKey = "", mime = "", pendingId = "", pendingSignature = "";
    private JSONArray rooms = new JSONArray(), recipients = new JSONArray();
    /**
     * Ids read from the intent's `property_ids` extra. An empty set means rooms and people are not
     * filtered by property.
     */
    private final Set<String> properties = new HashSet<>();
    private LinearLayout root, composer;
    private TextView title, attachment, older, status, send, priority;
    private EditText search, input;
    private ImageButton attach, emoji;
    private GridView emojis;
    private ImageView headerAvatar;
    private NativeStaffMediaViewer viewer;
    private BaseAdapter adapter;
    private MessageList list;
    /**
     * Lowercased with `Locale.ROOT` and trimmed; an empty value means no filter.
     */
    private String query = "";
    /**
     * Newest message id the server confirmed as read, so `readVisible` does not send the same mark
     * twice.
     */
    private String readThroughId = "";
    /**
     * Position in `state.receiptIds`. Each load sends up to 200 ids starting here and advances by
     * the number sent; `build` resets it to 0.
     */
    private int receiptCursor;
    /**
     * Polling task. `finishLoad` posts it and `load` removes it, so at most one poll is pending at
     * a time.
     */
    private final Runnable poll = () -> load(false, null);
    private final Runnable readVisible = this::readVisible;

    /**
     * The list is scrolled to the newest row because the outbox usually changes when a message is
     * queued or its state moves. The composer is re-enabled in case sending state changed, and a
     * server reload runs only while the screen is in the foreground.
     */
    private void onOutboxChanged() {
        if (destroyed || outbox == null) return;
        refreshList(true); enableComposer();
        if (active) refreshNow();
    }

    /**
     * If a load is already running, only a flag is set. `finishLoad` then schedules the poll with
     * no delay, so no request is lost and none overlap.
     */
    private void refreshNow() {
        if (busy) { refreshAgain = true; return; }
        load(false, null);
    }

    /**
     * Setup order matters. `api` must exist before media, outbox and live are created, and the
     * peer must be known before `build`. Any failure before `build` finishes the activity.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Back presses are routed to `back`, which closes open overlays first and saves the draft
        // before finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { back(); }
        });
        try { api = apiFactory.create(this); }
        catch (Exception exception) { Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show(); finish(); return; }
        media = new NativeStaffChatMedia(api);
        upload = new NativeChatUpload(this);
        try {
            // If the outbox cannot be opened, the screen closes instead of running with no way to
            // send.
            outbox = NativeChatOutbox.get(this, api);
            outbox.observe(outboxChanged);
        }
        catch (Exception exception) {
            Toast.makeText(this, "전송 대기열을 열지 못했습니다. 저장 공간을 확인해주세요.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Live events are debounced: each one cancels the pending refresh and posts a new one 80
        // ms out. A burst of ten events therefore causes one refresh.
        live = new NativeChatLive(api, () -> { main.removeCallbacks(liveRefresh); main.postDelayed(liveRefresh, 80); });
        try {
            // A missing extra parses as an empty array. Malformed JSON is swallowed, which leaves
            // `properties` empty, meaning no filter.
            JSONArray ids = new JSONArray(getIntent().getStringExtra("property_ids") == null ? "[]" : getIntent().getStringExtra("property_ids"));
            // Only 36-character strings made of hex digits and dashes are kept. Other entries are
            // skipped one by one.
            for (int idIndex = 0; idIndex < ids.length(); idIndex++) if (ids.optString(idIndex).matches("[0-9a-fA-F-]{36}")) properties.add(ids.optString(idIndex));
        } catch (Exception ignored) {}
        // Here `state` is the `Bundle` parameter, which hides the `NativeStaffChatState` field. On
        // a fresh start the peer comes from the intent; after recreation it comes from the saved
        // bundle.
        String requestedPeer = state == null ? getIntent().getStringExtra("peer") : state.getString("peer","");
        // A non-empty peer that fails `validPeer` closes the screen without a message.
        if (requestedPeer != null && !requestedPeer.isEmpty() && !NativeStaffChatApi.validPeer(requestedPeer)) {
            finish(); return;
        }
        this.peer = requestedPeer == null ? "" : requestedPeer;
        // With no peer, the activity hands off to `AttendanceActivity` at the staff messages tab,
        // reusing an existing instance through the clear-top and single-top flags, then finishes.
        if (peer.isEmpty()) {
            startActivity(new Intent(this, AttendanceActivity.class).setData(Uri.parse("https://staff-portal.example/messages.html?tab=staff")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }
        build();
    }

    /**
     * Resets all per-room state and rebuilds the whole view tree; called from `onCreate` and
     * `openRoom`. Incrementing `generation` first makes in-flight replies for the previous room
     * discard themselves.
     */
    private void build() {
        generation++;
        receiptCursor = 0;
        busy = false;
        searching = false;
        waiting = null;
        readThroughId = "";
        readingRoom = false;
        state.clear();
        complete = false;
        profile = null;
        profileLoading = false;
        query = "";
        // In a conversation, sending stays disabled until the first load reports `can_send`.
        canSend = peer.isEmpty();
        emojis = null;
        keyboardVisible = false;
        // Draws under the system bars. Insets are applied by hand as padding in `applySafeArea`,
        // and returning `CONSUMED` keeps child views from applying them again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        root = StaffChatUi.column(this);
        root.setBackgroundColor(StaffChatUi.BG);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            applySafeArea(view, insets);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Re-runs on every layout pass so the input's line cap follows keyboard and panel changes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this::fitComposer);
        WindowInsetsControllerCompat appearance = WindowCompat.getInsetsController(getWindow(), root);
        appearance.setAppearanceLightStatusBars(true);
        appearance.setAppearanceLightNavigationBars(true);
        View rootView = root;
        // Once the root is attached, the current root insets are applied directly and a fresh
        // inset dispatch is requested. This way the padding is correct on the first frame as well
        // as later.
        rootView.post(() -> {
            WindowInsetsCompat insets =
                    ViewCompat.getRootWindowInsets(rootView);
            if (insets != null) applySafeArea(rootView, insets);
            ViewCompat.requestApplyInsets(rootView);
        });
        LinearLayout toolbar = StaffChatUi.row(this);
        toolbar.setPadding(StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 8), StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 8));
        ImageButton backButton = StaffChatUi.icon(this, "back", peer.isEmpty() ? "OMS로 돌아가기" : "채팅 목록으로 돌아가기");
        title = StaffChatUi.text(this, peer.isEmpty() ? "직원 채팅" : "대화 불러오는 중…", 20, StaffChatUi.INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(StaffChatUi.dp(this, 12), 0, StaffChatUi.dp(this, 8), 0);
        ImageButton searchButton = StaffChatUi.icon(this, "search", "대화 검색");
        ImageButton addButton = StaffChatUi.icon(this, peer.isEmpty() ? "plus" : "grid", peer.isEmpty() ? "새 대화" : "사진·동영상 모아보기");
        toolbar.addView(backButton, new LinearLayout.LayoutParams(StaffChatUi.dp(this, 44), StaffChatUi.dp(this, 44)));
        // The avatar frame's child 1 is the `ImageView` and child 0 is the initial letter.
        // `loadProfile` relies on this order when it updates the header.
        if (!peer.isEmpty()) {
            FrameLayout avatarFrame = avatar("?", null, 32);
            headerAvatar = (ImageView) avatarFrame.getChildAt(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(StaffChatUi.dp(this, 32), StaffChatUi.dp(this, 32));
            params.leftMargin = StaffChatUi.dp(this, 10);
            toolbar.addView(avatarFrame, params);
            avatarFrame.setOnClickListener(view -> showProfile());
        } else {
            headerAvatar = null;
        }
        toolbar.addView(title, StaffChatUi.weighted());
        toolbar.addView(searchButton, new LinearLayout.LayoutParams(StaffChatUi.dp(this, 44), StaffChatUi.dp(this, 44)));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(StaffChatUi.dp(this, 44), StaffChatUi.dp(this, 44));
        addParams.leftMargin = StaffChatUi.dp(this, 6);
        toolbar.addView(addButton, addParams);
        root.addView(toolbar);
        backButton.setOnClickListener(view -> back());
        // Hiding the search field also clears the query and refilters, so the full list comes
        // back.
        searchButton.setOnClickListener(view -> {
            search.setVisibility(search.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            if (search.getVisibility() == View.VISIBLE) search.requestFocus();
            else { query = ""; search.setText(""); refreshList(false); }
        });
        addButton.setOnClickListener(view -> {
            if (peer.isEmpty()) showPeople();
            else openGallery();
        });
        title.setOnClickListener(view -> { if (!peer.isEmpty()) showProfile(); });
        search = new EditText(this);
        search.setSingleLine(true); search.setTextSize(14); search.setTextColor(StaffChatUi.INK);
        search.setHint(peer.isEmpty() ? "이름 또는 대화 내용 검색" : "내용 검색 · 입력 후 검색을 누르면 이전 대화도 검색");
        search.setVisibility(View.GONE); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        root.addView(search);
        // Each edit refilters the rows already loaded. Only the keyboard search action, handled
        // below, asks the server for older pages.
        search.addTextChangedListener(new SimpleWatcher() { public void afterTextChanged(Editable value) {
            query = value.toString().trim().toLowerCase(Locale.ROOT); refreshList(false); }});
        search.setOnEditorActionListener((view, actionId, event) -> {
            // In a conversation, the IME search action starts `searchHistory` from page 0. In the
            // room list it returns false and the default handling applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !peer.isEmpty()) { searchHistory(0); return true; }
            return false;
        });
        status = StaffChatUi.text(this, "불러오는 중…", 12, StaffChatUi.MUTED);
        status.setPadding(StaffChatUi.dp(this, 16), StaffChatUi.dp(this, 3), StaffChatUi.dp(this, 16), StaffChatUi.dp(this, 3));
        status.setMinHeight(StaffChatUi.dp(this, 22));
        // Tapping the status line retries a load, which is how the "tap to retry" error notice
        // works.
        status.setOnClickListener(view -> load(false, null));
        root.addView(status);
        list = new MessageList(); list.setDivider(null); list.setClipToPadding(false);
        list.setPadding(StaffChatUi.dp(this, 12), 0, StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 8));
        older = StaffChatUi.button(this, "이전 대화 더 보기", "이전 대화 더 보기"); older.setVisibility(View.GONE);
        older.setOnClickListener(view -> load(true, null));
        // Added as a non-selectable header, so list positions of messages are offset by
        // `getHeaderViewsCount()`.
        list.addHeaderView(older, null, false);
        if (peer.isEmpty()) {
            TextView notice = StaffChatUi.button(this, "공지 · 시스템 알림 ›", "공지 및 시스템 알림 보기");
            notice.setGravity(Gravity.CENTER_VERTICAL); notice.setPadding(StaffChatUi.dp(this, 14), 0, StaffChatUi.dp(this, 14), 0);
            notice.setOnClickListener(view -> startActivity(new Intent(this, AttendanceActivity.class).setData(Uri.parse("https://staff-portal.example/messages.html?tab=staff")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
            list.addHeaderView(notice, null, false);
        }
        // Conversations stack from the bottom so short chats sit next to the composer.
        list.setStackFromBottom(!peer.isEmpty());
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // While the list is dragging or flinging, `browseHistory` cancels pending auto-scrolls.
        // When it comes to rest at the bottom, `settledScroll` resumes following new messages. Any
        // scroll also re-arms the read timer.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView unused, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) list.settledScroll();
                else list.browseHistory();
                scheduleRead();
            }
            public void onScroll(AbsListView unused, int first, int visible, int total) { scheduleRead(); }
        });
        if (!peer.isEmpty()) buildComposer(); else composer = null;
        refreshList(true);
        // When not yet resumed, `onResume` triggers the first load instead.
        if (active) load(false, null);
    }

    /**
     * Applies system bar, cutout and keyboard insets as root padding, and detects the keyboard
     * opening.
     */
    private void applySafeArea(View view, WindowInsetsCompat sourceInsets) {
        boolean imeVisible = sourceInsets.isVisible(WindowInsetsCompat.Type.ime());
        // Keep the newest message in view when the keyboard opens for the message input.
        boolean followKeyboard = imeVisible && !keyboardVisible && input != null
                && input.hasFocus() && list != null && list.getParent() == view;
        keyboardVisible = imeVisible;
        // Tells `MessageList.onLayout` to scroll to the latest row after the resize that the new
        // padding causes.
        if (followKeyboard) list.followNextResize = true;
        int viewport = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime();
        Insets insets = sourceInsets.getInsets(viewport);
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        if (followKeyboard) scrollToLatest(list);
    }

    private void scrollToLatest(MessageList messages) {
        messages.queueLatest();
    }

    /**
     * Limits the input to at most 4 lines. With the keyboard up, the limit drops so the transcript
     * keeps at least max(40 dp, min(100 dp, available / 3)). At density 1 with 600 px available,
     * the transcript keeps 100. With 150 px fixed and 20 px compound padding, 330 / 20 gives 16,
     * which is capped at 4. With 300 px available: 300 - 150 - 100 - 20 = 30, and 30 / 20 = 1
     * line.
     */
    private void fitComposer() {
        // Skips until the composer is attached and the root has been measured. Otherwise the sizes
        // read below would all be 0.
        if (input == null || composer == null || composer.getParent() != root
                || root.getHeight() == 0) return;
        int maximum = 4;
        if (keyboardVisible) {
            int available = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
            // Child 0 of the root is the toolbar added first in `build`.
            int fixed = root.getChildAt(0).getHeight() + composer.getPaddingTop() + composer.getPaddingBottom();
            if (status != null && status.getVisibility() != View.GONE) fixed += status.getHeight();
            if (attachment != null && attachment.getVisibility() != View.GONE) fixed += attachment.getHeight();
            if (emojis != null && emojis.getVisibility() != View.GONE) fixed += emojis.getHeight();
            int transcriptMinimum = Math.max(StaffChatUi.dp(this, 40),
                    Math.min(StaffChatUi.dp(this, 100), available / 3));
            int inputAvailable = available - fixed - transcriptMinimum
                    - input.getCompoundPaddingTop() - input.getCompoundPaddingBottom();
            // Clamped to 1 so a zero line height cannot cause a division by zero.
            int line = Math.max(1, input.getLineHeight());
            maximum = Math.max(1, Math.min(4, inputAvailable / line));
        }
        // `setMaxLines` requests a new layout, which fires this listener again. Setting it only on
        // a change avoids an endless layout loop.
        if (input.getMaxLines() != maximum) input.setMaxLines(maximum);
    }

    private void buildComposer() {
        composer = StaffChatUi.column(this); composer.setPadding(StaffChatUi.dp(this, 10), StaffChatUi.dp(this, 6), StaffChatUi.dp(this, 10), StaffChatUi.dp(this, 8));
        composer.setBackgroundColor(Color.WHITE); root.addView(composer);
        attachment = StaffChatUi.text(this, "", 12, StaffChatUi.MUTED); attachment.setPadding(StaffChatUi.dp(this, 8), StaffChatUi.dp(this, 8), StaffChatUi.dp(this, 8), StaffChatUi.dp(this, 8));
        attachment.setVisibility(View.GONE);
        // Tapping the attachment line offers to drop it, but not while a send or preparation is in
        // progress. Dropping deletes the prepared file and saves the draft without it.
        attachment.setOnClickListener(view -> {
            if (!sending && !preparing) new AlertDialog.Builder(this).setMessage("첨부를 취소할까요?").setNegativeButton("유지", null)
                .setPositiveButton("첨부 취소", (dialog, which) -> {
                    if (pendingFile != null) pendingFile.delete(); pendingFile = null; mime = ""; pendingId = ""; showAttachment(); saveDraft();
                }).show(); });
        composer.addView(attachment);
        LinearLayout row = StaffChatUi.row(this); row.setGravity(Gravity.BOTTOM); composer.addView(row);
        priority = StaffChatUi.button(this, "일반⌄", "일반 또는 긴급 선택"); priority.setTextSize(12); priority.setMinWidth(StaffChatUi.dp(this, 50));
        row.addView(priority, new LinearLayout.LayoutParams(StaffChatUi.dp(this, 54), StaffChatUi.dp(this, 44)));
        // Toggling priority clears `pendingId`, so the saved draft no longer carries the earlier
        // client id.
        priority.setOnClickListener(view -> { if (!sending) { urgent = !urgent; paintPriority(); pendingId = ""; saveDraft(); } });
        attach = StaffChatUi.icon(this, "photo", "사진 또는 동영상 첨부");
        LinearLayout.LayoutParams attachParams = new LinearLayout.LayoutParams(StaffChatUi.dp(this, 40), StaffChatUi.dp(this, 44));
        attachParams.setMargins(StaffChatUi.dp(this, 5), 0, StaffChatUi.dp(this, 5), 0);
        row.addView(attach, attachParams);
        attach.setOnClickListener(view -> {
            // Media can be picked only while sending is allowed and nothing is being sent or
            // prepared. The picker accepts both image and video types.
            if (canSend && !sending && !preparing) {
                Intent selector = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                try { startActivityForResult(selector, PICK_MEDIA); }
                catch (Exception ignored) { notice("파일 선택기를 열지 못했습니다.", true); }
            }
        });
        FrameLayout inputFrame = new FrameLayout(this);
        inputFrame.setBackground(StaffChatUi.background(0xFFF2F7FD, 16, this));
        row.addView(inputFrame, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        input = new EditText(this); input.setTextSize(15); input.setTextColor(StaffChatUi.INK); input.setHintTextColor(0xFF91A1B5); input.setHint("메세지 입력");
        input.setBackgroundColor(Color.TRANSPARENT); input.setMinLines(1); input.setMaxLines(4); input.setMinHeight(StaffChatUi.dp(this, 44));
        input.setPadding(StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 10), StaffChatUi.dp(this, 38), StaffChatUi.dp(this, 10));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Hard 2000-character cap on typed text; emoji and sticker insertion below checks the same
        // limit itself.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        input.setContentDescription("메세지 내용");
        inputFrame.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        emoji = new ImageButton(this);
        emoji.setImageDrawable(new StaffChatUi.Smile()); emoji.setBackgroundColor(Color.TRANSPARENT);
        emoji.setPadding(StaffChatUi.dp(this, 6), StaffChatUi.dp(this, 6), StaffChatUi.dp(this, 6), StaffChatUi.dp(this, 6));
        emoji.setContentDescription("이모지 선택");
        FrameLayout.LayoutParams emojiCornerParams = new FrameLayout.LayoutParams(
                StaffChatUi.dp(this, 36), StaffChatUi.dp(this, 44), Gravity.BOTTOM | Gravity.RIGHT);
        inputFrame.addView(emoji, emojiCornerParams);
        send = StaffChatUi.button(this, "➤", "메세지 보내기"); send.setTextColor(Color.WHITE); send.setBackground(StaffChatUi.background(StaffChatUi.BLUE, 14, this));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(StaffChatUi.dp(this, 42), StaffChatUi.dp(this, 44)); sendParams.setMargins(StaffChatUi.dp(this, 5), 0, 0, 0); row.addView(send, sendParams);
        send.setOnClickListener(view -> send());
        emojis = new GridView(this); emojis.setNumColumns(7); emojis.setHorizontalSpacing(StaffChatUi.dp(this, 2)); emojis.setVerticalSpacing(StaffChatUi.dp(this, 2));
        emojis.setBackground(StaffChatUi.background(0xFFF8FBFF, 16, this)); emojis.setVisibility(View.GONE);
        // The first 28 cells are stickers, the rest are plain emoji.
        emojis.setAdapter(new BaseAdapter() {
            // Stickers come first, then the plain emoji list. `getItem`, `getView` and the click
            // handler all subtract the sticker count to index the emoji array.
            public int getCount() { return NativeShibaStickers.LABELS.length + StaffChatUi.EMOJIS.length; }
            public Object getItem(int item) { return item < NativeShibaStickers.LABELS.length
                    ? NativeShibaStickers.token(item)
                    : StaffChatUi.EMOJIS[item - NativeShibaStickers.LABELS.length]; }
            public long getItemId(int item) { return item; }
            public View getView(int item, View convertView, ViewGroup parent) {
                if (item < NativeShibaStickers.LABELS.length) {
                    ImageView sticker = new ImageView(NativeStaffChatActivity.this);
                    sticker.setImageDrawable(NativeShibaStickers.drawable(NativeStaffChatActivity.this, item,
                            StaffChatUi.dp(NativeStaffChatActivity.this, 40)));
                    sticker.setPadding(2, 2, 2, 2);
                    sticker.setContentDescription(NativeShibaStickers.LABELS[item] + " 삽입");
                    sticker.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            StaffChatUi.dp(NativeStaffChatActivity.this, 42)));
                    return sticker;
                }
                TextView view = StaffChatUi.text(NativeStaffChatActivity.this,
                        StaffChatUi.EMOJIS[item - NativeShibaStickers.LABELS.length],
                        26, StaffChatUi.INK);
                view.setGravity(Gravity.CENTER);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, StaffChatUi.dp(NativeStaffChatActivity.this, 42)));
                view.setContentDescription(StaffChatUi.EMOJIS[item - NativeShibaStickers.LABELS.length] + " 삽입");
                return view;
            }
        });
        // Panel height is the smaller of 220 dp and one third of the screen height.
        composer.addView(emojis, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(StaffChatUi.dp(this, 220), getResources().getDisplayMetrics().heightPixels / 3)));
        emojis.setOnItemClickListener((parent, view, pos, id) -> {
            // With no selection, `getSelectionStart` can be -1, so both ends are clamped. The
            // token replaces the selection only if the result fits in 2000 characters. Example:
            // length 1995 with 2 selected and a 6-character token gives 1999, which is inserted.
            // An 8-character token gives 2001 and is dropped silently.
            int start = Math.max(0, input.getSelectionStart()); int end = Math.max(start, input.getSelectionEnd());
            String token = pos < NativeShibaStickers.LABELS.length
                    ? NativeShibaStickers.token(pos)
                    : StaffChatUi.EMOJIS[pos - NativeShibaStickers.LABELS.length];
            if (input.length() - (end - start) + token.length() <= 2000) input.getText().replace(start, end, token);
        });
        // Opening the panel hides the soft keyboard so the two do not stack. Closing it leaves the
        // keyboard as it is.
        emoji.setOnClickListener(view -> {
            if (!canSend) return;
            boolean opening = emojis.getVisibility() != View.VISIBLE;
            if (opening) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
            emojis.setVisibility(opening ? View.VISIBLE : View.GONE);
            emoji.setContentDescription(opening ? "이모지 선택 닫기" : "이모지 선택");
        });
        // Tapping the text field closes the emoji panel so the keyboard can take its place.
        input.setOnClickListener(view -> emojis.setVisibility(View.GONE));
        // Runs before the text watcher is added, so the `setText` inside `restoreDraft` does not
        // save the draft straight back or re-enable controls too early.
        restoreDraft();
        // Decorates sticker tokens in the restored draft. The watcher below repeats this on every
        // edit, sized 26 dp.
        NativeShibaStickers.decorate(this, input.getText(), StaffChatUi.dp(this, 26));
        input.addTextChangedListener(new SimpleWatcher() { public void afterTextChanged(Editable text) {
            NativeShibaStickers.decorate(NativeStaffChatActivity.this, text,
                    StaffChatUi.dp(NativeStaffChatActivity.this, 26));
            // Every edit persists the draft and updates the send button, which needs non-blank
            // text or an attachment.
            saveDraft(); enableComposer(); }});
        paintPriority(); showAttachment(); enableComposer();
    }

    /**
     * Red text and tint for urgent, blue-grey for normal; the "⌄" marks it as a toggle.
     */
    private void paintPriority() { priority.setText(urgent ? "긴급⌄" : "일반⌄"); priority.setTextColor(urgent ? 0xFFBD354B : 0xFF486B91);
        priority.setBackground(StaffChatUi.background(urgent ? 0xFFFFF0F2 : 0xFFF0F4F9, 14, this)); }

    /**
     * Ignored once destroyed, since late worker replies may still arrive. An empty value clears
     * the line.
     */
    private void notice(String value, boolean error) {
        if (destroyed) return;
        status.setText(value);
        status.setTextColor(error ? 0xFFB43C4E : StaffChatUi.MUTED);
    }

    private JSONObject data() throws JSONException { return new JSONObject().put("peer", peer); }

    /**
     * Central loader for the room list or one page of messages. With `older`, it fetches the page
     * before the oldest loaded message. `after` runs once the load finishes, whether it succeeded
     * or failed.
     */
    private void load(boolean older, Runnable after) {
        if (destroyed) return;
        // While paused, a load with a follow-up is chained onto `waiting` after any earlier one,
        // and `onResume` runs the chain. A load without a follow-up is dropped, because `onResume`
        // reloads anyway.
        if (!active) { if (after != null) { Runnable earlier = waiting; waiting = () -> { if (earlier != null) earlier.run(); load(older, after); }; } return; }
        // While another load runs, a load with a follow-up retries every 200 ms until it gets
        // through. A plain load is dropped, since `refreshNow` uses `refreshAgain` for that case.
        if (busy) { if (after != null) main.postDelayed(() -> load(older, after), 200); return; }
        if (!api.valid()) { finish(); return; }
        // Captures `generation` and `peer` now, because the reply is handled after either may have
        // changed.
        busy = true; main.removeCallbacks(poll); int myGeneration = generation; String myPeer = peer;
        JSONObject request; try {
            request = data();
            // Sends the next batch of up to 200 receipt ids. Example: with 450 ids and the cursor
            // at 400, this sends 50 and moves the cursor to 450.
            JSONArray receiptIds = state.receiptIds(receiptCursor, 200);
            receiptCursor += receiptIds.length();
            request.put("receipt_ids", receiptIds);
            // Pages backwards using the oldest loaded message's `created_at` and `id` together as
            // the cursor.
            if (older && !state.messages.isEmpty()) {
                JSONObject oldest = state.messages.get(0); request.put("before_time", oldest.getString("created_at")).put("before_id", oldest.getString("id"));
            }
        } catch (Exception exception) { finishLoad(myGeneration, after); return; }
        // The first visible message and its pixel offset are recorded so an older page inserted
        // above can be shown without the view jumping.
        String anchorId = firstVisibleId(); int anchorTop = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        // Counts as "at latest" when the reader is not browsing and the last or second-to-last row
        // is visible. Only then does a new message scroll the list.
        boolean wasAtLatest = !list.readerBrowsing
                && list.getLastVisiblePosition() >= list.getCount() - 2;
        worker.execute(() -> {
            try {
                JSONObject response = api.chat(myPeer.isEmpty() ? "rooms" : "messages", request);
                main.post(() -> {
                    if (destroyed || myGeneration != generation) return;
                    if (myPeer.isEmpty()) {
                        rooms = response.optJSONArray("rooms"); if (rooms == null) rooms = new JSONArray();
                        refreshList(false);
                    } else {
                        JSONArray incoming = response.optJSONArray("messages"); if (incoming == null) incoming = new JSONArray();
                        boolean firstPage = state.messages.isEmpty();
                        // The incoming rows go to the outbox before they are merged into state.
                        outbox.acknowledge(incoming);
                        boolean changed = state.merge(incoming);
                        changed |= state.mergeReceipts(response.optJSONArray("receipts"));
                        // Only first and older pages decide `complete`. A newer-message poll
                        // returning few rows says nothing about history.
                        if (older || firstPage) complete = incoming.length() < 50;
                        canSend = response.optBoolean("can_send", false);
                        // The peer's display name sets the title only until the full profile has
                        // loaded, after which `loadProfile` owns the title.
                        JSONObject loadedPeer = response.optJSONObject("peer"); if (loadedPeer != null && profile == null) title.setText(loadedPeer.optString("display_name", "근무자"));
                        this.older.setVisibility(complete ? View.GONE : View.VISIBLE); enableComposer();
                        if (changed) {
                            if (older) list.browseHistory();
                            // Scrolls to the newest row on the first page, or on a newer-message
                            // poll if the reader was already at the bottom. When an older page is
                            // added, the anchor recorded above is restored.
                            refreshList(firstPage || (wasAtLatest && !older));
                            if (older && !anchorId.isEmpty()) restoreAnchor(anchorId, anchorTop);
                        }
                        if (!canSend) notice("현재 이 계정에 메세지를 보낼 수 없습니다.", true);
                        // The profile is fetched once, quietly, after the first successful message
                        // load.
                        if (profile == null && !profileLoading) loadProfile(false);
                        scheduleRead();
                    }
                    // A successful load clears any earlier error, unless the no-permission notice
                    // was just shown. An empty list shows its hint again.
                    if (canSend || myPeer.isEmpty()) { notice("", false); if (adapter != null && adapter.isEmpty()) refreshList(false); }
                    finishLoad(myGeneration, after);
                });
            } catch (Exception exception) { main.post(() -> {
                if (destroyed || myGeneration != generation) return;
                notice(exception.getMessage() == null ? "연결을 확인하고 여기를 눌러 다시 시도해주세요." : exception.getMessage(), true);
                finishLoad(myGeneration, after); }); }
        });
    }

    /**
     * Ends a load. A reply from an older generation changes nothing here; `build` already reset
     * `busy`. The follow-up runs before the next poll is scheduled: at once if a refresh was asked
     * for meanwhile, after 30 s while the live channel is connected, otherwise after 2.5 s.
     */
    private void finishLoad(int finishedGeneration, Runnable after) {
        if (finishedGeneration != generation) return;
        busy = false;
        if (after != null) after.run();
        if (active) {
            long delay = refreshAgain ? 0
                    : ((live != null && live.connected()) ? 30000 : 2500);
            refreshAgain = false;
            main.postDelayed(poll, delay);
        }
    }

    /**
     * Subtracts the header rows to map the list position to a message. Returns "" in the room list
     * or when a header is on top.
     */
    private String firstVisibleId() {
        int index = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        List<JSONObject> messages = shownMessages();
        return peer.isEmpty() || index < 0 || index >= messages.size() ? "" : messages.get(index).optString("id");
    }

    /**
     * Finds the anchored message in the new list and puts it back at its old top offset. If it is
     * no longer shown, nothing moves.
     */
    private void restoreAnchor(String id, int top) {
        List<JSONObject> messages = shownMessages();
        for (int index = 0; index < messages.size(); index++) if (id.equals(messages.get(index).optString("id"))) {
            list.setSelectionFromTop(index + list.getHeaderViewsCount(), top); return; }
    }

    /**
     * Server messages come first, then outbox rows that match no server row by `id` or
     * `client_id`. A queued message therefore shows once, and its pending row disappears once the
     * server copy arrives. The search query then filters both on the cleaned body.
     */
    private List<JSONObject> shownMessages() {
        List<JSONObject> combined = new ArrayList<>(state.messages);
        Set<String> ids = new HashSet<>(); Set<String> tokens = new HashSet<>();
        for (JSONObject message : combined) { ids.add(message.optString("id")); tokens.add(message.optString("client_id")); }
        if (outbox != null) for (JSONObject pending : outbox.rows(peer))
            if (!ids.contains(pending.optString("id")) && !tokens.contains(pending.optString("client_id"))) combined.add(pending);
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject message : combined) {
            if (query.isEmpty() || NativeStaffChatState.clean(message.optString("body"))
                    .toLowerCase(Locale.ROOT).contains(query)) shown.add(message);
        }
        return shown;
    }

    /**
     * Rooms are dropped when a property filter is set and their property is not in it. The query
     * matches name, preview and property name joined with spaces.
     */
    private List<JSONObject> shownRooms() {
        List<JSONObject> shown = new ArrayList<>();
        for (int index = 0; index < rooms.length(); index++) { JSONObject room = rooms.optJSONObject(index);
            if (room == null || (!properties.isEmpty() && !properties.contains(room.optString("property_id")))) continue;
            if (query.isEmpty() || (room.optString("name") + " " + room.optString("preview") + " "
                    + room.optString("property_name")).toLowerCase(Locale.ROOT).contains(query)) shown.add(room); }
        return shown;
    }

    /**
     * Reuses the adapter when one exists. `openRoom` nulls it so a new adapter is made with the
     * right row type. When the filtered list is empty, the status line shows an empty-list or
     * no-results hint.
     */
    private void refreshList(boolean bottom) {
        if (list == null) return;
        boolean conversations = peer.isEmpty();
        List<JSONObject> data = conversations ? shownRooms() : shownMessages();
        if (adapter instanceof RowsAdapter) {
            ((RowsAdapter) adapter).items = data;
            adapter.notifyDataSetChanged();
        } else {
            adapter = new RowsAdapter(data, conversations);
            list.setAdapter(adapter);
        }
        if (bottom && !data.isEmpty()) scrollToLatest(list);
        if (data.isEmpty() && status != null) notice(query.isEmpty()
                ? (conversations ? "아직 대화가 없습니다. +를 눌러 대화를 시작하세요." : "첫 메시지를 보내 대화를 시작하세요.")
                : "검색 결과가 없습니다.", false);
    }

    private View roomRow(JSONObject room) {
        LinearLayout row = StaffChatUi.row(this); row.setPadding(StaffChatUi.dp(this, 5), StaffChatUi.dp(this, 14), StaffChatUi.dp(this, 5), StaffChatUi.dp(this, 14));
        row.addView(avatar(room.optString("name"), room.optString("profile_image"), 48), new LinearLayout.LayoutParams(StaffChatUi.dp(this, 48), StaffChatUi.dp(this, 48)));
        LinearLayout text = StaffChatUi.column(this); text.setPadding(StaffChatUi.dp(this, 12), 0, StaffChatUi.dp(this, 8), 0);
        // The property name is appended only when the room belongs to a property other than the
        // one stored under `property_id` in the `omg_push` preferences.
        String display = room.optString("name"); String currentProperty = getSharedPreferences("omg_push", MODE_PRIVATE).getString("property_id", ""); if (!room.optString("property_id").equals(currentProperty) && !room.optString("property_name").isEmpty()) display += " · " + room.optString("property_name");
        TextView name = StaffChatUi.text(this, display, 15, StaffChatUi.INK); name.setTypeface(null, Typeface.BOLD); text.addView(name);
        TextView preview = StaffChatUi.text(this, NativeStaffChatState.clean(room.optString("preview")), 12, StaffChatUi.MUTED); preview.setMaxLines(1); preview.setEllipsize(TextUtils.TruncateAt.END); text.addView(preview);
        row.addView(text, StaffChatUi.weighted());
        // The unread count, when above zero, sits on its own line above the time.
        row.addView(StaffChatUi.text(this, (room.optInt("unread") > 0 ? room.optInt("unread") + "\n" : "") + date(room.optString("updated_at"), true), 10, StaffChatUi.BLUE));
        // A tap opens the room; a long press offers leaving it.
        row.setOnClickListener(view -> openRoom(room.optString("peer"))); row.setOnLongClickListener(view -> { showRoomMenu(room); return true; });
        return row;
    }

    /**
     * Builds one message row. `day` adds a date label above it. System messages become a plain
     * centred line with no bubble or meta.
     */
    private View messageRow(JSONObject message, boolean day) {
        if (message.optBoolean("system")) { TextView event = StaffChatUi.text(this, message.optString("body"), 12, StaffChatUi.MUTED); event.setGravity(Gravity.CENTER); event.setPadding(StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 14), StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 14)); return event; }
        boolean mine = message.optBoolean("mine"); String messageId = message.optString("id");
        LinearLayout wrapper = StaffChatUi.column(this); wrapper.setPadding(0, StaffChatUi.dp(this, 4), 0, StaffChatUi.dp(this, 4));
        if (day) { TextView label = StaffChatUi.text(this, date(message.optString("created_at"), false), 11, StaffChatUi.MUTED); label.setGravity(Gravity.CENTER); label.setPadding(0, StaffChatUi.dp(this, 12), 0, StaffChatUi.dp(this, 12)); wrapper.addView(label); }
        LinearLayout line = StaffChatUi.row(this); line.setGravity(Gravity.TOP); wrapper.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!mine) {
            // Uses the title text until the profile has loaded; `loadProfile` then calls
            // `refreshList` to redraw rows with the real name and picture.
            String other = profile == null ? title.getText().toString() : profile.optString("display_name", "근무자");
            FrameLayout picture = avatar(other, profile == null ? null : profile.optString("profile_image"), 36);
            // Tags like this let code find row views by message id. `readVisible` looks up
            // `message-unread-` badges this way.
            picture.setTag("message-avatar-" + messageId);
            picture.setContentDescription(other + " 근무자 정보 보기");
            picture.setOnClickListener(view -> showProfile());
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(StaffChatUi.dp(this, 36), StaffChatUi.dp(this, 36));
            avatarParams.rightMargin = StaffChatUi.dp(this, 8);
            line.addView(picture, avatarParams);
        }
        LinearLayout column = StaffChatUi.column(this); line.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (!mine) { TextView name = StaffChatUi.text(this, profile == null ? title.getText().toString() : profile.optString("display_name", "근무자"), 12, StaffChatUi.INK); name.setTypeface(null, Typeface.BOLD); name.setPadding(StaffChatUi.dp(this, 2), 0, 0, StaffChatUi.dp(this, 4)); name.setTag("message-name-" + messageId); column.addView(name); }
        LinearLayout metaRow = StaffChatUi.row(this);
        metaRow.setGravity((mine ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM);
        column.addView(metaRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout meta = StaffChatUi.column(this); meta.setTag("message-meta-" + messageId);
        meta.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        // Queued rows show "sending" or "failed, retry", and tapping retries by client id. Sent
        // rows with a null `read_at` show a blue "1" unread badge.
        if (message.has("pending")) {
            boolean failed = "failed".equals(message.optString("pending"));
            TextView state = StaffChatUi.text(this, failed ? "전송 실패 · 재시도" : "전송 중…", 10, StaffChatUi.MUTED);
            state.setTag("send-state-" + message.optString("client_id"));
            state.setOnClickListener(view -> outbox.retry(message.optString("client_id")));
            meta.addView(state);
        } else if (message.isNull("read_at")) {
            TextView unread = StaffChatUi.text(this, "1", 11, StaffChatUi.BLUE);
            unread.setTypeface(null, Typeface.BOLD);
            unread.setTag("message-unread-" + messageId);
            unread.setContentDescription("안 읽은 사람 1명");
            meta.addView(unread);
        }
        TextView time = StaffChatUi.text(this, date(message.optString("created_at"), true), 10, StaffChatUi.MUTED);
        time.setSingleLine(true);
        time.setTag("message-time-" + messageId);
        meta.addView(time);
        // Measured unconstrained so its width is known before the bubble's maximum width is worked
        // out below.
        meta.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        metaParams.gravity = Gravity.BOTTOM; int gap = StaffChatUi.dp(this, 6);
        if (mine) metaParams.rightMargin = gap; else metaParams.leftMargin = gap;
        if (mine) metaRow.addView(meta, metaParams);
        // Bubble width is the screen width minus root padding, a fixed allowance (54 dp for own
        // messages, 98 dp with an avatar) and the meta width, but never below 40 dp. At density
        // 1, 360 px minus 98 and a 40 px meta block gives 222 px.
        int available = Math.max(StaffChatUi.dp(this, 40), getResources().getDisplayMetrics().widthPixels
                - root.getPaddingLeft() - root.getPaddingRight() - StaffChatUi.dp(this, mine ? 54 : 98)
                - meta.getMeasuredWidth());
        LinearLayout bubble = StaffChatUi.column(this); bubble.setTag("message-bubble-" + messageId); bubble.setPadding(StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 9), StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 9));
        GradientDrawable shape = new GradientDrawable(); shape.setColor(mine ? StaffChatUi.SOFT : Color.WHITE); float large = StaffChatUi.dp(this, 16), small = StaffChatUi.dp(this, 4);
        // Radii go top-left, top-right, bottom-right, bottom-left as x,y pairs. Own bubbles have a
        // small top-right corner and others' bubbles a small top-left corner, pointing at the
        // sender's side.
        shape.setCornerRadii(new float[]{mine?large:small, mine?large:small, mine?small:large, mine?small:large, large, large, large, large}); bubble.setBackground(shape);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); bubbleParams.gravity = mine ? Gravity.RIGHT : Gravity.LEFT; metaRow.addView(bubble, bubbleParams);
        if ("urgent".equals(message.optString("priority"))) bubble.addView(StaffChatUi.text(this, "긴급", 10, 0xFFBD354B));
        if (message.optBoolean("broadcast")) bubble.addView(StaffChatUi.text(this, "여러 사람에게 보낸 메시지", 10, StaffChatUi.MUTED));
        String attachmentType = message.optString("attachment_type");
        // Queued images preview from the local file. Queued videos show only the play mark. Sent
        // media is loaded through `media.bind`.
        if (attachmentType.startsWith("image/") || attachmentType.startsWith("video/")) {
            FrameLayout preview = new FrameLayout(this);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            boolean video = attachmentType.startsWith("video/");
            if (message.has("pending")) {
                if (!video && !message.optString("file").isEmpty()) {
                    image.setImageURI(Uri.fromFile(new File(message.optString("file"))));
                }
            } else media.bind(image, peer, messageId, video);
            if (video) {
                TextView play = StaffChatUi.text(this, "▶", 30, Color.WHITE);
                play.setShadowLayer(4, 0, 1, Color.BLACK);
                play.setGravity(Gravity.CENTER);
                preview.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            bubble.addView(preview, new LinearLayout.LayoutParams(
                    Math.min(StaffChatUi.dp(this, 220), available), StaffChatUi.dp(this, 140)));
            preview.setContentDescription(video ? "동영상 전체화면 보기" : "사진 전체화면 보기");
            preview.setOnClickListener(view -> openMedia(messageId));
        }
        // The contract marker is removed from the visible text. `contract` below extracts its id,
        // if any, to add a button that opens the contract page.
        String text = NativeStaffChatState.CONTRACT.matcher(message.optString("body")).replaceAll("").trim();
        if (!text.isEmpty()) {
            TextView body = StaffChatUi.text(this, "", 15, StaffChatUi.INK);
            int stickerBudget = Math.min(StaffChatUi.dp(this, 120), available);
            body.setText(NativeShibaStickers.render(this, text, stickerBudget));
            body.setContentDescription(NativeShibaStickers.preview(text));
            body.setMaxWidth(available); body.setTextIsSelectable(true); bubble.addView(body);
        }
        String contract = NativeStaffChatState.contract(message.optString("body"));
        if (contract != null) { TextView contractButton = StaffChatUi.button(this, "근로계약서 확인·서명 ›", "근로계약서 확인 및 서명"); contractButton.setTextSize(13); bubble.addView(contractButton);
            contractButton.setOnClickListener(view -> startActivity(new Intent(this, AttendanceActivity.class).setData(Uri.parse("https://staff-portal.example/contracts.html?id=" + Uri.encode(contract) + "&from=notification")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP))); }
        // Others' meta goes to the right of the bubble; own meta was added before it, so it
        // sits on its left.
        if (!mine) metaRow.addView(meta, metaParams);
        return wrapper; }

    /**
     * The initial letter sits under the image view. If no picture loads, the letter shows through.
     * Callers rely on child 0 being the letter and child 1 the image.
     */
    private FrameLayout avatar(String name, String image, int size) {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackground(StaffChatUi.background(StaffChatUi.SOFT, size / 2f, this));
        frame.setClipToOutline(true);
        TextView letter = StaffChatUi.text(this, initial(name), Math.max(15, size / 2), StaffChatUi.BLUE);
        letter.setGravity(Gravity.CENTER);
        frame.addView(letter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView view = new ImageView(this); view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        media.avatar(view, image); return frame;
    }
    /**
     * Takes the first code point so a surrogate pair stays whole. "Ana" gives "A"; an empty name
     * gives "?".
     */
    private static String initial(String value) { return value.isEmpty() ? "?" : value.substring(0, value.offsetByCodePoints(0, 1)); }
    /**
     * Parses an ISO-8601 instant. Time mode gives a Korean AM/PM hour and minute; day mode gives
     * year, month and day. Any parse failure returns "", so `RowsAdapter` treats two unparseable
     * dates as the same day.
     */
    private static String date(String value, boolean time) { try { return new SimpleDateFormat(time ? "a hh:mm" : "yyyy. M. d.", Locale.KOREA).format(Date.from(Instant.parse(value))); } catch (Exception ignored) { return ""; } }

    /**
     * The leave button disables itself during the call. On success the badge is refreshed, the
     * dialog closes and the list reloads if the screen still shows the same generation. On failure
     * the button is enabled again and the error is shown.
     */
    private void showRoomMenu(JSONObject room) {
        LinearLayout content = StaffChatUi.column(this); content.setPadding(StaffChatUi.dp(this, 20), StaffChatUi.dp(this, 12), StaffChatUi.dp(this, 20), StaffChatUi.dp(this, 16));
        TextView leave = StaffChatUi.button(this, "나가기", "채팅방 나가기"); leave.setTextColor(0xFFCF3943); content.addView(leave);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(room.optString("name")).setView(content).setNegativeButton("닫기", null).create(); dialog.show();
        leave.setOnClickListener(clicked -> { leave.setEnabled(false);
            int calledGeneration = generation;
            worker.execute(() -> {
            try { api.chat("leave", new JSONObject().put("peer", room.optString("peer"))); NativeMessageBadge.changed(this);
                main.post(() -> { dialog.dismiss(); if (!destroyed && calledGeneration == generation) load(false, null); });
            } catch (Exception exception) { main.post(() -> { leave.setEnabled(true); notice(exception.getMessage(), true); }); }
        }); });
    }

    /**
     * Debounces read marking to 300 ms after the last scroll or load, and only in a conversation
     * while in the foreground.
     */
    private void scheduleRead() { main.removeCallbacks(readVisible); if (active && !peer.isEmpty()) main.postDelayed(readVisible, 300); }

    /**
     * Marks the room read up to the newest server message, and only while the screen is in the
     * foreground with window focus and no media viewer or profile dialog on top. It returns early
     * when that id was already confirmed.
     */
    private void readVisible() {
        if (readingRoom || !active || destroyed || peer.isEmpty() || !hasWindowFocus()
                || (viewer != null && viewer.showing())
                || (peerProfileDialog != null && peerProfileDialog.isShowing()))
            return;
        if (state.messages.isEmpty()) return;
        String newestId = state.messages.get(state.messages.size() - 1).optString("id");
        if (newestId.isEmpty() || newestId.equals(readThroughId)) return;
        // A copy of the list, but the same JSON objects, so `read_at` is set on the rows in
        // `state`.
        List<JSONObject> seenMessages = new ArrayList<>(state.messages);
        int calledGeneration = generation; String calledPeer = peer; readingRoom = true;
        worker.execute(() -> {
            boolean marked=false; try { marked=api.chat("read_room", new JSONObject().put("peer", calledPeer).put("through_id", newestId)).optBoolean("ok"); } catch (Exception ignored) {}
            if (marked) NativeMessageBadge.changed(this); final boolean done=marked;
            // A stale reply returns without clearing `readingRoom`; `build` resets it for the new
            // room. On failure the flag clears and the next scroll or load tries again.
            main.post(() -> { if (calledGeneration != generation || destroyed) return; readingRoom=false;
                if (!done) return;
                readThroughId = newestId;
                // Other people's messages get a local read time and lose their unread badge found
                // by tag. Re-scheduling catches messages that arrived during the call.
                for (JSONObject message : seenMessages) if (!message.optBoolean("mine")) try {
                    message.put("read_at", Instant.now().toString());
                    View badge = root.findViewWithTag("message-unread-" + message.optString("id"));
                    if (badge != null) ((ViewGroup) badge.getParent()).removeView(badge);
                }
                catch (Exception ignored) {}
                scheduleRead();
            });
        });
    }

    /**
     * A list that either follows the newest row or holds the reader's place while its height
     * changes with the keyboard or panels. `readerBrowsing` chooses between the two modes.
     */
    private final class MessageList extends ListView {
        /**
         * `historyFirst` and `historyTop` snapshot the first visible row during a measure while
         * browsing, and -1 means no snapshot. `historyCount` stops a restore when rows were added.
         * `laidOutHeight` detects a resize.
         */
        int historyFirst = -1, historyTop, laidOutHeight, historyCount;
        Runnable latestScroll;
        Runnable historyRestore;
        boolean followNextResize, alignAfterLayout, readerBrowsing;

        MessageList() { super(NativeStaffChatActivity.this); }

        /**
         * Switches back to following and cancels any pending history restore. It then posts a
         * single scroll to the newest row, replacing an earlier pending one, which runs only if
         * the list and generation are unchanged.
         */
        void queueLatest() {
            readerBrowsing = false;
            if (historyRestore != null) removeCallbacks(historyRestore);
            historyRestore = null;
            historyFirst = -1;
            if (latestScroll != null) removeCallbacks(latestScroll);
            int myGeneration = generation;
            post(latestScroll = () -> {
                latestScroll = null;
                if (!destroyed && myGeneration == generation
                        && this == list && getCount() > 0) showLatest();
            });
        }

        /**
         * A finger down stops every automatic scroll and counts as browsing until the list settles
         * at the bottom.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                cancelAlignment();
                readerBrowsing = true;
            }
            return super.onTouchEvent(event);
        }

        private void cancelAlignment() {
            if (latestScroll != null) removeCallbacks(latestScroll);
            latestScroll = null;
            followNextResize = false;
            alignAfterLayout = false;
            if (historyRestore != null) removeCallbacks(historyRestore);
            historyRestore = null;
            historyFirst = -1;
        }

        void browseHistory() {
            cancelAlignment();
            readerBrowsing = true;
        }

        /**
         * Following resumes only when the last row is visible and its bottom is within 1 px of the
         * padded bottom edge.
         */
        void settledScroll() {
            View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            if (last != null && getLastVisiblePosition() == getCount() - 1
                    && last.getBottom() <= getHeight() - getPaddingBottom() + 1) {
                readerBrowsing = false;
            }
        }

        /**
         * If the last row is already laid out, its bottom is aligned to the padded bottom.
         * Example: height 800, top padding 0, bottom padding 8, row height 100 gives a top offset
         * of 692. Otherwise it jumps to the row and `alignAfterLayout` fixes the offset after the
         * next layout.
         */
        void showLatest() {
            int lastPosition = getCount() - 1;
            View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            if (last != null && getLastVisiblePosition() == lastPosition) {
                int wanted = getHeight() - getPaddingBottom();
                if (Math.abs(last.getBottom() - wanted) > 1)
                    setSelectionFromTop(lastPosition, getHeight() - getPaddingBottom()
                            - getPaddingTop() - last.getHeight());
            } else {
                alignAfterLayout = true;
                setSelection(lastPosition);
            }
        }

        /**
         * Runs before a resize is applied. While browsing, the first visible row is recorded once.
         * While pinned to the bottom, `followNextResize` is set so the next layout keeps the
         * newest row in view.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
            // Remember where the reader is before a resize so the position can be restored.
            if (readerBrowsing && historyFirst < 0 && getChildCount() > 0) {
                historyFirst = getFirstVisiblePosition();
                historyTop = getChildAt(0).getTop();
                historyCount = getCount();
            }
            if (!readerBrowsing && getHeight() > 0 && last != null
                    && getLastVisiblePosition() == getCount() - 1
                    && last.getBottom() <= getHeight() - getPaddingBottom() + 1)
                followNextResize = true;
            super.onMeasure(widthSpec, heightSpec);
        }
        /**
         * After layout, a browsing reader is put back at the recorded row when the height changed
         * and no rows were added. Otherwise the list re-aligns to the newest row if it was
         * following or a jump asked for it.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            boolean follow = followNextResize && !readerBrowsing;
            boolean restoreHistory = readerBrowsing && laidOutHeight > 0
                    && laidOutHeight != bottom - top && historyFirst >= 0
                    && historyCount == getCount();
            int anchorPosition = historyFirst, anchorTop = historyTop;
            int myGeneration = generation;
            // Cleared before the super call so the next measure takes a fresh snapshot.
            historyFirst = -1;
            super.onLayout(changed, left, top, right, bottom);
            laidOutHeight = bottom - top;
            followNextResize = false;
            if (restoreHistory) {
                if (historyRestore != null) removeCallbacks(historyRestore);
                post(historyRestore = () -> {
                    historyRestore = null;
                    if (destroyed || myGeneration != generation || !readerBrowsing
                            || this != list) return;
                    View first = getChildAt(0);
                    // `getTop` includes the top padding while `setSelectionFromTop` measures from
                    // inside it, hence the subtraction. A row already within 1 px of its place is
                    // left alone.
                    if (first == null || getFirstVisiblePosition() != anchorPosition
                            || Math.abs(first.getTop() - anchorTop) > 1)
                        setSelectionFromTop(anchorPosition, anchorTop - getPaddingTop());
                });
            } else if (follow || alignAfterLayout) {
                alignAfterLayout = false;
                scrollToLatest(this);
            }
        }
    }

    /**
     * Supplies rows for both modes. Ids hash the message `id`, falling back to the room `peer`.
     * `getView` ignores the recycled view and builds a new row each time. A message gets a date
     * label when it is first or its day string differs from the previous row's.
     */
    private final class RowsAdapter extends BaseAdapter {
        List<JSONObject> items; final boolean conversations;
        RowsAdapter(List<JSONObject> value,boolean chats){items=value;conversations=chats;}
        public int getCount(){return items.size();} public Object getItem(int position){return items.get(position);}
        public long getItemId(int position){return items.get(position).optString("id",items.get(position).optString("peer")).hashCode();}
        public View getView(int position,View reused,ViewGroup parent){return conversations?roomRow(items.get(position)):messageRow(items.get(position),position==0||!date(items.get(position-1).optString("created_at"),false).equals(date(items.get(position).optString("created_at"),false)));}
    }
    /**
     * Lets listeners override only `afterTextChanged`.
     */
    private abstract static class SimpleWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence unused,int start,int count,int next) {}
        public void onTextChanged(CharSequence unused,int start,int before,int count) {}
    }
    private NativeStaffProfileDialog peerProfileDialog;

    /**
     * Shows the cached profile, or loads it and opens the dialog when it arrives.
     */
    private void showProfile() { if (profile != null) profileDialog(); else loadProfile(true); }
    /**
     * Only one profile request runs at a time. On success it updates the title, the header picture
     * and letter, and then redraws rows so message avatars and names pick up the profile. On
     * failure only a user-opened request shows an error.
     */
    private void loadProfile(boolean open) {
        if (profileLoading) return;
        profileLoading = true; String uid = peer;
        int requestGeneration = generation;
        worker.execute(() -> { try { JSONObject response = api.rpc("staff_chat_peer_profile", new JSONObject().put("p_peer", uid)); JSONObject info = response.getJSONObject("profile");
                main.post(() -> { if (destroyed || requestGeneration != generation) return; profileLoading = false; this.profile = info; title.setText(info.optString("display_name", "근무자"));
                    if (headerAvatar != null) { media.avatar(headerAvatar, info.optString("profile_image")); ((TextView) ((FrameLayout) headerAvatar.getParent()).getChildAt(0)).setText(initial(info.optString("display_name","?"))); }
                    refreshList(false); if (open) profileDialog(); });
            } catch (Exception exception) { main.post(() -> {
                if (requestGeneration != generation) return;
                profileLoading = false; if (open) notice("근무자 정보를 불러오지 못했습니다.", true); }); } });
    }
    /**
     * Does nothing when no profile is loaded or a dialog is already showing, so repeated taps do
     * not stack dialogs.
     */
    private void profileDialog() {
        if (profile == null || (peerProfileDialog != null && peerProfileDialog.isShowing())) return;
        peerProfileDialog = new NativeStaffProfileDialog(this, profile, media);
        peerProfileDialog.show();
    }

    /**
     * Resets the composer fields first, so a missing or corrupt draft leaves an empty composer. It
     * then restores the text, priority, ids, type and file from JSON stored under scope and peer.
     */
    private void restoreDraft() {
        draftKey=api.scope+":"+peer; urgent=false; pendingId=""; pendingSignature=""; pendingFile=null; mime="";
        try { JSONObject draft=new JSONObject(getSharedPreferences("omg_chat_drafts",MODE_PRIVATE).getString(draftKey,"{}"));
            input.setText(draft.optString("body")); urgent=draft.optBoolean("urgent"); pendingId=draft.optString("client_id");
            pendingSignature=draft.optString("signature"); mime=draft.optString("mime");
            String savedFile=draft.optString("file");
            // Only reuse a saved attachment that still lives inside this account's draft directory.
            if(!savedFile.isEmpty()){ File file=new File(savedFile); if(file.getCanonicalPath()
                    .startsWith(draftDirectory().getCanonicalPath()+File.separator)&&file.exists()) pendingFile=file; }
        }catch(Exception ignored){}
    }
    /**
     * Skipped for the room list, before the composer exists, and once the session is no longer
     * valid. Writes are asynchronous through `apply`.
     */
    private void saveDraft() { if(input==null||peer.isEmpty()||api==null||!api.valid())return;
        try{getSharedPreferences("omg_chat_drafts",MODE_PRIVATE).edit().putString(draftKey,new JSONObject()
            .put("body",input.getText().toString()).put("urgent",urgent).put("client_id",pendingId)
            .put("signature",pendingSignature).put("mime",mime).put("file",pendingFile==null?"":pendingFile.getPath())
                .toString()).apply();}catch(Exception ignored){}
    }
    /**
     * One directory per account scope under app files, created on demand. `restoreDraft` reuses
     * only files inside it.
     */
    private File draftDirectory(){ File directory=new File(getFilesDir(),"staff-chat-drafts/"+api.scope); directory.mkdirs(); return directory; }
    private void showAttachment() { attachment.setVisibility(pendingFile==null?View.GONE:View.VISIBLE);
        // Size in MiB to one decimal; 3,145,728 bytes shows as 3.0MB.
        if(pendingFile!=null) attachment.setText((mime.startsWith("video/")?"▶ 동영상":"▧ 사진")+String.format(Locale.KOREA," · %.1fMB · 눌러서 취소", pendingFile.length()/1_048_576.0));
        enableComposer(); }
    /**
     * The local `canSend` hides the field. `writable` locks every control while preparing or when
     * the server forbids sending. Send also needs non-blank text or an attachment.
     */
    private void enableComposer() { if(composer==null)return; boolean writable=canSend&&!preparing;
        boolean canSend=writable&&(!input.getText().toString().trim().isEmpty()||pendingFile!=null);
        // Toggled only on a change, since this runs on every keystroke.
        if(input.isEnabled()!=writable) input.setEnabled(writable);
        send.setEnabled(canSend); send.setAlpha(canSend?1f:0.35f);
        attach.setEnabled(writable); priority.setEnabled(writable); emoji.setEnabled(writable); emojis.setEnabled(writable); }

    /**
     * Fetches recipients on the worker. On success the picker opens, or an empty picker when the
     * reply has no list.
     */
    private void showPeople() { notice("대화할 사람을 불러오는 중…", false);
        int requestGeneration=generation; worker.execute(()->{ try{ JSONArray people=api.rpc("list_property_messages",new JSONObject()).optJSONArray("recipients");
                main.post(()->{ if(destroyed||requestGeneration!=generation)return; recipients=people==null?new JSONArray():people; notice("",false); peopleDialog(); }); } catch(Exception exception){ main.post(()->notice("대화할 사람을 불러오지 못했습니다. 다시 시도해주세요.", true)); } }); }
    /**
     * A filterable list of recipients in a dialog. Each keystroke rebuilds the adapter from
     * `recipients`, restricted to the property filter and matching display names. A tap closes the
     * dialog and opens that person's room by `recipient_key`.
     */
    private void peopleDialog() { LinearLayout box=StaffChatUi.column(this); EditText filter=new EditText(this); filter.setSingleLine(true); filter.setHint("이름 검색"); box.addView(filter);
        ListView options=new ListView(this); box.addView(options,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,StaffChatUi.dp(this,350)));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("대화할 사람").setView(box).setNegativeButton("닫기",null).create();
        Runnable render=()->{
            List<JSONObject> matches=new ArrayList<>();
            String needle=filter.getText().toString().toLowerCase(Locale.ROOT);
            for(int index=0;index<recipients.length();index++){ JSONObject person=recipients.optJSONObject(index);
                if(person!=null&&(properties.isEmpty()||properties.contains(person.optString("property_id")))&&person.optString("display_name").toLowerCase(Locale.ROOT).contains(needle)) matches.add(person);
            }
            options.setAdapter(new BaseAdapter(){ public int getCount(){return matches.size();} public Object getItem(int item){return matches.get(item);} public long getItemId(int item){return item;}
                public View getView(int item,View reused,ViewGroup parent){ JSONObject person=matches.get(item); TextView row=StaffChatUi.text(NativeStaffChatActivity.this,person.optString("display_name"),15,StaffChatUi.INK); row.setPadding(StaffChatUi.dp(NativeStaffChatActivity.this,16),StaffChatUi.dp(NativeStaffChatActivity.this,14),StaffChatUi.dp(NativeStaffChatActivity.this,16),StaffChatUi.dp(NativeStaffChatActivity.this,14));
                    row.setOnClickListener(view->{dialog.dismiss(); openRoom(person.optString("recipient_key"));}); return row; } });
        };
        filter.addTextChangedListener(new SimpleWatcher(){public void afterTextChanged(Editable value){render.run();}}); dialog.show(); render.run(); }

    /**
     * Switches rooms in place. The current draft is saved under the old key before `peer` changes.
     * Clearing `input` keeps `saveDraft` from writing under the wrong key until the new composer
     * restores its own draft, and clearing `adapter` makes `refreshList` create a new one.
     */
    private void openRoom(String nextPeer) { if(!NativeStaffChatApi.validPeer(nextPeer))return; saveDraft(); main.removeCallbacks(poll); if(viewer!=null) viewer.dismiss(); peer=nextPeer; adapter=null; input=null; canSend=true; sending=false; preparing=false; build(); }
    /**
     * Searches history by loading older pages one after another, at most 20 per press (pages
     * 0–19), each starting when the last finishes. The local query filter then shows matches. It
     * ends early when history is complete, and the page-0 guard ignores a second press while a
     * search runs.
     */
    private void searchHistory(int page) {
        if((page==0&&searching)||complete||peer.isEmpty()) return; if(page==0)searching=true;
        notice("이전 대화에서 검색 중…",false); int requestGeneration=generation;
        load(true,()->{ if(requestGeneration!=generation)return; if(!complete&&page<19)searchHistory(page+1); else{searching=false; refreshList(false); notice(complete?"검색을 완료했습니다.":"검색을 다시 누르면 더 이전 대화도 검색합니다.",false);} });
    }

    /**
     * Opens the viewer on a message's media. The history callbacks let the viewer page older media
     * through `load`.
     */
    private void openMedia(String messageId) { List<JSONObject> items=state.media(); if(items.isEmpty())return;
        if(viewer!=null)viewer.dismiss(); viewer=new NativeStaffMediaViewer(this,media,peer,items,messageId,new NativeStaffMediaViewer.History(){
            public boolean complete(){return complete;} public List<JSONObject> items(){return state.media();} public void older(Runnable done){load(true,done);}}); }
    private void openGallery() { collectMedia(0,generation); }
    /**
     * Loads older pages one by one until some media exists, then opens the viewer on the newest
     * item in gallery mode. It gives up with a notice after 20 pages or once history is complete,
     * and stops if the room changes.
     */
    private void collectMedia(int page,int requestGeneration) {
        if(requestGeneration!=generation||destroyed)return;
        if(!state.media().isEmpty()){ openMedia(state.media().get(state.media().size()-1).optString("id")); viewer.showGallery(true); return; }
        if(complete){ notice("대화에 사진이나 동영상이 없습니다.",false); return; }
        if(page>=20){ notice("더 이전의 미디어를 확인하려면 모아보기를 다시 눌러주세요.",false); return; }
        notice("이전 대화에서 미디어를 불러오는 중…",false); load(true,()->collectMedia(page+1,requestGeneration)); }

    private boolean sending;
    private File pendingFile;
    /**
     * Without text, an attachment is sent with a default caption based on its type. Once queued,
     * the composer and saved draft are cleared. If queueing fails, everything stays so nothing is
     * lost.
     */
    private void send() { if(!canSend||preparing||!api.valid()||outbox==null)return; String text=input.getText().toString().trim(); if(text.isEmpty()&&pendingFile==null)return;
        if(text.isEmpty()) text=mime.startsWith("video/")?"동영상":"사진";
        try { outbox.enqueue(peer,text,urgent?"urgent":"normal",pendingFile,mime); input.setText(""); pendingFile=null; mime=""; pendingId=""; pendingSignature=""; showAttachment(); saveDraft(); enableComposer(); refreshList(true); notice("",false); } catch(Exception exception){ notice("보낼 메시지를 보관하지 못했습니다. 저장 공간을 확인해주세요.",true); } }

    /**
     * Prepares the picked media into the draft directory. A result that arrives after the room
     * changed or the screen closed deletes its file. A new attachment replaces and deletes the
     * previous one.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data) { super.onActivityResult(requestCode,resultCode,data);
        if(requestCode!=PICK_MEDIA||resultCode!=Activity.RESULT_OK||data==null||data.getData()==null||peer.isEmpty()) return;
        preparing=true; enableComposer(); notice("첨부 파일을 준비하는 중…",false); int requestGeneration=generation;
        upload.prepare(data.getData(),draftDirectory(),new NativeChatUpload.Callback(){
            public void status(String value){if(!destroyed&&requestGeneration==generation)notice(value,false);}
            public void done(File prepared,String preparedMime){ if(destroyed||requestGeneration!=generation){prepared.delete();return;}
                if(pendingFile!=null)pendingFile.delete(); pendingFile=prepared; mime=preparedMime; pendingId=""; preparing=false;
                showAttachment(); saveDraft(); enableComposer(); notice("",false); }
            public void failed(String value){if(destroyed||requestGeneration!=generation)return;preparing=false;enableComposer();notice(value,true);} });
    }

    /**
     * Closes the innermost layer first: profile dialog, then media viewer, then emoji panel.
     * Leaving is blocked during attachment preparation so the callback is not lost. Otherwise the
     * draft is saved and the activity finishes.
     */
    private void back(){if(peerProfileDialog!=null&&peerProfileDialog.isShowing()){peerProfileDialog.dismiss();return;}
        if(viewer!=null&&viewer.showing()){viewer.dismiss();return;} if(emojis!=null&&emojis.getVisibility()==View.VISIBLE){emojis.setVisibility(View.GONE);return;}
        if(preparing){Toast.makeText(this,"첨부 파일 준비가 끝난 후 이동해주세요.",Toast.LENGTH_SHORT).show();return;} saveDraft(); finish(); }
    /**
     * Resuming restarts the live channel, flushes the outbox, reloads and runs the loads that waited.
     * It closes if the session is no longer valid.
     */
    @Override public void onBackPressed(){back();} @Override protected void onResume(){super.onResume();NativeMessageBadge.refresh(this);active=true;if(live!=null)live.start();if(outbox!=null)outbox.pump();if(api!=null){if(!api.valid()){finish();return;}load(false,null);if(waiting!=null){Runnable resumed=waiting;waiting=null;resumed.run();}}}
    /**
     * `readVisible` skips without window focus, so regaining focus, for example after a dialog
     * closes, tries again.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)scheduleRead();}
    /**
     * Stops live updates, polling and pending read marks so nothing is marked read in the
     * background, and saves the draft.
     */
    @Override protected void onPause(){active=false;if(live!=null)live.stop();main.removeCallbacks(poll);main.removeCallbacks(readVisible);if(viewer!=null)viewer.pause();saveDraft();super.onPause();}
    /**
     * Saves the peer so `onCreate` reopens the same room after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putString("peer",peer);saveDraft();super.onSaveInstanceState(state);}
    /**
     * Increments `generation` and sets `destroyed` so callbacks from queued work return early, and
     * clears every pending handler task. `shutdown` stops new work but lets already submitted
     * tasks finish.
     */
    @Override protected void onDestroy(){destroyed=true;if(live!=null)live.destroy();if(outbox!=null)outbox.unobserve(outboxChanged);active=false;generation++;main.removeCallbacksAndMessages(null);if(peerProfileDialog!=null)peerProfileDialog.dismiss();if(viewer!=null)viewer.dismiss();if(upload!=null)upload.close();if(media!=null)media.close();worker.shutdown();super.onDestroy();}
}
