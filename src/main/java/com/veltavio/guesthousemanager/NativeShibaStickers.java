/*
 * Converts sticker tokens in message text into images or readable labels. token builds the text
 * form for a zero-based index, and index maps a matched two-digit number back to one. mark is the
 * shared scanner that lays an image span over each known token. decorate runs it on an editable
 * field after stripping its own earlier spans, and render runs it on a fresh copy for display.
 * preview instead swaps tokens for their LABELS entries. LABELS and IMAGES are parallel by index,
 * and LABELS.length bounds the accepted numbers.
 */
package com.veltavio.guesthousemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shiba stickers travel as plain-text tokens "[[shiba:NN]]" (NN = 01..28) inside the message body,
 * and are drawn as images wherever the body is shown.
 */
final class NativeShibaStickers {
    static final String[] LABELS = {
        "시바 안녕", "시바 고마워요", "시바 좋아요", "시바 최고", "시바 수고했어요", "시바 화이팅", "시바 확인했어요",
        "시바 알겠어요", "시바 미안해요", "시바 부탁해요", "시바 축하해요", "시바 사랑해요", "시바 웃음", "시바 눈물",
        "시바 놀람", "시바 화남", "시바 졸려요", "시바 배고파요", "시바 출근", "시바 퇴근", "시바 청소 중",
        "시바 이동 중", "시바 잠깐만요", "시바 바빠요", "시바 기다릴게요", "시바 괜찮아요", "시바 생각 중", "시바 잘 자요"
    };
    /**
     * Exactly two digits: "[[shiba:7]]" or "[[shiba:123]]" does not match and stays plain text.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[shiba:(\\d{2})\\]\\]");
    private static final int[] IMAGES = {
        R.drawable.shiba_sticker_01, R.drawable.shiba_sticker_02, R.drawable.shiba_sticker_03, R.drawable.shiba_sticker_04,
        R.drawable.shiba_sticker_05, R.drawable.shiba_sticker_06, R.drawable.shiba_sticker_07, R.drawable.shiba_sticker_08,
        R.drawable.shiba_sticker_09, R.drawable.shiba_sticker_10, R.drawable.shiba_sticker_11, R.drawable.shiba_sticker_12,
        R.drawable.shiba_sticker_13, R.drawable.shiba_sticker_14, R.drawable.shiba_sticker_15, R.drawable.shiba_sticker_16,
        R.drawable.shiba_sticker_17, R.drawable.shiba_sticker_18, R.drawable.shiba_sticker_19, R.drawable.shiba_sticker_20,
        R.drawable.shiba_sticker_21, R.drawable.shiba_sticker_22, R.drawable.shiba_sticker_23, R.drawable.shiba_sticker_24,
        R.drawable.shiba_sticker_25, R.drawable.shiba_sticker_26, R.drawable.shiba_sticker_27, R.drawable.shiba_sticker_28
    };

    /** Marks spans this class owns, so `decorate` never removes other image spans. */
    private static final class StickerSpan extends ImageSpan {
        StickerSpan(Drawable drawable) { super(drawable, ImageSpan.ALIGN_BOTTOM); }
    }

    private NativeShibaStickers() {}

    /**
     * The number is one more than the index: index 0 gives "[[shiba:01]]" and index 27 gives
     * "[[shiba:28]]".
     */
    static String token(int i) { return String.format(Locale.ROOT, "[[shiba:%02d]]", i + 1); }

    static Drawable drawable(Context context, int i, int px) {
        Drawable drawable = context.getDrawable(IMAGES[i]).mutate();
        drawable.setBounds(0, 0, px, px);
        return drawable;
    }

    /** The sticker index of a match, or -1 for a number outside 01..28. */
    private static int index(Matcher match) {
        int number = Integer.parseInt(match.group(1));
        // "[[shiba:00]]" gives 0 and so -1; "[[shiba:28]]" gives index 27; "[[shiba:29]]" gives
        // -1.
        return number >= 1 && number <= LABELS.length ? number - 1 : -1;
    }

    /** Re-marks every token in the input; spans left over from edited or deleted tokens are removed first. */
    static void decorate(Context context, Editable text, int px) {
        for (StickerSpan span : text.getSpans(0, text.length(), StickerSpan.class)) text.removeSpan(span);
        mark(context, text, px);
    }

    static CharSequence render(Context context, String text, int px) {
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        mark(context, out, px);
        return out;
    }

    private static void mark(Context context, Spannable text, int px) {
        Matcher match = TOKEN.matcher(text);
        while (match.find()) {
            int i = index(match);
            // Unknown numbers get no span and show as raw text. SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // characters typed at either edge outside the image.
            if (i >= 0) text.setSpan(new StickerSpan(drawable(context, i, px)), match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The readable text: each token becomes its label. */
    static String preview(String text) {
        if (text == null) return "";
        StringBuffer out = new StringBuffer();
        Matcher match = TOKEN.matcher(text);
        while (match.find()) {
            int i = index(match);
            // quoteReplacement keeps a "$" or "\" in the replacement from being read as a group
            // reference. An unknown number puts the match back unchanged; e.g. "hi [[shiba:02]]"
            // becomes "hi 시바 고마워요".
            match.appendReplacement(out, Matcher.quoteReplacement(i >= 0 ? LABELS[i] : match.group()));
        }
        return match.appendTail(out).toString();
    }
}
