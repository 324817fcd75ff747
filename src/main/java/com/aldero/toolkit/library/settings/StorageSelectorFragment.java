/*
 * Shows a dialog that lists the device's storage locations and saves the one the user picks
 * through StorageUtils. refreshUi loads the list on BackgroundExecutor when the activity is
 * created and again whenever StorageUtils fires its storage-changed signal. It then hands the list
 * to the UI thread, which replaces _locations and notifies _storageAdapter. The adapter draws each
 * location with its size, its free space and a radio button for the currently selected volume id,
 * and it disables rows that cannot be written. A click writes the chosen volume id and capacity
 * back to StorageUtils and dismisses the dialog.
 */
package com.aldero.toolkit.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.R;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.PreferencesService;
import com.aldero.toolkit.utils.StorageLocation;
import com.aldero.toolkit.utils.StorageUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * Null until the first load is applied, which makes getCount return zero; it is replaced only
     * inside the UI-thread runnable of refreshUi.
     */
    private List<StorageLocation> _locations;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Reloads the list on any storage change that StorageUtils reports; it is registered in
     * onCreate.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void eventData)
        {
            refreshUi();
        }
    };

    public StorageSelectorFragment()
    {
        // Injection happens during construction, so the fields are already set when onCreate
        // registers the signal handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // This is the first load; its result is posted through getActivity().runOnUiThread, which
        // needs the fragment to be attached.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The inflated root is cast straight to ListView, so the storage_selector layout must have
        // a ListView as its root element.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dps_storage_selector_title);
        builder.setView(listView);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);

        return alert;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        StorageLocation selectedLocation = (StorageLocation) _storageAdapter.getItem(position);

        // Internal storage is recorded by clearing both values to null rather than by storing its
        // id and size.
        if (selectedLocation.isInternal())
        {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else
        {
            _storageUtils.setSelectedLocationVolumeId(selectedLocation.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(selectedLocation.getTotalBytes());
        }

        dismiss();
    }

    private void refreshUi()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Loaded on the background thread and assigned on the UI thread just before the
                // notification; if the fragment is detached, the new list is not applied.
                final List<StorageLocation> locations = _storageUtils.getLocations();

                if (isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };

        // Returns at once and the list arrives later, so the dialog can first show zero rows.
        _executor.execute(runnable);
    }

    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                // A new row is inflated only when no recycled view is offered. The ViewHolder kept
                // in the row's tag saves repeating the three findViewById lookups when a row is
                // reused.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector_item, parent, false);
                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.StorageTitle);
                holder.sizeView = (TextView) convertView.findViewById(R.id.AvailableSpace);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.SelectorButton);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            StorageLocation location = (StorageLocation) getItem(position);

            if (location.isInternal())
            {
                holder.titleView.setText(R.string.dps_storage_internal_drive_title);
            }
            else
            {
                // The first and second elements of the pair from getReadableFileSize fill the
                // template's two placeholders; the method is called once for each element.
                holder.titleView.setText(String.format(getResources().getString(
                        R.string.dps_external_storage_title_template),
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            if (location.canWrite())
            {
                holder.sizeView.setText(String.format(getResources().getString(R.string.dps_available_space_template),
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils
                                .getReadableFileSize(location.getFreeBytes()).second));
                convertView.setAlpha(1.0f);
            }
            else
            {
                holder.sizeView.setText(getResources().getString(R.string.dps_external_storage_readonly));
                // Rows that cannot be written are drawn at 40 percent opacity, and isEnabled below
                // also returns false for them.
                convertView.setAlpha(.4f);
            }

            // Objects.equal treats two nulls as equal. After internal storage is chosen, which
            // stores a null volume id, any row whose volume id is null shows as checked.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
            {
                holder.radioButton.setChecked(true);
            }
            else
            {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            return _locations.get(position);
        }

        @Override
        public int getCount()
        {
            // Zero before the first load is applied, so the list starts empty.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Enablement follows writability, and ListView does not deliver item clicks for
            // disabled positions, so onItemClick is not reached by touching a read-only row.
            StorageLocation selectedLocation = (StorageLocation) getItem(position);

            return selectedLocation.canWrite();
        }
    };

    /**
     * Caches the three child views of one row; it is stored in the row's tag.
     */
    class ViewHolder
    {
        TextView titleView;

        TextView sizeView;

        RadioButton radioButton;
    }
}
