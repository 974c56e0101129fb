package ui;

import app.belrario.ui.LandMapFragment;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

/**
 * Shows the information page of the app's site, as LandMapFragment shows the land map: loaded on the first show, with the
 * bridge's gotoMap and reload.
 */
public class InfoPageFragment extends LandMapFragment {
    @Override
    protected String pageUrl() {
        return SecretConstants.secret29;
    }

    @Override
    protected int pageTitle() {
        return R.string.title_info_page;
    }
}
