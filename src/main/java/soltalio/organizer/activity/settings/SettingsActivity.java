/*
 * Shows the app's main settings list and handles taps on it. buildItems refills the shared items
 * list that SettingsAdapter renders, and updateItemValues rebuilds that list and copies current
 * settings and license values into the rows; updateIfChanged runs this only when forced or when
 * the settings revision differs from lastRevision. Clicks are routed by row viewType and a per-row
 * key to applySwitchChange, to dialogs or to other settings screens. A target type and id from the
 * launching intent can highlight one switch until that switch is changed, or open the theme dialog
 * on resume. A running account-deletion task is tracked in deleteRequest and shows a waiting
 * overlay until it finishes.
 */
package soltalio.organizer.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;
import billing.BillingManager;
import dialog.DialogHelper;
import app.events.EmptyEvent;
import app.log.ErrorLogger;
import app.events.RangeEvent;
import app.util2.ContextUtils;
import app.util2.HandlerUtils;
import app.menu.adapter.MenuAdapter;
import app.settings.SettingsManager;
import rating.RateAppPrompt;
import app.server.DeleteUserRequest;
import app.server.NetworkTask;
import app.settings.list.IconNameInfoItem;
import app.settings.list.IconNameValueInfoItem;
import app.settings.list.IconNameValueItem;
import app.settings.list.LimitedVersionItem;
import app.settings.list.SectionItem;
import app.settings.list.SeparatorItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SettingsItem;
import app.settings.list.SwitchItem;
import app.settings.list.ThemeItem;
import app.settings.list.WebItem;
import state.OneState;
import state.ZeroState;
import theme.Colors;
import app.ui.theme.ThemeDialogs;
import ui.ItemClickAdapter;
import adapters.UsageItemAdapter;
import app.util.DisplayUtils;
import app.util.HashUtils;

import soltalio.organizer.R;
import soltalio.organizer.activity.license.LicenseActivity;
import soltalio.organizer.activity.settings.about.AboutSettingsActivity;
import soltalio.organizer.activity.settings.backupRestore.BackupRestoreSettingsActivity;
import soltalio.organizer.activity.settings.content.DataSettingsActivity;
import soltalio.organizer.activity.settings.detailed.DetailedSettingsActivity;
import soltalio.organizer.activity.web.WebChangePasswordActivity;
import soltalio.organizer.activity.web.WebLoginActivity;
import soltalio.organizer.activity.web.WebRegistrationActivity;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends BaseActivity
		implements SettingsManager.SettingsListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Target types travel in intent extra "a"; only TARGET_TYPE_SWITCH also carries a switch id in
	 * extra "b".
	 */
	private static final int TARGET_TYPE_DEFAULT = 0;
	private static final int TARGET_TYPE_COLOR_THEME = 1;
	private static final int TARGET_TYPE_SWITCH = 2;

	public static Intent createIntent(Context context) {
		// Opens the screen with no extras, so no switch is highlighted and no dialog opens on
		// resume.
		return createIntentWithTarget(context, TARGET_TYPE_DEFAULT, -1);
	}

	public static Intent createIntentForType(Context context, int targetType) {
		return createIntentWithTarget(context, targetType, -1);
	}

	/**
	 * The default type adds no extras at all, and the id is stored only for the switch type and
	 * only when it is not -1. For example, (ctx, 2, 14) puts a=2 and b=14, while (ctx, 1, 5) puts
	 * only a=1.
	 */
	public static Intent createIntentWithTarget(Context context, int targetType, int targetId) {
		Intent intent = new Intent(context, SettingsActivity.class);
		if (targetType != TARGET_TYPE_DEFAULT) {
			intent.putExtra("a", targetType);
			if (targetType == TARGET_TYPE_SWITCH) {
				if (targetId != -1) {
					intent.putExtra("b", targetId);
				}
			}
		}
		return intent;
	}

	/**
	 * Settings revision recorded at the end of the last updateItemValues run; updateIfChanged
	 * compares against it to skip needless rebuilds.
	 */
	int lastRevision;

	/**
	 * Set from the intent in onCreate. The switch highlight persists until the matching switch is
	 * successfully changed, which resets targetType to default and targetId to -1.
	 */
	int targetType;
	int targetId;

	/**
	 * Cleared and refilled in place by buildItems instead of being replaced, and read by position
	 * in onItemClick and onItemLongClick.
	 */
	final ArrayList<SettingsItem> items = new ArrayList<>(20);

	/**
	 * The four license rows and themeItem are built once in onCreate; buildItems adds only one
	 * license row, chosen by license state, while every switch row is recreated on each rebuild.
	 */
	LimitedVersionItem limitedItem;
	IconNameInfoItem trialItem;
	IconNameValueItem subscriptionItem;
	IconNameValueInfoItem promoItem;
	SectionItem sectionItem;
	SwitchItem webItem;
	SwitchItem widgetItem;
	SwitchItem galleryItem;
	SwitchItem priorityItem;
	SwitchItem importanceItem;
	SwitchItem iterationsItem;
	SwitchItem notificationsItem;
	SwitchItem categoriesItem;
	SwitchItem filterItem;
	SwitchItem progressItem;
	SwitchItem effortsItem;
	SwitchItem achievementsItem;
	SwitchItem awardsItem;
	ThemeItem themeItem;

	SettingsAdapter adapter;
	RelativeLayout container;
	ListView listView;

	RelativeLayout waitingContainer;

	/**
	 * Non-null only while an account-deletion task is running; updateWaitingView shows the overlay
	 * exactly while it is set.
	 */
	DeleteUserRequest deleteRequest;

	@Override
	protected int getScreenName() {
		return 9;
	}

	void showAccountMenu() {
		// The signed-in menu opened here does not refresh the list on dismiss, unlike the
		// signed-out menu, which always does.
		if (settings.hasToken()) {
			showSignedInMenu(false);
		} else {
			showSignedOutMenu();
		}
	}

	/**
	 * Returns whether the setting was accepted. Key 12, the web row, writes no setting: it opens
	 * the account menu and counts as success. Any key not listed yields false. A false result
	 * always shows an error dialog, and with refreshValueOnError also redraws the list so the
	 * switch shows the unchanged item state again. Key 16 clears no highlight.
	 */
	boolean applySwitchChange(SwitchItem item, boolean newValue, boolean refreshValueOnError) {
		boolean result;
		// Changing the switch this screen was opened for clears its highlight
		switch (item.extraRes) {
			case 12: {
				ErrorLogger.logEvent(237, newValue ? 1 : 0);
				result = true;
				// The account menu replaces a real toggle, so result is fixed to true and no error
				// dialog appears.
				if (this.settings.hasToken()) {
					showSignedInMenu(true);
				} else {
					showSignedOutMenu();
				}
				break;
			}
			case 13: {
				ErrorLogger.logEvent(250, newValue ? 1 : 0);
				result = settings.setWidgetEnabled(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 14) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							widgetItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 14: {
				ErrorLogger.logEvent(252, newValue ? 1 : 0);
				result = settings.setVibrateOn(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 15) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							galleryItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 15: {
				ErrorLogger.logEvent(119, newValue ? 1 : 0);
				result = settings.setLoggingEnabled(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 2) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							priorityItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 16: {
				ErrorLogger.logEvent(240, newValue ? 1 : 0);
				result = settings.setAutoSync(newValue);
				break;
			}
			case 17: {
				ErrorLogger.logEvent(120, newValue ? 1 : 0);
				result = settings.setWifiOnly(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 9) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							iterationsItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 18: {
				ErrorLogger.logEvent(121, newValue ? 1 : 0);
				result = settings.setSaveOnExit(newValue);
				if (result) {
					// Only switching on reloads the widget settings and redraws the widgets;
					// switching off does neither.
					if (newValue) {
						Organizer.getWidgetSettings(this).refresh();
						Organizer.getWidgetSettings(this).updateWidgets();
					}
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 10) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							notificationsItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 19: {
				ErrorLogger.logEvent(127, newValue ? 1 : 0);
				result = settings.setDarkMode(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 8) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							categoriesItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 20: {
				ErrorLogger.logEvent(122, newValue ? 1 : 0);
				result = settings.setSoundOn(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						// Two target ids map to this one row, matching updateItemValues, which
						// highlights filterItem for id 3 or 4.
						if (targetId == 3
								|| targetId == 4) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							filterItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 21: {
				ErrorLogger.logEvent(123, newValue ? 1 : 0);
				result = settings.setCrashReporting(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 5) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							progressItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 22: {
				ErrorLogger.logEvent(124, newValue ? 1 : 0);
				result = settings.setAlertsOn(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						// As with filterItem, two target ids share the efforts row's highlight.
						if (targetId == 6
								|| targetId == 7) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							effortsItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 23: {
				ErrorLogger.logEvent(223, newValue ? 1 : 0);
				result = settings.setPrefetchEnabled(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 11) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							achievementsItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			case 24: {
				ErrorLogger.logEvent(126, newValue ? 1 : 0);
				result = settings.setCompactView(newValue);
				if (result) {
					if (targetType == TARGET_TYPE_SWITCH) {
						if (targetId == 12) {
							targetType = TARGET_TYPE_DEFAULT;
							targetId = -1;
							awardsItem.backgroundColor = null;
						}
					}
				}
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		if (!result) {
			// onItemClick passes false here and notifies the adapter itself only on success, so a
			// rejected tap redraws nothing.
			if (refreshValueOnError) {
				notifyAdapterChanged();
			}
		}
		if (!result) {
			DialogHelper.showErrorCode("4-6", this);
		}
		return result;
	}

	void showSignedInMenuAndRefresh() {
		showSignedInMenu(true);
	}

	/**
	 * Deletes the account: the token is hashed into a lowercase digest, and the request is queued
	 * only when token, digest and theme are all non-empty; each missing part shows its own error
	 * code instead.
	 */
	void submitAccount() {
		String token = settings.getToken();
		String signature = HashUtils.digestLowercase(token);
		if (token == null
				|| token.isEmpty()
				|| signature == null
				|| signature.isEmpty()) {
			DialogHelper.showErrorCode("2-98", this);
		} else {
			String theme = settings.getTheme();
			if (theme == null
					|| theme.isEmpty()) {
				DialogHelper.showErrorCode("2-99", this);
			} else {
				// This activity is passed as the listener, so onTaskStarted and onTaskFinished
				// receive the queued request.
				taskManager.queueTokenRequest(token, signature, theme, this);
			}
		}
	}

	@Override
	public void onTaskStarted(NetworkTask task) {
		super.onTaskStarted(task);
		// A started task of type 6 is taken as the deletion request and shows the waiting overlay
		// at once.
		if (task.getType() == 6) {
			deleteRequest = (DeleteUserRequest) task;
			updateWaitingView();
		}
	}

	void buildItems() {
		// Row order matters because click handlers index items by list position. The one
		// SeparatorItem instance is reused for every gap between groups.
		final ArrayList<SettingsItem> items = this.items;
		SeparatorItem separatorItem = new SeparatorItem();

		items.clear();
		// License states 0 to 3 each add their own row; any other state adds no license row.
		switch (billingManager.getLicenseState()) {
			case 0: {
				items.add(limitedItem);
				break;
			}
			case 1: {
				items.add(trialItem);
				break;
			}
			case 2: {
				items.add(subscriptionItem);
				break;
			}
			case 3: {
				items.add(promoItem);
				break;
			}
		}
		items.add(separatorItem);
		sectionItem = new SectionItem(R.string.title_features);
		items.add(sectionItem);
		webItem = new SwitchItem(
				R.drawable.ic_feature_web,
				R.string.title_web,
				0,
				settings.getToken(),
				R.drawable.ma_user,
				12);
		webItem.widthUnits = 0;
		// Only the web switch gets its checked state here; the other switches are set in
		// updateItemValues, which always calls this method first.
		webItem.checked = settings.hasToken();
		items.add(webItem);
		galleryItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_gallery,
				0,
				14);
		galleryItem.widthUnits = 0;
		items.add(galleryItem);
		priorityItem = new SwitchItem(
				R.drawable.ic_feature_priority,
				R.string.title_priorities,
				0,
				15);
		priorityItem.widthUnits = 0;
		items.add(priorityItem);
		importanceItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.action_importance,
				0,
				16);
		// The importance row is the only switch built with widthUnits 3; all others use 0.
		importanceItem.widthUnits = 3;
		items.add(importanceItem);
		iterationsItem = new SwitchItem(
				R.drawable.ic_feature_iteration,
				R.string.title_iterations,
				0,
				17);
		iterationsItem.widthUnits = 0;
		items.add(iterationsItem);
		widgetItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_widget,
				0,
				13);
		widgetItem.widthUnits = 0;
		items.add(widgetItem);
		notificationsItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.text_notifications,
				0,
				18);
		notificationsItem.widthUnits = 0;
		items.add(notificationsItem);
		categoriesItem = new SwitchItem(
				R.drawable.ic_feature_category,
				R.string.title_categories,
				0,
				19);
		categoriesItem.widthUnits = 0;
		items.add(categoriesItem);
		filterItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_filter_and_sort,
				0,
				20);
		filterItem.widthUnits = 0;
		items.add(filterItem);
		progressItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_progress,
				0,
				21);
		progressItem.widthUnits = 0;
		items.add(progressItem);
		effortsItem = new SwitchItem(
				R.drawable.ic_feature_efforts,
				R.string.title_efforts,
				0,
				22);
		effortsItem.widthUnits = 0;
		items.add(effortsItem);
		achievementsItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_achievements,
				0,
				23);
		achievementsItem.widthUnits = 0;
		items.add(achievementsItem);
		awardsItem = new SwitchItem(
				R.drawable.ic_empty,
				R.string.title_awards,
				0,
				24);
		awardsItem.widthUnits = 0;
		// The awards row closes the feature group, so it alone gets bottom padding before the
		// separator.
		awardsItem.paddingBottomUnits = 1;
		items.add(awardsItem);
		items.add(separatorItem);
		items.add(themeItem);
		items.add(separatorItem);
		// The final numbers 32 to 45 given to these rows are the keys onItemClick switches on for
		// them.
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_backup_restore,
						null,
						0,
						null,
						R.drawable.ic_action_right,
						1,
						0,
						32
				));
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_data,
						0,
						R.drawable.ic_action_right,
						33
				));
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_detailed_settings,
						null,
						0,
						null,
						R.drawable.ic_action_right,
						0,
						1,
						34
				));
		items.add(separatorItem);
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_about_app,
						null,
						0,
						null,
						R.drawable.ic_action_right,
						1,
						0,
						41
				));
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_legal_information,
						0,
						42
				));
		// The rate-app row is added only when the sort mode is neither 0 nor 1.
		if (settings.getSortMode() != 0 && settings.getSortMode() != 1) {
			items.add(
					new IconNameInfoItem(
							0,
							R.string.text_like_organizer,
							R.string.action_rate,
							43
					));
		}
		// The localization-help row appears only when the configured locale language is Polish,
		// Spanish, German or Turkish; a null configuration or locale skips it.
		Configuration configuration = getResources().getConfiguration();
		if (configuration != null) {
			Locale locale = configuration.locale;
			if (locale != null) {
				String lang = locale.getLanguage();
				if ("pl".equals(lang)
						|| "es".equals(lang)
						|| "de".equals(lang)
						|| "tr".equals(lang)) {
					items.add(
							new IconNameInfoItem(
									0,
									R.string.text_help_with_localization,
									0,
									44
							));
				}
			}
		}
		items.add(
				new IconNameInfoItem(
						0,
						R.string.title_contact_us,
						null,
						R.string.text_if_you_have_questions_or_comments,
						null,
						0,
						1,
						2,
						45
				));
	}

	@Override
	public void onBackPressed() {
		finishWithTransition(true);
	}

	void handleSwitchChange(SwitchItem item, int action, boolean newValue) {
		// The action argument is ignored. Passing true makes a rejected change redraw the list so
		// the switch does not keep showing the refused value.
		applySwitchChange(item, newValue, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		targetType = TARGET_TYPE_DEFAULT;
		targetId = -1;
		if (getIntent().hasExtra("a")) {
			targetType = getIntent().getIntExtra("a", TARGET_TYPE_DEFAULT);
			if (targetType == TARGET_TYPE_SWITCH) {
				targetId = getIntent().getIntExtra("b", -1);
			}
		}
		if (savedInstanceState != null) {
			targetType = savedInstanceState.getInt("a");
		}
		// These rows must exist before the first buildItems, which adds them, and before
		// updateItemValues, which writes their values.
		themeItem = new ThemeItem(0, R.string.title_color_theme, themeManager.getCurrentVariant(), 28);
		themeItem.paddingTopUnits = 1;
		themeItem.paddingBottomUnits = 1;
		limitedItem = new LimitedVersionItem();
		trialItem = new IconNameInfoItem(
				0,
				R.string.text_trial_period,
				R.string.text_remaining_days,
				2);
		subscriptionItem = new IconNameValueItem(
				0,
				R.string.title_subscription,
				0,
				3);
		promoItem = new IconNameValueInfoItem(
				0,
				R.string.title_promo_code,
				0,
				4);
		adapter = new SettingsAdapter(this, items);
		adapter.setCallback(new SettingsAdapter.Callback() {
			@Override
			public void onLimitedVersionClicked(LimitedVersionItem item) {
				showUsageDialog();
			}

			@Override
			public void onSwitchChanged(SwitchItem item, int action, boolean newValue) {
				handleSwitchChange(item, action, newValue);
			}

			// Turning the web row on opens the menu that fits the token state; turning it off
			// always opens the signed-in menu with a refresh on dismiss.
			@Override
			public void onWebChanged(WebItem item, int action, boolean newValue) {
				if (newValue) {
					showAccountMenu();
				} else {
					showSignedInMenuAndRefresh();
				}
			}
		});
		this.container = findViewById(R.id.as_container);
		ListView listView = this.listView = findViewById(R.id.as_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		Colors.styleList(listView);
		waitingContainer = findViewById(R.id.as_waiting_container);
		this.billingManager.refreshPurchasesIfStale();
		// deleteRequest is still null here, so the overlay starts hidden; onStart re-attaches to a
		// running deletion task if one exists.
		updateWaitingView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items; the home button is handled in
		// onOptionsItemSelected.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is also removed in onStop; removing it again here covers destruction
		// without a matching stop.
		this.settings.removeListener(this);
	}

	void sendIncorrectLocalizationEmail() {
		// The subject embeds the app version, or an empty string when it cannot be read.
		Organizer.sendEmailMessage(
				this,
				getString(
						R.string.support_email_subject_incorrect_localization,
						ContextUtils.getAppVersionOrEmpty(this)),
				getString(R.string.support_email_message_incorrect_localization)
		);
	}

	/**
	 * A row is offered only when no task of its kind is running: 4 for sign-in, 3 for
	 * registration. A missing row keeps its position at -1, which no click can match.
	 */
	void showSignedOutMenu() {
		// signUpPos holds the sign-in row's position. If a sign-in task is already running, only
		// the create row is added, so createPos is 0 and signUpPos stays -1.
		ArrayList fullMenu = new ArrayList<>(2);

		int signUpPos = -1, createPos = -1;
		NetworkTask loginRequest = taskManager.findTaskById(4);
		if (loginRequest == null) {
			fullMenu.add(new RangeEvent(0, R.string.action_sign_in));
			signUpPos = fullMenu.size() - 1;
		}
		NetworkTask registerRequest = taskManager.findTaskById(3);
		if (registerRequest == null) {
			fullMenu.add(new RangeEvent(R.drawable.ic_action_add, R.string.action_create_account));
			createPos = fullMenu.size() - 1;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_feature_web);
		builder.setTitle(R.string.title_web);
		final AlertDialog dialog = builder.create();
		MenuAdapter adapter = new MenuAdapter(this, fullMenu);
		View layout = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
		ListView listView = layout.findViewById(R.id.fcm_list_view);
		listView.setAdapter(adapter);
		final int signInPosition = signUpPos;
		final int createPosition = createPos;
		listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				dialog.dismiss();
				BaseActivity activity = SettingsActivity.this;
				Intent intent;
				if (position == createPosition) {
					intent = WebRegistrationActivity.createIntent(activity);
				} else if (position == signInPosition) {
					intent = WebLoginActivity.createIntent(activity);
				} else {
					return;
				}
				activity.startActivityWithTransition(intent);
			}
		}));
		// Dismissal forces a rebuild whether a row was picked or the dialog was cancelled, so the
		// web switch re-reads the token state.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshSettings(true);
			}
		});
		dialog.setView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The menu has sign-out at position 0, an empty spacer at 1 and delete at 2; tapping the
	 * spacer matches no branch and only dismisses.
	 */
	void showSignedInMenu(boolean refreshOnDismiss) {
		ArrayList signedInMenu = new ArrayList<>(3);

		signedInMenu.add(new RangeEvent(0, R.string.action_sign_out));
		int signOutPos = signedInMenu.size() - 1;

		signedInMenu.add(new EmptyEvent());

		signedInMenu.add(new RangeEvent(R.drawable.ic_action_delete_now, R.string.action_delete_account));
		int deletePos = signedInMenu.size() - 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_feature_web);
		builder.setTitle(R.string.title_web);
		final AlertDialog dialog = builder.create();
		MenuAdapter adapter = new MenuAdapter(this, signedInMenu);
		View layout = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
		ListView listView = layout.findViewById(R.id.fcm_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				dialog.dismiss();
				boolean refresh = false;
				if (position == -1) {
					startActivityWithTransition(WebChangePasswordActivity.createIntent(SettingsActivity.this));
				} else if (position == signOutPos) {
					// Sign-out refreshes the list only when taskManager.canSend() returns true.
					refresh = taskManager.canSend();
				} else if (position == deletePos) {
					confirmAccountDeletion();
				}
				if (refresh) {
					refreshSettings(true);
				}
			}
		}));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Callers opening this menu from a toggle pass true so the web switch is redrawn
				// from the real token state.
				if (refreshOnDismiss) {
					refreshSettings(true);
				}
			}
		});
		dialog.setView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void confirmAccountDeletion() {
		// Cancel only closes the dialog; the delete button runs submitAccount.
		AlertDialog dialog = DialogHelper.createDialog(
				58,
				this,
				R.string.text_delete_account_question,
				R.string.action_cancel,
				null,
				0,
				null,
				R.string.action_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						submitAccount();
					}
				});
		dialog.setIcon(R.drawable.ic_delete_red);
		dialog.show();
	}

	void showColorThemeDialog() {
		ThemeDialogs.ThemeSelectListener listener = new ThemeDialogs.ThemeSelectListener() {

			// Restarts with a plain intent, so any highlight target is dropped after a theme
			// change.
			private void restart() {
				finish();
				startActivity(SettingsActivity.createIntent(SettingsActivity.this));
			}

			@Override
			public void onThemeSelected(ThemeDialogs.DisableAction action, int index) {
				// On success the dialog's disable action runs first, and the restart is posted
				// with a short delay; a refused theme shows an error code and keeps the screen.
				if (themeManager.setTheme(index)) {
					action.run();
					HandlerUtils.postShortDelayed(() -> restart());
				} else {
					DialogHelper.showErrorCode("4-7", SettingsActivity.this);
				}
			}
		};

		AlertDialog dialog = ThemeDialogs.createThemeDialog(
				this,
				getString(R.string.title_color_theme),
				themeManager.getCurrentVariant(),
				listener
		);
		dialog.show();
	}

	/**
	 * Shows the schedule title as the message; it is reached by a long press on the promo row.
	 */
	void showPromoCodeDialog() {
		final AlertDialog dialog = DialogHelper.createMessageDialog(
				113,
				SettingsActivity.this,
				settings.getScheduleTitle(),
				R.string.action_ok,
				null
		);
		dialog.setTitle(R.string.title_promo_code);
		dialog.show();
	}

	@Override
	public void onItemClick(
			AdapterView parent, View view,
			int sectionIndex, long index) {
		// The clicked position indexes items directly, so it must match the order built in
		// buildItems. Handling dispatches on viewType first and then on the key stored in the row.
		SettingsItem item = items.get(sectionIndex);
		switch (item.viewType) {
			case 4: {
				int key = ((IconNameValueInfoItem) item).extraRes;
				switch (key) {
					case 4: {
						ErrorLogger.logEvent(277);
						openWizard(0);
						break;
					}
				}
				break;
			}
			case 3: {
				int key = ((IconNameValueItem) item).extraRes;
				switch (key) {
					case 3: {
						ErrorLogger.logEvent(110);
						int licenseState = billingManager.getLicenseState();
						// The order-number dialog is shown only for license state 2; "-" stands in
						// for a missing label.
						if (licenseState == 2) {
							String subscriptionId = this.settings.getLabel();
							if (subscriptionId == null) {
								subscriptionId = "-";
							}
							AlertDialog dialog = DialogHelper.createMessageDialog(
									32,
									SettingsActivity.this,
									getString(R.string.text_order_number_is, subscriptionId),
									R.string.action_ok,
									null
							);
							dialog.setTitle(R.string.title_subscription);
							dialog.show();
						}
						break;
					}
					case 11: {
						ErrorLogger.logEvent(108);
						Organizer.openHelpPage(this, "features");
						break;
					}
					case 28: {
						ErrorLogger.logEvent(109);
						showColorThemeDialog();
						break;
					}
				}
				break;
			}
			case 2: {
				// These rows are keyed by flags; key 44, localization help, logs no event before
				// sending its email.
				switch (((IconNameInfoItem) item).flags) {
					case 2: {
						ErrorLogger.logEvent(111);
						showUsageDialog();
						break;
					}
					case 32: {
						ErrorLogger.logEvent(114);
						startActivityWithTransition(new Intent(this, BackupRestoreSettingsActivity.class));
						break;
					}
					case 33: {
						ErrorLogger.logEvent(112);
						startActivityWithTransition(new Intent(this, DataSettingsActivity.class));
						break;
					}
					case 34: {
						ErrorLogger.logEvent(113);
						startActivityWithTransition(DetailedSettingsActivity.createIntent(this));
						break;
					}
					case 41: {
						ErrorLogger.logEvent(115);
						startActivityWithTransition(new Intent(this, AboutSettingsActivity.class));
						break;
					}
					case 42: {
						ErrorLogger.logEvent(116);
						openLicense();
						break;
					}
					case 43: {
						ErrorLogger.logEvent(117);
						RateAppPrompt.showRateDialog(
								this,
								this.settings,
								R.string.alert_message_thanks_and_rate_app,
								clock.today(),
								true
						);
						break;
					}
					case 44: {
						sendIncorrectLocalizationEmail();
						break;
					}
					case 45: {
						ErrorLogger.logEvent(118);
						Organizer.sendFeedback(this);
						break;
					}
				}
				break;
			}
			case 5: {
				// The theme row's key is read from previewRes, which onCreate set to 28.
				int key = ((ThemeItem) item).previewRes;
				switch (key) {
					case 28: {
						ErrorLogger.logEvent(109);
						showColorThemeDialog();
						break;
					}
				}
				break;
			}
			case 6: {
				SwitchItem switchItem = (SwitchItem) item;
				int key = switchItem.extraRes;
				switch (key) {
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24: {
						// Every switch key from 12 to 24 is toggled relative to the row's current
						// checked value; the adapter is notified only when the change was
						// accepted.
						if (applySwitchChange(switchItem, !switchItem.checked, false)) {
							notifyAdapterChanged();
						}
						break;
					}
				}
				break;
			}
			case 7: {
				// With a token present this menu refreshes the list on dismiss; without one the
				// signed-out menu refreshes on dismiss anyway.
				if (this.settings.hasToken()) {
					showSignedInMenuAndRefresh();
				} else {
					showAccountMenu();
				}
				break;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		boolean result = false;
		SettingsItem item = items.get(position);
		switch (item.viewType) {
			case 4: {
				int flags = ((IconNameValueInfoItem) item).extraRes;
				switch (flags) {
					case 4: {
						ErrorLogger.logEvent(14);
						Organizer.vibrate(this);
						showPromoCodeDialog();
						result = true;
						break;
					}
				}
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home action breaks out of the switch to finish the screen like the back button;
			// every other id is left to the superclass.
			case android.R.id.home: {
				break;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		finishWithTransition(true);
		ErrorLogger.logEvent(77);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	void resumePendingAction() {
		// Opens the theme dialog once and then resets the target, so later resumes do not reopen
		// it.
		if (targetType == TARGET_TYPE_COLOR_THEME) {
			showColorThemeDialog();
			targetType = TARGET_TYPE_DEFAULT;
		}
	}

	void showUsageDialog() {
		// Only license states 0 and 1 get this dialog; others return at once.
		int state = this.billingManager.getLicenseState();
		if (state != 0 && state != 1) {
			return;
		}
		final ArrayList items = new ArrayList<>();
		items.add(new ZeroState());
		final int zeroPos = items.size() - 1;
		items.add(new OneState());
		final int onePos = items.size() - 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		final AlertDialog dialog = builder.create();
		UsageItemAdapter adapter = new UsageItemAdapter(this, items);
		View layout = getLayoutInflater().inflate(R.layout.layout_settings_usage, null);
		ListView listView = layout.findViewById(R.id.lsu_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				dialog.dismiss();
				// Row 0 opens billing unless already subscribed, and row 1 opens the wizard; the
				// dialog is dismissed first either way.
				if (position == zeroPos) {
					ErrorLogger.logEvent(139);
					if (!SettingsActivity.this.billingManager.isSubscribed()) {
						SettingsActivity.this.openBillingActivity();
					}
				} else if (position == onePos) {
					ErrorLogger.logEvent(140);
					SettingsActivity.this.openWizard(0);
				}
			}
		});
		dialog.setView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void openLicense() {
		Intent licenseIntent = new Intent(this, LicenseActivity.class);
		// The extra "sal" is set to false, and the screen is started without the transition used
		// for the other settings screens.
		licenseIntent.putExtra("sal", false);
		startActivity(licenseIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after the refresh in onStart, so it usually finds an unchanged revision and skips
		// the rebuild; the pending theme dialog is handled after the list is current.
		refreshSettings(false);
		resumePendingAction();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("a", targetType);
	}

	@Override
	protected void onStart() {
		// The settings listener added here is removed in onStop, so changes made while stopped are
		// caught by the revision check on the next start.
		super.onStart();
		this.settings.addListener(this);
		refreshSettings(false);
		// After recreation deleteRequest is null, so an already-running deletion task with id 6 is
		// found again, gets this activity as listener and turns the overlay back on.
		if (deleteRequest == null) {
			DeleteUserRequest request = (DeleteUserRequest) taskManager.findTaskById(6);
			if (request != null) {
				deleteRequest = request;
				request.addListener(this);
				updateWaitingView();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.settings.removeListener(this);
	}

	boolean refreshSettings(boolean force) {
		// With force set, the list is rebuilt even when the revision is unchanged; the adapter is
		// notified only when a rebuild happened.
		boolean result = updateIfChanged(force);
		if (result) {
			notifyAdapterChanged();
		}
		return result;
	}

	@Override
	public void onSettingsChanged(SettingsManager manager, int key, int value) {
		if (isActiveState()) {
			refreshSettings(false);
		}
	}

	void updateItemValues() {
		// The list is rebuilt first because it recreates the switch rows that the rest of this
		// method fills.
		buildItems();

		// The license type is clamped at zero before being shown, so -1 becomes "0" and 7 becomes
		// "7".
		int maxWidgets = Math.max(0, this.billingManager.getLicenseType());
		trialItem.value = Integer.toString(maxWidgets);
		switch (this.billingManager.getLicenseState()) {
			case 2: {
				maxWidgets = this.settings.getMode();
				// A subscription mode of 1 selects the monthly label and 2 the yearly one. Any other
				// value leaves the row's previous value.
				switch (maxWidgets) {
					case 1:
						subscriptionItem.valueRes = R.string.title_subscription_monthly;
						subscriptionItem.indicatorRes = 0;
						break;
					case 2:
						subscriptionItem.valueRes = R.string.title_subscription_yearly;
						subscriptionItem.indicatorRes = 0;
						break;
				}
				break;
			}
			case 3: {
				// The promo row shows a shortened schedule title as its value.
				promoItem.value = DisplayUtils.shortenCaption(this.settings.getScheduleTitle());

				String info = null;
				Integer maxItems = this.settings.getMaxWidth();
				Date renewalDate = settings.getExpiryDate();
				if (renewalDate != null && maxItems != null) {
					// The update notice is measured from the expiry date plus PROMO_UPDATE_DELAY.
					// It is shown when that day falls before maxItems, the promo code's last day code.
					// Otherwise the plain expiry text with that last day is used.
					renewalDate = new Date(renewalDate.getTime() + BillingManager.TWO_WEEKS_MILLIS);
					if (clock.dateOf(renewalDate) < maxItems) {
						String renewalCaption = dateFormats.formatDate(renewalDate, true);
						String daysCaption = dateFormats.formatDayMonth(maxItems, true);
						info = getString(R.string.text_promo_code_will_be_updated, renewalCaption, daysCaption);
						promoItem.info = info;
					}
				}
				// Without a renewal notice, the plain expiry text is used when a last day exists;
				// when maxItems is null, info stays null and clears any earlier info on the row.
				if (info == null && maxItems != null) {
					info = getString(R.string.text_promo_code_expires, dateFormats.formatDayMonth(maxItems, true));
				}
				promoItem.info = info;
				break;
			}
		}
		// Highlight the switch this screen was opened for
		widgetItem.checked = this.settings.isWidgetEnabled();
		widgetItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 14)
				? colorPalette.accentColor : null;
		galleryItem.checked = this.settings.isVibrateOn();
		galleryItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 15)
				? colorPalette.accentColor : null;
		priorityItem.checked = this.settings.isLoggingEnabled();
		priorityItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 2)
				? colorPalette.accentColor : null;
		importanceItem.checked = this.settings.isImportanceEnabled();
		// The importance switch follows the logging setting's enabled state and has no highlight
		// of its own.
		importanceItem.enabled = this.settings.isLoggingEnabled();
		iterationsItem.checked = this.settings.isWifiOnly();
		iterationsItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 9)
				? colorPalette.accentColor : null;
		notificationsItem.checked = this.settings.isNotificationsEnabled();
		notificationsItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 10)
				? colorPalette.accentColor : null;
		filterItem.checked = this.settings.isSoundOn();
		filterItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && (targetId == 3 || targetId == 4))
				? colorPalette.accentColor : null;
		progressItem.checked = this.settings.isProgressEnabled();
		progressItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 5)
				? colorPalette.accentColor : null;
		effortsItem.checked = this.settings.isAlertsOn();
		effortsItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && (targetId == 6 || targetId == 7))
				? colorPalette.accentColor : null;
		achievementsItem.checked = this.settings.isPrefetchEnabled();
		achievementsItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 11)
				? colorPalette.accentColor : null;
		awardsItem.checked = this.settings.isAwardsEnabled();
		awardsItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 12)
				? colorPalette.accentColor : null;
		categoriesItem.checked = this.settings.isDarkMode();
		categoriesItem.backgroundColor = (targetType == TARGET_TYPE_SWITCH && targetId == 8)
				? colorPalette.accentColor : null;
		// Recorded last, so a following updateIfChanged(false) does nothing until settings change
		// again.
		lastRevision = this.settings.getRevision();
	}

	/**
	 * Returns true when it rebuilt. For example, with lastRevision 5 and a current revision of 6,
	 * updateItemValues runs and the result is true; with both at 6 and force false, nothing runs.
	 */
	boolean updateIfChanged(boolean force) {
		boolean result;
		if (force
				|| lastRevision != this.settings.getRevision()) {
			updateItemValues();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}

	void updateWaitingView() {
		int visibility = (deleteRequest != null) ? View.VISIBLE : View.GONE;
		waitingContainer.setVisibility(visibility);
	}

	@Override
	public void onTaskFinished(NetworkTask task) {
		super.onTaskFinished(task);
		// Only the tracked deletion task is handled here. If it is not finished, this is treated
		// as an error and shown in a snackbar, only while the screen is active and with a generic
		// message when none is described; the OK action's listener is empty.
		if (task == deleteRequest) {
			DeleteUserRequest request = (DeleteUserRequest) task;
			boolean error = !request.isFinished();
			if (error) {
				if (isActiveState()) {
					String message = request.describeError(this);
					if (message == null) {
						message = getString(R.string.text_error_unknown_error);
					}
					DialogHelper.showSnackbar(
							container,
							message,
							getString(R.string.action_ok),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {

								}
							});
				}
			}
			// Cleared whatever the outcome, so the waiting overlay is always hidden once the
			// deletion task ends.
			deleteRequest = null;
			updateWaitingView();
		}
	}
}
