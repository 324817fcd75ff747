package com.aldero.toolkit.folioview.gesture;

import static org.junit.Assert.assertNotEquals;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.content.overlays.InteractiveOverlaysTest;
import com.aldero.toolkit.folioview.FolioActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Height 1100dp, unlike the 1024dp used by the reading screen tests.
 */
@Config(qualifiers = "w768dp-h1100dp")
public class FolioViewGestureListenerTest extends AppTestCase {

    /** A tap that no overlay takes reaches the central listener, which shows or hides the HUD. */
    @Test
    public void tapBesideTheOverlaysTogglesTheHud() throws Exception {
        // Uses the overlays folio and the open and tap helpers of InteractiveOverlaysTest.
        ActivityController<FolioActivity> controller = InteractiveOverlaysTest.openFolio(
                InteractiveOverlaysTest.writeFolio(InteractiveOverlaysTest.OVERLAYS));
        FolioActivity activity = controller.get();
        // Compares with the state before the tap, so the test holds whether the HUD starts shown
        // or hidden.
        boolean shown = activity.getActionBar().isShowing();
        // the top left corner of the reading view holds no overlay
        InteractiveOverlaysTest.tap(activity, activity.findViewById(com.aldero.toolkit.R.id.folio_view), 0);
        assertNotEquals(shown, activity.getActionBar().isShowing());
    }
}
