/*
 * Shows a house ad whose view is set up by the main activity's IAdHelper and reports a screen view
 * on each resume. The install button opens the helper's store URI with an ACTION_VIEW intent.
 */
package com.weltadex.common.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.weltadex.common.GAManager;

public class DefaultAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAdHelper adHelper = (IAdHelper) AdManager.getMainActivity();
        adHelper.setDefaultAdView(this);
    }


    public void closeActivity(View v)
    {
        finish();
    }

    /**
     * If no app can handle the URI, the click is ignored silently; the Toast appears only after
     * the store was launched.
     */
    public void onBtnInstallClick(View view) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        IAdHelper adHelper = (IAdHelper) AdManager.getMainActivity();
        Uri uri = Uri.parse(adHelper.getDefaultAdAppStoreURI());
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            return;
        }
        Toast.makeText(this, "Installing FreeVPN", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        GAManager.reportScreenView("Default Ad");
    }
}
