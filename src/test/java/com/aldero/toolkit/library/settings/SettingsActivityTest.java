/*
 * Mounts a secondary storage card, opens the storage selector from the first settings item, and
 * checks that picking the card makes it the selected storage location with its capacity.
 */
package com.aldero.toolkit.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.utils.StorageLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void storageLocationChangesToTheCardChosenInTheSelector() throws Exception {
        // the storage card named by SECONDARY_STORAGE (surefire's environment) is mounted
        File card = new File(System.getenv("SECONDARY_STORAGE"), "Android/data/com.aldero.toolkit/files");
        card.mkdirs();
        // Marks the card directory as mounted in Robolectric's environment, so it counts as a
        // second storage location next to internal storage.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView settings = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first settings item opens the storage selector; idling the main looper lets the
        // dialog fragment show before it is looked up.
        shadowOf(settings).performItemClick(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        final StorageSelectorFragment selector = (StorageSelectorFragment) activity.getFragmentManager()
                .findFragmentByTag(SettingsActivity.STORAGE_SELECTOR_TAG);
        final ListView locations = (ListView) shadowOf((AlertDialog) selector.getDialog()).getView();
        // The locations fill in asynchronously; the wait is for exactly two, internal storage and
        // the card.
        waitFor(() -> locations.getAdapter().getCount() == 2, 5000);
        assertEquals("internal", selector._storageUtils.getSelectedLocationVolumeId());

        // The list order is not fixed, so the card is whichever of the first two entries is not
        // internal.
        int cardIndex = ((StorageLocation) locations.getAdapter().getItem(0)).isInternal() ? 1 : 0;
        StorageLocation location = (StorageLocation) locations.getAdapter().getItem(cardIndex);
        assertFalse(location.isInternal());
        shadowOf(locations).performItemClick(cardIndex);

        assertEquals(location.getVolumeId(), selector._storageUtils.getSelectedLocationVolumeId());
        assertEquals(location.getTotalBytes(), selector._storageUtils.getSelectedLocationCapacity());
    }
}
