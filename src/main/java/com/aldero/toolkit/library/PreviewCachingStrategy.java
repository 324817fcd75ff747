package com.aldero.toolkit.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Determines when to update the preview caches with respect to the library's scroll position.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
	/**
	 * Positions are rows of the grid, and getItemAtPosition returns each row's folios as a list.
	 */
	private final CoverGridView 		_view;
	private final FolioPreviewProvider 	_previewProvider;
	
	/**
	 * The position (with respect to the view) of the top-most row the last time we cached images in memory.
	 */
	private int	_lastMemoryUpdatePosition = -1;
	
	/**
	 * The position (with respect to the view) of the top-most row the last time we cached images on disk.
	 */
	private int _lastDiskUpdatePosition = -1;
	
	/**
	 * The size of the window (number of positions) used to preload images in-memory while scrolling.
	 */
	private static final int PREFETCH_MEMORY_WINDOW 		= 8;
	
	/**
	 * The size of the window (number of positions) kept in the on-disk cache while scrolling.
	 */
	private static final int PREFETCH_DISK_WINDOW 			= 500;

	/**
	 * The number of positions the user must scroll before the on-disk window is recomputed.
	 */
	private static final int PREFETCH_DISK_POSITION_DELTA 	= 250;
	
	public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider)
	{
		_previewProvider 	= previewProvider;
		// Portrait previews are prefetched first, matching the portrait covers in CoverGroup.
		_previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
		_view				= view;
		_view.addOnLayoutChangeListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// Nothing to do
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Nothing is visible or there are no items, so the last-update positions stay unchanged
		// and the next real scroll recomputes.
		if (visibleItemCount > 0 && totalItemCount > 0) 
		{
			// Calculate memory window
			if (_lastMemoryUpdatePosition != firstVisibleItem) 
			{
				int windowStart = Math.max(0, firstVisibleItem - PREFETCH_MEMORY_WINDOW);
				// Example: first 20, visible 3, total 100 gives rows 12 to min(99, 20 + 2 + 8) =
				// 30, which is 19 rows.
				int windowEnd 	= Math.max(0, Math.min(totalItemCount-1, firstVisibleItem + (visibleItemCount-1) + PREFETCH_MEMORY_WINDOW));
				List<Folio> folios = new ArrayList<Folio>(windowEnd - windowStart + 1);
				for (int i = windowStart; i <= windowEnd; i++) 
				{
					// Rows the adapter returns as null add nothing to the window.
					List<Folio> rowItems = (List<Folio>) _view.getItemAtPosition(i);
					// handle empty gridview
					if (rowItems != null) 
					{
						folios.addAll(rowItems);
					}
				}
				
				_previewProvider.setFoliosToCacheInMemory(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", windowStart, windowEnd);
				_lastMemoryUpdatePosition = firstVisibleItem;
			}
			// Calculate diskwindow
			if (_lastDiskUpdatePosition == -1 ||
					Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= PREFETCH_DISK_POSITION_DELTA) 
			{
				int windowStart = Math.max(0, firstVisibleItem - PREFETCH_DISK_WINDOW);
				int windowEnd 	= Math.max(0, Math.min(totalItemCount-1, firstVisibleItem + (visibleItemCount-1) + PREFETCH_DISK_WINDOW));
				List<Folio> folios = new ArrayList<Folio>(windowEnd - windowStart + 1);
				for (int i = windowStart; i <= windowEnd; ++i) 
				{
					List<Folio> rowItems = (List<Folio>) _view.getItemAtPosition(i);
					// handle empty gridview
					if (rowItems != null) 
					{
						folios.addAll(rowItems);
					}
				}
				_previewProvider.setFoliosToCacheOnDisk(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", windowStart, windowEnd);
				_lastDiskUpdatePosition = firstVisibleItem;
			}
		}
	}
	
	private void invalidateCurrentCachingWindow()
	{
		_lastDiskUpdatePosition = -1;
		_lastMemoryUpdatePosition = -1;
	}


	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, 
			int oldBottom) 
	{
		// Recompute the windows after a layout change, as the column count is dependent on dimensions
		int maxVisibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition();
		if (maxVisibleItemCount > 0)
		{
			invalidateCurrentCachingWindow();
			// The view must have an adapter by now, or getAdapter() returns null here.
			updateCachingWindows(_view.getFirstVisiblePosition(), maxVisibleItemCount, _view.getAdapter().getCount());
		}
	}
}
