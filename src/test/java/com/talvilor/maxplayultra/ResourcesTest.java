/*
 * Checks under Robolectric that the generated R ids and the packaged resources agree. One test
 * reflects over every nested class of R and compares each int field's name and class name with the
 * entry and type names that Resources reports for its value. The other decodes every drawable
 * through RasterAssets.
 */
package com.talvilor.maxplayultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Every id R.java names resolves to a packaged resource of that name and type. */
    @Test public void idsResolveToTheirResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only int fields carry a single id; fields of any other type are passed over.
                if (field.getType() != int.class) continue;
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
            }
        }
    }

    /** RasterAssets decodes every drawable, as the screens draw them. */
    @Test public void everyDrawableDecodes() throws Exception {
        RasterAssets.init(RuntimeEnvironment.getApplication().getResources());
        for (Field field : R.drawable.class.getDeclaredFields()) {
            if (field.getType() != int.class) continue;
            // A width above zero shows that the id produced a decoded bitmap, not an empty one.
            assertTrue(field.getName(), RasterAssets.bitmap(field.getInt(null)).getWidth() > 0);
        }
    }
}
