/*
 * Checks what application start leaves behind: the object graph, the app context, one persistence
 * manager shared by two classes' static fields, and the viewer version stored for upgrades.
 */
package com.aldero.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.aldero.toolkit.library.operation.FolioArchive;
import com.aldero.toolkit.model.Section;

import java.lang.reflect.Field;

import org.junit.Test;

public class MainApplicationTest extends AppTestCase {

    /**
     * Reads a private static field by reflection; the null receiver works because the field is
     * static.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startBuildsGraphInjectsStaticsAndUpgradesViewer() throws Exception {
        assertNotNull(graph());
        assertSame(app(), MainApplication.getAppContext());

        Object persistenceManager = staticField(Section.class, "_persistenceManager");
        assertNotNull(persistenceManager);
        // assertSame requires the very same instance in both classes, not just an equal one.
        assertSame(persistenceManager, staticField(FolioArchive.class, "_persistenceManager"));

        // With null as the fallback, the assert fails if the version was never stored.
        String stored = app().getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getString("oldViewerVersion", null);
        assertEquals(MainApplication.VIEWER_VERSION.toString(), stored);
    }
}
