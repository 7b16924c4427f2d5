/*
 * Robolectric tests drive the staff chat room activity end to end against the chat fixture's
 * server. Each test seeds messages or accounts on that server, opens the room for a peer with a
 * property list, and finds views by tag, content description or text. It then waits with
 * ChatFixture.await until the screen or the server's stored messages reach the expected state. The
 * room is opened only through open, which keeps the controller so stop can pause, stop and destroy
 * it before the fixture is closed. The tests cover the portal entry point, the send outbox with
 * retry, photo and sticker attachments, search with history paging, the media viewer and gallery,
 * the profile card, drafts and read marking.
 */
package com.veltavio.guesthousemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeStaffChatActivityTest {
    /**
     * JSON array text holding the fixture's single property id, passed as the property_ids extra
     * both by room and by the portal bridge call.
     */
    private static final String PROPERTY_IDS = "[\"" + ChatFixture.PROPERTY + "\"]";
    private ChatFixture chat;
    private ActivityController<NativeStaffChatActivity> controller;

    @Before public void start() throws Exception { chat = new ChatFixture(); }

    /**
     * The controller is null when a test never opened a room, so only an opened room is torn down;
     * the fixture is closed last so the activity stops before its server goes away.
     */
    @After public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        chat.close();
    }

    /**
     * Builds the launch intent for a room with the given peer id; every room in these tests is
     * scoped to the fixture's one property.
     */
    private Intent room(String peer) {
        return new Intent(chat.context, NativeStaffChatActivity.class).putExtra("peer", peer).putExtra("property_ids", PROPERTY_IDS);
    }

    private void open(Intent intent) {
        // setup runs create, start and resume, and the window focus change lets the activity act
        // as if it were shown.
        controller = Robolectric.buildActivity(NativeStaffChatActivity.class, intent).setup().windowFocusChanged(true);
        // Blocks until the message field is either absent or enabled, so test steps do not type
        // into a field that is still disabled while the room loads.
        ChatFixture.await(() -> input() == null || input().isEnabled());
    }

    private View root() { return controller.get().getWindow().getDecorView(); }
    private View tag(String tag) { return root().findViewWithTag(tag); }
    private View described(String description) { return described(root(), description); }
    /**
     * Returns the first view under root whose content description matches, or null; the stable
     * labels are how most controls are located.
     */
    private static View described(View root, String description) { return found(root, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION); }
    private static View found(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        return found.isEmpty() ? null : found.get(0);
    }
    /**
     * Needs both a match and isShown, so a view that is still in the tree but hidden counts as not
     * showing.
     */
    private boolean showing(String text) { View view = found(root(), text, View.FIND_VIEWS_WITH_TEXT); return view != null && view.isShown(); }
    private EditText input() { return (EditText) described("메세지 내용"); }

    private static <T extends View> T find(View view, Class<T> type) {
        T found = type.isInstance(view) ? type.cast(view) : null;
        // Depth-first search that stops at the first view of the type; the found == null check in
        // the loop ends the walk early.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found = find(((ViewGroup) view).getChildAt(i), type);
        return found;
    }
    /** The texts shown in a view and its children, each followed by a space. */
    private static String texts(View view) {
        // The trailing space after each text is why expected strings in the tests end with a
        // space, for example a single name label gives the name plus one space.
        String out = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }
    private ListView list() { return find(root(), ListView.class); }
    /**
     * Counts message entries only, leaving out list headers; with 52 adapter entries and 2 headers
     * it would report 50.
     */
    private int shown() { return list().getAdapter().getCount() - list().getHeaderViewsCount(); }
    /**
     * Builds a fresh row view straight from the adapter, skipping headers, so a row can be
     * inspected even when the ListView has not laid it out.
     */
    private View row(int index) { return list().getAdapter().getView(list().getHeaderViewsCount() + index, null, list()); }

    private List<JSONObject> stored() {
        // Wraps the checked exception in an AssertionError so the lookup can be used inside await
        // lambdas.
        try { return chat.server.messagesBetween(chat.me, chat.peer); } catch (Exception e) { throw new AssertionError(e); }
    }
    private JSONObject lastStored(int count) {
        // Waits for exactly count stored messages, then returns the entry at position count - 1 in
        // the server's list.
        ChatFixture.await(() -> stored().size() == count);
        return stored().get(count - 1);
    }

    private void type(String text) {
        input().setText(text);
        // Sets the field directly and taps send, the same path a user takes.
        described("메세지 보내기").performClick();
    }

    @Test
    public void portalOpensRoomWithMessagesPeerNameAndDayLabel() throws Exception {
        // One message in each direction, the peer's first and the user's reply second, so one
        // bubble should carry the peer's name label.
        String first = chat.server.post(chat.peer, chat.me, "301호 체크인 손님 도착했어요", "normal");
        String second = chat.server.post(chat.me, chat.peer, "바로 내려갈게요", "normal");
        // The room is reached through the portal's JavaScript bridge, registered as OMSNative, and
        // the activity that bridge starts is then opened as the room.
        Activity portal = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
        ((AttendanceActivity.Bridge) shadowOf(web).getJavascriptInterface("OMSNative")).openStaffChat(chat.peer, PROPERTY_IDS);
        open(shadowOf(portal).getNextStartedActivity());

        ChatFixture.await(() -> tag("message-bubble-" + second) != null && tag("message-name-" + first) != null);
        assertEquals("박서준 ", texts(tag("message-name-" + first)));
        assertTrue(texts(tag("message-bubble-" + first)).contains("301호 체크인 손님 도착했어요"));
        assertEquals(2, shown());
        String today = new SimpleDateFormat("yyyy. M. d.", Locale.KOREA).format(new Date());
        // The first row starts with a day label in Korean date form; the second row is on the same
        // day and so must not start with a TextView.
        assertEquals(today, ((TextView) ((ViewGroup) row(0)).getChildAt(0)).getText().toString());
        assertFalse(((ViewGroup) row(1)).getChildAt(0) instanceof TextView);
    }

    @Test
    public void sendsTextAndUrgentThroughTheOutboxWithRetry() throws Exception {
        open(room(chat.peer));
        // With the server down the send fails, which puts the outbox retry state on the pending
        // row.
        chat.server.down(true);
        type("린넨 교체 끝났습니다");
        // The field is cleared as soon as the message is queued, before the server has accepted
        // it.
        assertEquals("", input().getText().toString());
        // The first message entry after the headers is the local pending JSON, whose client_id
        // keys the send-state view until the server assigns an id.
        JSONObject pending = (JSONObject) list().getAdapter().getItem(list().getHeaderViewsCount());
        String clientId = pending.getString("client_id");
        ChatFixture.await(() -> "전송 실패 · 재시도 ".equals(texts(tag("send-state-" + clientId))));
        chat.server.down(false);
        // Tapping the failed state retries once the server is back; afterwards the row is keyed by
        // server id with an unread mark and the send-state view is gone.
        tag("send-state-" + clientId).performClick();

        JSONObject sent = lastStored(1);
        assertEquals("린넨 교체 끝났습니다", sent.getString("body"));
        ChatFixture.await(() -> tag("message-unread-" + sent.optString("id")) != null && tag("send-state-" + clientId) == null);

        // The priority toggle switches the next send to urgent, which is stored with priority
        // urgent and whose bubble text begins with the urgent label.
        described("일반 또는 긴급 선택").performClick();
        type("보일러 고장입니다");
        JSONObject urgent = lastStored(2);
        assertEquals("urgent", urgent.getString("priority"));
        ChatFixture.await(() -> tag("message-bubble-" + urgent.optString("id")) != null);
        assertTrue(texts(tag("message-bubble-" + urgent.getString("id"))).startsWith("긴급 "));
    }

    @Test
    public void attachesPhotoFromPickerAndSendsIt() throws Exception {
        open(room(chat.peer));
        // A 2400 by 1800 PNG is returned from the picker; the stored attachment is expected as
        // JPEG and is checked by its first two bytes, 0xFF 0xD8, the JPEG start marker.
        Uri uri = ChatRulesTest.picked("image/png", new ByteArrayInputStream(ChatRulesTest.png(2400, 1800)));
        described("사진 또는 동영상 첨부").performClick();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits for the attachment preview line; after sending it must be gone and the bubble must
        // offer full-screen viewing.
        ChatFixture.await(() -> showing("▧ 사진 · "));
        described("메세지 보내기").performClick();

        JSONObject sent = lastStored(1);
        assertEquals("사진", sent.getString("body"));
        assertEquals("image/jpeg", sent.getString("attachment_type"));
        byte[] jpeg = chat.server.attachment(sent.getString("id"));
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        ChatFixture.await(() -> tag("message-bubble-" + sent.optString("id")) != null && described("사진 전체화면 보기") != null);
        assertFalse(showing("▧ 사진 · "));
    }

    @Test
    public void stickerFromTheGridShowsAsImageInInputAndBubble() throws Exception {
        open(room(chat.peer));
        described("이모지 선택").performClick();
        ChatFixture.await(() -> described("시바 안녕 삽입") != null);
        View cell = described("시바 안녕 삽입");
        GridView grid = (GridView) cell.getParent();
        // Selecting the grid cell inserts the sticker token into the field, rendered as exactly
        // one ImageSpan.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        assertEquals("[[shiba:01]]", input().getText().toString());
        assertEquals(1, input().getText().getSpans(0, input().length(), ImageSpan.class).length);

        described("메세지 보내기").performClick();
        JSONObject sent = lastStored(1);
        assertEquals("[[shiba:01]]", sent.getString("body"));
        ChatFixture.await(() -> tag("message-bubble-" + sent.optString("id")) != null);
        // The bubble's TextView is found by the sticker's description, and it must also render the
        // token as one ImageSpan.
        TextView body = (TextView) described(tag("message-bubble-" + sent.getString("id")), "시바 안녕");
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class).length);
    }

    /** One old message under `newer` others; opens the room's search and returns that message's id. */
    private String searchUnder(int newer) throws Exception {
        String old = chat.server.post(chat.peer, chat.me, "보일러 점검은 금요일입니다", "normal");
        for (int i = 0; i < newer; i++) chat.server.post(chat.peer, chat.me, "객실 " + i + "호 청소 완료", "normal");
        open(room(chat.peer));
        // Waits for the first load of 50 messages, so with more than 50 newer ones the old message
        // is not yet loaded.
        ChatFixture.await(() -> shown() == 50);
        described("대화 검색").performClick();
        return old;
    }

    @Test
    public void searchFiltersLoadedMessagesThenPagesOlderHistory() throws Exception {
        String old = searchUnder(55);
        EditText search = find(root(), EditText.class);
        // With 55 newer messages the 50 loaded are numbers 5 to 54, and the filter matches 5 and
        // 50 through 54, which gives 6.
        search.setText("객실 5");
        assertEquals(6, shown());
        search.setText("보일러");
        assertEquals(0, shown());
        // No loaded message matches, so the search action pages older history until the old
        // message appears and the completion text shows.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ChatFixture.await(() -> shown() == 1 && tag("message-bubble-" + old) != null);
        assertTrue(texts(root()).contains("검색을 완료했습니다."));
    }

    @Test
    public void historySearchGoesOnWhenTheRoomReturnsFromBackground() throws Exception {
        // With 110 newer messages the old one lies further back, and the history search must
        // continue after a pause of over 1.5 seconds and a resume.
        String old = searchUnder(110);
        EditText search = find(root(), EditText.class);
        search.setText("보일러");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        controller.pause();
        long backAt = System.currentTimeMillis() + 1500;
        ChatFixture.await(() -> System.currentTimeMillis() > backAt);
        controller.resume();
        ChatFixture.await(() -> shown() == 1 && tag("message-bubble-" + old) != null);
        ChatFixture.await(() -> texts(root()).contains("검색을 완료했습니다."));
    }

    @Test
    public void photoOpensInViewerAndGallery() throws Exception {
        File photo = new File(chat.context.getFilesDir(), "p.png");
        Files.write(photo.toPath(), ChatRulesTest.png(64, 48));
        // The photo is queued straight through the outbox with its own API, without the room's UI,
        // and only then is the room opened.
        NativeChatOutbox.get(chat.context, new NativeStaffChatApi(chat.context)).enqueue(chat.peer, "사진", "normal", photo, "image/png");
        String id = lastStored(1).getString("id");
        open(room(chat.peer));
        ChatFixture.await(() -> described("사진 전체화면 보기") != null);

        described("사진 전체화면 보기").performClick();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The viewer shows position 1 of 1 and must load the photo's drawable; closing dismisses
        // the dialog.
        assertEquals("1 / 1 ", texts(viewer.findViewWithTag("staff-media-position")));
        ChatFixture.await(() -> ((ImageView) viewer.findViewWithTag("staff-media-photo")).getDrawable() != null);
        viewer.findViewWithTag("staff-media-close").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        described("사진·동영상 모아보기").performClick();
        View gallery = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ChatFixture.await(() -> gallery.findViewWithTag("staff-media-gallery-item-" + id) != null);
        // The gallery dialog lists the stored photo by its server id and a count of one.
        assertEquals("사진·동영상 1개 ", texts(gallery.findViewWithTag("staff-media-position")));
    }

    @Test
    public void peerAvatarOpensProfileCard() throws Exception {
        String id = chat.server.post(chat.peer, chat.me, "교대 가능할까요?", "normal");
        open(room(chat.peer));
        // A tap while the room's own profile request is still running is dropped, so tap until the card shows.
        ChatFixture.await(() -> tag("message-avatar-" + id) != null && tag("message-avatar-" + id).performClick()
                && ShadowDialog.getLatestDialog() instanceof NativeStaffProfileDialog && ShadowDialog.getLatestDialog().isShowing());
        // The profile card shows the peer's name, job title and phone, each read from its tagged
        // field.
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("박서준 ", texts(card.findViewWithTag("staff-profile-name")));
        assertEquals("하우스키핑 ", texts(card.findViewWithTag("staff-profile-job_title")));
        assertEquals("010-3333-4444 ", texts(card.findViewWithTag("staff-profile-contact_phone")));
    }

    @Test
    public void draftSurvivesLeavingAndReopeningTheRoomOnly() throws Exception {
        open(room(chat.peer));
        input().setText("내일 청소 일정 확인 부탁");
        // The draft text and the urgent choice are both set before leaving with the back control,
        // which finishes the activity.
        described("일반 또는 긴급 선택").performClick();
        described("채팅 목록으로 돌아가기").performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        open(room(chat.peer));
        // Reopening the same peer restores the text and the urgent label on the priority toggle.
        assertEquals("내일 청소 일정 확인 부탁", input().getText().toString());
        assertEquals("긴급⌄ ", texts(described("일반 또는 긴급 선택")));
        controller.pause().stop().destroy();

        // A room with a newly created account on the same property starts with an empty field, so
        // drafts are kept per peer.
        open(room(chat.server.account("이도윤", "정비", ChatFixture.PROPERTY, "본점", "010-5555-6666")));
        assertEquals("", input().getText().toString());
    }

    @Test
    public void seeingTheRoomMarksPeerMessagesRead() throws Exception {
        String id = chat.server.post(chat.peer, chat.me, "열쇠 반납했어요", "normal");
        open(room(chat.peer));
        // Opening the room must set read_at on the peer's message on the server, and the bubble's
        // meta then shows without an unread mark.
        ChatFixture.await(() -> !stored().get(0).isNull("read_at"));
        ChatFixture.await(() -> tag("message-meta-" + id) != null && tag("message-unread-" + id) == null);
    }
}
