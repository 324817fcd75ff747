/*
 * Builds a folder tree on the emulated external storage, starts SdcardBrowserActivity through
 * Robolectric and steps through it by clicking list entries by file name. It checks that a
 * folder's children are listed, that the button leads back to a level holding issues, and that
 * choosing the folder with Folio.xml starts FolioActivity with that folder's URI as folio_dir.
 */
package com.aldero.toolkit.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.folioview.FolioActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SdcardBrowserActivityTest extends AppTestCase {

    @Test
    public void browsesFoldersAndOpensAFolioDirectory() throws Exception {
        File issues = new File(Environment.getExternalStorageDirectory(), "issues");
        File folio = new File(issues, "free-issue");
        folio.mkdirs();
        // Only free-issue gets a Folio.xml, so it and notes differ just in that file.
        Files.copy(new File("src/test/resources/folios/free-issue/Folio.xml").toPath(), new File(folio, "Folio.xml").toPath());
        new File(issues, "notes").mkdirs();

        SdcardBrowserActivity activity = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        click(list, "issues");
        // The order is checked too: free-issue comes before notes.
        assertEquals(List.of("free-issue", "notes"), names(list));

        // This is the first Button met in the view tree, searched depth-first.
        find(activity.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(names(list).contains("issues"));
        click(list, "issues");
        click(list, "free-issue");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(folio), started.getParcelableExtra("folio_dir"));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void click(ListView list, String name) {
        int position = names(list).indexOf(name);
        // A missing name gives position -1, which is passed on unchanged; the clicked view is null
        // here.
        list.performItemClick(null, position, 0);
    }

    /**
     * Depth-first in child order, the root view included; gives null when no view of the type
     * exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
