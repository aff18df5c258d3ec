/*
 * Shows the license and finishes with a result code that tells the caller what the user chose. The
 * boolean extra "sal", true when absent, selects first-run mode with the agree and disagree button
 * row, or a mode with only a close button. Agree returns 2 and quit returns 1. Close and back
 * return RESULT_CANCELED, and each button handler logs an event before finishing. The action bar
 * shows only a custom wizard title view.
 */
package soltalio.organizer.activity.license;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import soltalio.organizer.R;

import app.log.ErrorLogger;
import app.base.BaseActivity;
import app.util2.ViewUtils;

public class LicenseActivity extends BaseActivity
{
    LinearLayout buttonContainer;

    Button disagreeButton;
    Button agreeButton;
    Button closeButton;

    boolean isFirstRun;

    @Override
    protected int getScreenName()
    {
        return 2;
    }

    public void onAcceptButtonClick(View view)
    {
        ErrorLogger.logEvent(15);

        // Result code 2 means the license was accepted.
        setResult(2, new Intent());
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as cancel, not as declining.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void onCloseButtonClick(View view)
    {
        ErrorLogger.logEvent(16);

        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        isFirstRun = getIntent().getBooleanExtra("sal", true);
        setContentView(R.layout.activity_license);

        buttonContainer = (LinearLayout)findViewById(R.id.al_button_container);
        // The agree and disagree buttons appear only on first run, and the close button only
        // otherwise.
        buttonContainer.setVisibility(isFirstRun ? View.VISIBLE: View.GONE);

        disagreeButton = (Button)findViewById(R.id.al_disagree_button);
        agreeButton = (Button)findViewById(R.id.al_agree_button);

        closeButton = (Button)findViewById(R.id.al_close_button);
        closeButton.setVisibility(isFirstRun ? View.GONE: View.VISIBLE);

        // One pressed-state drawable built from the palette colors is applied to all three
        // buttons.
        final StateListDrawable drawable = ViewUtils.createPressedDrawable(this, R.drawable.background_round_4, colorPalette.primaryColor, colorPalette.pressedColor);

        ViewUtils.applyBackground(agreeButton, drawable);
        ViewUtils.applyBackground(disagreeButton, drawable);
        ViewUtils.applyBackground(closeButton, drawable);

        ActionBar bar = getSupportActionBar();

        if (bar != null)
        {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.action_bar_wizard, null);

            // Only the custom view flag is set, so the default title and home items are turned
            // off.
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(titleView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final boolean result;
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
            finish();
            ErrorLogger.logEvent(17);

            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onQuitButtonClick(View view)
    {
        ErrorLogger.logEvent(14);

        // Result code 1 means the user declined the license.
        setResult(1, new Intent());
        finish();
    }
}
