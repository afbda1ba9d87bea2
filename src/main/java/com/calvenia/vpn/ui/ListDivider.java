/*
 * Reserves and paints a divider under each row: getItemOffsets adds height px at the bottom of
 * every row but the last, and onDraw paints a rectangle in the paint color into that gap across
 * the list's padded width. Both apply the same position rule, so lines appear only where space was
 * reserved.
 */
package com.calvenia.vpn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jsclient.glimmer.R;

/**
 * A 1 px line under every row of a vertical list except the last.
 */
public class ListDivider extends RecyclerView.ItemDecoration {

    public final Paint paint = new Paint();
    public final int height = 1;

    public ListDivider(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.app_color_list_divider));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 5 items, positions 0 to 3 get a 1 px bottom gap and position 4 gets none;
        // NO_POSITION, as for a view being removed, also gets none.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // The line starts at the child's bottom edge, so it fills the height px reserved
            // there.
            int top = child.getBottom();
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
