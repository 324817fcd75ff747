package com.aldero.toolkit.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gestures handed out by the {@link FolioViewGestureDetector} to the views under a touch.
 * <p/>
 * Only listeners that return true from {@link #onDown(MotionEvent)} take part in the rest of the
 * gesture. Scroll deltas are in screen pixels, positive when the content should move right or down
 * (the finger moved left or up).
 */
public interface OnGestureListener {

    /**
     * A distance or velocity in whole screen pixels.
     */
    class Vector2D {
        /**
         * Whole pixels; instances are immutable, so arithmetic returns new vectors.
         */
        public final int x;
        public final int y;

        public Vector2D(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public boolean isZero() {
            return x == 0 && y == 0;
        }

        /**
         * For example, [10, 5] minus [4, 5] is [6, 0].
         */
        public Vector2D minus(Vector2D other) {
            return new Vector2D(x - other.x, y - other.y);
        }

        @Override
        public String toString() {
            return "[" + x + ", " + y + "]";
        }
    }

    /**
     * The answer of {@link #canScroll(Vector2D)}: the part of the offered delta the view scrolls.
     */
    class ScrollDescriptor {
        /**
         * The part of the offered delta this view scrolls itself, in the same pixels and sign as
         * the offer.
         */
        public final Vector2D delta;

        public ScrollDescriptor(Vector2D delta) {
            this.delta = delta;
        }
    }

    /**
     * Default answers: takes nothing, lets every scroll through to the views beneath.
     */
    class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A subclass must override this to return true, or it gets none of the later callbacks
            // of the gesture.
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Null means the view scrolls none of the delta.
            return null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // The whole delta passes through, so the views beneath scroll as if this one were not
            // there.
            return delta;
        }

        @Override
        public boolean onScroll(Vector2D delta) {
            return false;
        }

        @Override
        public boolean onFling(float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    /**
     * A finger touched the view. Return true to take part in this gesture.
     */
    boolean onDown(MotionEvent e);

    /**
     * The last finger left the screen, whatever the gesture was.
     */
    boolean onUp(MotionEvent e);

    /**
     * The finger left the screen without scrolling: a tap.
     */
    boolean onSingleTapUp(MotionEvent e);

    /**
     * No return value, so a long press can be neither consumed nor declined.
     */
    void onLongPress(MotionEvent e);

    /**
     * The gesture was cancelled; no up follows.
     */
    void onCancel();

    /**
     * Asked before a scroll step: which part of the delta does this view scroll itself?
     *
     * @return null when it scrolls nothing.
     */
    ScrollDescriptor canScroll(Vector2D delta);

    /**
     * Asked after {@link #canScroll(Vector2D)}: which part of the remaining delta may reach the
     * views beneath this one?
     */
    Vector2D allowScroll(Vector2D delta);

    /**
     * Scrolls the view by the delta it took in {@link #canScroll(Vector2D)}.
     */
    boolean onScroll(Vector2D delta);

    /**
     * The finger left the screen while moving, on a view that scrolled during the gesture.
     * Velocities are in pixels per second, positive like scroll deltas.
     */
    boolean onFling(float velocityX, float velocityY);
}
