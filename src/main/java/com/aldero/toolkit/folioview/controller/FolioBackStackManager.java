package com.aldero.toolkit.folioview.controller;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * This class is responsible for storing the reading position
 * within a Folio and for navigating to any of those positions.
 * A new reading position is saved whenever the user stops scrolling
 * within a Folio or an Article.
 */
public class FolioBackStackManager {

	/**
	 * The Article position of a {@link ReadingPosition} for which no
	 * Article position has been recorded.
	 */
	private final static ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
	
	/**
	 * The Folio for which the reading positions are 
	 * being managed
	 */
	private Folio _folio = null;
	/**
	 * The internal stack of reading positions. The upper limit of
	 * this stack is set in {@link #saveReadingPosition(ReadingPosition)}
	 */
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>(); 
	
	/**
	 * The signal dispatched every time that a {link ReadingPosition}
	 * is saved. The signal is only dispatched once the internal stack
	 * holds at least 2 positions
	 */
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	
	/**
	 * The signal dispatched every time that a {link ReadingPosition}
	 * is requested.
	 */
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	
	/**
	 * Whenever the reading position of the Folio
	 * changes, a new {link ReadingPosition} is
	 * saved.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = 
	    new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        // Both this handler and the Article handler ignore changes whose sender is this manager,
        // so scrolling done by goBackToLastSavedLocation does not push a new entry and undo the
        // pop it just made.
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> data)
        {
            // If this class has changed the reading position
            // then do not save a new Reading Location.
            if (data.getSender() != FolioBackStackManager.this) 
            {
                // The user has changed the reading position
                // so save the new location.
                saveCurrentReadingPosition();
            }
        }
    };
	
    /**
     * Whenever the reading position of an Article
     * changes, a new {link ReadingPosition} is
     * saved.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = 
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> data)
        {
            // If this class has changed the reading position
            // then do not save a new ReadingPosition.
            if (data.getSender() != FolioBackStackManager.this) 
            {
                // The user has changed the reading position
                // so save the new location.
                saveCurrentReadingPosition();
            }
        }
    }; 
		
	/**
	 * When an Article is initialized, record the position 
	 * if it is the first Article in sight
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = 
	        new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            // Only the first "isArticleManifestLoaded" change in a batch is handled; the break
            // keeps one dispatch from registering the horizontal handler twice for the same
            // Article.
            for (PropertyChange<Article> change : changes)
            {
                // Wait for the Article manifest to be parsed 
                if (change.getPropertyName().equals("isArticleManifestLoaded"))
                {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };  
    
    FolioViewUtils _folioViewUtils;
    
	
	/**
	 * Constructor.
	 * 
	 * @param folio
	 * 		the Folio for which the reading positions are 
	 *      being managed
	 * @param signalFactory
	 * 		the factory class used to instantiate the new
	 *  	Signals
	 * @param folioViewUtils
	 * 		the helper used to query the current layout of the Folio
	 * @throws IllegalArgumentException
	 * 		if the specified Folio is <code>null</code>
	 */
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {	    
        // The Folio is checked before any signal is created or handler attached, so a failed
        // construction leaves no listeners behind.
        if (null == folio)
        {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }
        
        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;
		
		// Listen for changes to this Folio's position
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		
		// Articles whose manifest is already loaded get no further "isArticleManifestLoaded"
		// change, so the work of parsedArticle is repeated here for them.
		for (Article article : _folio.getArticles())
		{
		    article.getChangedSignal().add(_changeHandler);
		    
		    // If the Article has loaded, then dispatch
		    if (article.isArticleManifestLoaded())
		    {
		        // Only Articles in HORIZONTAL layout have their own scroll position tracked;
		        // others are followed through the Folio position alone.
		        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
		        {
		            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		        }
		        
		        // If first Article
		        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
		        {
		            // This only saves when the loaded Article is the one the Folio is focused on,
		            // so the first entry on the stack reflects what is on screen.
		            saveCurrentReadingPosition();
		        }
		    }
		}
	}
	
	/**
	 * An Article has been initialized
	 */
	private void parsedArticle(Article article)
	{
	    // The layout is read at load time for the current orientation, so an Article that becomes
	    // horizontal after a rotation is not subscribed here.
	    if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
        {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }
       
        // If first Article
        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
        {
            saveCurrentReadingPosition();
        }
	}
	
	/**
	 * Pushes the specified {@link ReadingPosition} onto the
	 * stack, dropping the oldest entry once the stack holds
	 * more than 26 entries.
	 * 
	 * @param readingPosition
	 * 		the reading position to save.
	 */
	private void saveReadingPosition(ReadingPosition readingPosition) {

        // Save the reading position
	    _readingPositions.push(readingPosition);

		// The bound is 26 entries: pushing a 27th drops index 0, the oldest entry at the bottom of
		// the stack.
		if( _readingPositions.size() > 26 )
		{
			_readingPositions.remove(0);
		}

		// If there are at least 2 entries in the stack
		// then the user can navigate back to another position.
		if( canGoToPreviousReadingPosition() )
		{
		    // No signal is sent for the very first entry, since going back needs at least two
		    // entries.
		    _newPositionSavedSignal.dispatch(null);
		}
	}

	
	/**
	 * Saves the current reading location in the Folio. Determines
	 * whether the reading location should be saved:
	 * 
	 * If the Folio has been flipped to a new page, save
	 * If the first Article on screen has flipped to a new page, save
	 * If the current Article is horizontal layout and
	 * 	  the current page is different than the first page in sight, save
	 * 
	 */
    private void saveCurrentReadingPosition()
    {
        // When the stack is empty, addPosition starts true, so the first call saves a position
        // even if neither page check below sets it.
        boolean addPosition = false;
        ReadingPosition lastSavedLocation = null;
            
        if (_readingPositions.isEmpty())
        {
            // If the list of reading positions is empty
            // then add this position to the top of the stack
            lastSavedLocation = new ReadingPosition();
            lastSavedLocation.folioPosition = _folio.getScrollPosition();
            addPosition = true;
        }
        else
        {
            // Otherwise the list of reading positions is not empty so analyze
            // those reading positions to determine if this location should be saved.
            lastSavedLocation = _readingPositions.peek();
        }
        
        // The last saved reading location is checked against the current
        // location. If they are NOT equal, then the Reader has changed location
        // and the last saved reading location should be updated.
        
        ScrollPosition lastSavedFolioLocation = lastSavedLocation.folioPosition;
        // Only focus indices are compared, so scrolling inside a single Folio page never counts as
        // a Folio change.
        int lastSavedFirstPage = lastSavedFolioLocation.getFocusIndex();
        int currentFirstPage = _folio.getScrollPosition().getFocusIndex();

        // The reading position to potentially save on the stack
        ReadingPosition readingPosition = new ReadingPosition();
        // The new entry starts as a copy of the last Folio position, so an Article-only change
        // keeps the same Folio page.
        readingPosition.folioPosition = lastSavedFolioLocation;

        // Get the current Folio dimensions
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
        
        // Determine if the ReadingPosition should be saved
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition()))
        {
            // This case is to handle right-bound Folios. If the user has navigated
            // to the very beginning - the last visible page - then do not update
            // the location.
            addPosition = false;
        }
        else if (currentFirstPage != lastSavedFirstPage)
        {
            // The Folio has changed pages. Save the location
            
            // Update the saved location with the new Folio
            // reading position
            readingPosition.folioPosition = new ScrollPosition(currentFirstPage * folioDimensions.width, currentFirstPage, currentFirstPage, currentFirstPage);
            
            // If the current reading location is going to be saved, then additionally save
            // the current Horizontal Article reading location
            addPosition = true;
        }
        
        // Only Articles set to HORIZONTAL layout will save position. Articles set to VERTICAL
        // layout default to DEFAULT_ARTICLE_POSITION
        Article targetArticle = _folio.getArticles().get(currentFirstPage);
        
        // Get the layout policy of the Article that is on screen
        LayoutType layoutType = targetArticle.getPortraitLayoutPolicy();
        
        // The portrait layout policy is read here whatever the orientation, unlike the
        // orientation-aware choice in FolioViewUtils.
        if (layoutType != null)
        {
            if (layoutType != LayoutType.HORIZONTAL)
            {
                // The destination Article is NOT a horizontal Article, so
                // do not save it.
            }
            else 
            {
            
                // Save the horizontal position for this Article by saving the current first
                // page of this Article. This value will be compared to the first page of
                // the current Article. Note that only the first page is compared.
                int lastSavedFirstArticlePage = lastSavedLocation.articlePosition.getFirstIndex();
                
                // Only update the current Article reading position if the saved first 
                // page and the current first page are different.
                ScrollPosition currentArticlePosition = targetArticle.getScrollPosition();
                // A move counts only when both the first and last visible pages are on the same
                // side of the saved first page; a view that still spans the saved page is not a
                // new position.
                int currentFirstArticlePage = currentArticlePosition.getFirstIndex();
                int currentLastArticlePage = currentArticlePosition.getLastIndex();
                
                if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentArticlePosition))
                {
                   // This case is to handle right-bound Folios. If the user has navigated
                   // to the very beginning - the last visible page - then do not update
                   // the location.
                   addPosition = false;
                }
                else if ((currentFirstArticlePage < lastSavedFirstArticlePage) && (currentLastArticlePage < lastSavedFirstArticlePage))
                {
                    // The Article has scrolled back before the last recorded page. Save
                    // the Article location as the last page in sight.
                    addPosition = true;
                        
                    // The scroll position is SCROLL_INDICES 
                    int currentArticleLocation = currentLastArticlePage * folioDimensions.width;
                    
                    // Save the ScrollPosition
                    readingPosition.articlePosition = new ScrollPosition(currentArticleLocation, currentLastArticlePage, currentLastArticlePage, currentLastArticlePage);
                }
                else if ((currentFirstArticlePage > lastSavedFirstArticlePage) && (currentLastArticlePage > lastSavedFirstArticlePage))
                {
                    // Article has scrolled beyond the recorded first page. Save
                    // the Article location as the first page shown.
                    addPosition = true;
                    
                    // The scroll position is SCROLL_INDICES 
                    int currentArticleLocation = currentFirstArticlePage * folioDimensions.width;
                    
                    // Save the ScrollPosition
                    readingPosition.articlePosition = new ScrollPosition(currentArticleLocation, currentFirstArticlePage, currentFirstArticlePage, currentFirstArticlePage);
                }
                else
                {
                    // Do not save the Article position. Save the Article
                    // position that was previously recorded.
                    readingPosition.articlePosition = currentArticlePosition;
                }
            }
        }
        else
        {
            // No Layout type has been specified for the destination Article,
            // so no reading position is saved.
            addPosition = false;
        }
        
        // A right-bound Folio at BEGINNING, or an Article with no layout policy, clears
        // addPosition even when the Folio page changed.
        if (addPosition)
        {
            // Save the reading position
            saveReadingPosition(readingPosition);
        }
    }
	
	/**
	 * Discards the current reading location and returns to the
	 * one below it in the internal stack.
	 */
	public void goBackToLastSavedLocation()
	{
	    
	    // The top entry is the current position, so going back needs a second entry below it to
	    // land on.
	    if (this.canGoToPreviousReadingPosition())
	    {
	        // Pop the last position off the stack because it is redundant 
	        // with the current position.
	        _readingPositions.pop();
	        
    		// Navigate back to the top of the stack
    		ReadingPosition readingPosition = _readingPositions.peek();
    		
    		// Scroll to the correct Article position if required
    		if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION)
    		{
    		    // Get the scroll position being saved by the reading position
    		    Article targetArticle = _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex());
    		    // This compares by reference, so only entries still holding the shared
    		    // DEFAULT_ARTICLE_POSITION instance skip the Article scroll; passing this as
    		    // sender keeps the handlers from saving the move.
    		    targetArticle.setScrollPosition(readingPosition.articlePosition, this, true);
    		}
    		
    		// Scroll to the correct Folio positon
    		 _folio.setScrollPosition(readingPosition.folioPosition, this, true);
        
    		// Dispatch the signal
            _navigatedBackSignal.dispatch(null);
     	}
	}
	
	/**
	 * Returns <code>true</code> if the user can 
	 * navigate away from the current location by 
	 * a call to {@link #goBackToLastSavedLocation()}.
	 * Returns <code>false</code> otherwise.
	 * 
	 * @return
	 * 		<code>true</code> if the user can 
	 * 		navigate away from the current 
	 *      location, <code>false</code> otherwise.
	 */
	public boolean canGoToPreviousReadingPosition() {
		// One entry is only the current position, so at least two are needed before there is
		// somewhere to go back to.
		return (_readingPositions.size() >= 2);
	}
	
	 /**
     * Gets this FolioBackStackManager's 
     * new position saved signal
     */
    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }
    
	/**
     * Gets this FolioBackStackManager's 
     * navigated back signal
     */
    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
    
    /**
	 * The ReadingPostion class provides a way of saving
	 * the reading position within a Folio. The position
	 * is recorded using the Folio scroll position and the
	 * current Article scroll position (for horizontal layout
	 * Articles).
	 */
	private class ReadingPosition 
	{
	    /**
	     * The scroll position of the Folio
	     */
	    public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
	    
	    /**
	     * The scroll position of the current Article
	     */
	    public ScrollPosition articlePosition = FolioBackStackManager.DEFAULT_ARTICLE_POSITION;
	}
}
