// Stand-in for the StickySwitch library (io.ghyeok.stickyswitch.widget), written for this project.
// A two-position switch: a click flips the direction between LEFT and RIGHT. It draws a
// grey track with a solid blue knob on the selected side.
package io.ghyeok.stickyswitch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StickySwitch extends View {
    public enum Direction { LEFT, RIGHT }

    private static final int TRACK_COLOR = Color.LTGRAY;
    private static final int KNOB_COLOR = Color.BLUE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Direction direction = Direction.LEFT;

    public StickySwitch(Context context) {
        this(context, null);
    }

    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Flips at once with no animation, unlike the library, which animates the knob across.
        setOnClickListener(v -> setDirection(direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT));
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(96 * density), widthMeasureSpec),
                resolveSize(Math.round(48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2f;
        paint.setColor(TRACK_COLOR);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(KNOB_COLOR);
        float cx = direction == Direction.LEFT ? r : w - r;
        canvas.drawCircle(cx, r, r, paint);
    }
}
