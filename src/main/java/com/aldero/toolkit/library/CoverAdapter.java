package com.aldero.toolkit.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.aldero.toolkit.library.model.LibraryViewModel;
import com.aldero.toolkit.library.preview.FolioPreviewProvider;
import com.aldero.toolkit.library.preview.PreviewLoadPriority;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.signal.Signal;

import java.util.List;

/**
 * Each list row holds _numColumns covers, so positions are row numbers, not folio indices.
 */
public class CoverAdapter extends BaseAdapter implements Filterable
{
    /**
     * Returns the view showing the row of folios at a given position
     * @param position
     *            The row number
     * @param convertView
     *            A view to be re-used if one is available
     * @return the view at the given position
     * */
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        CoverGroup coverGroupView;
        // A recycled row is reused only if it has the current column count. Otherwise a new
        // CoverGroup is built with the current spacing.
        if (convertView instanceof CoverGroup && ((CoverGroup)convertView).getNumColumns () == _numColumns)
        {
            coverGroupView = (CoverGroup)convertView;
        }
        else
        {
            coverGroupView = new CoverGroup (_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator,
						_previewProvider);
        }

        for (int i = 0; i < _numColumns; i++)
        {
            // Assign a folio to each item in the group
            int folioIndex = (_numColumns * position) + i;
			// With 3 columns, row 2 fills folio indices 6, 7 and 8.
			CoverView coverView = coverGroupView.getCoverView (i);
            if (folioIndex < _folioList.size ())
            {
                coverView.setFolio (_folioList == null ? null : _folioList.get (folioIndex));
            }
            else
            {
                //fill the rest of the row empty
                //This is just in case we reuse a view when we need less items (like the last row)
                coverView.setFolio (null);
            }
        }
        return coverGroupView;
    }

    public CoverAdapter (final Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider,
            List<Folio> folioList)
    {
        _previewProvider = previewProvider;

        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = libraryViewModel;

		// The handler lives in a field for the adapter's lifetime. Each change reloads the
		// displayable folios.
		_changeHandler = new Signal.Handler<Void>()
		{
			@Override
			public void onDispatch (Void data)
			{
				setFolioList (libraryViewModel.getDisplayableFolios ());
			}
		};
		libraryViewModel.getChangedSignal ().add (_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator (PreviewLoadPriority.LoadReason.IN_VIEW);
    }

	/**
	 * Sets the number of columns to show in the grid layout
	 * <p>
	 * This may also be modified at runtime, but the number of columns applies
	 * to all items in the adapter. Number "1" would show one item in each row,
	 * "2" would show two in each row, etc.
	 * @param numColumns
	 *            values below 1 are ignored.
	 */
	public void setNumColumns (int numColumns)
    {
        // Counts below 1 are ignored, so _numColumns stays at least 1 for the division in
        // getCount. An unchanged count skips the refresh.
        if (numColumns > 0 && _numColumns != numColumns)
        {
            _numColumns = numColumns;
            notifyDataSetChanged ();
        }
    }

	/**
	 * Spacing only reaches CoverGroups created after this call. No refresh is triggered here.
	 */
	public void setSpacing (int horizontalSpacing, int verticalSpacing)
    {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getCount ()
    {
        // Rows are rounded up: 7 folios in 3 columns give ceil(7/3) = 3 rows, and the last row
        // holds one folio.
        return (int)(_folioList == null ? 0.0 : Math.ceil ((double)_folioList.size () / _numColumns));
    }

    @Override
    public int getViewTypeCount ()
    {
        return 1;
    }

    @Override
    public Object getItem (int position)
    {
        //convert the row number to the index number of the first item in that row
        //clamp the end index in case the last row is not full
        //Finally, return a list of folio objects that belong in this row
        int startPos = _numColumns * position;
        // For 7 folios in 3 columns, row 2 gives startPos 6 and endPos min(9, 7) = 7.
        int endPos = Math.min (startPos + _numColumns, _folioList.size ());
        // subList returns a view backed by _folioList, not a copy.
        return _folioList == null ? null : _folioList.subList (startPos, endPos);
    }

    @Override
    public long getItemId (int position)
    {
        return position;
    }

	private void setFolioList (final List<Folio> newList)
	{
		// The list swap and notifyDataSetChanged always run on the UI thread, whichever thread
		// dispatched the change.
		_activity.runOnUiThread (new Runnable()
		{
			@Override
			public void run ()
			{
				// Only update the data list if the new list is different than the current data list
				// and is a non-null reference
				if (newList != null && !newList.equals (_folioList))
				{
					_folioList = newList;
					notifyDataSetChanged ();
				}
			}
		});
	}

	@Override
	public Filter getFilter ()
	{
		// Use the singleton associated with this adapter
		if (_coverFilter == null)
		{
			_coverFilter = new CoverFilter ();
		}

		return _coverFilter;
	}

	/**
	 * Filtering asks the library view model to recompute its displayable folios; results arrive through its
	 * changed signal.
	 */
	private class CoverFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering (CharSequence constraint)
		{
			// Filter calls this on a worker thread. Any list update it leads to goes through
			// setFolioList, which posts to the UI thread.
			_libraryViewModel.updateDisplayableFolios ();
			return null;
		}

		@Override
		protected void publishResults (CharSequence constraint, FilterResults results)
		{
		}
	}

    FolioPreviewProvider _previewProvider;

    private final Activity _activity;
    private List<Folio> _folioList = null;
    private CoverFilter _coverFilter = null;
    /**
     * Starts at 1, so getCount never divides by zero before setNumColumns runs.
     */
    private int _numColumns = 1;

    private int _verticalSpacing;
    private int _horizontalSpacing;
    
    private LibraryViewModel _libraryViewModel;

	@SuppressWarnings ("FieldCanBeLocal")
	private final Signal.Handler<Void> _changeHandler;

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
}
