package com.aldero.toolkit.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.content.MemoryManager;
import com.aldero.toolkit.content.delegates.IContentLifecycle;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.folioview.view.ArticleInfoView;
import com.aldero.toolkit.folioview.view.ArticleView;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;
import com.aldero.toolkit.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Controls the view of a single article, showing an info view until the article content is available.
 * 
 */
public class ArticleViewController {

	@Inject
	ViewControllerFactory _controllerFactory;

	@Inject
	ViewFactory _viewFactory;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	MemoryManager _memoryManager;

	@Inject
	NavigationController _navController;

	private ArticleInfoView _articleInfoView;
	private final ArticleView _articleView;
	private Article _article = null;

	private int _index = -1;

	private Context _context = null;

	private ArticleContentViewController _contentController = null;

	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;

	private Dimension _scaleHtmlArticlesToFillDimension = null;

	private WindowSize _windowSize = new WindowSize();

	private float _scale = 1.0f;

	/**
	 * A Runnable that displays article content.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		// Runs on the UI thread; after the content view exists, the memory manager is told its
		// lifecycle windows are out of date.
		public void run() {
			displayArticleContent();
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	};

	/**
	 * Signal handler for Article changes.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		public void onDispatch(List<PropertyChange<Article>> event) {
			// Stops at the first manifest-loaded change; other property changes in the batch are
			// ignored.
			for (PropertyChange pc : event) {
				if (pc.getPropertyName().equals("isArticleManifestLoaded")) {
					// Once the manifest is finished loading, display the article content
					DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", pc
							.getChangedObject());

					// If this article has a beginning scroll position and the folio is right bound, the beginning actually
					// refers to the right-most position in the article
					if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
							&& _article.getFolio().isRightBinding()) {
						// Done before content is displayed so the content controller starts at the
						// corrected position.
						resetRightBindingPositionToBeginning();
					}

					// Run on UI thread
					_threadUtils.runOnUiThread(_updateArticleContentRunnable);

					break;
				}
			}
		}
	};

	/**
	 * Constructs a new {@link ArticleViewController}.
	 * 
	 * @param article
	 * @param index
	 * @param context
	 * @param distanceFromFocusArticle
	 * @param visibleToUser
	 * @param scale
	 * @param scaleToFillDimension
	 */
	ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle,
			boolean visibleToUser, float scale, Dimension scaleToFillDimension) {
		// Both are dereferenced right away when the views are built, so null is rejected up front.
		if (article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		// Injection must happen before _viewFactory is used on the next lines.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension = scaleToFillDimension;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;

		_articleView = _viewFactory.createArticleView(_context);

		// Runs last because it needs the article view and all injected helpers.
		initContentViews();
	}

	/**
	 * Performs initialization of article contents, either by displaying known tiles or creating an information object
	 * and placing it on screen.
	 */
	private void initContentViews() {
		boolean isManifestLoaded = _article.isArticleManifestLoaded();
		if (isManifestLoaded) {
			displayArticleContent();
		}

		// If this article has a beginning scroll position and the folio is right bound, the beginning actually
		// refers to the right-most position in the article
		if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
			// Runs whether or not content was shown, so the starting position is set before any
			// later display.
			resetRightBindingPositionToBeginning();
		}

		// Add signal handlers
		addSignalHandlers();

		// Now that the handlers are added, double check the state of the article manifest flag to catch
		// updates that happened between the first time we queried and when the handlers were added.
		if (!isManifestLoaded && _article.isArticleManifestLoaded()) {
			// Covers the window between the first check and handler registration; if the handler
			// also fires, displayArticleContent only refreshes the existing controller.
			displayArticleContent();
		}

		// If we don't have any content, display an info view while we wait for content
		synchronized (this) {
			// Locked with displayArticleContent so the info view is never added after content has
			// replaced it.
			if (!_article.isArticleManifestLoaded() && _contentController == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info_view, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}

	private void addSignalHandlers() {
		// Add handler for notification that the article manifest is loaded
		_article.getChangedSignal().add(_changeHandler);
	}

	private void removeSignalHandlers() {
		_article.getChangedSignal().remove(_changeHandler);
	}

	/**
	 * If the current article is right bound, perform various functions needed to ensure it is properly set to it's
	 * right-most position.
	 */
	private void resetRightBindingPositionToBeginning() {
		// LAST applies only to right-bound horizontal articles; every other case goes to FIRST.
		_navController.setArticlePosition(_article,
				_article.getFolio().isRightBinding()
						&& (_folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL)
						? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}

	/**
	 * Displays article content for the specified article.
	 */
	void displayArticleContent() {
		// Once a content controller exists it is reused, so repeated calls refresh rather than
		// rebuild.
		if (_contentController != null) {
			_contentController.updateContent();
		} else {
			// Without tiles nothing happens and any info view stays on screen.
			if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
				synchronized (this) {
					// The info view is removed only once, the first time content is built in place
					// of it.
					if (_articleInfoView != null) {
						// Ensure top-level content view is empty
						_articleView.removeAllViews();

						// Remove content from the info view
						_articleInfoView.removeContent();
						_articleInfoView = null;
					}

					_contentController = _controllerFactory.createArticleContentController(_article, _context,
							_distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);

					// Add the view for article content
					final View view = _contentController.getView();
					_articleView.addView(view);
				}
			}
		}
	}

	/**
	 * @return The controlled article.
	 */
	public Article getArticle() {
		return _article;
	}

	/**
	 * Removes the content shown for the controller's article, without tearing down controller state. To be re-enabled
	 * later, see {@link ArticleViewController#enableController()}
	 */
	public void removeContentAndDisableController() {
		// Handlers go first so a manifest load arriving mid-teardown cannot rebuild content.
		removeSignalHandlers();

		if (_contentController != null) {
			_contentController.removeContentAndDisableController();
		}
	}

	/**
	 * Restores content and enables controlling the controller's article after it's been disabled using
	 * {@link ArticleViewController#removeContentAndDisableController()}
	 */
	public void enableController() {
		// Handlers are restored before displaying so a load during re-enabling is not missed.
		addSignalHandlers();
		// May create the content controller if tiles appeared while disabled.
		displayArticleContent();
		if (_contentController != null) {
			_contentController.enableController();
		}
	}

	/**
	 * Lets contained content know how far it is from the focus article, so that it can make an informed decision about
	 * loading maximum-sized assets.
	 */
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
		} else if (_articleInfoView != null) {
			_articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
		}
	}

	void setImmediateVisibility(boolean visibleToUser) {
		// Ignored when unchanged, so repeated calls do not reach the content controller.
		if (_visibleToUser != visibleToUser) {
			_visibleToUser = visibleToUser;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(visibleToUser);
			}
		}
	}

	/**
	 * @return The article's absolute index in the folio.
	 */
	int getIndex() {
		return _index;
	}

	/**
	 * Notifies the content controller that a lifecycle update is beginning.
	 */
	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	void updateWindowSize(WindowSize ws) {
		if (_contentController == null) {
			// Note that we have no scroll container for the info view at this time, so if we consume the
			// externally-received window size, the resulting scroll container will not correctly size the child
			// info view. However, this means that if the user stops in the middle of the info page, it will be
			// re-scrolled to the top. Since this is a transitional state, it should make no difference to the user.
			ws.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(ws);
		}
	}

	WindowSize getWindowSize() {
		return _windowSize;
	}

	boolean addMemoryEstimate(WindowLocation estimate) {
		// Reports true when there is no content controller, as the info view adds no estimate.
		boolean retVal = true;

		// Delegate to the content controller when there is one
		if (_contentController != null) {
			retVal = _contentController.addMemoryEstimate(estimate);
		}

		return retVal;
	}

	void setContentLifecycle(WindowLocation loc, IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(loc, state);
		}
	}

	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	public View getView() {
		return _articleView;
	}
}
