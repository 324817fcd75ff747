package com.aldero.toolkit.folioview.controller;

import android.graphics.Rect;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HtmlAsset;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.utils.DeviceUtils;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * _deviceUtils is a static field filled in by the static injection adapter, so it must be injected
 * before any orientation method runs.
 */
@Singleton
public class FolioViewUtils {
    
    @Inject
    static  DeviceUtils _deviceUtils;
	
    /**
     * Constructor for dependency-injection
     */
    @Inject
    public FolioViewUtils() { }
    

	/**
	 * Returns the current orientation of the Folio. Folios that support
	 * both orientations follow the device orientation; landscape-only
	 * Folios are landscape; all others are portrait.
	 */
	public Orientation getCurrentFolioOrientation(Folio folio) {
	    // Any SupportedOrientations value other than BOTH or LANDSCAPE_ONLY falls through to
	    // PORTRAIT.
	    Orientation currentOrientation = Orientation.PORTRAIT;
	    
	    if (folio.getSupportedOrientations() 
	            == SupportedOrientations.BOTH)
        {
	        // The Reading App has no preference for rotation, and when this occurs
            // the orientation specified by the device must be used
	        Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
	            
            currentOrientation = deviceOrientation;
	    }
	    else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
	    {
            currentOrientation = Orientation.LANDSCAPE;
	    }
	    
	    return currentOrientation;
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation)
	{
	    return (orientation == Orientation.PORTRAIT)
	                ? overlay.portraitBounds
	                : overlay.landscapeBounds;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article)
    {
        return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
    }

    /**
     * Returns the orientation in which the Article is displayed, which is
     * the current orientation of its Folio.
     * 
     * @return the current orientation (either {@link Orientation#PORTRAIT}
     * 					or {@link Orientation#LANDSCAPE})
     */
	public Orientation getArticleOrientation(Article article)
	{	
		Orientation orientation;
		
		orientation = getCurrentFolioOrientation(article.getFolio());
		return orientation;
	}

	/**
	 * @see #getArticleOrientation(Article)
	 * @return <code>true</code> if the Article is PORTRAIT. Return <code>false</code>
     *      otherwise.
	 */
	public boolean articleIsPortrait(Article article)
	{
		return (getArticleOrientation(article) == Orientation.PORTRAIT);	
	}
	
	/**
     * <p>Returns a {@link Dimension} set according to the specified Folio's {@link Orientation}. 
     * If the Folio is being displayed in:</p>
     * 
     * <ul>
     * 		<li>PORTRAIT, use height as the widest</li>
     * 		<li>LANDSCAPE, use height as the narrowest</li>
     * </ul>
     */
	public Dimension getCurrentFolioDimensions(Folio folio) {
	    TargetDimension targetDimensions = folio.getTargetDimensions();
	    
	    // Rotate for portrait
        boolean portrait = (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT);
        // In portrait the narrow side is the width; for example, a target of 768 by 1024 gives 768
        // wide and 1024 high, and landscape gives 1024 by 768.
        Dimension dimension = (portrait) 
                ? new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension)
                : new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
        
        return dimension;
	}
	
	/**
	 * Gets the <code>Tile's</code> for the orientation (landscape or
	 * portrait) that is being displayed.
     *
	 * @param article
	 * 		the {@link Article} for which the Tile list 
	 * 		is being retrieved
	 */
	public List<Tile> getCurrentArticleTiles(Article article) {
	    
	    if (this.articleIsPortrait(article))
	    {
	        return article.getPortraitTiles();
	    }
	    else
	    {
	        return article.getLandscapeTiles();
	    }
	}

	public int getCurrentArticleNumberOfPages(Article article) {
	
	    // The result stays -1 when the page count is -1 and there are no tiles to count.
	    int pages = -1;
	    
	    if (this.articleIsPortrait(article))
        {
	        pages = article.getPortraitPages();
	        
	        // If pages has been set to -1, then try 
	        // to compute the size by using the Tiles
	        if (pages == -1)
	        {
	            List<Tile> tiles = article.getPortraitTiles();
	            // The page count falls back to the number of tiles, one page per tile.
	            if (tiles != null)
	            {
	                pages = tiles.size();
	            }
	        }
        }
	    else
	    {
	        pages = article.getLandscapePages();
	        
	        // If pages has been set to -1, then try 
            // to compute the size by using the Tiles
            if (pages == -1)
            {
                List<Tile> tiles = article.getLandscapeTiles();
                if (tiles != null)
                {
                    pages = tiles.size();
                }
            }
	    }
	    
	    return pages;
	}
	
	public LayoutType getCurrentArticleLayoutPolicy(Article article) {
	    
	    // This can return null when the Article has no policy for the current orientation; callers
	    // compare against HORIZONTAL, so null counts as not horizontal.
	    LayoutType layoutType = null;
	   
	    if (this.articleIsPortrait(article))
        {
	        layoutType = article.getPortraitLayoutPolicy();
        }
	    else
	    {
	        layoutType = article.getLandscapeLayoutPolicy();
	    }
	    
        return layoutType;
	}
	
	public boolean isCurrentArticleSmoothscrolling(Article article) {
	    
	    boolean isSmoothscrolling = false;
	    
	    if (this.articleIsPortrait(article))
	    {
	        isSmoothscrolling = article.isPortraitSmoothscrolling();
	    }
	    else
        {
	        isSmoothscrolling = article.isLandscapeSmoothscrolling();
        }
	    
        return isSmoothscrolling;
    }
	
	public Dimension getCurrentArticleDimensions(Article article) {
	    TargetDimension targetDimensions = article.getTargetDimensions();
	    
	    // Rotate for portrait
        boolean portrait = this.articleIsPortrait(article);
        Dimension dimension = (portrait) 
                ? new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension)
                : new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
        
        return dimension;
	}
	
	public boolean isCurrentArticleHTML(Article article) {
	    
	    boolean result = false;
	    List<Tile> tiles = this.getCurrentArticleTiles(article);
	    
	    if (tiles != null)
	    {
    	    Iterator<Tile> iterator = tiles.iterator();
    	    
    	    // The first HtmlAsset tile found is enough; an Article with null tiles counts as not
    	    // HTML.
    	    while (iterator.hasNext())
    	    {
	            if (iterator.next().content instanceof HtmlAsset)
	            {
	                // At least one tile is HTML
	                result = true;
	                break;
	            }
    	    }
	    }
	    
	    return result;
	}
		
}
