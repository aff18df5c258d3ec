/*
 * Gives every dialog fragment the application's settings, database and billing manager, read from
 * the Organizer getters in onAttach. The fields stay null until then, so subclasses may use them
 * from onCreate or onCreateDialog on, but not before attach.
 */
package app.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import soltalio.organizer.application.Organizer;

import app.settings.SettingsManager;
import app.store.Database;

import billing.BillingManager;

/**
 * Base for the app's dialog fragments. It picks up the settings, the database and the billing
 * manager when attached, so subclasses can use them while the dialog is built.
 */
public abstract class BaseDialogFragment extends DialogFragment
{
  protected SettingsManager session;
  protected Database categoryRepository;
  protected BillingManager license;

  /**
   * Whether the dialog fragment is added and its view exists, so views may be touched.
   */
  public boolean isViewAttached() {
      // False before the fragment is added and while its view is destroyed, so async results that
      // arrive then must not touch views.
      return this.isAdded() && this.getView() != null;
  }

  @Override
  public void onAttach(Context context) {
      super.onAttach(context);
      // The getters get the application context, not the activity's.
      Context applicationContext = context.getApplicationContext();
      this.session = Organizer.getSettings(applicationContext);
      this.categoryRepository = Organizer.getDatabase(applicationContext);
      this.license = Organizer.getBillingManager(applicationContext);
  }
}
