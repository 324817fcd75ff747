package com.aldero.toolkit.foliomodel.parser;

import android.net.Uri;

import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Content Stack objects are intermediate containers for data contained within
 * Content Stack descriptor files.  It represents metadata associated with the folio without
 * actually containing or representing the server-based folio components.
 */
class ContentStack extends FolioDescriptor {
    /**
     * Stays serializable through FolioDescriptor; changing field types here affects stored
     * instances.
     */
    private static final long serialVersionUID = 1L;

    // The id for the folio
    public String contentId;

    // Release date of the folio
	public Date lastUpdated;

    //URI to the table of contents for the publication, can return null if there isn't one.
    public Uri toc;

	// Whether the articles in the folio should use smooth scrolling
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

    // Default layout type for the folio (i.e. paged vs flowing).  See {@link LayoutType}.
    public LayoutType layout = LayoutType.VERTICAL;

    // Whether overlays are always displayed
    public boolean alwaysDisplayOverlays = true;

	// Whether or not zooming within articles is enabled.
	public boolean enableZooming = false;

	//
	// Folio Metadata elements
	// --------------------------------------------------------------
	//

	public String title = "";
	/**
	 * Text metadata defaults to empty strings rather than null, so readers can use it without null
	 * checks.
	 */
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();

	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();
	
	public String section = "";

	//The portrait and landscape assets.
	public List<ContentStackAsset> portraitAssets, landscapeAssets;
	/**
	 * These four lists start null, unlike the other collections, and must be checked before use.
	 */
	public List<Overlay> portraitOverlays, landscapeOverlays;
	
	// <code>true</code> if the content associated with the FolioDescriptor
	// is from a trusted source.
	public boolean isTrustedContent = false;

	/**
	 * If the reader is trying to open a downloadable folio with a different bundle identifier, the subfolio downloaded
	 * will contain this value.
	 */
	public String subFolio;
}
