package com.aldero.toolkit.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.image.RefCountedBitmap;
import com.aldero.toolkit.library.operation.BaseFolioDownload;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.library.operation.OperationState;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.library.preview.PreviewDescriptor;
import com.aldero.toolkit.library.preview.PreviewLoadPriority;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.purchasing.PurchasingActivity;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the native library grid: the folio's portrait preview, its title and its state. The
 * preview is requested once the cover knows its width, and is held until the folio changes or the
 * cover leaves the window. A cover without a folio is an empty slot. A tap starts what the folio
 * allows next.
 */
public class CoverView extends LinearLayout
{
    @Inject FolioPreviewProvider _previewProvider;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;

    /**
     * Signal handlers run on other threads. Views are changed only in runnables posted here.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Drawn over the cover image, following the pressed and focused state.
     */
    private final Drawable _selector;
    private ImageView _coverImage;
    private CoverTextView _titleText;
    private CoverTextView _stateText;

    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator = null;
    private Folio _folio = null;
    private int _coverWidth = 0;
    /**
     * The request in flight or fulfilled for the current folio and width, if any.
     */
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    /**
     * The preview shown, with one reference of this view's.
     */
    private RefCountedBitmap _previewBitmap = null;

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        MainApplication application = (MainApplication) context.getApplicationContext();
        // Fields are injected before any other callback can use them.
        application.getApplicationGraph().inject(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = a.getDrawable(R.styleable.CoverView_selector);
        a.recycle();
        if (_selector != null)
        {
            // The view draws the selector itself, so it must not be flagged as drawing nothing.
            _selector.setCallback(this);
            setWillNotDraw(false);
        }
        setOnClickListener(_coverClickListener);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        _coverImage = (ImageView) findViewById(R.id.cover_image);
        _titleText = (CoverTextView) findViewById(R.id.cover_title);
        _stateText = (CoverTextView) findViewById(R.id.cover_state);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
    {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Sets the width the cover is laid out at; the preview is requested at that width.
     */
    public void setCoverWidth(int coverWidth)
    {
        if (coverWidth != _coverWidth)
        {
            _coverWidth = coverWidth;
            updateImageHeight();
            requestPreview();
        }
    }

    /**
     * Shows a folio, or an empty slot for null.
     */
    public void setFolio(Folio folio)
    {
        // Same folio: only the state text is refreshed, and the preview and its request stay.
        if (folio == _folio)
        {
            updateState();
            return;
        }
        if (_folio != null)
        {
            // Without this, the old folio's changes would keep updating this cover.
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        // Cancelled and cleared before _folio changes, so a late result for the old folio is
        // released and not shown.
        cancelPreviewRequest();
        clearPreview();

        _folio = folio;
        if (_folio != null)
        {
            _folio.getChangedSignal().add(_folioChangedHandler);
            _titleText.setText(_folio.getMagazineTitle());
            // INVISIBLE rather than GONE keeps an empty slot's place in the grid.
            setVisibility(View.VISIBLE);
        }
        else
        {
            _titleText.setText(null);
            setVisibility(View.INVISIBLE);
        }
        updateState();
        // A new height takes effect only with a new layout pass.
        if (updateImageHeight())
        {
            requestLayout();
        }
        requestPreview();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Detaching dropped the preview, so a reattached cover asks for it again.
        requestPreview();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A detached cover gives up its preview reference, so the bitmap can return to the pool
        // while the cover is off screen.
        cancelPreviewRequest();
        clearPreview();
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (_selector != null && _selector.isStateful())
        {
            _selector.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return who == _selector || super.verifyDrawable(who);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        // The image view is only found in onFinishInflate().
        if (_selector != null && _coverImage != null)
        {
            // Drawn after the children, so the selector lies over the cover image.
            _selector.setBounds(_coverImage.getLeft(), _coverImage.getTop(), _coverImage.getRight(), _coverImage.getBottom());
            _selector.draw(canvas);
        }
    }

    /**
     * Requests the preview of the folio at the cover's width, unless it is already requested or
     * either is not known yet.
     */
    private void requestPreview()
    {
        if (_folio == null || _coverWidth <= 0 || _previewProvider == null || _loadPriorityGenerator == null)
        {
            return;
        }
        PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        // Relies on PreviewDescriptor.equals(): the same folio and width need no new request.
        if (_previewFuture != null && _previewFuture.getDescriptor().equals(descriptor))
        {
            return;
        }
        cancelPreviewRequest();

        // Each request takes the next priority from the shared generator.
        FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        _previewFuture = future;
        // The handler is added before the submit, so a request that finishes at once still reaches
        // it.
        future.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(future);
    }

    private void cancelPreviewRequest()
    {
        if (_previewFuture != null)
        {
            FolioPreviewProvider.RequestFuture future = _previewFuture;
            // Cleared first, so a result already posted sees another future and releases its
            // bitmap.
            _previewFuture = null;
            future.getDoneSignal().remove(_previewDoneHandler);
            // Passing false lets a load that is already running finish instead of interrupting it.
            future.cancel(false);
        }
    }

    private void showPreview(RefCountedBitmap bitmap)
    {
        // The previous reference is released first; this view then takes over the reference passed
        // in.
        clearPreview();
        _previewBitmap = bitmap;
        _coverImage.setImageBitmap(bitmap.getBitmap());
    }

    private void clearPreview()
    {
        if (_previewBitmap != null)
        {
            // The image drops the bitmap before the reference goes, so it never draws a bitmap the
            // pool may hand out again.
            _coverImage.setImageDrawable(null);
            _previewBitmap.release();
            _previewBitmap = null;
        }
    }

    /**
     * The image keeps the preview's height while the preview loads, so rows do not jump. The
     * height takes effect at the next measure.
     *
     * @return whether the height changed
     */
    private boolean updateImageHeight()
    {
        if (_coverWidth <= 0 || _folio == null)
        {
            return false;
        }
        int height = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth).dimensions.height;
        ViewGroup.LayoutParams params = _coverImage.getLayoutParams();
        // An unchanged height returns false, so callers can skip a relayout.
        if (params.height == height)
        {
            return false;
        }
        params.height = height;
        return true;
    }

    private void updateState()
    {
        if (_folio == null)
        {
            _stateText.setText(null);
        }
        else if (_folio.isDownloading())
        {
            _stateText.setText(R.string.folio_dl_running);
        }
        else if (_folio.isInstalled())
        {
            _stateText.setText(R.string.cover_state_downloaded);
        }
        else if (_folio.isFree())
        {
            _stateText.setText(R.string.price_free);
        }
        else if (_folio.isEntitled())
        {
            _stateText.setText(R.string.cover_state_download);
        }
        else
        {
            _stateText.setText(_folio.getPrice());
        }
    }

    /**
     * A paused or recoverably failed download resumes; otherwise a viewable folio opens, a
     * purchasable one is bought and a downloadable one downloads. Operations start as the
     * library's JS transactions start them.
     */
    private final OnClickListener _coverClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Read once so every check below sees the same folio.
            Folio folio = _folio;
            if (folio == null)
            {
                return;
            }
            Operation<?> current = folio.getCurrentStateChangingOperation();
            Operation<?> operation = null;
            // While a download holds the folio, a tap can only resume it. Otherwise the tap does
            // nothing.
            if (current instanceof BaseFolioDownload)
            {
                if (current.isPaused() || (current.getState() == OperationState.FAILED && !current.isFailureTerminal()))
                {
                    current.resume();
                }
                return;
            }
            if (folio.isViewable())
            {
                operation = _operationFactory.createViewFolio(null, folio);
            }
            else if (folio.canPurchase() && getContext() instanceof PurchasingActivity)
            {
                operation = _operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext());
            }
            else if (folio.canDownload())
            {
                operation = _operationFactory.createFolioDownload(folio);
            }
            if (operation != null)
            {
                try
                {
                    operation.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
                }
            }
        }
    };

    /**
     * Runs on the thread that completes the request. The preview is retained before that thread's
     * reference goes, then shown on the UI thread if it is still the one wanted.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler =
            new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            if (future.isCancelled())
            {
                return;
            }
            final RefCountedBitmap bitmap;
            try
            {
                bitmap = future.get();
            }
            catch (Exception e)
            {
                DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "No preview for %s", future.getDescriptor());
                return;
            }
            if (bitmap == null)
            {
                return;
            }
            // This reference belongs to the runnable below, which either hands it to showPreview()
            // or releases it.
            bitmap.retain();
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Compared on the UI thread, where _previewFuture is written, so only the
                    // current request's preview is shown.
                    if (future == _previewFuture)
                    {
                        showPreview(bitmap);
                    }
                    else
                    {
                        bitmap.release();
                    }
                }
            });
        }
    };

    /**
     * The folio's state may change on any thread; the cover shows it on the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler =
            new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            // updateState() sets text views, so it runs on the UI thread.
            _uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateState();
                }
            });
        }
    };
}
