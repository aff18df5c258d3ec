/*
 * Fills every fragment with the application singletons in onAttach: settings, database, clock,
 * date formatter, billing manager and colors. The fields stay null until attach, so they may be
 * used from onCreate on. It also offers view helpers that check for a view first, so callers may
 * use them at any point of the life cycle without a null check.
 */
package app.base;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import soltalio.organizer.application.Organizer;

import app.format.DateFormatter;
import app.settings.SettingsManager;
import app.store.Database;
import app.time.Clock;

import billing.BillingManager;

import theme.Colors;
import theme.ThemeColors;

/**
 * Base for the app's fragments. It picks up the application singletons when attached, the same
 * ones BaseActivity holds, so subclasses can use them from onCreate on.
 */
public abstract class BaseFragment extends Fragment
{
  protected SettingsManager preferences;
  protected Database dataStore;
  protected Clock dateHelper;
  protected DateFormatter dateFormatter;
  protected BillingManager entitlements;
  protected Colors themeManager;
  protected ThemeColors theme;

  /**
   * Whether the fragment is added and its view exists, so views may be touched. Callers that get
   * false only store the new state; onStart or onResume applies it later.
   */
  public boolean isViewAttached() {
      return this.isAdded() && this.getView() != null;
  }

  /**
   * Shows or hides the fragment's view, one of View.VISIBLE, View.INVISIBLE or View.GONE. Does
   * nothing while the fragment has no view.
   */
  public void setViewVisibility(int visibility) {
      View view = this.getView();
      if (view != null) {
          view.setVisibility(visibility);
      }
  }

  /**
   * The visibility of the fragment's view, View.GONE when there is no view.
   */
  public int getViewVisibility() {
      View view = this.getView();
      // A fragment without a view reads as GONE, so callers treat it as hidden.
      return view != null ? view.getVisibility() : View.GONE;
  }

  @Override
  public void onAttach(Context context) {
      super.onAttach(context);
      // The singleton getters get the application context, not the activity's.
      Context applicationContext = context.getApplicationContext();
      this.preferences = Organizer.getSettings(applicationContext);
      this.dataStore = Organizer.getDatabase(applicationContext);
      this.dateHelper = Organizer.getClock(applicationContext);
      this.dateFormatter = Organizer.getDateFormatter(applicationContext);
      this.entitlements = Organizer.getBillingManager(applicationContext);
      this.themeManager = Organizer.getColors(applicationContext);
      // theme holds the object getTheme returned at attach. A theme chosen later reaches this
      // fragment only on its next attach.
      this.theme = this.themeManager.getTheme();
  }
}
