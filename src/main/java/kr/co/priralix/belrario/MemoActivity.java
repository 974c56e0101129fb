/*
 * Edits a free-text memo attached to one parcel and stores it in the "memos" SharedPreferences
 * file, keyed by the PNU extra. onCreate fills the field with any stored memo and titles the
 * screen with the TITLE extra. The toolbar's home item saves the memo and returns the PNU and text
 * with result code 1. An empty memo removes the key, so no entry is kept for blank text.
 */
package kr.co.priralix.belrario;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

public class MemoActivity extends AdBaseActivity
{

    private String pnu;
    private String memo;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_memo);
        this.applyStatusBar(this.getWindow(), findViewById(R.id.toolbar), this.getColor(R.color.toolbar));

        // The banner is set up only while the app-wide flag says no ad has been loaded yet.
        if (!GlobalApplication.getAdLoaded()) {
            this.initBanner(this.getString(R.string.ad_banner_key));
            this.enableAd();
        }

        final String juso = this.getIntent().getStringExtra("TITLE");
        this.pnu = this.getIntent().getStringExtra("PNU");
        SharedPreferences p = this.getApplicationContext().getSharedPreferences("memos", MODE_PRIVATE);
        final String m = p.getString(this.pnu, null);

        // A missing or empty stored memo leaves the field as the layout defines it.
        if (m != null && !m.isEmpty())
            ((EditText) this.findViewById(R.id.memo)).setText(m);

        this.setTitle("메모: " + juso);
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();
        EditText memo = this.findViewById(R.id.memo);
        memo.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The memo is saved and the result is set only for the home item; the base class then
        // still handles the item.
        if (item.getItemId() == android.R.id.home) {
            this.saveMemo();
            Intent data = new Intent();
            data.putExtra("PNU", this.pnu);
            data.putExtra("MEMO", this.memo);
            // Result code 1 carries the PNU and the exact saved text, which is empty when the memo
            // was removed, so the caller can update its own copy.
            this.setResult(1, data);
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveMemo ()
    {
        EditText field = this.findViewById(R.id.memo);
        memo = field.getText().toString();
        SharedPreferences p = this.getApplicationContext().getSharedPreferences("memos", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();

        // Removing the key instead of storing "" means that the next load finds null and leaves
        // the field untouched.
        if (memo.isEmpty())
            e.remove(this.pnu);
        else
            e.putString(this.pnu, this.memo);

        // apply() writes in the background, so the result is returned without waiting for the disk
        // write.
        e.apply();
    }

}
