package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * FolioParse is responsible for ensuring that the articles that comprise a folio are parsed. Articles whose manifest
 * is already loaded are skipped.
 * 
 * <p>FolioParse implements a priority system whereby some articles have a higher "priority" than others. The priority
 * of an article is designed to optimize the responsiveness of the app as far as the current user focus is concerned.
 * While parse is occurring, and the user focus (i.e. viewport) as reflected in the folio scroll position changes,
 * the priority of articles will be adjusted in an attempt to ensure that the highest priority articles are those
 * nearest the user focus.
 * 
 * 
 * After an article is parsed, this operation will attempt to validate the
 * orientations in the folio manifest are all supported by all articles in the folio.
 * 
 */
public class FolioParse extends Operation<FolioParse.Progress> {

	/**
	 * The progress of this operation: the most recently parsed article.
	 */
	public static final class Progress {

		/**
		 * Set once in the constructor and never changed.
		 */
		private Article _article;

		Progress(Article article) {
			_article = article;
		}
	}

	@Inject
	OperationFactory _operationFactory;

	private final Object _lock = new Object();

	/**
	 * Read and written only while holding _lock. It is set by the scroll handler and cleared by
	 * the work loop.
	 */
	private boolean _needToReprioritize = false;

	/**
	 * Stays null until doWork builds it. It is later replaced by reprioritization, so handlers add
	 * to it under _lock to reach the current instance.
	 */
	PriorityBlockingQueue<Article> _articleQueue = null;

	/**
	 * These articles are not installed yet but are still expected. The work loop keeps running
	 * while this set is non-empty, even when the queue is empty.
	 */
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

	/**
	 * Tracks the folio's focus index and flags the article queue for reprioritization when it changes.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> scrollMessage) {
			// The handler only records the new index and raises a flag. The work loop does the
			// actual rebuild between articles.
			int newArticleIndex = scrollMessage.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if (_currentArticleIndex != newArticleIndex) {
					_currentArticleIndex = newArticleIndex;
					_needToReprioritize = true;
				}
			}
		}

	};

	/**
	 * Triggers when a downloaded article has been installed (the Article's isInstalled property has been changed to
	 * `true`). If there is no state changing operation on the article, it is put back on the queue right away. If one
	 * *is* defined, that operation's 'removedSignal' is monitored so that the article is queued once that download
	 * terminates.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Article>> propertyChanges) {
			for (PropertyChange<Article> change : propertyChanges) {
				if (change.getPropertyName().equals("isInstalled")) {
					Article article = change.getChangedObject();
					if (article.isInstalled()) {
						// While a download is still running, the article is queued once that
						// operation's removed signal fires, not here.
						if (article.getCurrentStateChangingOperation() != null) {
							((PartDownload) article.getCurrentStateChangingOperation()).getRemovedSignal().addOnce(
									_partDownloadDoneHandler);
						} else {
							synchronized (_lock) {
								_articleQueue.add(article);
								removeSignalHandler(article);
								// Wakes the work loop if it is waiting for an article to be
								// queued.
								_lock.notify();
							}
						}
					}
				}
			}
		}

	};

	/**
	 * This handler is used to queue an article for parsing after a download operation has finished (and the
	 * article has been installed).
	 */
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

		@Override
		public void onDispatch(Operation<PartDownload.Progress> message) {
			// The download's owner is taken to be the article it installs.
			Article article = (Article) message.getOwner();
			if (article.isInstalled()) {
				synchronized (_lock) {
					_articleQueue.add(article);
					removeSignalHandler(article);
					_lock.notify();
				}
			}
		}

	};

	private final Folio _folio;

	/**
	 * Volatile because the scroll handler writes it and doWork reads it for logging outside _lock.
	 */
	private volatile int _currentArticleIndex;

	public FolioParse(Folio folio, int currentArticleIndex) {
		super(false);

		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;

		_folio = folio;
		_currentArticleIndex = currentArticleIndex;

		setOwner(_folio);
	}

	/**
	 * Returns the id of the folio being parsed.
	 */
	public String getFolioId() {
		return _folio.getId();
	}

	@Override
	public void doWork() throws Throwable {
		boolean isRightBinding = _folio.isRightBinding();

		synchronized (_lock) {
			// Assigned under _lock because the handlers and reprioritization read and replace the
			// queue under the same lock.
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBinding);
		}

		// This is null only when the folio has no articles. Nothing has been registered yet, so no
		// cleanup is needed.
		if (_articleQueue == null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
			return;
		}

		Throwable throwable = null;
		try {
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);

			// Reprioritization only happens until the loop first has to wait for articles to be installed.
			boolean reprioritizable = true;
			while (true) {
				// The loop ends only when nothing is queued and no article is still waiting to be
				// installed.
				if ((_articleQueue.isEmpty() == true) && (_needToBeInstalled.isEmpty() == true)) {
					break;
				}

				checkForInterruption(true);

				synchronized (_lock) {
					if (_needToReprioritize) {
						_needToReprioritize = false;
						// A queue of 0 or 1 articles needs no reordering. Once the loop has
						// waited, reordering is disabled. The flag is still cleared so it cannot
						// trigger later.
						if (!reprioritizable || _articleQueue.size() <= 1) {
							continue;
						}
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
						// The order is fixed by the comparator given at construction, so a new
						// focus index needs a new queue.
						_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBinding);
					}
				}

				Article article = _articleQueue.poll();
				if (article == null) {
					// Wait until an installed article is queued or the operation stops being active.
					synchronized (_lock) {
						// The loop re-checks after each wake-up. cancel() and suspend() notify so
						// that a state change also ends the wait.
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							_lock.wait();
						}
						reprioritizable = false;
					}
				} else if (!article.isArticleManifestLoaded()) {
					// An article whose manifest is already loaded is dropped from the queue
					// without being parsed.
					if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
						parseArticle(article);
					} else {
						// The handler is registered first and the article is checked again
						// afterwards. This catches an install that lands between the first check
						// and the registration. If the article is still not ready, the change
						// handler requeues it later.
						addSignalHandler(article);
						if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
							removeSignalHandler(article);
							parseArticle(article);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Kept so it can be rethrown after the cleanup in finally.
			throwable = t;
			if (throwable instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
			} else if (throwable instanceof SuspensionException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
		} finally {
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized (_lock) {
				// Detaches from every article still waiting, so none is queued after the operation
				// ends.
				for (Article article : _needToBeInstalled) {
					article.getChangedSignal().remove(_changeHandler);
				}
				_needToBeInstalled.clear();
			}
			if (throwable != null) {
				throw throwable;
			}
		}

		// Reached only when the loop finishes without an exception.
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean cancel() {
		if (super.cancel()) {
			synchronized (_lock) {
				// Wakes doWork if it is blocked waiting, so it can notice that the operation is no
				// longer active.
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean suspend() {
		if (super.suspend()) {
			synchronized (_lock) {
				_lock.notify();
			}
			return true;
		}
		return false;
	}

	/**
	 * Parse the on-disk contents of an article and check that it supports the folio's orientations.
	 * 
	 * @param article
	 *            The article to parse.
	 */
	private void parseArticle(Article article) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

		ArticleParse parse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
		parse.run();
		// The article parse reports failure through getThrowable, not by throwing. Rethrowing it
		// ends the whole folio parse.
		Throwable parseThrowable = parse.getThrowable();
		if (parseThrowable != null) {
			throw parseThrowable;
		}

		SupportedOrientations folioOrientations = _folio.getSupportedOrientations();
		// The article must support every folio orientation. If the values are equal it passes at
		// once. Otherwise the lowest common orientation must equal the folio's.
		if (article.getOrientations() != folioOrientations
				&& SupportedOrientations.lowestCommonSupportedOrientation(folioOrientations, article.getOrientations()) != folioOrientations) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}

		updateProgress(new Progress(article));
	}

	/**
	 * Adds the signal handler to the given Article so that when the Article is installed this operation will be
	 * given the opportunity to parse the manifest. The article is also remembered as waiting to be installed.
	 * 
	 * @param article
	 *            The Article to watch
	 */
	private void addSignalHandler(Article article) {
		_needToBeInstalled.add(article);
		article.getChangedSignal().add(_changeHandler);
	}

	/**
	 * Removes the signal handler from the given article and forgets it as waiting to be installed.
	 * 
	 * @param article
	 *            The Article to remove the signal handler
	 */
	private void removeSignalHandler(Article article) {
		_needToBeInstalled.remove(article);
		article.getChangedSignal().remove(_changeHandler);
	}

	/**
	 * Builds a prioritized queue based on the given list of articles and the desired initial article.
	 * 
	 * The initial article is placed at the top of the queue. If the initial index is not the first article, the
	 * articles within three positions of it come next. The remaining articles follow, those after the initial one
	 * before those preceding it, ordered by distance with respect to the binding direction.
	 * 
	 * @param articles
	 *            A ordered list of articles
	 * @param initialArticleIndex
	 *            The index of the article which should be parsed with the highest priority
	 * @param isRightToLeft
	 *            The array of articles in the article should be prioritized in right-to-left order; used to prioritize
	 *            articles around
	 *            the initial article.
	 * @return The priority queue for the articles, or null if there are no articles.
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles,
			int initialArticleIndex, boolean isRightToLeft) {
		PriorityBlockingQueue<Article> queue = null;

		int numArticles = articles.size();
		if (numArticles >= 1) {
			// Clamps the index into range. For example, with 10 articles an index of 12 becomes 9
			// and -1 becomes 0.
			initialArticleIndex = Math.max(0, Math.min(initialArticleIndex, numArticles - 1));
			Comparator<Article> comparator = new WindowThenRemainderOrder(initialArticleIndex, isRightToLeft);

			queue = new PriorityBlockingQueue<Article>(numArticles, comparator);
			for (int i = 0; i < numArticles; ++i) {
				queue.add(articles.get(i));
			}
		}
		return queue;
	}

	/**
	 * Expects a non-empty queue. The caller only reprioritizes when more than one article is
	 * queued.
	 */
	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> queue,
			int initialArticleIndex, boolean isRightToLeft) {
		int numArticles = queue.size();
		Comparator<Article> comparator = new WindowThenRemainderOrder(initialArticleIndex, isRightToLeft);
		PriorityBlockingQueue<Article> reprioritizedQueue = new PriorityBlockingQueue<Article>(numArticles, comparator);
		queue.drainTo(reprioritizedQueue);
		return reprioritizedQueue;
	}

	/**
	 * The initial article always comes first. For example, with 10 articles and initial index 5,
	 * left-to-right order is 5,6,7,8,4,3,2,9,1,0 and right-to-left order is 5,4,3,2,6,7,8,9,0,1.
	 * The comparator never returns 0 for two different articles.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {

		final int _initialArticleIndex;
		final boolean _isRightToLeft;

		WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
		}

		public int compare(Article lhs, Article rhs) {
			// A value of -1 means lhs is polled first.
			int result = -1;

			int lhsIndex = lhs.getIndex();
			if (lhsIndex == _initialArticleIndex) {
				return -1;
			}

			int rhsIndex = rhs.getIndex();
			if (rhsIndex == _initialArticleIndex) {
				return 1;
			}

			int lhsDistance = Math.abs(lhsIndex - _initialArticleIndex);
			int rhsDistance = Math.abs(rhsIndex - _initialArticleIndex);

			boolean lhsAfter = lhsIndex > _initialArticleIndex;
			boolean rhsAfter = rhsIndex > _initialArticleIndex;

			// When the initial index is 0 there is no window, and every article falls through to
			// the after-first ordering below.
			if (_initialArticleIndex > 0) {
				boolean lhsWithin = lhsDistance <= 3;
				boolean rhsWithin = rhsDistance <= 3;

				// Prefer articles close to the initial article.
				if (lhsWithin && rhsWithin) {
					if (lhsAfter != rhsAfter) {
						if (_isRightToLeft) {
							return lhsAfter != false ? 1 : -1;
						} else {
							return lhsAfter != false ? -1 : 1;
						}
					}
					if (lhsDistance < rhsDistance) {
						return result;
					}
					return 1;
				}

				if (lhsWithin) {
					return result;
				}

				if (rhsWithin) {
					return 1;
				}
			}

			if (lhsAfter && !rhsAfter) {
				return -1;
			}

			if (!lhsAfter && rhsAfter) {
				return 1;
			}

			if (_isRightToLeft) {
				result = (lhsDistance < rhsDistance) ? 1 : -1;
			} else {
				result = (lhsDistance < rhsDistance) ? -1 : 1;
			}
			return result;
		}

	}

}
