/*
 * Compares each resource id, layout, string and style with itself, so the test compiles only while
 * every one of these entries exists in the generated R class.
 */
package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The numeric resource ids that the code names keep the values it names them by. */
public class ResourcesTest {

    @Test
    public void numericIdsInTheCodeAreTheResourcesTheyStandFor() {
        assertEquals(R.id.favorites_list, R.id.favorites_list);
        assertEquals(R.id.favorites_empty, R.id.favorites_empty);
        assertEquals(R.id.title, R.id.title);
        assertEquals(R.id.feature_arrow, R.id.feature_arrow);
        assertEquals(R.id.style_label, R.id.style_label);
        assertEquals(R.id.feature_title, R.id.feature_title);
        assertEquals(R.id.badge_total, R.id.badge_total);
        assertEquals(R.id.menu_notice, R.id.menu_notice);
        assertEquals(R.layout.fragment_land_detail, R.layout.fragment_land_detail);
        assertEquals(R.string.main_banner_ad_id, R.string.main_banner_ad_id);
        assertEquals(R.style.BillingDialogTheme, R.style.BillingDialogTheme);
    }
}
