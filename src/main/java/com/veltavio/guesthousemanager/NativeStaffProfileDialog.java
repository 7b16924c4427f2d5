/*
 * Builds a modal card that shows one staff member's profile. The card has a header with a drawn
 * close glyph, an avatar that shows the name's first character under a photo, four labelled
 * selectable fields, and a status line with a retry button, all inside a height-capped scroll
 * view. The constructor builds every view once and keeps references to the ones that change. bind
 * refills them from a new JSON profile, loading shows a progress message, and failed shows an
 * error plus a retry that runs the caller's reload. value turns each JSON field into trimmed text
 * or "-", and show sizes the window once it is displayed.
 */
package com.veltavio.guesthousemanager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeStaffProfileDialog extends Dialog {
  private static final int PROFILE_INK = 0xFF183153;
  private final Activity activity;
  /**
   * Maps each profile JSON key to the TextView showing its value, filled by the constructor's
   * label loop, so bind can refresh the fields without knowing which keys exist.
   */
  private final Map<String, TextView> details = new HashMap<>();
  private final NativeStaffChatMedia media;
  private TextView personInitial;
  private TextView personName;
  private ImageView personPhoto;
  private TextView status;
  private TextView retry;

  /**
   * profile may be an empty JSONObject; value then yields "-" for every field, so the card starts
   * with the fallback name and dashes until bind runs.
   */
  NativeStaffProfileDialog(
      Activity activity, JSONObject profile, NativeStaffChatMedia media) {
    super(activity);
    this.activity = activity;
    this.media = media;
    // Window features must be requested before any content is set, so this has to precede
    // setContentView at the end of the constructor.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTitle("근무자 정보");
    LinearLayout root = StaffChatUi.column(activity);
    root.setTag("staff-profile-card");
    root.setPadding(
        StaffChatUi.dp(activity, 21f),
        StaffChatUi.dp(activity, 21f),
        StaffChatUi.dp(activity, 21f),
        StaffChatUi.dp(activity, 21f));
    root.setBackground(StaffChatUi.background(Color.WHITE, 22f, activity));

    LinearLayout header = StaffChatUi.row(activity);
    TextView title = StaffChatUi.text(activity, "근무자 정보", 18, PROFILE_INK);
    title.setTag("staff-profile-title");
    title.setTypeface(null, Typeface.BOLD);
    header.addView(title, StaffChatUi.weighted());

    ImageButton close = new ImageButton(activity);
    close.setTag("staff-profile-close");
    close.setContentDescription("근무자 정보 닫기");
    // The close icon is drawn in code as two diagonal strokes inset 10% from each edge, with a
    // stroke of 7.5% of the width and a 2px floor; for a 22px icon the inset is 2.2px and the
    // stroke is max(2, 1.65) = 2px.
    close.setImageDrawable(
        new Drawable() {
          private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

          @Override
          public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(PROFILE_INK);
            paint.setStrokeWidth(Math.max(2f, bounds.width() * 0.075f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float inset = bounds.width() * 0.1f;
            canvas.drawLine(
                bounds.left + inset,
                bounds.top + inset,
                bounds.right - inset,
                bounds.bottom - inset,
                paint);
            canvas.drawLine(
                bounds.right - inset,
                bounds.top + inset,
                bounds.left + inset,
                bounds.bottom - inset,
                paint);
          }

          @Override
          public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
          }

          @Override
          public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
          }

          @Override
          public int getOpacity() {
            // TRANSLUCENT because only the strokes are painted and the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
          }
        });
    // The InsetDrawable shrinks the rounded background by 5dp on each side, so the visible disc is
    // about 34dp while the touch target stays the full 44dp.
    close.setBackground(
        new InsetDrawable(
            StaffChatUi.background(0xfff2f5f9, 17f, activity),
            StaffChatUi.dp(activity, 5f)));
    close.setPadding(
        StaffChatUi.dp(activity, 11f),
        StaffChatUi.dp(activity, 11f),
        StaffChatUi.dp(activity, 11f),
        StaffChatUi.dp(activity, 11f));
    header.addView(
        close,
        new LinearLayout.LayoutParams(
            StaffChatUi.dp(activity, 44f), StaffChatUi.dp(activity, 44f)));
    close.setOnClickListener(ignored -> dismiss());
    root.addView(header);

    String name = value(profile, "display_name");
    // value returns "-" for a missing or blank name; it is replaced so the title and avatar
    // initial never show a dash.
    if ("-".equals(name)) name = "근무자";
    LinearLayout person = StaffChatUi.row(activity);
    LinearLayout.LayoutParams summary =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    summary.setMargins(
        0,
        StaffChatUi.dp(activity, 20f),
        0,
        StaffChatUi.dp(activity, 17f));
    root.addView(person, summary);
    FrameLayout hero = new FrameLayout(activity);
    hero.setTag("staff-profile-avatar");
    hero.setBackground(StaffChatUi.background(PROFILE_INK, 27f, activity));
    // Clipping to the outline, which comes from the background, keeps the photo inside the avatar
    // shape.
    hero.setClipToOutline(true);
    // offsetByCodePoints(0, 1) takes the whole first code point, so a surrogate pair is not split;
    // name is never empty here because value returns "-" or non-empty trimmed text and "-" was
    // just replaced.
    TextView initial = StaffChatUi.text(
        activity, name.substring(0, name.offsetByCodePoints(0, 1)), 22, Color.WHITE);
    initial.setGravity(Gravity.CENTER);
    hero.addView(
        initial,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    personInitial = initial;
    // The photo is added after the initial, so in the FrameLayout it draws on top and the initial
    // shows only where the photo draws nothing.
    ImageView photo = new ImageView(activity);
    photo.setTag("staff-profile-photo");
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setContentDescription(name + " 프로필 사진");
    hero.addView(
        photo,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // optString returns "" when profile_image is absent, so the media helper always gets a
    // non-null string.
    media.avatar(photo, profile.optString("profile_image"));
    person.addView(
        hero,
        new LinearLayout.LayoutParams(
            StaffChatUi.dp(activity, 54f), StaffChatUi.dp(activity, 54f)));
    personName = StaffChatUi.text(activity, name, 16, PROFILE_INK);
    personName.setTag("staff-profile-name");
    personName.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams nameParams = StaffChatUi.weighted();
    nameParams.leftMargin = StaffChatUi.dp(activity, 13f);
    person.addView(personName, nameParams);
    personPhoto = photo;

    LinearLayout fields = StaffChatUi.column(activity);
    fields.setTag("staff-profile-fields");
    fields.setPadding(StaffChatUi.dp(activity, 14f), 0, StaffChatUi.dp(activity, 14f), 0);
    fields.setBackground(StaffChatUi.background(0xfff5f7fa, 14f, activity));
    root.addView(fields);
    // Each row pairs the shown label with its JSON key; the key is also used in the value view's
    // tag and as the details key.
    String[][] labels = {
      {"이름", "display_name"},
      {"직무", "job_title"},
      {"지점", "property_name"},
      {"연락처", "contact_phone"}
    };
    for (int i = 0; i < labels.length; i++) {
      LinearLayout row = StaffChatUi.row(activity);
      row.setGravity(Gravity.TOP);
      row.setPadding(0, StaffChatUi.dp(activity, 12f), 0, StaffChatUi.dp(activity, 12f));
      TextView label = StaffChatUi.text(activity, labels[i][0], 12, 0xff65748a);
      label.setGravity(Gravity.TOP);
      LinearLayout.LayoutParams labelParams =
          new LinearLayout.LayoutParams(
              StaffChatUi.dp(activity, 58f),
              ViewGroup.LayoutParams.WRAP_CONTENT);
      labelParams.rightMargin = StaffChatUi.dp(activity, 10f);
      row.addView(label, labelParams);
      TextView value = StaffChatUi.text(activity, value(profile, labels[i][1]), 13, PROFILE_INK);
      value.setTag("staff-profile-" + labels[i][1]);
      value.setGravity(Gravity.TOP);
      value.setTextIsSelectable(true);
      row.addView(value, StaffChatUi.weighted());
      fields.addView(row);
      details.put(labels[i][1], value);
      // Dividers go only between rows, so four rows get three dividers.
      if (i < labels.length - 1) {
        View divider = new View(activity);
        divider.setBackgroundColor(0xffe5ebf2);
        fields.addView(
            divider,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, StaffChatUi.dp(activity, 1f)));
      }
    }

    // status and retry start hidden; loading, failed and bind toggle them.
    status = StaffChatUi.text(activity, "", 12, 0xff65748a);
    status.setTag("staff-profile-status");
    status.setPadding(0, StaffChatUi.dp(activity, 13f), 0, 0);
    status.setVisibility(View.GONE);
    root.addView(status);
    retry = StaffChatUi.button(activity, "다시 불러오기", "근무자 정보 다시 불러오기");
    retry.setTag("staff-profile-retry");
    retry.setVisibility(View.GONE);
    LinearLayout.LayoutParams retryParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    retryParams.topMargin = StaffChatUi.dp(activity, 10f);
    root.addView(retry, retryParams);

    // Caps the scroll height at the display height minus 48dp and minus the top and bottom
    // system-bar and cutout insets, and also at the parent's limit unless that limit is
    // UNSPECIFIED. AT_MOST lets short content wrap. Example: 2400px display, 48dp = 144px at 3x
    // density, insets 100 + 60, giving 2096; a parent limit of 2000 gives 2000. The floor of 1
    // keeps the spec positive when the insets exceed the display.
    ScrollView scrollView = new ScrollView(activity) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = activity.getResources().getDisplayMetrics().heightPixels;
        int reserved = StaffChatUi.dp(activity, 48f);
        WindowInsetsCompat insets =
            ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (insets != null) {
          Insets system =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
          reserved += system.top + system.bottom;
        }
        available -= reserved;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int maximum =
            mode == MeasureSpec.UNSPECIFIED
                ? available
                : Math.min(available, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(Math.max(1, maximum), MeasureSpec.AT_MOST));
      }
    };
    scrollView.setTag("staff-profile-scroll");
    // Clips the scrolled content to the scroll view's rounded white background, so the card's
    // corners stay round while it scrolls.
    scrollView.setClipToOutline(true);
    scrollView.setBackground(StaffChatUi.background(Color.WHITE, 22f, activity));
    scrollView.addView(root);
    setContentView(scrollView);
    setCanceledOnTouchOutside(true);
    Window window = getWindow();
    if (window != null) {
      // A transparent window background leaves only the rounded card visible over a 38% dim.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.38f);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
  }

  /**
   * Recomputes the name exactly as the constructor does, rewrites every detail field, and hides
   * status and retry. It then posts a relayout of the decor view so the wrap-content window
   * re-measures for the new text lengths.
   */
  void bind(JSONObject profile) {
    String name = value(profile, "display_name");
    if ("-".equals(name)) name = "근무자";
    personName.setText(name);
    personInitial.setText(name.substring(0, name.offsetByCodePoints(0, 1)));
    personPhoto.setContentDescription(name + " 프로필 사진");
    media.avatar(personPhoto, profile.optString("profile_image"));
    for (Map.Entry<String, TextView> entry : details.entrySet()) {
      entry.getValue().setText(value(profile, entry.getKey()));
    }
    status.setVisibility(View.GONE);
    retry.setVisibility(View.GONE);
    View decor = getWindow().getDecorView();
    decor.post(
        () -> {
          decor.requestLayout();
          decor.postInvalidateOnAnimation();
        });
  }

  void loading() {
    status.setText("정보를 불러오는 중입니다.");
    status.setVisibility(View.VISIBLE);
    retry.setVisibility(View.GONE);
  }

  /**
   * Each call replaces the retry listener, so only the latest reload callback runs.
   */
  void failed(String message, Runnable reload) {
    status.setText(message);
    status.setVisibility(View.VISIBLE);
    retry.setVisibility(View.VISIBLE);
    retry.setOnClickListener(ignored -> reload.run());
  }

  /**
   * isNull is true both for a missing key and for JSON null; those and whitespace-only values
   * become "-", and anything else is trimmed. For example, "  Kim " gives "Kim" and "   " gives
   * "-".
   */
  static String value(JSONObject row, String key) {
    return row.isNull(key) || row.optString(key).trim().isEmpty()
        ? "-"
        : row.optString(key).trim();
  }

  /**
   * The layout is set after super.show, once the window is showing. Width is min(360dp, screen
   * width minus 36dp), floored at 1px; on a 1080px screen at 3x that is min(1080, 972) = 972px.
   */
  @Override
  public void show() {
    super.show();
    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.CENTER);
      int width =
          Math.min(
              StaffChatUi.dp(activity, 360f),
              Math.max(
                  1,
                  activity.getResources().getDisplayMetrics().widthPixels
                      - StaffChatUi.dp(activity, 36f)));
      window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
  }
}
