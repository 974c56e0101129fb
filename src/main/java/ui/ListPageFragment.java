package ui;

import app.belrario.ui.LandMapFragment;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

/**
 * Shows the list page of the app's site, as LandMapFragment shows the land map: loaded on the first show, with the
 * bridge's gotoMap and reload.
 */
public class ListPageFragment extends LandMapFragment {
    @Override
    protected String pageUrl() {
        return SecretConstants.secret28;
    }

    @Override
    protected int pageTitle() {
        return R.string.title_list_page;
    }
}
