/*
 * Builds the staff chat views in code, with no layout files. Static factories return vertical and
 * horizontal LinearLayouts, sized TextViews, a bold text button and icon buttons. Both button
 * kinds get their rounded, state-dependent backgrounds from one private helper. Every size passes
 * through dp, so it scales with screen density. Callers share the colours and emoji list, and
 * Smile is a Drawable that paints a filled circle.
 */
package com.veltavio.guesthousemanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared views, colours and sizes of the staff chat screens, built in code. */
final class StaffChatUi {
    static final int BG = 0xFFF4F7FB, INK = 0xFF183153, MUTED = 0xFF65748A, BLUE = 0xFF2F6FD6, SOFT = 0xFFE3EEFC;
    /**
     * Kept as strings because a single emoji can span more than one UTF-16 unit.
     */
    static final String[] EMOJIS = {
        "😀", "😂", "😊", "😍", "🥰", "😎", "🤔", "😅", "😭", "😡", "😴", "🙏", "👍", "👎",
        "👏", "🙌", "💪", "👌", "✌️", "❤️", "💙", "🔥", "✨", "🎉", "☕", "🍚", "🧹", "🛏️",
        "🔑", "🏠", "🚗", "⏰", "✅", "❌", "⚠️"
    };

    private StaffChatUi() {}

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Converts dp to whole pixels using the display density, rounding to the nearest pixel: at
     * density 2.0, 14 dp gives 28 px; at 1.5, 10.3 dp gives 15.45, so 15.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    static GradientDrawable background(int color, float radiusDp, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    static TextView text(Context context, String value, float sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * A zero width with weight 1 makes LinearLayout share the leftover width among weighted
     * children, equally when each of them uses this.
     */
    static LinearLayout.LayoutParams weighted() { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); }

    /** A text button: soft blue at rest, darker while pressed, grey when disabled. */
    static TextView button(Context context, String label, String description) {
        TextView view = text(context, label, 14, BLUE);
        view.setTypeface(null, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 44));
        view.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        view.setBackground(states(context, SOFT, 0xFFC9DCF6, 0xFFE9EDF2, 14));
        // Makes the view take presses and focus even before a listener is set, so the pressed
        // background can show.
        view.setClickable(true); view.setFocusable(true);
        view.setContentDescription(description);
        return view;
    }

    /** Names: back, search, plus, grid, photo. */
    static ImageButton icon(Context context, String name, String description) {
        ImageButton view = new ImageButton(context);
        int image;
        // An unknown name throws IllegalArgumentException carrying that name; a null name throws
        // NullPointerException from the String switch.
        switch (name) {
            case "back": image = R.drawable.staff_chat_back; break;
            case "search": image = R.drawable.staff_chat_search; break;
            case "plus": image = R.drawable.staff_chat_plus; break;
            case "grid": image = R.drawable.staff_chat_grid; break;
            case "photo": image = R.drawable.staff_chat_photo; break;
            default: throw new IllegalArgumentException(name);
        }
        view.setImageResource(image);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = dp(context, 10);
        view.setPadding(padding, padding, padding, padding);
        // Zero alpha at rest, so the icon sits on the parent's colour and only the pressed or
        // disabled state tints it.
        view.setBackground(states(context, 0x00FFFFFF, 0xFFDCE6F2, 0xFFF0F2F5, 14));
        view.setContentDescription(description);
        return view;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so order matters. Disabled comes
     * first, so a disabled view never looks pressed. The empty set comes last and matches
     * everything, giving the resting look. A pressed, enabled view fails the first entry and takes
     * the second.
     */
    private static StateListDrawable states(Context context, int normal, int pressed, int disabled, float radiusDp) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, background(disabled, radiusDp, context));
        states.addState(new int[]{android.R.attr.state_pressed}, background(pressed, radiusDp, context));
        states.addState(new int[0], background(normal, radiusDp, context));
        return states;
    }

    /** Placeholder art for the emoji button: a filled circle. */
    static final class Smile extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Smile() { paint.setColor(0xFFF2B33D); }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The radius is half the shorter side so the circle fits: bounds of 0,0,48,32 give
            // radius 16, centred at 24,16.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because the area outside the circle is left transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
