/*
 * Turns an adapter's views into children placed on a half circle, with their placement driven by
 * one number, offset. populate() rebuilds the children, turnBy() changes and clamps offset, and
 * every layout pass puts child i at angleOf(i) around a centre on the stick edge. Children get
 * taps first; a move past the touch slop turns the wheel and can end in a decaying fling. A press
 * that no child took either closes the wheel on release or fires the empty long press after the
 * system timeout.
 */
package com.veltazo.wheellauncher.wrapper;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.veltazo.wheellauncher.data.WheelData;

/**
 * The wheel: lays the adapter's item views out on a half circle around the middle of the stick
 * side and turns them by drag. A tap on an item goes to the item listener; a tap on empty space
 * or Back goes to the close listener; a long press on an item or on empty space goes to the
 * long-click listener.
 */
public class WheelView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** A long press on item position, or on empty space (-1). */
    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private Adapter adapter;
    /**
     * Any data change rebuilds all the children; there is no per-item update.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private OnItemClickListener itemClickListener;
    private Runnable closeListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Set when the long press on empty space fires, so the release that follows does not also
     * close the wheel.
     */
    private boolean longPressed;
    /** Whether the finger went down on empty space: a press an item took is no tap there. */
    private boolean pressedEmpty;
    /**
     * Posted on a press on empty space; cancelled by a drag past the slop, by release or by
     * cancel.
     */
    private final Runnable emptyLongPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (itemLongClickListener != null) itemLongClickListener.onItemLongClick(-1);
        }
    };

    private int stickSide;
    /** Turn of the wheel in degrees; a larger value moves the items up. */
    private float offset = 0;
    private float radiusScale = 1f;
    private float minimumAngle = 30f;
    private boolean fastScroll = false;
    private boolean infiniteScroll = false;

    private final int touchSlop;
    private float downX, downY, lastAngle;
    private long lastTime;
    /**
     * In degrees per millisecond, measured between the last two move events.
     */
    private float velocity;
    private boolean dragging;
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // Below 0.01 degrees per ms the fling ends and stops posting itself.
            if (Math.abs(velocity) < 0.01f) return;
            turnBy(velocity * 16);
            // Each 16 ms step turns by velocity times 16 and then decays by 8%. A start of 0.5
            // turns about 8 / 0.08 = 100 degrees in total; a clamp at either end sets velocity to
            // 0 and ends it.
            velocity *= 0.92f;
            postDelayed(this, 16);
        }
    };

    public WheelView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        stickSide = WheelData.getInstance(context).stickSide;
        discPaint.setColor(0x99000000);
        // ViewGroups skip onDraw() by default; the disc behind the items needs it.
        setWillNotDraw(false);
        // Focus is needed for dispatchKeyEvent() to receive Back.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setAdapter(Adapter adapter) {
        // The old adapter's observer is removed so that its changes no longer rebuild this wheel.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        offset = 0;
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Empties the wheel and brings its turn and radius back to the start.
     */
    public void reset() {
        removeCallbacks(flingStep);
        removeCallbacks(emptyLongPress);
        velocity = 0;
        radiusScale = 1f;
        setAdapter(null);
    }

    public void setStickSide(int stickSide) {
        this.stickSide = stickSide;
        requestLayout();
    }

    public void setRadiusScale(float radiusScale) {
        this.radiusScale = radiusScale;
        requestLayout();
    }

    public void setFastScrollEnabled(boolean fastScroll) {
        this.fastScroll = fastScroll;
    }

    public void setInfiniteScroll(boolean infiniteScroll) {
        this.infiniteScroll = infiniteScroll;
        // turnBy(0) clamps the offset again, since turning wrapping off can leave it outside 0 to
        // max.
        turnBy(0);
    }

    /** The angle between two neighbouring items. */
    public void setMinimumAngle(float minimumAngle) {
        // Zero or negative values fall back to 30; angleOf() takes a modulo by a span built from
        // this angle.
        this.minimumAngle = minimumAngle > 0 ? minimumAngle : 30f;
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setCloseListener(Runnable listener) {
        closeListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    private void populate() {
        // Each position is built fresh with a null convertView, so no views are reused.
        removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final View child = adapter.getView(i, null, this);
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) itemClickListener.onItemClick(v, position);
                }
            });
            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // With no listener the long press is not consumed, so the view goes on with
                    // its normal handling.
                    if (itemLongClickListener == null) return false;
                    itemLongClickListener.onItemLongClick(position);
                    return true;
                }
            });
            addView(child);
        }
        // Clamps the offset for the new item count and requests the layout that places the new
        // children.
        turnBy(0);
    }

    private boolean isLeft() {
        // stickSide holds WheelData's value from the constructor unless setStickSide() changes it.
        return stickSide == WheelData.getInstance(getContext()).STICK_LEFT;
    }

    private float radius() {
        // For example, a 1080 by 1920 view gives 0.45 * 1080 = 486 px, times radiusScale.
        return Math.min(getWidth(), getHeight()) * 0.45f * radiusScale;
    }

    private boolean wraps() {
        // Only a wheel whose items do not fit in 180 degrees can wrap; otherwise infiniteScroll
        // has no effect.
        return infiniteScroll && getChildCount() * minimumAngle > 180;
    }

    /**
     * The angle of item i, 0 pointing straight away from the edge and 90 up; NaN when the item
     * is off the half circle.
     */
    float angleOf(int i) {
        int count = getChildCount();
        float span = count * minimumAngle;
        // Items that fit are centred on the horizontal line: 3 items at 30 degrees give top 30, so
        // they sit at 30, 0 and -30. Items that do not fit start half a step below straight up:
        // with 30 degrees, they sit at 75, 45, 15, and so on.
        float top = span <= 180 ? (count - 1) * minimumAngle / 2 : 90 - minimumAngle / 2;
        float rel = i * minimumAngle - offset;
        if (wraps()) {
            // Folds rel into 0 up to span, even for a negative offset. With 8 items at 30 degrees
            // (span 240) and offset -30, item 7 has rel 240, which becomes 0, so it appears at the
            // top.
            rel = ((rel % span) + span) % span;
        }
        float angle = top - rel;
        // The half degree of slack keeps items at exactly 90 or -90 visible despite float
        // rounding.
        return angle > 90.5f || angle < -90.5f ? Float.NaN : angle;
    }

    private void turnBy(float degrees) {
        offset += degrees;
        if (!wraps()) {
            // With 8 items at 30 degrees, max = 60; at offset 60, the last item has rel 150 and
            // sits at 75 - 150 = -75, at the bottom.
            float max = Math.max(0, getChildCount() * minimumAngle - 180);
            offset = Math.max(0, Math.min(max, offset));
            // Reaching either end stops any fling.
            if (offset == 0 || offset == max) velocity = 0;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with UNSPECIFIED so they take their natural size; the wheel itself
        // takes whatever size its parent offers.
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The centre sits on the stick edge at half the height, so only half the circle is inside
        // the view.
        float cx = isLeft() ? 0 : getWidth();
        float cy = getHeight() / 2f;
        float radius = radius();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float angle = angleOf(i);
            if (Float.isNaN(angle)) {
                // Off the half circle: no size, so it is neither drawn nor tapped.
                child.layout(0, 0, 0, 0);
                continue;
            }
            double rad = Math.toRadians(angle);
            // The cosine points away from the edge: to the right for a left stick and to the left
            // otherwise. Centred at 0 with radius 486, angle 0 gives x = 486.
            int x = (int) (cx + (isLeft() ? 1 : -1) * radius * Math.cos(rad));
            // Screen y grows downward, so a positive angle moves the item up.
            int y = (int) (cy - radius * Math.sin(rad));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The disc reaches 56 dp beyond the item radius, so it lies behind the items.
        canvas.drawCircle(isLeft() ? 0 : getWidth(), getHeight() / 2f,
                radius() + 56 * getResources().getDisplayMetrics().density, discPaint);
    }

    private float touchAngle(float x, float y) {
        // dx is measured from the stick edge, so the touch angle uses the same convention as
        // angleOf(): 0 points away from the edge and 90 points up.
        float dx = isLeft() ? x : getWidth() - x;
        return (float) Math.toDegrees(Math.atan2(getHeight() / 2f - y, dx));
    }

    private void startTouch(MotionEvent event) {
        removeCallbacks(flingStep);
        velocity = 0;
        downX = event.getX();
        downY = event.getY();
        lastAngle = touchAngle(downX, downY);
        lastTime = event.getEventTime();
        dragging = false;
    }

    private boolean beyondSlop(MotionEvent event) {
        return Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false lets a child receive the press; pressedEmpty is set only if no
                // child takes it and onTouchEvent() gets the down event.
                startTouch(event);
                pressedEmpty = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (beyondSlop(event)) {
                    dragging = true;
                    // Intercepting sends the child a cancel, so a drag that starts on an item
                    // turns the wheel instead of clicking it.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                longPressed = false;
                pressedEmpty = true;
                // Fires the long press on empty space after the system timeout unless the finger
                // moves or lifts first.
                postDelayed(emptyLongPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                // When no child took the down event, later events skip onInterceptTouchEvent(), so
                // the slop check is repeated here.
                if (!dragging && beyondSlop(event)) dragging = true;
                if (dragging) {
                    removeCallbacks(emptyLongPress);
                    float angle = touchAngle(event.getX(), event.getY());
                    // A drag upward raises the touch angle, which raises the offset and moves the
                    // items up with the finger.
                    float delta = angle - lastAngle;
                    // At least 1 ms, so two events with the same timestamp do not divide by zero.
                    long time = Math.max(1, event.getEventTime() - lastTime);
                    velocity = delta / time;
                    lastAngle = angle;
                    lastTime = event.getEventTime();
                    turnBy(delta);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(emptyLongPress);
                if (dragging) {
                    // Without fast scroll, the wheel stops where the finger lifted.
                    if (fastScroll) post(flingStep);
                } else if (pressedEmpty && !longPressed && closeListener != null) {
                    closeListener.run();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither closes the wheel nor starts a fling.
                removeCallbacks(emptyLongPress);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key down and key up, and closes the wheel only once, on key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && closeListener != null) closeListener.run();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
