/*
 * Lays out one horizontal row of cover views, one per column, all inflated and added in the
 * constructor. onMeasure splits the available width into equal cover widths, passes that width to
 * the preview provider and to every child, and makes the row as tall as its tallest child plus the
 * vertical spacing. onLayout then places the children left to right and aligns them to the bottom,
 * using the _coverWidth that the last onMeasure stored, so it depends on measuring having run
 * first.
 */
package com.aldero.toolkit.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.aldero.toolkit.R;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup
{
	private List<CoverView> _coverViews;
	private int _numColumns;
	private final int _horizontalSpacing;
	private final int _verticalSpacing;
	private final int _paddingLeft;
	private final int _paddingRight;
	
	private FolioPreviewProvider _previewProvider;
	private Dimension _coverDimension = new Dimension(0, 0); 
	private int _coverWidth = 0;
	
	public CoverGroup(Context context, int numColumns, int horizontalSpace, int verticalSpace, 
			PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider)
	{
		super(context);
		_numColumns = numColumns;
		_coverViews = new ArrayList<CoverView>(_numColumns);
		_previewProvider = previewProvider;
		_horizontalSpacing = horizontalSpace;
		_verticalSpacing = verticalSpace;
		// The side padding equals the horizontal gap, so the outer margins match the gaps between
		// covers.
		_paddingLeft = _horizontalSpacing;
		_paddingRight = _horizontalSpacing;
		
		for (int i = 0; i < numColumns; ++i) 
        {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			CoverView view = (CoverView) inflater.inflate(R.layout.cover_view_old, null);
			view.setLoadPriorityGenerator(loadPriorityGenerator);
			_coverViews.add(view);
			addView(view);
		}
	}
	
	public CoverView getCoverView(int index)
	{
		// Valid indexes run from 0 to numColumns-1, because exactly that many views were created.
		return _coverViews.get(index);
	}
	
	public int getNumColumns()
	{
		return _numColumns;
	}
	
	public int getCoverWidth()
	{
		return _coverWidth;
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		int xOffset = _paddingLeft;
		for (int i = 0; i < _numColumns; i++) 
		{
			CoverView child = getCoverView(i);
	        // The top is the row height minus the child height minus the spacing. This leaves a
	        // spacing gap below every child and puts any extra space above shorter children; the
	        // tallest child starts at 0.
	        child.layout(xOffset, getMeasuredHeight() - child.getMeasuredHeight() - _verticalSpacing, 
	        		xOffset + child.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);
	        // The step uses _coverWidth rather than the child's own width; both are equal because
	        // children are measured EXACTLY at _coverWidth.
	        xOffset += _coverWidth + _horizontalSpacing;
		}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
    	// Example: width 1000, 3 columns, spacing 20 gives (1000 - 2*20 - 20 - 20) / 3 = 920 / 3 =
    	// 306. Integer division drops the 2 leftover pixels.
    	_coverWidth =  (viewWidth - ((_numColumns-1) * _horizontalSpacing) - _paddingLeft - _paddingRight) / _numColumns;
    	
    	if (_coverDimension.width != _coverWidth)
    	{
    		_previewProvider.setPortraitWidthToCache(_coverWidth);
    	}
        
        int maxHeight = 0;
        for (int i = 0; i < _numColumns; i++) 
        {
        	CoverView child = getCoverView(i);
            child.setCoverWidth(_coverWidth);
            // forceLayout makes the child measure again even when the spec is unchanged, because
            // setCoverWidth may have changed its content.
            child.forceLayout();
        	// The width is fixed and the height is UNSPECIFIED, so each child chooses its own
        	// height.
        	child.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), 
        			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (child.getMeasuredHeight() > maxHeight)
            {
            	maxHeight = child.getMeasuredHeight();
            }
        }
        
        setMeasuredDimension(viewWidth, _verticalSpacing + maxHeight);
    }
}
