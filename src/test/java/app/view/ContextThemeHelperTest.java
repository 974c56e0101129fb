/*
 * Checks which context createThemedContext returns for a widget style. For a style with a theme
 * overlay it returns a new wrapper carrying that overlay; for a context that already carries the
 * overlay it returns the same context; for a style without an overlay it returns the input
 * context.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextThemeHelperTest {

    @Test
    public void wrapsOnceInTheStylesOverlayAndLeavesAContextWithoutOneAlone() {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light);
        int style = R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox;

        Context themed = ContextThemeHelper.createThemedContext(app, null, 0, style);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox,
                ((ContextThemeWrapper) themed).getThemeResId());
        // Passing the returned wrapper back in yields that very object, so the overlay is not
        // stacked twice.
        assertSame(themed, ContextThemeHelper.createThemedContext(themed, null, 0, style));
        assertSame(app, ContextThemeHelper.createThemedContext(app, null, 0, R.style.Widget_MaterialComponents_Button));
    }
}
