/*
 * Draws four L-shaped corner brackets in the primary color, as a frame marking out a scan area.
 */
package com.elratia.accessauthenticator.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elratia.accessauthenticator.R;

public class ScanWindow extends View {

    private Paint paint;

    public ScanWindow(Context context) {
        super(context);
        init();
    }

    public ScanWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        int color = getContext().getResources().getColor(R.color.colorPrimary);
        paint = new Paint();
        paint.setColor(color);
        // The lines run along the view's very edges, so about half of this 10-pixel stroke falls
        // outside the view.
        paint.setStrokeWidth(10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        float height = canvas.getHeight();

        // Both the horizontal and the vertical arms use a quarter of the width, by integer
        // division. A width of 401 gives arms of 100, even on tall views.
        int lineLength = width / 4;

        // paint the four corners
        // top left
        canvas.drawLine(0, lineLength, 0, 0, paint);
        canvas.drawLine(0, 0, lineLength, 0, paint);
        // top right
        canvas.drawLine(width - lineLength, 0, width, 0, paint);
        canvas.drawLine(width, 0, width, lineLength, paint);
        // bottom right
        canvas.drawLine(width, height - lineLength, width, height, paint);
        canvas.drawLine(width, height, width - lineLength, height, paint);
        // bottom left
        canvas.drawLine(lineLength, height, 0, height, paint);
        canvas.drawLine(0, height, 0, height - lineLength, paint);
    }
}
