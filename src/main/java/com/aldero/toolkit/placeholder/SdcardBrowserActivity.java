/*
 * Lets a user browse directories on external storage and open a folio from one. A text field holds
 * a path relative to the storage root, and every change to it rebuilds the sorted list of
 * subdirectories and refreshes the list view. Tapping a directory that contains a Folio.xml opens
 * it through FolioOpenController. Tapping any other directory, or pressing the BACK button,
 * rewrites the text field, which drives the next rebuild. Directories holding a Folio.xml are
 * shown on a green background.
 */
package com.aldero.toolkit.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.analytics.TrackerService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.FolioOpenController;
import com.aldero.toolkit.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

// Browses directories on external storage and opens folios found there
public class SdcardBrowserActivity extends DpsActivity
{
    /**
     * Filled by the application graph in the constructor.
     */
    @Inject TrackerService _trackerService;
    @Inject FolioOpenController _folioOpenController;
    
    /**
     * Static, so the last browsed path carries over to later instances of this activity within the
     * same process.
     */
    private static String _baseDirectory = "/";

    /**
     * Holds only subdirectories. It stays null until a listing succeeds, and the adapter treats
     * null as an empty list.
     */
    private List<File> _folioDirectories = null;
    /**
     * Lock object that serializes rebuilds of the directory list.
     */
    private Object _dataHandle = new Object();
    
    private FolioListView _listView = null;
    private FolioListAdapter _adapter = null;
    private FolioListLayout _view = null;
    private EditText _edit = null;
    private Button _backButton = null;
    
    public SdcardBrowserActivity()
    {
        // Injecting here means both fields are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // keep the virtual keyboard hidden
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        
        // The adapter must exist before setBaseDirectory runs, because that method calls
        // notifyDataSetChanged on it.
        _adapter = new FolioListAdapter();
        setBaseDirectory(_baseDirectory);
        _listView = new FolioListView(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _listView.setLayoutParams(params);
        // Building this layout creates _edit and the BACK button, so _edit is still null before
        // this point.
        _view = new FolioListLayout(this);

        _listView.setAdapter(_adapter);
        _view.addView(_listView);
        setContentView(_view);
        
        // Places the cursor after the initial path text.
        _edit.setSelection(_edit.getText().length());
    }
    
    public void setBaseDirectory(String directory)
    {
        // The new path is kept in the static field, so it also becomes the starting path next
        // time.
        _baseDirectory = directory;
        
        buildDirectoryList();
        
        _adapter.notifyDataSetChanged();
    }
    
    private void buildDirectoryList()
    {
        synchronized (_dataHandle)
        {
            // The relative path is appended to the storage root with a slash. For the base "/",
            // the listed directory is the root followed by "//".
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
            if (dir.exists())
            {
                if (dir.isDirectory())
                {
                    File[] files = dir.listFiles();
                    if (files != null)
                    {
                        // A fresh list replaces the old one only when listFiles succeeds;
                        // otherwise the previous list stays in place.
                        _folioDirectories = new ArrayList<File>();
                        for (File file : files)
                        {
                            // Plain files are skipped, so only subdirectories are offered.
                            if (file != null && file.isDirectory())
                                _folioDirectories.add(file);
                        }
                        
                        // File.compareTo orders by path name, so the list comes out alphabetical.
                        Collections.sort(_folioDirectories);
                    }
                }
                else
                {
                    // Only a log entry is made, and the previously built list stays on screen.
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", dir);
                }
            }
            else
            {
                // A missing path likewise leaves the previous list unchanged.
                DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", dir);
            }
        }
    }
    
    public void onFileSelected(File file)
    {
        // does the file have a "Folio.xml" at its root?
        
        boolean folioAtRoot = false;
        
        // listFiles returns null for a non-directory or on an I/O error, which leaves folioAtRoot
        // false.
        File[] files = file.listFiles();
        if (files != null)
        {
            for (File list : files)
            {
                if (list != null)
                {
                    // The match is case-insensitive, so "folio.xml" also counts.
                    if ("Folio.xml".compareToIgnoreCase(list.getName()) == 0)
                        folioAtRoot = true;
                }
            }
        }
        
        if (folioAtRoot)
        {
            // assume it's a browseable folio

            _folioOpenController.openFolio(file);
        }
        else
        {
            // Strips the storage-root prefix to get a relative path: for a root R and a tapped
            // directory R/books, the new base is "/books". Setting the text fires the watcher,
            // which calls setBaseDirectory.
            String newBase = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
            _edit.setText(newBase);
        }
    }
    
    public class FolioListView extends ListView
    {
        public FolioListView(Context context)
        {
            super(context);
            init();
        }
        
        private void init()
        {
            setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Taps on positions outside the current list are ignored.
                    if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
                    {
                        onFileSelected(_folioDirectories.get(position));
                    }
                }
            });
        }
    }
    
    public class FolioListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // A null list counts as empty.
            return _folioDirectories == null ? 0 : _folioDirectories.size();
        }

        @Override
        public File getItem(int position)
        {
            if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
                return _folioDirectories.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports the same id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view = null;
            if (_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
            {
                // A new TextView is built for each row; convertView is not reused.
                view = new TextView(parent.getContext());
                view.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                File directory = getItem(position);
                if (directory != null)
                {
                    view.setText(directory.getName());
                    
                    // This is an exact-name check, unlike the case-insensitive match in
                    // onFileSelected.
                    File folioXml = new File(directory.getAbsoluteFile() + "/Folio.xml");
                    // Highlights the folders that would open as folios when tapped.
                    if (folioXml != null && folioXml.isFile())
                        view.setBackgroundColor(Color.GREEN);
                }
                
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                view.setPadding(0, 20, 0, 20);
            }
            return view;
        }
    }
    
    public class FolioListLayout extends LinearLayout
    {
        public FolioListLayout(Context context)
        {
            super(context); 
            init();
        }
        
        private void init()
        {
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            
            LinearLayout lin = new LinearLayout(getContext());
            lin.setOrientation(LinearLayout.HORIZONTAL);
            lin.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            lin.setPadding(0, 20, 0, 20);

            _edit = new EditText(getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            // The text is set before the watcher is added, so this first value does not trigger a
            // rebuild.
            _edit.setText(_baseDirectory);
            _edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s != null)
                    {
                        // Every change, whether typed or set from code, rebuilds the list for the
                        // new path.
                        setBaseDirectory(s.toString());
                        // Moves the cursor to the end after each change so that typing continues
                        // there.
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });
            _backButton = new Button(getContext());
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            _backButton.setPadding(0, 20, 0, 20);
            _backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_baseDirectory != null)
                    {
                        // Moves up one level. For "/a/b" the last slash is at index 2, giving
                        // "/a". For "/a/b/" the trailing slash at index 4 is dropped first, and
                        // the slash at index 2 then gives "/a".
                        int pos = _baseDirectory.lastIndexOf('/');
                        if (pos > 0)
                        {
                            String upBase = "";
                            if (pos >= _baseDirectory.length() - 1)
                            {
                                // ends with a slash
                                
                                String tmp = _baseDirectory.substring(0, pos); // truncate the slash
                                pos = tmp.lastIndexOf('/');
                                upBase = pos >= 0 ? tmp.substring(0, pos) : "/";
                            }
                            else
                            {
                                upBase = _baseDirectory.substring(0, pos);
                            }
                            
                            // Setting the text triggers afterTextChanged, which rebuilds the list.
                            _edit.setText(upBase);
                        }
                        else
                        {
                            // A path whose only slash is the leading one, such as "/a", goes back
                            // to "/".
                            _edit.setText("/");
                        }
                    }
                }
            });
            
            // The button comes first and then the path field, in one horizontal row above the
            // list.
            lin.addView(_backButton);
            lin.addView(_edit);
            addView(lin);
        }
    }
}
