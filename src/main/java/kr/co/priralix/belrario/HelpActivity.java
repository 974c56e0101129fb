/*
 * Help screen that loads a help page in the inherited WebView, adding the intent's CODE extra as a
 * query parameter when one is present. The options menu is inflated from the main menu. Choosing
 * the about item shows a dialog with the service name and build details. onPrepareOptionsMenu
 * hides that item every time the menu is prepared and returns true, so the rest of the menu still
 * shows.
 */
package kr.co.priralix.belrario;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class HelpActivity extends WebActivity {
    @Override
    protected void loadStartUrl() {
        var intent = getIntent();
        var startURL = intent.getStringExtra("CODE");

        // A CODE of "faq" loads HELP_URL followed by "?code=faq"; without a CODE the plain URL
        // loads.
        if (startURL != null) {
            webView.loadUrl(String.format("%s?code=%s", SecretConstants.HELP_URL, startURL));
        }
        else {
            webView.loadUrl(SecretConstants.HELP_URL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The confirm handler does nothing; the positive button only closes the dialog.
     */
    private static void onDialogConfirm(DialogInterface dialog, int which) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks.
        int itemId = item.getItemId();

        if (itemId == R.id.action_about) {
            var builder = new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert);
            builder.setTitle(R.string.action_about);
            // GlobalApplication.serviceName fills the URL line, and it can be changed through that
            // static field.
            builder.setMessage(String.format("URL: %s\nVERSION: %s(%s)\nBUILD: %s", GlobalApplication.serviceName, "4.3.9", 239, "release"));
            builder.setPositiveButton(R.string.dlgOk, HelpActivity::onDialogConfirm);
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the about item stays hidden even after the menu
        // is inflated.
        menu.findItem(R.id.action_about).setVisible(false);
        return true;
    }
}
