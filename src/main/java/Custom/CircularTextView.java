/*
 * Draws a filled, anti-aliased circle centred behind a TextView's text. The paint is built once in
 * every constructor, so onDraw can use it from the first frame, and setCircleColor swaps its
 * colour and asks for a redraw.
 */
package Custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.R;

public class CircularTextView extends TextView {

    /**
     * Created by initPaint in each constructor and reused by every onDraw call.
     */
    private Paint paint;
    private int circleColor = Color.GREEN;

    public CircularTextView(Context context) {
        super(context);
        this.initPaint(null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaint(attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaint(attrs);
    }

    private void initPaint(AttributeSet attributeSet) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        paint.setColor(circleColor);

        // When attributes are given, the styled circleColor replaces the default green, and
        // an absent attribute keeps it.
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.CircularTextView);
            int color = typedArray.getColor(R.styleable.CircularTextView_circleColor, circleColor);
            paint.setColor(color);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle's diameter is the smaller of width and height
        float centerX, centerY;
        int radius;
        // Example: a 300×100 view takes the first branch, giving centre (150, 50) and a drawn
        // radius of 100 / 2 = 50. The centre uses integer division, so a width of 301 also gives
        // 150.
        if (getWidth() >= getHeight()) {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            radius = getHeight();
        } else {
            centerX = getWidth() / 2;
            centerY = getHeight() / 2;
            radius = getWidth();
        }
        canvas.drawCircle(centerX, centerY, radius / 2, paint);
        // The circle is drawn before super.onDraw so the text paints on top of it.
        super.onDraw(canvas);
    }

    /**
     * Keeps the field and the paint in step, and invalidate makes the new colour show on the next
     * draw.
     */
    public void setCircleColor(int color) {
        this.circleColor = color;
        paint.setColor(color);
        invalidate();
    }
}
