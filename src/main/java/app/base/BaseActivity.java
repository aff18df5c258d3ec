/*
 * Shared base for the app's activities that use an action bar. onCreate takes the shared services
 * from the Organizer application and applies the current theme, status bar colour and recents task
 * description. Each lifecycle callback then records a number in activityState that other methods
 * check. While resumed, the activity listens to the billing manager and may show a
 * subscription-ended dialog. It also follows a promo-code network task and reports the outcome
 * when that task finishes. It adds slide transitions to starts, finishes and back presses, sends
 * wizard results to the promo dialog or the billing screen, and tracks menu ids so subclasses
 * rebuild menus only when they change.
 */
package app.base;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.activity.billing.BillingActivity;
import soltalio.organizer.activity.wizard.WizardActivity;
import soltalio.organizer.application.Organizer;

import notification.NotificationScheduler;

import app.log.ErrorLogger;

import org.json.JSONException;

import app.util2.StringUtils;
import app.util2.EditTexts;

import dialog.DialogHelper;

import app.observer.SimpleTextWatcher;

import billing.BillingManager;

import app.server.NetworkTask;
import app.server.CheckPromoCodeTask;

import theme.ThemeColors;
import theme.Colors;

import app.settings.SettingsManager;

import app.store.Database;

import app.time.Clock;

import app.format.DateFormatter;

import app.dispatch.TaskDispatcher;

import app.locale.LocaleProvider;

import app.timezone.DefaultZones;

public abstract class BaseActivity extends AppCompatActivity implements BillingManager.StateListener, NetworkTask.TaskListener
{
  /**
   * Menu id the options menu was last built for, stored by onCreateOptionsMenu and compared in
   * refreshMenuIfChanged.
   */
  int menuState;
  /**
   * Last value copied from getMenuFlagsId by updateTitle, compared in refreshMenuFlagsIfChanged.
   */
  int secondaryMenuFlags;
  /**
   * When true, onBackPressed plays the same slide-back animation as finishWithTransition.
   */
  protected boolean animateBack;
  protected SettingsManager settings;
  protected Database database;
  protected Colors themeManager;
  protected ThemeColors colorPalette;
  protected TaskDispatcher taskManager;
  protected DateFormatter dateFormats;
  protected Clock clock;
  protected NotificationScheduler notifier;
  protected BillingManager billingManager;
  /**
   * Lifecycle marker: 0 before onCreate, then 1 onCreate, 2 onStart, 3 onResume, 4 onPause, 5
   * onStop, 6 onDestroy.
   */
  int activityState = 0;
  /**
   * Promo task whose result this activity will report; set by onStart or onTaskStarted, cleared
   * when that task finishes.
   */
  CheckPromoCodeTask pendingPromo;

  /**
   * The animation call follows finish() so it replaces the default exit transition.
   */
  public void finishWithTransition(boolean animate) {
      this.finish();
      if(animate) {
          this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
  }

  /**
   * Subclasses return the id of their current flags; the default 0 equals the field's initial
   * value, so nothing refreshes unless this is overridden.
   */
  protected int getMenuFlagsId() {
      return 0;
  }

  /**
   * Same pattern as getMenuFlagsId, but for the options menu; 0 by default.
   */
  protected int getMenuStateId() {
      return 0;
  }

  public int getActivityState() {
      return this.activityState;
  }

  @Override
  public void onAvailabilityChanged(BillingManager manager, boolean available) {
      // Every availability change goes through showSubscriptionDialog, which decides for itself
      // whether to show anything.
      this.showSubscriptionDialog();
  }

  protected abstract int getScreenName();

  /**
   * True from onStart until onStop, that is states 2, 3 and 4, so a paused but visible activity
   * counts.
   */
  public boolean isActiveState() {
      int state = this.activityState;
      return state == 2 || state == 3 || state == 4;
  }

  public boolean isForeground() {
      // Only between onResume and onPause.
      return this.activityState == 3;
  }

  @Override
  public void onStateChanged(BillingManager manager, int oldState, int newState) {
  }

  protected void openBillingActivity() {
      this.startActivityWithTransition(BillingActivity.createIntent(this));
  }

  protected void openWizard(int step) {
      Intent intent = new Intent(this, WizardActivity.class);
      // The step goes in extra "a", the same key onActivityResult reads back for request code 100.
      intent.putExtra("a", step);
      this.startActivityForResult(intent, 100);
  }

  public void resetMenuFlags() {
      this.setMenuFlags(0);
  }

  public void resetMenuState() {
      this.setMenuState(0);
  }

  protected void setMenuState(int state) {
      this.menuState = state;
  }

  public void setMenuFlags(int flags) {
      this.secondaryMenuFlags = flags;
  }

  @Override
  public void onTaskFinished(NetworkTask task) {
      // Only the tracked promo task is handled; other tasks leave pendingPromo untouched.
      if(task == this.pendingPromo) {
          // When the activity is not started, nothing is shown, but pendingPromo is still cleared
          // below, so this result is never reported later.
          if(this.isActiveState()) {
              CheckPromoCodeTask promoTask = (CheckPromoCodeTask) task;
              if(promoTask.isFinished()) {
                  boolean inRange = false;
                  // inRange is true only when both values are present and today lies between them
                  // inclusive: discount 100, limit 130, today 120 gives true; a JSONException is
                  // logged and leaves it false.
                  int currentDay = this.clock.today();
                  try {
                      Integer discount = promoTask.getDiscount();
                      Integer limit = promoTask.getLimit();
                      if(discount != null && limit != null && currentDay >= discount && currentDay <= limit) {
                          inRange = true;
                      }
                  }
                  catch(JSONException e) {
                      ErrorLogger.logError(e, 697);
                  }

                  // Success needs a licence plus a stored title equal to the task's code.
                  // Otherwise an out-of-range result shows the not-activated snackbar, and an
                  // in-range one shows error "2-108".
                  if(this.billingManager.isLicensed() && StringUtils.equalStrings(this.settings.getScheduleTitle(), promoTask.getPromoCode())) {
                      // 1 is Toast.LENGTH_LONG.
                      Toast.makeText(this, R.string.text_promo_code_activated, 1).show();
                  }
                  else if(!inRange) {
                      View content = this.findViewById(android.R.id.content);
                      if(content != null) {
                          DialogHelper.showSnackbar(content, this.getString(R.string.text_promo_code_not_activated), this.getString(R.string.action_ok), new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                              }
                          });
                      }
                  }
                  else {
                      DialogHelper.showErrorCode("2-108", this);
                  }
              }
              else {
                  // Unfinished task: show its own error text, falling back to the generic
                  // unknown-error string when describeError returns null.
                  View content = this.findViewById(android.R.id.content);
                  if(content != null) {
                      String error = promoTask.describeError(this);
                      DialogHelper.showSnackbar(content, (error != null ? error : this.getString(R.string.text_error_unknown_error)), this.getString(R.string.action_ok), new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                          }
                      });
                  }
              }
          }

          // Cleared whether or not anything was shown, so onStart can attach to a new task later.
          this.pendingPromo = null;
      }
  }

  @Override
  public void onTaskStarted(NetworkTask task) {
      // The cast relies on every task of type 12 being a CheckPromoCodeTask, the same id onStart
      // looks up; only tasks with promo enabled are tracked.
      if(task.getType() == 12) {
          CheckPromoCodeTask promoTask = (CheckPromoCodeTask) task;
          if(promoTask.isPromoEnabled()) {
              this.pendingPromo = promoTask;
          }
      }
  }

  // Flag 16 is FLAG_NOT_TOUCHABLE: clearing it lets the window receive touches again.
  protected void setDitherEnabled(boolean enabled) {
      if(enabled) {
          this.getWindow().clearFlags(16);
      }
      else {
          // While disabled, the window ignores every touch until this is called with true.
          this.getWindow().setFlags(16, 16);
      }
  }

  protected void setToolbarBackIcon() {
      Drawable icon;
      // If the first back-arrow lookup throws, the older resource is used; either icon is tinted
      // with the theme's icon colour.
      try {
          icon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
      }
      catch(Exception e) {
          icon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
      }

      icon.setColorFilter(Colors.getIconColor(this), PorterDuff.Mode.SRC_ATOP);
      ActionBar actionBar = this.getSupportActionBar();
      // Without a support action bar the tinted icon goes unused.
      if(actionBar != null) {
          actionBar.setHomeAsUpIndicator(icon);
      }
  }

  /**
   * The builder gets null listeners; the real wiring happens in onShow, because the positive
   * button and the dialog's inner views exist only once the dialog is shown.
   */
  void showPromoCodeDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.title_promo_code);
      builder.setPositiveButton(R.string.action_apply, null);
      builder.setNegativeButton(R.string.action_cancel, null);
      final AlertDialog dialog = builder.create();
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialogInterface) {
              final EditText codeEdit = (EditText) dialog.findViewById(R.id.dpc_edit_text);
              final CheckBox licenceCheckBox = (CheckBox) dialog.findViewById(R.id.dpc_licence_check_box);
              // -1 is the positive button
              final Button applyButton = dialog.getButton(-1);
              EditTexts.focusWithKeyboardOptionalEnd(codeEdit, true);
              codeEdit.addTextChangedListener(new SimpleTextWatcher() {
                  @Override
                  public void onTextChanged(CharSequence text, int start, int before, int count) {
                      // Apply is enabled only with the licence box checked and a non-empty code;
                      // the same test runs on each text change, each box click and once at show
                      // time.
                      applyButton.setEnabled((licenceCheckBox.isChecked()) && (codeEdit.getText().length() > 0));
                  }
              });
              // Lets links inside the checkbox label be tapped.
              licenceCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
              licenceCheckBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      applyButton.setEnabled((licenceCheckBox.isChecked()) && (codeEdit.getText().length() > 0));
                  }
              });
              applyButton.setEnabled((licenceCheckBox.isChecked()) && (codeEdit.getText().length() > 0));
              applyButton.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // Replacing the button's click listener takes over the default handling, so
                      // the dialog is dismissed here before the code is checked.
                      dialog.dismiss();
                      String code = codeEdit.getText().toString();
                      // A code that verifyLicense rejects shows error "2-107"; an empty code does
                      // nothing.
                      if((code != null) && (!code.isEmpty()) && (!BaseActivity.this.billingManager.verifyLicense(code, true, BaseActivity.this))) {
                          DialogHelper.showErrorCode("2-107", BaseActivity.this);
                      }
                  }
              });
          }
      });
      View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_promo_code, null);
      // The field is filled on the inflated view before setView, so it already holds the stored
      // title when onShow evaluates the Apply button.
      TextView codeView = (EditText) dialogView.findViewById(R.id.dpc_edit_text);
      // The stored title is prefilled only while today is not past getMaxWidth, and a null bound
      // skips it: today 120 with bound 125 fills it, with bound 119 it doesn't.
      if(this.settings.getScheduleTitle() != null) {
          int currentDay = this.clock.today();
          Integer maxDay = this.settings.getMaxWidth();
          if((maxDay != null) && (currentDay <= maxDay)) {
              codeView.setText(this.settings.getScheduleTitle());
          }
      }

      // Back and outside touches do nothing; only the dialog's buttons close it.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      dialog.setView(dialogView);
      dialog.show();
  }

  public void startActivityWithTransition(Intent intent) {
      this.startActivity(intent);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void startActivityForResultWithTransition(Intent intent, int requestCode) {
      this.startActivityForResult(intent, requestCode);
      this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  void showSubscriptionDialog() {
      // Requires state 3, so a call made while not resumed shows nothing; the prompt flag is
      // cleared before the dialog is built.
      if((this.billingManager.isOnboarded()) && (this.activityState == 3)) {
          this.billingManager.setPromptFlag(false);
          // BillingActivity itself gets a plain message; any other activity gets a buy prompt
          // whose Buy action opens BillingActivity.
          Dialog dialog = this instanceof BillingActivity ? DialogHelper.createMessageDialog(1, this, R.string.text_subscription_finished, R.string.action_ok, null) : DialogHelper.createDialog(43, this, R.string.text_subscription_finished_could_you_buy_it_question, R.string.action_cancel, null, 0, null, R.string.action_buy, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                  BaseActivity.this.openBillingActivity();
              }
          });
          dialog.setCancelable(false);
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
      }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only wizard results are handled (request 100, RESULT_OK is -1). Extra "a" 7 opens the
      // promo dialog unless already licensed, 8 opens billing unless already subscribed, and any
      // other value does nothing.
      if(requestCode == 100) {
          if((resultCode == -1) && (data != null)) {
              switch(data.getIntExtra("a", 0)) {
                  case 7: {
                      if(this.billingManager.isLicensed()) {
                          return;
                      }

                      this.showPromoCodeDialog();
                      return;
                  }
                  case 8: {
                      if(this.billingManager.isSubscribed()) {
                          return;
                      }

                      this.openBillingActivity();
                      return;
                  }
              }
          }
      }
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
      if(this.animateBack) {
          this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Services are fetched first because the palette below comes from the colours service.
      Context applicationContext = this.getApplicationContext();
      this.settings = Organizer.getSettings(applicationContext);
      this.database = Organizer.getDatabase(applicationContext);
      this.themeManager = Organizer.getColors(applicationContext);
      this.billingManager = Organizer.getBillingManager(applicationContext);
      this.clock = Organizer.getClock(applicationContext);
      this.dateFormats = Organizer.getDateFormatter(applicationContext);
      this.notifier = Organizer.getNotificationController(applicationContext);
      this.taskManager = Organizer.getExportManager(applicationContext);
      this.activityState = 1;
      this.colorPalette = this.themeManager.getTheme();
      // The theme is set before subclasses inflate their layouts after super.onCreate; views
      // inflated earlier would keep the manifest theme.
      this.setTheme(this.colorPalette.themeResource);
      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(true);
      }

      Window window = this.getWindow();
      if((window != null) && (Build.VERSION.SDK_INT >= 21)) {
          // Draw the system bar backgrounds and drop translucent status
          window.addFlags(-2147483648);
          window.clearFlags(67108864);
          window.setStatusBarColor(this.colorPalette.statusBarColor);
      }

      if(Build.VERSION.SDK_INT >= 21) {
          Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_app);
          // The recents entry shows the app name and icon on the theme's primary colour.
          this.setTaskDescription(new ActivityManager.TaskDescription(this.getString(R.string.app_name), icon, this.colorPalette.primaryColor));
          icon.recycle();
      }

      this.billingManager.updateEnabled();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // The id stored here is what refreshMenuIfChanged compares against later.
      this.setMenuState(this.getMenuStateId());
      return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      this.activityState = 6;
      // The billing listener is removed in onPause, onStop and onDestroy but added only in
      // onResume, so callbacks arrive only while resumed.
      this.billingManager.removeStateListener(this);
  }

  @Override
  protected void onPause() {
      super.onPause();
      ErrorLogger.logScreenExit(this.getScreenName());
      this.activityState = 4;
      this.billingManager.removeStateListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      this.setToolbarBackIcon();
  }

  @Override
  protected void onRestart() {
      super.onRestart();
      // If the theme variant changed while stopped, a fresh instance of the same class is started
      // so the new theme applies from onCreate.
      if(this.colorPalette.themeVariant != this.themeManager.getCurrentVariant()) {
          this.finish();
          this.startActivity(new Intent(this, this.getClass()));
      }
  }

  @Override
  protected void onResume() {
      super.onResume();
      ErrorLogger.logScreenEnter(this.getScreenName());
      // State 3 is set first so the foreground check in showSubscriptionDialog passes; the
      // listener is added afterwards for later availability changes.
      this.activityState = 3;
      this.showSubscriptionDialog();
      this.billingManager.addStateListener(this);
      this.billingManager.showOutOfDateDialog(this);
  }

  @Override
  protected void onStart() {
      super.onStart();
      this.activityState = 2;
      LocaleProvider.refreshLocale();
      DefaultZones.refreshZones();
      // Reattaches to a running promo task (id 12) from the task dispatcher when nothing is
      // tracked yet, for example after the activity was recreated.
      if(this.pendingPromo == null) {
          CheckPromoCodeTask promoTask = (CheckPromoCodeTask) this.taskManager.findTaskById(12);
          if((promoTask != null) && (promoTask.isPromoEnabled())) {
              this.pendingPromo = promoTask;
              promoTask.addListener(this);
          }
      }
  }

  @Override
  protected void onStop() {
      super.onStop();
      this.activityState = 5;
      this.billingManager.removeStateListener(this);
  }

  protected void refreshMenuFlagsIfChanged() {
      // On a mismatch, updateTitle stores the new id, and subclasses can override it to redraw as
      // well.
      if(this.getMenuFlagsId() != this.secondaryMenuFlags) {
          this.updateTitle();
      }
  }

  protected void refreshMenuIfChanged() {
      if(this.getMenuStateId() != this.menuState) {
          this.refreshOptionsMenu();
      }
  }

  protected void refreshOptionsMenu() {
      // Invalidating leads back to onCreateOptionsMenu, which records the new menu id.
      this.invalidateOptionsMenu();
  }

  protected void updateTitle() {
      this.setMenuFlags(this.getMenuFlagsId());
  }
}
