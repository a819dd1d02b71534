/*
 * Draws a semicircular speed gauge on an ImageView. Three coloured arcs mark the default, second
 * and first level ranges, and a needle swings inside the range of the current level. A background
 * thread from startAnimation calls postInvalidate on a timer, and each onDraw asks getPointState
 * for the next angle, so the needle moves one degree per redraw. setLevel picks the range and
 * recolours the needle and hub, and the thread reads level to choose its delay. The shared
 * volatile stopped flag lets a detach end the thread and a later attach start a new one.
 */
package Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarilia.tornadovpn.free.R;

public class SpeedMotorCustom extends ImageView {

    private Paint redArcPaint;
    private Paint primaryArcPaint;
    private Paint greenArcPaint;
    private Paint centerPaint;
    private Paint needlePaint;
    private Thread animationThread;

    private volatile Boolean stopped = false;

    /**
     * Angles are degrees as Canvas.drawArc uses them: 0 points right and negative values turn
     * upward, so all three ranges lie in the top half. Each pair is {low, high} and matches one
     * arc drawn in onDraw.
     */
    private int[] levelOneRange = new int[]{-90, 0};
    private int[] levelTwoRange = new int[]{-140, -95};
    private int[] levelDefaultRange = new int[]{-180, -145};

    /**
     * Starts at the low end of the default range. A level of 3 falls into the default case.
     */
    private int pointAngle = levelDefaultRange[0];
    /**
     * When true, getPointState lowers the angle by one degree. When false, it raises it by one.
     */
    private Boolean increasing = false;
    private int level = 3;

    public SpeedMotorCustom(Context context) {
        super(context);
        initPaints();
    }

    public SpeedMotorCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SpeedMotorCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public SpeedMotorCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        redArcPaint = new Paint();
        redArcPaint.setAntiAlias(true);
        redArcPaint.setColor(Color.RED);
        redArcPaint.setStyle(Paint.Style.STROKE);
        redArcPaint.setStrokeWidth(5);

        primaryArcPaint = new Paint();
        primaryArcPaint.setAntiAlias(true);
        primaryArcPaint.setColor(getResources().getColor(R.color.colorPrimaryRed));
        primaryArcPaint.setStyle(Paint.Style.STROKE);
        primaryArcPaint.setStrokeWidth(5);

        greenArcPaint = new Paint();
        greenArcPaint.setAntiAlias(true);
        greenArcPaint.setColor(getResources().getColor(R.color.colorPrimaryGreenDark));
        greenArcPaint.setStyle(Paint.Style.STROKE);
        greenArcPaint.setStrokeWidth(5);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(getResources().getColor(R.color.colorPrimaryGreenDark));
        centerPaint.setStyle(Paint.Style.FILL);

        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(getResources().getColor(R.color.colorPrimaryGreenDark));
        needlePaint.setStrokeWidth(5);
        needlePaint.setStyle(Paint.Style.FILL);
    }

    // Steps the needle angle within the current level's range and returns it
    private int getPointState() {
        switch (level) {
            // Level 1 only climbs. increasing becomes true at 0, and the step below skips the
            // decrement for level 1, so the angle holds at 0 once it gets there.
            case 1:
                if (pointAngle == levelOneRange[1]) {
                    increasing = true;
                } else {
                    increasing = false;
                }
                break;
            case 2:
                // Level 2 turns down at -95 or above and up at -140 or below, and between them
                // keeps the previous direction. Example: from -95 the angle falls one degree per
                // call to -140, then rises back. An angle left at 0 by level 1 falls into the
                // range.
                if (pointAngle == levelTwoRange[1]) {
                    increasing = true;
                } else if (pointAngle <= levelTwoRange[0]) {
                    increasing = false;
                } else if (pointAngle > levelTwoRange[1]) {
                    increasing = true;
                }
                break;
            default:
                // The default level swings between -180 and -145 in the same way. An angle coming
                // from a higher range falls until it reaches -145 or lower.
                if (pointAngle == levelDefaultRange[1]) {
                    increasing = true;
                } else if (pointAngle == levelDefaultRange[0]) {
                    increasing = false;
                } else if (pointAngle > levelDefaultRange[1]) {
                    increasing = true;
                }
                break;
        }

        if (increasing) {
            if (level != 1) {
                pointAngle--;
            }
        } else {
            pointAngle++;
        }

        return pointAngle;
    }

    /**
     * Colours change only when the level changes. Calling setLevel(3) while the initial level is
     * still 3 therefore keeps the colorPrimaryGreenDark paints from initPaints, whereas another
     * default value such as 0 switches them to colorGreen. Nothing is invalidated here, so the new
     * colours and range show on the next redraw.
     */
    public SpeedMotorCustom setLevel(int level) {
        if (this.level != level) {
            this.level = level;
            switch (level) {
                case 1:
                    this.needlePaint.setColor(Color.RED);
                    this.centerPaint.setColor(Color.RED);
                    break;
                case 2:
                    this.needlePaint.setColor(getResources().getColor(R.color.colorPrimaryRed));
                    this.centerPaint.setColor(getResources().getColor(R.color.colorPrimaryRed));
                    break;
                default:
                    this.needlePaint.setColor(getResources().getColor(R.color.colorGreen));
                    this.centerPaint.setColor(getResources().getColor(R.color.colorGreen));
                    break;
            }
        }

        return this;
    }

    /**
     * Only one thread is started per instance. A second call does nothing while animationThread is
     * set. The thread ends when the view leaves its window, and starts again if it comes back.
     */
    public void startAnimation() {
        if (this.animationThread == null) {
            stopped = false;
            this.animationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopped) {
                        try {
                            postInvalidate();
                            // level is read on every pass, so a switch to level 1 shortens the
                            // delay from 150 ms to 80 ms without restarting the thread.
                            Thread.sleep(level == 1 ? 80 : 150);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            this.animationThread.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // stopped is true only after a detach has ended a running thread, so the first attach does
        // not start the animation by itself.
        if (stopped) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animationThread != null) {
            stopped = true;
            this.animationThread.interrupt();
            this.animationThread = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The oval spans the full height, so arcs between -180 and 0 form its upper half. The
        // 5-pixel inset keeps the 5-pixel stroke inside the view at the left, top and right.
        RectF rectF = new RectF(5, 5, this.getWidth() - 5, this.getHeight());

        canvas.drawArc(rectF, -180, 35, false, greenArcPaint);
        canvas.drawArc(rectF, -140, 45, false, primaryArcPaint);
        canvas.drawArc(rectF, -90, 90, false, redArcPaint);

        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, 10, centerPaint);

        // Each frame advances the angle once, and X and Y both use it. The degrees are converted to
        // radians with 2π·a/360. For example, with a 200×200 view and an angle of -90, endX is 100
        // and endY is 0.
        int pointState = getPointState();
        int endX = (int) (this.getWidth() / 2 + (this.getWidth() / 2) * (Math.cos(2 * Math.PI * pointState / 360)));
        int endY = (int) (this.getHeight() / 2 + (this.getHeight() / 2) * (Math.sin(2 * Math.PI * pointState / 360)));

        // Each end coordinate loses 15 when it is at or beyond the centre on that axis and gains
        // 15 otherwise. In the -90 example endX equals the centre and endY is above it, so the
        // line ends at (85, 15).
        canvas.drawLine(this.getWidth() / 2, this.getHeight() / 2,
                endX + (endX >= this.getWidth() / 2 ? -15 : 15),
                endY + (endY >= this.getHeight() / 2 ? -15 : 15)
                , needlePaint);
    }
}
