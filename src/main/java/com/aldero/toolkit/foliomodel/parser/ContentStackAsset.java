package com.aldero.toolkit.foliomodel.parser;

/**
 * Content Stack object representing a single asset definition, containing both
 * the urls pointing to the asset and all relevant properties.
 */
class ContentStackAsset {
    /**
     * Each slot is a separate rendition of the same asset and any may be left null.
     */
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
    public AssetRendition content;
}
