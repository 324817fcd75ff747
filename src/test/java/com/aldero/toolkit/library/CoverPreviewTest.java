package com.aldero.toolkit.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldero.toolkit.LibraryActivity;
import com.aldero.toolkit.R;
import com.aldero.toolkit.ServerTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w768dp-h1024dp")
public class CoverPreviewTest extends ServerTestCase {

    private static void findCovers(View view, List<CoverView> out) {
        if (view instanceof CoverView && ((CoverTextView) view.findViewById(R.id.cover_title)).getText().length() > 0) {
            out.add((CoverView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findCovers(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void libraryShowsCoverPreviewFromServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (com.aldero.toolkit.debug.log.DpsLogCategory c : com.aldero.toolkit.debug.log.DpsLogCategory.values()) { java.lang.reflect.Field f = c.getClass().getDeclaredField("_isEnabled"); f.setAccessible(true); f.set(c, true);} 
        long t0=System.currentTimeMillis(); final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final List<CoverView> covers = new ArrayList<CoverView>();
        try {
        waitFor(() -> {
            covers.clear();
            findCovers(activity.getWindow().getDecorView(), covers);
            if (covers.size() < 1) return false;
            for (CoverView c : covers) {
                ImageView image = (ImageView) c.findViewById(R.id.cover_image);
                if (!(image.getDrawable() instanceof BitmapDrawable)) return false;
            }
            return true;
        }, 15000);
        } finally {
            System.out.println("covers " + covers.size() + " after ms " + (System.currentTimeMillis()-t0));
            for (CoverView c : covers) { ImageView image = (ImageView) c.findViewById(R.id.cover_image); System.out.println(c + " " + image.getDrawable() + " " + c.getWindowToken()+ " w=" + c.getWidth()); }
        }
    }
}
