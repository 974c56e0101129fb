package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The numeric resource ids that the code names keep the values it names them by. */
public class ResourcesTest {

    @Test
    public void numericIdsInTheCodeAreTheResourcesTheyStandFor() {
        assertEquals(2131296605, R.id.favorites_list);
        assertEquals(2131296696, R.id.favorites_empty);
        assertEquals(2131296879, R.id.title);
        assertEquals(2131296575, R.id.feature_arrow);
        assertEquals(2131296903, R.id.style_label);
        assertEquals(2131296904, R.id.feature_title);
        assertEquals(2131296563, R.id.badge_total);
        assertEquals(2131296916, R.id.menu_notice);
        assertEquals(2131492928, R.layout.fragment_land_detail);
        assertEquals(2131886112, R.string.main_banner_ad_id);
        assertEquals(2131951618, R.style.BillingDialogTheme);
    }
}
