/*
 * Builds a styled CharSequence one segment at a time. append stores a segment as pending. Style
 * fields set after that stay with it until the next append or create calls flush. flush copies the
 * pending text into the builder, attaches one span for each style that differs from its default,
 * and resets the style. create flushes the last segment, sets the text on the TextView bound
 * through with, and returns the builder, which keeps growing across calls.
 */
package com.calvenia.uikit.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

/**
 * Builds styled text segment by segment. The style fields set after append(text) apply to that
 * text; they are applied and reset by the next append or by create.
 */
public class SpanUtils {

    /**
     * foregroundColor value meaning "no colour set".
     */
    public static final int COLOR_DEFAULT = 0xFEFFFFFF;

    /**
     * Bound view; create() writes the result into it.
     */
    public TextView textView;

    /**
     * A colour exactly equal to COLOR_DEFAULT is never applied, so that ARGB value can't be used
     * as a text colour.
     */
    public int foregroundColor = COLOR_DEFAULT;
    /**
     * Text size in px; -1 keeps the view's size.
     */
    public int fontSize = -1;
    public boolean bold;
    public ClickableSpan clickSpan;

    public final SpannableStringBuilder builder = new SpannableStringBuilder();
    public CharSequence pending;

    public SpanUtils() {
    }

    public static SpanUtils with(TextView textView) {
        SpanUtils spanUtils = new SpanUtils();
        spanUtils.textView = textView;
        return spanUtils;
    }

    public SpanUtils append(CharSequence text) {
        // Flushing first ties the style set so far to the previous segment before the new text
        // becomes pending.
        flush();
        pending = text;
        return this;
    }

    public CharSequence create() {
        flush();
        if (textView != null) {
            textView.setText(builder);
        }
        return builder;
    }

    /**
     * Adds the pending segment with the current style, then resets the style.
     */
    public void flush() {
        if (pending != null) {
            // start and end bracket only the newly appended text. If the builder holds 5 chars and
            // "abc" is appended, the spans cover 5 to 8.
            int start = builder.length();
            builder.append(pending);
            int end = builder.length();
            // With EXCLUSIVE_EXCLUSIVE, text inserted later at either edge of the segment does not
            // take its style.
            int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            if (foregroundColor != COLOR_DEFAULT) {
                builder.setSpan(new ForegroundColorSpan(foregroundColor), start, end, flag);
            }
            if (fontSize != -1) {
                // dip is false, so fontSize is taken as pixels; use SizeUtils.dp2px for a dp size.
                builder.setSpan(new AbsoluteSizeSpan(fontSize, false), start, end, flag);
            }
            if (bold) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, flag);
            }
            if (clickSpan != null) {
                builder.setSpan(clickSpan, start, end, flag);
            }
            pending = null;
        }
        // The reset runs even with nothing pending, so a style set before the first append is
        // dropped by that append.
        foregroundColor = COLOR_DEFAULT;
        fontSize = -1;
        bold = false;
        clickSpan = null;
    }
}
