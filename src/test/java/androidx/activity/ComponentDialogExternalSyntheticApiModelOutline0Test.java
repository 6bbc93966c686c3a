/*
 * Checks that ComponentDialogExternalSyntheticApiModelOutline0.createContentInfoBuilder builds a
 * ContentInfo that keeps the given source and the very same ClipData object.
 */
package androidx.activity;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.view.ContentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentDialogExternalSyntheticApiModelOutline0Test {

    @Test
    public void contentInfoBuilderKeepsSourceAndClip() {
        ClipData clip = ClipData.newPlainText("label", "text");
        ContentInfo info = ComponentDialogExternalSyntheticApiModelOutline0.createContentInfoBuilder(clip, ContentInfo.SOURCE_CLIPBOARD).build();
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.getSource());
        // assertSame rather than assertEquals, because the clip has to be the same instance.
        assertSame(clip, info.getClip());
    }
}
