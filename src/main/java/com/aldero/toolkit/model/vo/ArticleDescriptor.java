package com.aldero.toolkit.model.vo;

import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/***
 * An article descriptor holds all the basic information constituting an article in a folio.
 * This is a light weight VM object that is used/passed around when the complete article file isn't required.
 *
 */
public class ArticleDescriptor implements Serializable
{
	// Fields
    // Most fields are Strings, booleans, or integers
    // All numerical/boolean fields use Java object types to allow for null values.
    
	public String id = null;
	/**
	 * Server-side identity of the article; every numeric and boolean field here is boxed, so null
	 * means the value was never supplied rather than zero or false.
	 */
	public String serverId = null;
	public Integer serverVersion = null;
	/**
	 * Byte counts are Long so sizes above 2 GB do not overflow an int.
	 */
	public Long downloadSize = null;
	public Long uncompressedSize = null;
	public String md5 = null;
	public String section = null;
	public DownloadPriority downloadPriority = null;
	public Integer portraitPages = null;
	public Integer landscapePages = null;
	/**
	 * Tile lists stay null until set; callers must null-check before iterating.
	 */
	public List<Tile> portraitTiles = null;
	public List<Tile> landscapeTiles = null;
	public LayoutType portraitLayoutPolicy = null;
	public SupportedOrientations orientations = null;
	public Boolean isPortraitSmoothscrolling = null;
	public LayoutType landscapeLayoutPolicy = null;
	public Boolean isLandscapeSmoothscrolling = null;
    public String title = null;
    public String description = null;
	public String author = null;
	public String kicker = null;
	public Boolean hasPhoto = null;
	public Boolean hasVideo = null;
	public Boolean hasAudio = null;
	public Boolean hasSlideshow = null;
	public Boolean isAdvertisement = null;
	public Boolean hideFromToc = null;
	public TargetDimension targetDimensions = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public String portraitThumbnail = null;
	public String landscapeThumbnail = null;
	public String tocThumbnail = null;
	public Date lastUpdated = null;
	public Boolean alwaysDisplayOverlays = null;
	public Boolean enableZooming = null;
	/**
	 * Declared as concrete ArrayList and HashMap types, so code assigning these fields must supply
	 * those classes, not just any List or Map.
	 */
	public ArrayList<String> tags = null;
	public ArrayList<String> intents = null;
	public HashMap<String, String> otherMetadata = null;
	/**
	 * Local folder the article content lives under; null until the article is placed on disk.
	 */
	public File root = null;
	public Boolean isTrustedContent = null;
	
	// Index of the article
	public Integer index;
}
