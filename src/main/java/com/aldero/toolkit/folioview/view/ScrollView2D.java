/*
 * Scrolls, snaps and zooms a layout of chunks held in an inner RelativeLayout that is pivoted at
 * its top-left corner and scaled with setScaleX/setScaleY, while this view's own scroll offset is
 * in scaled pixels; conversions multiply or divide by _scale. dispatchTouchEvent feeds each event
 * to a tap detector and a pinch detector before the normal dispatch. A drag starts in
 * onInterceptTouchEvent or onTouchEvent once the touch passes the slop, moves the scroll through
 * dragTo, and on release settle starts an OverScroller animation that computeScroll advances frame
 * by frame. Changes of content dimensions, scale or view size end in clampScroll, which pulls the
 * scroll offset back into range.
 */
package com.aldero.toolkit.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A two-axis scrolling, paging and zooming container. The scrollable content is laid out in chunks
 * (an article of the folio, a page of an article); children are added to an inner content view
 * ({@link #getContentView()}) that is scaled by the current scaling factor. Positions handed to and
 * reported by this view are unscaled content coordinates.
 */
public class ScrollView2D extends FrameLayout
{
    /**
     * Receives the scroll position of the content, in unscaled content coordinates.
     */
    public interface ScrollListener
    {
        /**
         * The values are the scroll offsets divided by the current scale and rounded.
         */
        void onScrollChanged(View v, int newX, int newY, int oldX, int oldY);
    }

    /**
     * How a drag past the edge of the content behaves.
     */
    public enum OverscrollType
    {
        /** The content stops at its edges */
        NONE,
        /** The content follows the drag past its edge and springs back on release */
        ELASTIC
    }

    /**
     * Along which axes a released scroll settles on a chunk boundary.
     */
    public enum SnappingType
    {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY,
        BOTH
    }

    /**
     * An edge of the viewport, for finding the chunk under it.
     */
    public enum ViewportRegion
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Taps on this view. Returning true consumes the tap.
     */
    public static class ScrollView2DGestureListener
    {
        public boolean onSingleTapConfirmed(MotionEvent evt)
        {
            return false;
        }

        public boolean onDoubleTap(MotionEvent evt)
        {
            return false;
        }
    }

    /**
     * Duration of every release animation, both chunk snaps and free coasting.
     */
    private static final int SNAP_DURATION_MS = 300;
    /**
     * A double tap zooms to the default scale times this step, capped at the maximum scale.
     */
    private static final float DOUBLE_TAP_SCALE_STEP = 2f;

    @Inject ScrollerFactory _scrollerFactory;

    private final RelativeLayout _contentView;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private OverScroller _scroller;
    private final GestureDetector _tapDetector;
    private final ScaleGestureDetector _scaleDetector;
    private VelocityTracker _velocityTracker = null;

    /**
     * Distance a touch must move before it counts as a drag; the fling velocities below are in
     * pixels per second, all from ViewConfiguration.
     */
    private final int _touchSlop;
    private final int _minimumFlingVelocity;
    private final int _maximumFlingVelocity;

    private ScrollView2DGestureListener _gestureListener = null;
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;
    private SnappingType _snappingType = SnappingType.NONE;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;

    /**
     * Chunk counts may be fractional: the content width is round(chunkWidth * chunksX) and the
     * last chunk index is ceil(chunksX) - 1. Example: 1000 px chunks and chunksX 2.5 give 2500 px
     * of content and chunks 0 to 2.
     */
    private int _chunkWidth = 0;
    private float _chunksX = 1f;
    private int _chunkHeight = 0;
    private float _chunksY = 1f;

    private float _anchorScale = 1f;
    private float _scale = 1f;
    private float _minScale = 1f;
    private float _maxScale = 1f;
    private float _defaultScale = 1f;
    /**
     * Once setScalingLimits has run, setScalingFactor no longer overwrites the minimum, maximum
     * and default scales.
     */
    private boolean _scalingLimitsSet = false;

    // Drag state
    private boolean _isDragging = false;
    /**
     * Axes the current drag moves: both when snapping is NONE or BOTH, otherwise only the axis the
     * drag started on.
     */
    private boolean _dragHorizontal = false;
    private boolean _dragVertical = false;
    private float _downX;
    private float _downY;
    private float _lastX;
    private float _lastY;
    /**
     * Scroll offset at touch down; settle picks the next chunk relative to the chunk at this
     * position.
     */
    private int _dragStartScrollX;
    private int _dragStartScrollY;

    public ScrollView2D(Context context)
    {
        this(context, null);
    }

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The scroller comes from the injected factory, so it can only be created after inject.
        _scroller = _scrollerFactory.createOverScroller(context);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        _maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // Pivot at the top-left corner so a content point x appears at x * scale, the same factor
        // the scroll offsets use.
        _contentView = new RelativeLayout(context);
        _contentView.setPivotX(0);
        _contentView.setPivotY(0);
        // Added through super so it becomes this frame's own child; later children are routed into
        // it by the addView override.
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setClipChildren(true);
        setWillNotDraw(false);

        _tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true on down keeps the detector tracking the gesture so taps and
                // double taps are reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (_gestureListener != null && _gestureListener.onDoubleTap(e))
                {
                    return true;
                }
                // The tap listener gets the first chance; the zoom needs a real scale range.
                // Example: default 1, max 3: at scale 1 the target is min(3, 2) = 2, at scale 2 it
                // goes back to 1; with max 1.5 the first tap goes to 1.5.
                if (_doubletapEnabled && _scalingEnabled && _maxScale > _minScale)
                {
                    // Toggle between the default scale and a closer look at the tapped point
                    float target = _scale > _defaultScale ? _defaultScale
                            : Math.min(_maxScale, _defaultScale * DOUBLE_TAP_SCALE_STEP);
                    scaleAround(target, e.getX(), e.getY());
                    return true;
                }
                return false;
            }
        });

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The detector's factor is relative to the previous scale event, so it multiplies
                // the current scale; scaleAround clamps the result.
                scaleAround(_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    //region Children

    /**
     * @return the view that holds the scrollable children
     */
    public View getContentView()
    {
        return _contentView;
    }

    /**
     * The other ViewGroup addView overloads and inflation end in this method, so every child
     * except the content view lands in the content view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        // Children go into the content view; only the content view itself belongs to this view
        if (child == _contentView)
        {
            super.addView(child, index, params);
        }
        else
        {
            _contentView.addView(child, index, params);
        }
    }

    //endregion

    //region Configuration

    public void addScrollListener(ScrollListener listener)
    {
        // A listener already registered is not added again.
        if (!_scrollListeners.contains(listener))
        {
            _scrollListeners.add(listener);
        }
    }

    public void setHorizontalOverscrollType(OverscrollType overscrollType)
    {
        _horizontalOverscrollType = overscrollType;
    }

    public void setScalingEnabled(boolean scalingEnabled)
    {
        _scalingEnabled = scalingEnabled;
    }

    public void setDoubletapEnabled(boolean doubletapEnabled)
    {
        _doubletapEnabled = doubletapEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled)
    {
        // Switching scrolling off also ends a drag in progress, and both touch handlers then skip
        // scroll handling.
        _scrollingEnabled = scrollingEnabled;
        if (!scrollingEnabled)
        {
            _isDragging = false;
        }
    }

    public void setGestureListener(ScrollView2DGestureListener gestureListener)
    {
        _gestureListener = gestureListener;
    }

    /**
     * Sizes the scrollable content: chunksX chunks of chunkWidth across, chunksY chunks of
     * chunkHeight down (unscaled), and sets the axes on which a scroll settles on a chunk.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float chunksX,
            int chunkHeight, float chunksY)
    {
        // A null snapping type is treated as NONE.
        _snappingType = snappingType == null ? SnappingType.NONE : snappingType;
        _chunkWidth = chunkWidth;
        _chunksX = chunksX;
        _chunkHeight = chunkHeight;
        _chunksY = chunksY;

        // The content view gets the unscaled content size; its scale is applied separately, so its
        // drawn size is this times _scale.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getContentWidth(), getContentHeight());
        _contentView.setLayoutParams(params);
        clampScroll();
    }

    /**
     * Sets the anchor (resting) scale and the current scale of the content.
     *
     * @param anchorScale   the scale at which the content fits the view
     * @param scale         the scale to show the content at
     * @param viewport      the viewport of this view, in its own pixels; may be null
     * @param scalingComplete true if no scale gesture is under way
     */
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean scalingComplete)
    {
        // Zero or negative scales throw, since positions are divided by the scale.
        if (scale <= 0 || anchorScale <= 0)
        {
            throw new IllegalArgumentException("Scaling factor must be greater than 0");
        }
        _anchorScale = anchorScale;
        // Without explicit limits the range runs from the anchor scale to the larger of anchor and
        // requested scale, recomputed on each call. Example: anchor 0.5, scale 2 gives min 0.5,
        // max 2, default 0.5.
        if (!_scalingLimitsSet)
        {
            _minScale = anchorScale;
            _maxScale = Math.max(anchorScale, scale);
            _defaultScale = anchorScale;
        }
        applyScale(scale);
    }

    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyDefault)
    {
        _minScale = minScale;
        // The maximum is raised to the minimum and the default clamped into the range. Example:
        // min 1, max 0.5, default 3 gives max 1 and default 1.
        _maxScale = Math.max(minScale, maxScale);
        _defaultScale = Math.max(_minScale, Math.min(_maxScale, defaultScale));
        _scalingLimitsSet = true;
        if (applyDefault)
        {
            applyScale(_defaultScale);
        }
    }

    public void setScaleToDefault()
    {
        applyScale(_defaultScale);
    }

    public float getScale()
    {
        return _scale;
    }

    public float getAnchorScale()
    {
        return _anchorScale;
    }

    //endregion

    //region Positions

    /**
     * Scrolls to the unscaled content position, scaled by the current scale.
     */
    public void scrollToScaledPosition(int x, int y)
    {
        // Example: x 100 at scale 1.5 scrolls to 150 scaled pixels.
        scrollTo(Math.round(x * _scale), Math.round(y * _scale));
        clampScroll();
    }

    /**
     * Ends a running fling or snap at its final position.
     */
    public void finishAnimation()
    {
        // Without a running animation this does nothing.
        if (!_scroller.isFinished())
        {
            int finalX = _scroller.getFinalX();
            int finalY = _scroller.getFinalY();
            _scroller.abortAnimation();
            scrollTo(finalX, finalY);
            clampScroll();
        }
    }

    /**
     * @return the index of the chunk under the given edge of the viewport
     */
    public int getChunkIndex(ViewportRegion region)
    {
        switch (region)
        {
            case LEFT:
                // RIGHT and BOTTOM use the last pixel inside the viewport, so a viewport that ends
                // exactly on a chunk boundary reports the chunk before the boundary.
                return chunkAt(getScrollX(), _chunkWidth, _chunksX);
            case RIGHT:
                return chunkAt(getScrollX() + Math.max(getViewportWidth() - 1, 0), _chunkWidth, _chunksX);
            case TOP:
                return chunkAt(getScrollY(), _chunkHeight, _chunksY);
            case BOTTOM:
            default:
                return chunkAt(getScrollY() + Math.max(getViewportHeight() - 1, 0), _chunkHeight, _chunksY);
        }
    }

    private int chunkAt(int scaledPosition, int chunkSize, float chunks)
    {
        // Example: 1000 px chunks at scale 0.5 are 500 px; position 1250 gives floor(2.5) = 2,
        // then clamped to 0 through ceil(chunks) - 1. A zero chunk size returns 0.
        float scaledChunk = chunkSize * _scale;
        if (scaledChunk <= 0)
        {
            return 0;
        }
        int lastChunk = Math.max((int) Math.ceil(chunks) - 1, 0);
        int index = (int) Math.floor(scaledPosition / scaledChunk);
        return Math.max(0, Math.min(lastChunk, index));
    }

    private int getContentWidth()
    {
        return Math.round(_chunkWidth * _chunksX);
    }

    private int getContentHeight()
    {
        return Math.round(_chunkHeight * _chunksY);
    }

    /**
     * The width of the viewport; before the first layout it comes from the layout parameters.
     */
    private int getViewportWidth()
    {
        int width = getWidth();
        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed positive width is used
        // before layout; otherwise this stays 0.
        if (width == 0 && getLayoutParams() != null && getLayoutParams().width > 0)
        {
            width = getLayoutParams().width;
        }
        return width;
    }

    private int getViewportHeight()
    {
        int height = getHeight();
        if (height == 0 && getLayoutParams() != null && getLayoutParams().height > 0)
        {
            height = getLayoutParams().height;
        }
        return height;
    }

    private int getMaxScrollX()
    {
        // Example: 2500 px of content at scale 0.5 is 1250 px; with a 1000 px viewport the maximum
        // is 250. Content narrower than the viewport gives 0.
        return Math.max(0, Math.round(getContentWidth() * _scale) - getViewportWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, Math.round(getContentHeight() * _scale) - getViewportHeight());
    }

    /**
     * Also removes any elastic overscroll, since it runs when a settle animation finishes.
     */
    private void clampScroll()
    {
        int x = Math.max(0, Math.min(getMaxScrollX(), getScrollX()));
        int y = Math.max(0, Math.min(getMaxScrollY(), getScrollY()));
        // Skipping an unchanged position avoids a scrollTo and its listener callbacks.
        if (x != getScrollX() || y != getScrollY())
        {
            scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Iterating a copy lets a listener register another listener during the callback.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners))
        {
            // Example: a scroll of 300 px at scale 1.5 is reported as 200.
            listener.onScrollChanged(this, Math.round(l / _scale), Math.round(t / _scale),
                    Math.round(oldl / _scale), Math.round(oldt / _scale));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
    }

    @Override
    public boolean canScrollHorizontally(int direction)
    {
        if (!_scrollingEnabled)
        {
            return false;
        }
        // A negative direction means left; the elastic overscroll allowance does not count here.
        return direction < 0 ? getScrollX() > 0 : getScrollX() < getMaxScrollX();
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        if (!_scrollingEnabled)
        {
            return false;
        }
        return direction < 0 ? getScrollY() > 0 : getScrollY() < getMaxScrollY();
    }

    //endregion

    //region Scaling

    private void applyScale(float scale)
    {
        // The scroll offset is left as is, so the visible content point shifts; scaleAround
        // compensates for that.
        _scale = scale;
        _contentView.setScaleX(scale);
        _contentView.setScaleY(scale);
        clampScroll();
    }

    /**
     * Scales the content, keeping the content point under (focusX, focusY) in place.
     */
    private void scaleAround(float newScale, float focusX, float focusY)
    {
        // Example: scroll 0, focus 100, scale 1 puts content point 100 under the finger; at new
        // scale 2 the scroll becomes 200 - 100 = 100, keeping that point at 100.
        newScale = Math.max(_minScale, Math.min(_maxScale, newScale));
        if (newScale == _scale)
        {
            return;
        }
        float contentX = (getScrollX() + focusX) / _scale;
        float contentY = (getScrollY() + focusY) / _scale;
        applyScale(newScale);
        scrollTo(Math.round(contentX * newScale - focusX), Math.round(contentY * newScale - focusY));
        clampScroll();
    }

    //endregion

    //region Touch

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // In dispatch the tap detector sees every event, including those a child consumes.
        if (_gestureListener != null || _doubletapEnabled)
        {
            _tapDetector.onTouchEvent(ev);
        }
        // While a pinch is under way the event stops here: children and onTouchEvent see nothing
        // and any drag ends.
        if (_scalingEnabled && _maxScale > _minScale)
        {
            _scaleDetector.onTouchEvent(ev);
            if (_scaleDetector.isInProgress())
            {
                _isDragging = false;
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!_scrollingEnabled)
        {
            return false;
        }

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Returning true from interception makes the framework cancel the child's touch
                // and send later events to onTouchEvent.
                startTouch(ev);
                // Catch a moving scroll, so a touch stops a fling or a snap
                if (!_scroller.isFinished())
                {
                    _scroller.forceFinished(true);
                    _isDragging = true;
                    _dragHorizontal = true;
                    _dragVertical = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_isDragging)
                {
                    checkDragStart(ev, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _isDragging = false;
                break;
        }
        // Moves seen while only intercepting still count towards the release velocity.
        trackVelocity(ev);
        return _isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!_scrollingEnabled)
        {
            // With scrolling off the gesture is claimed only when taps or double-tap zoom may use
            // it.
            return _gestureListener != null || (_doubletapEnabled && _scalingEnabled);
        }

        trackVelocity(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // startTouch clears _isDragging, so a drag taken over from a stopped animation in
                // interception is saved and restored.
                boolean caughtScroll = _isDragging;
                startTouch(ev);
                if (!_scroller.isFinished())
                {
                    _scroller.forceFinished(true);
                }
                _isDragging = caughtScroll;
                // Returning true on down makes this view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_isDragging)
                {
                    checkDragStart(ev, false);
                }
                if (_isDragging)
                {
                    dragTo(ev.getX(), ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (_isDragging)
                {
                    // Units of 1000 give pixels per second, capped at the maximum fling velocity;
                    // an axis the drag did not move gets 0.
                    _velocityTracker.computeCurrentVelocity(1000, _maximumFlingVelocity);
                    settle(_dragHorizontal ? _velocityTracker.getXVelocity() : 0,
                            _dragVertical ? _velocityTracker.getYVelocity() : 0);
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (_isDragging)
                {
                    // With no velocity the content settles on the nearest chunk, or where it is
                    // when not snapping, back within the edges.
                    settle(0, 0);
                }
                endTouch();
                return true;
        }
        return true;
    }

    private void startTouch(MotionEvent ev)
    {
        _downX = _lastX = ev.getX();
        _downY = _lastY = ev.getY();
        _dragStartScrollX = getScrollX();
        _dragStartScrollY = getScrollY();
        _isDragging = false;
        if (_velocityTracker != null)
        {
            _velocityTracker.clear();
        }
    }

    private void endTouch()
    {
        _isDragging = false;
        if (_velocityTracker != null)
        {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }

    private void trackVelocity(MotionEvent ev)
    {
        if (_velocityTracker == null)
        {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(ev);
    }

    /**
     * Starts a drag once the touch has moved past the touch slop in a direction this view can
     * scroll. When intercepting, a child under the touch that can scroll that way keeps the drag.
     */
    private void checkDragStart(MotionEvent ev, boolean intercepting)
    {
        // Ties go to horizontal (>= against >). The direction is the scroll direction: a finger
        // moving left (dx < 0) scrolls the content towards 1.
        float dx = ev.getX() - _downX;
        float dy = ev.getY() - _downY;
        boolean horizontal = Math.abs(dx) > _touchSlop && Math.abs(dx) >= Math.abs(dy);
        boolean vertical = Math.abs(dy) > _touchSlop && Math.abs(dy) > Math.abs(dx);
        if (!horizontal && !vertical)
        {
            return;
        }

        int direction = horizontal ? (dx < 0 ? 1 : -1) : (dy < 0 ? 1 : -1);
        // With elastic overscroll a drag starts even at an edge, so the content can be pulled past
        // it.
        boolean canScroll = horizontal ? canScrollHorizontally(direction) || _horizontalOverscrollType == OverscrollType.ELASTIC
                : canScrollVertically(direction) || _verticalOverscrollType == OverscrollType.ELASTIC;
        if (!canScroll)
        {
            return;
        }
        // Only while intercepting: once this view handles the gesture itself, children are not
        // asked.
        if (intercepting && childCanScroll(this, _downX, _downY, horizontal, direction))
        {
            return;
        }

        _isDragging = true;
        _dragHorizontal = horizontal || _snappingType == SnappingType.NONE || _snappingType == SnappingType.BOTH;
        _dragVertical = vertical || _snappingType == SnappingType.NONE || _snappingType == SnappingType.BOTH;
        // Resetting the last point keeps the first dragTo from jumping by the slop distance.
        _lastX = ev.getX();
        _lastY = ev.getY();
        ViewParent parent = getParent();
        if (parent != null)
        {
            // Ancestors may not intercept the rest of this gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * @return true if a descendant under the point (in the group's coordinates) can scroll in the
     *      direction.
     */
    private static boolean childCanScroll(ViewGroup group, float x, float y, boolean horizontal, int direction)
    {
        // Children are searched top-most first. The point is moved into the child's coordinates
        // using the group's scroll, the child's position, translation and scale.
        for (int i = group.getChildCount() - 1; i >= 0; i--)
        {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE)
            {
                continue;
            }
            float localX = (x + group.getScrollX() - child.getLeft() - child.getTranslationX()) / child.getScaleX();
            float localY = (y + group.getScrollY() - child.getTop() - child.getTranslationY()) / child.getScaleY();
            if (localX < 0 || localY < 0 || localX >= child.getWidth() || localY >= child.getHeight())
            {
                continue;
            }
            boolean canScroll = horizontal ? child.canScrollHorizontally(direction) : child.canScrollVertically(direction);
            if (canScroll)
            {
                return true;
            }
            if (child instanceof ViewGroup && childCanScroll((ViewGroup) child, localX, localY, horizontal, direction))
            {
                return true;
            }
        }
        return false;
    }

    private void dragTo(float x, float y)
    {
        // Last minus current, so a finger moving left scrolls right. Example: finger from 200 to
        // 180 gives dx 20.
        int dx = _dragHorizontal ? Math.round(_lastX - x) : 0;
        int dy = _dragVertical ? Math.round(_lastY - y) : 0;
        _lastX = x;
        _lastY = y;

        int newX = getScrollX() + dx;
        int newY = getScrollY() + dy;
        newX = limitOverscroll(newX, getMaxScrollX(), getViewportWidth(), _horizontalOverscrollType);
        newY = limitOverscroll(newY, getMaxScrollY(), getViewportHeight(), _verticalOverscrollType);
        scrollTo(newX, newY);
    }

    /**
     * NONE clamps to the content; ELASTIC allows a third of the viewport past each edge. Example:
     * viewport 900, max 2000 allows -300 to 2300.
     */
    private static int limitOverscroll(int position, int max, int viewportSize, OverscrollType type)
    {
        if (type == OverscrollType.NONE)
        {
            return Math.max(0, Math.min(max, position));
        }
        int allowance = viewportSize / 3;
        return Math.max(-allowance, Math.min(max + allowance, position));
    }

    /**
     * Flings or snaps the content after a drag ends.
     */
    private void settle(float velocityX, float velocityY)
    {
        // Targets are clamped to the content, so an elastic overscroll springs back here.
        int targetX = settleTarget(getScrollX(), _dragStartScrollX, velocityX, _chunkWidth, _chunksX, getMaxScrollX(),
                _snappingType == SnappingType.HORIZONTAL_ONLY || _snappingType == SnappingType.BOTH);
        int targetY = settleTarget(getScrollY(), _dragStartScrollY, velocityY, _chunkHeight, _chunksY, getMaxScrollY(),
                _snappingType == SnappingType.VERTICAL_ONLY || _snappingType == SnappingType.BOTH);

        _scroller.forceFinished(true);
        // startScroll with a fixed duration, not a fling, is used for both snapping and coasting.
        _scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), SNAP_DURATION_MS);
        // Schedules the frame whose computeScroll advances the animation.
        postInvalidateOnAnimation();
    }

    private int settleTarget(int position, int startPosition, float velocity, int chunkSize, float chunks, int max,
            boolean snapping)
    {
        int target;
        // A fast release that moved past the slop goes one chunk from the start chunk, against the
        // finger's velocity; otherwise the nearest chunk wins. Example: 1000 px chunks at scale 1,
        // start 2000 (chunk 2), released at 2300 with velocity -1500 goes to 3000; a slow release
        // at 2400 rounds to chunk 2, target 2000.
        if (snapping && chunkSize > 0)
        {
            float scaledChunk = chunkSize * _scale;
            int startChunk = Math.round(startPosition / scaledChunk);
            int chunk;
            if (Math.abs(velocity) > _minimumFlingVelocity && Math.abs(position - startPosition) > _touchSlop)
            {
                chunk = velocity < 0 ? startChunk + 1 : startChunk - 1;
            }
            else
            {
                chunk = Math.round(position / scaledChunk);
            }
            int lastChunk = Math.max((int) Math.ceil(chunks) - 1, 0);
            chunk = Math.max(0, Math.min(lastChunk, chunk));
            target = Math.round(chunk * scaledChunk);
        }
        else
        {
            // Free scrolling coasts on by a fraction of the fling velocity
            target = position - Math.round(velocity * 0.2f);
        }
        // Example for free scrolling: velocity 1000 px/s coasts 200 px against the finger's
        // direction, then the target is clamped to the content.
        return Math.max(0, Math.min(max, target));
    }

    @Override
    public void computeScroll()
    {
        // True while the animation runs; the next frame is requested until it finishes, then the
        // final position is clamped.
        if (_scroller.computeScrollOffset())
        {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            if (_scroller.isFinished())
            {
                clampScroll();
            }
            else
            {
                postInvalidateOnAnimation();
            }
        }
    }

    //endregion
}
