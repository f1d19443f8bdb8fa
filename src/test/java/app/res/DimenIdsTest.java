package app.res;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import app.resources.ResourceIds;
import app.session.MediaResIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DimenIdsTest {

    @Test
    public void theFixedNumericIdsResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        float dp = res.getDisplayMetrics().density;
        assertEquals("card_padding", res.getResourceEntryName(DimenIds.cardPadding));
        assertEquals(8 * dp, res.getDimension(DimenIds.cardPadding), 0f);
        assertEquals("card_margin", res.getResourceEntryName(DimenIds.cardMargin));
        assertEquals(4 * dp, res.getDimension(DimenIds.cardMargin), 0f);
        assertEquals("Recurso", res.getString(ResourceIds.resourceId));
        assertEquals("session_icon", res.getResourceEntryName(MediaResIds.sessionIcon));
        assertEquals("id", res.getResourceTypeName(MediaResIds.sessionIcon));
    }
}
