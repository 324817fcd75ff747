/*
 * Shows a list built in code, without a layout resource, whose only row is the storage selector
 * title; tapping that row opens the storage selector dialog.
 */
package com.aldero.toolkit.library.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldero.toolkit.R;
import com.aldero.toolkit.utils.DpsActivity;

/**
 * The settings screen that the library menu and the JavaScript SettingsApi open: one entry, the
 * storage location, which opens the StorageSelectorFragment dialog.
 */
public class SettingsActivity extends DpsActivity implements AdapterView.OnItemClickListener
{
    static final String STORAGE_SELECTOR_TAG = "storageSelector";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[] { getString(R.string.dps_storage_selector_title) }));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is ignored because the list has a single row. The tag lets the fragment
        // manager find the shown dialog again.
        new StorageSelectorFragment().show(getFragmentManager(), STORAGE_SELECTOR_TAG);
    }
}
