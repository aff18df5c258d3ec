/*
 * Lighter base activity without the menu, promo or transition handling. onCreate takes settings,
 * database, colours and the billing manager from the Organizer application, applies the theme's
 * no-action-bar variant with its status bar colour and recents description, then refreshes
 * billing. Screen enter and exit are logged in onStart and onStop using the subclass's
 * getScreenId. On restart it recreates itself if the theme variant changed.
 */
package app.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.log.ErrorLogger;

import app.settings.SettingsManager;
import app.store.Database;
import theme.Colors;
import theme.ThemeColors;
import billing.BillingManager;

public abstract class BaseThemedActivity extends AppCompatActivity
{
  protected SettingsManager settings;
  protected Database accountManager;
  protected Colors themeManager;
  protected BillingManager billingManager;
  protected ThemeColors theme;

  protected abstract int getScreenId();

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Context applicationContext = this.getApplicationContext();
      this.settings = Organizer.getSettings(applicationContext);
      this.accountManager = Organizer.getDatabase(applicationContext);
      this.themeManager = Organizer.getColors(applicationContext);
      this.billingManager = Organizer.getBillingManager(applicationContext);
      this.theme = this.themeManager.getTheme();
      // Unlike BaseActivity, the no-action-bar theme resource is used here.
      this.setTheme(this.theme.themeResourceNoActionBar);
      Window window = this.getWindow();
      if((window != null) && (Build.VERSION.SDK_INT >= 21)) {
          // Draw the system bar backgrounds and drop translucent status
          window.addFlags(-2147483648);
          window.clearFlags(67108864);
          window.setStatusBarColor(this.theme.statusBarColor);
      }

      if(Build.VERSION.SDK_INT >= 21) {
          Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_app);
          this.setTaskDescription(new ActivityManager.TaskDescription(this.getString(R.string.app_name), icon, this.theme.primaryColor));
          icon.recycle();
      }

      this.billingManager.updateEnabled();
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
  }

  @Override
  protected void onPause() {
      super.onPause();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onRestart() {
      super.onRestart();
      if(this.theme.themeVariant != this.themeManager.getCurrentVariant()) {
          this.finish();
          // Copying getIntent() carries the original action and extras over to the recreated
          // activity.
          this.startActivity(new Intent(this.getIntent()));
      }
  }

  @Override
  protected void onResume() {
      super.onResume();
  }

  @Override
  protected void onStart() {
      super.onStart();
      // Logging in onStart and onStop counts a screen as visible for as long as it is started, not
      // only while it is resumed.
      ErrorLogger.logScreenEnter(this.getScreenId());
  }

  @Override
  protected void onStop() {
      super.onStop();
      ErrorLogger.logScreenExit(this.getScreenId());
  }
}
