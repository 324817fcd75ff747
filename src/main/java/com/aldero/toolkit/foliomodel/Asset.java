/*
 * Base for assets: a URI the constructor asserts is non-null, plus an optional size.
 */
package com.aldero.toolkit.foliomodel;

import android.net.Uri;

public abstract class Asset {
    public Asset(Uri uri, Dimension size) {
    	assert(uri != null);
    	this.uri = uri;
    	this.size = size;
    }
    
    public Uri uri;
    public Dimension size;
}
