/*
 * Draws watermark text as a grid of tiles across the whole view, each tile rotated -35 degrees.
 * onFinishInflate sets the paint's size and colour and the tile gaps from resources. setMark()
 * splits the text into lines and measures them with that paint, so it relies on inflation having
 * happened first. onDraw repeats the block of lines at tile steps of text width plus gapX and
 * block height plus gapY.
 */
package com.evvemex.jsbridge.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evvemex.jsbridge.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaterMark extends View {

    public WaterMark(Context context) {
        super(context);
    }

    public WaterMark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaterMark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final List<String> lines = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Measured by setMark(): width and height of the longest line, and the block height with 4 px
     * padding per line.
     */
    int textWidth, lineHeight, totalHeight;
    float gapX, gapY;

    public void setMark(String text) {
        lines.clear();
        // Example: "a\nbc" gives two lines, "a" and "bc".
        String[] strings = text.split("\n");

        lines.addAll(Arrays.asList(strings));
        // The longest line is picked by character count, not drawn width; on a tie the first line
        // wins.
        int longestIndex = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(longestIndex).length() < lines.get(i).length()) {
                longestIndex = i;
            }
        }

        Rect bounds = new Rect();
        String longest = lines.get(longestIndex);
        mPaint.getTextBounds(longest, 0, longest.length(), bounds);
        textWidth = bounds.width();
        lineHeight = bounds.height();
        // Example: a lineHeight of 20 with three lines gives 4 + 24 × 3 = 76.
        totalHeight = 4 + (4 + lineHeight) * (lines.size());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPaint.setTextSize(getResources().getDimension(R.dimen.water_size));
        mPaint.setColor(getResources().getColor(R.color.water_color));

        gapX = getResources().getDimension(R.dimen.water_gap_x);
        gapY = getResources().getDimension(R.dimen.water_gap_y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        float width = textWidth + gapX;
        float height = totalHeight + gapY;

        // A zero width is replaced by 1 to avoid dividing by zero. Example: a 1080 px view with
        // 300 px tiles gives 3.6, so i runs 0 to 3 and draws four columns.
        float countX = getWidth() / (width == 0 ? 1 : width);
        // Two rows beyond what fits are added: a 1920 px view with 200 px tiles gives 11.6, so
        // twelve rows are drawn.
        float countY = getHeight() / height + 2;

        for (int i = 0; i < countX; i++) {
            for (int j = 0; j < countY; j++) {
                canvas.save();
                canvas.translate(width * i, height * j);
                canvas.rotate(-35);
                for (int k = 0; k < lines.size(); k++) {
                    // Baselines step by lineHeight from y = 0 at each rotated tile origin.
                    canvas.drawText(lines.get(k), 0, (lineHeight) * k, mPaint);
                }
                canvas.restore();
            }
        }
    }
}
