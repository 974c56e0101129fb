package ui;

import app.belrario.ui.LandMapFragment;

import kr.co.priralix.belrario.R;
import kr.co.priralix.belrario.SecretConstants;

/**
 * Shows the search page of the app's site, as LandMapFragment shows the land map: loaded on the first show, with the
 * bridge's gotoMap and reload.
 */
public class SearchPageFragment extends LandMapFragment {
    @Override
    protected String pageUrl() {
        return SecretConstants.secret30;
    }

    @Override
    protected int pageTitle() {
        return R.string.title_search_page;
    }
}
