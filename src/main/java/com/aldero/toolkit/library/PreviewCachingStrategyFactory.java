/*
 * Singleton that hands its injected FolioPreviewProvider to each new PreviewCachingStrategy it
 * creates for a given CoverGridView.
 */
package com.aldero.toolkit.library;

import com.aldero.toolkit.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {

	@Inject
	FolioPreviewProvider _folioPreviewProvider;

	@Inject
	public PreviewCachingStrategyFactory() {}

	public PreviewCachingStrategy create(CoverGridView gridView) {
		return new PreviewCachingStrategy(gridView, _folioPreviewProvider);
	}
}
