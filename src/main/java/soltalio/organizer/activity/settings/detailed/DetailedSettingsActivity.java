/*
 * Shows a settings screen as one list of rows backed by the shared settings object: a
 * first-day-of-week choice, several on/off switches, three whole-day times and a link to
 * notification settings. onCreate creates the rows that are updated later and wires the adapter
 * and click listener. The rows are added to the list only once, on the first onStart or onResume
 * where the settings revision differs from lastHash. Taps go to handleItemClick and switch widgets
 * go to onToggleChanged. Both save changes through applyToggleSetting or a dialog, which writes to
 * settings, updates the row object and redraws the list.
 */
package soltalio.organizer.activity.settings.detailed;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.util2.DateUtils;

import dialog.DialogHelper;

import java.util.ArrayList;

import app.log.ErrorLogger;

import app.settings.list.IconNameInfoItem;
import app.settings.list.IconNameValueItem;
import app.settings.list.LimitedVersionItem;
import app.settings.list.SectionItem;
import app.settings.list.SeparatorItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SettingsItem;
import app.settings.list.SwitchItem;
import app.settings.list.WebItem;

import picker.TimeDialog;

import theme.Colors;

import app.util2.BooleanHolder;

public class DetailedSettingsActivity extends BaseActivity {

  /**
   * Indexed by the stored first day minus one, so 1 maps to the Sunday string and 7 to Saturday;
   * buildItems and showFirstDayDialog both depend on that 1-based range.
   */
  final int[] weekDayNames = {R.string.text_week_sunday, R.string.text_week_monday, R.string.text_week_tuesday,
                        R.string.text_week_wednesday, R.string.text_week_thursday, R.string.text_week_friday,
                        R.string.text_week_saturday};
  /**
   * Settings revision seen at the last sync; refreshIfChanged compares it with
   * settings.getRevision() to decide whether to redraw.
   */
  int lastHash;
  ListView listView;
  SettingsAdapter adapter;
  /**
   * Backing list shared with the adapter; rows are appended only in buildItems, and ListView
   * positions index straight into it.
   */
  final ArrayList items = new ArrayList(7);
  /**
   * Rows created in onCreate and kept as fields; the dialogs rewrite the value rows among them
   * after the list is built.
   */
  IconNameValueItem firstDayItem;
  SectionItem wholeDayItem;
  IconNameValueItem wholeDayStartItem;
  IconNameValueItem wholeDayEndItem;
  IconNameValueItem notifyTimeItem;

  public static Intent createIntent(Context context) {
    return new Intent(context, DetailedSettingsActivity.class);
  }

  /**
   * Saves a switch change by the row's extraRes id and returns true only when the setter reports
   * success, after copying next into the row's checked flag. On failure the row keeps its old
   * state and an error-code dialog is shown. An unknown id changes nothing and returns false. Each
   * case logs an event with next as 1 or 0.
   */
  boolean applyToggleSetting(SwitchItem toggleItem, boolean next) {
    switch (toggleItem.extraRes) {
      case 2: {
        ErrorLogger.logEvent(131, next ? 1 : 0);
        if (settings.setTimeZoneEnabled(next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-11", this);
        break;
      }
      case 21: {
        ErrorLogger.logEvent(267, next ? 1 : 0);
        if (settings.setStepsEnabled(next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-15", this);
        break;
      }
      case 22: {
        ErrorLogger.logEvent(258, next ? 1 : 0);
        // The stored flag is inverted: it records that vibration is off.
        if (settings.setLocked(!next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-14", this);
        break;
      }
      case 23: {
        ErrorLogger.logEvent(210, next ? 1 : 0);
        if (settings.setLessConfirmations(next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-13", this);
        break;
      }
      case 24: {
        ErrorLogger.logEvent(132, next ? 1 : 0);
        if (settings.setScrollToCreatedItem(next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-8", this);
        break;
      }
      case 25: {
        ErrorLogger.logEvent(133, next ? 1 : 0);
        if (settings.setDoubleTapToQuit(next)) {
          toggleItem.checked = next;
          return true;
        }
        DialogHelper.showErrorCode("4-9", this);
        break;
      }
    }
    return false;
  }

  void buildItems() {
    SeparatorItem separatorItem = new SeparatorItem();

    // For example, a stored first day of 2 selects index 1, the Monday string.
    firstDayItem.valueRes = weekDayNames[settings.getFirstDayOfWeek() - 1];
    items.add(firstDayItem);

    // The last numbers given to these items, 2 and 21 to 26, are the ids that handleItemClick and
    // applyToggleSetting switch on.
    SwitchItem timeZoneItem = new SwitchItem(0, R.string.title_time_zone, 0, 2);
    timeZoneItem.paddingBottomUnits = 1;
    timeZoneItem.checked = settings.isTimeZonesEnabled();
    items.add(timeZoneItem);

    // The same SeparatorItem instance is added twice, once at each break in the list.
    items.add(separatorItem);

    items.add(wholeDayItem);

    items.add(wholeDayStartItem);
    // Each update*Text call fills in the row's displayed time right after the row is added.
    updateWholeDayStartText();

    items.add(wholeDayEndItem);
    updateWholeDayEndText();

    items.add(notifyTimeItem);
    updateNotifyTimeText();

    items.add(separatorItem);

    SwitchItem syncStepItem = new SwitchItem(0, R.string.title_steps, 0, 21);
    syncStepItem.paddingTopUnits = 1;
    syncStepItem.checked = settings.isStepsEnabled();
    items.add(syncStepItem);

    SwitchItem vibrateItem = new SwitchItem(0, R.string.title_vibrate, 0, 22);
    // Shown as the inverse of the locked flag, matching the inverted write in applyToggleSetting.
    vibrateItem.checked = !settings.isLocked();
    items.add(vibrateItem);

    SwitchItem lessConfirmationsItem = new SwitchItem(0, R.string.title_less_confirmations, 0, 23);
    lessConfirmationsItem.checked = settings.isAutoSaveEnabled();
    items.add(lessConfirmationsItem);

    SwitchItem scrollToCreatedItemItem = new SwitchItem(0, R.string.title_scroll_to_created_item, 0, 24);
    scrollToCreatedItemItem.checked = settings.isRevealNewItemsEnabled();
    items.add(scrollToCreatedItemItem);

    SwitchItem doubleTapToQuitItem = new SwitchItem(0, R.string.title_double_tap_to_quit, 0, 25);
    doubleTapToQuitItem.checked = settings.isDoubleTapToQuit();
    items.add(doubleTapToQuitItem);

    IconNameValueItem notificationsItem = new IconNameValueItem(0, R.string.text_notifications, 0, 26);
    notificationsItem.paddingBottomUnits = 1;
    items.add(notificationsItem);

  }

  @Override
  protected int getScreenName() {
    return 13;
  }

  /**
   * Dispatches a tap by the row's view type and then by its extraRes id. A tap on a switch row
   * flips its checked state and redraws only when the save succeeded. Value rows open the
   * first-day dialog, a time picker for ids 11 to 13, or the system notification settings for 26.
   * Other view types and ids do nothing.
   */
  void handleItemClick(int position) {
    SettingsItem currItem = (SettingsItem) items.get(position);
    switch (currItem.viewType) {
      case 6: {
        SwitchItem toggleItem = (SwitchItem) currItem;
        switch (toggleItem.extraRes) {
          case 2:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25: {
            boolean next = !toggleItem.checked;
            if (applyToggleSetting(toggleItem, next)) {
              refreshList();
            }
            break;
          }
        }

        break;
      }
      case 2: {
        IconNameInfoItem infoItem = (IconNameInfoItem) currItem;
        break;
      }
      case 3: {
        IconNameValueItem valueItem = (IconNameValueItem) currItem;
        switch (valueItem.extraRes) {
          case 1: {
            ErrorLogger.logEvent(134);
            showFirstDayDialog();
            break;
          }
          case 11: {
            ErrorLogger.logEvent(135);
            showTimeDialog(valueItem.extraRes);
            break;
          }
          case 12: {
            ErrorLogger.logEvent(136);
            showTimeDialog(valueItem.extraRes);
            break;
          }
          case 13: {
            ErrorLogger.logEvent(137);
            showTimeDialog(valueItem.extraRes);
            break;
          }
          case 26: {
            ErrorLogger.logEvent(239);
            Organizer.openNotificationSettings(this);
            break;
          }
        }

        break;
      }
    }
  }

  /**
   * Called when the switch widget itself is flipped; unlike a row tap, it redraws the list whether
   * or not the save succeeded.
   */
  void onToggleChanged(SwitchItem toggleItem, int position, boolean next) {
    applyToggleSetting(toggleItem, next);
    refreshList();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar home button closes the screen the same way as the back key, and also logs an
    // event.
    if (id == android.R.id.home) {
      finishWithTransition(true);
      ErrorLogger.logEvent(52);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detailed_settings);

    // Created here because onStart, which runs after onCreate, can reach buildItems, which adds
    // these rows and fills in their times.
    firstDayItem = new IconNameValueItem(0, R.string.text_first_day_of_week, 0, 1);
    firstDayItem.paddingTopUnits = 1;

    wholeDayItem = new SectionItem(R.string.text_whole_day);

    wholeDayStartItem = new IconNameValueItem(0, R.string.text_whole_day_starts_at, 0, 11);
    wholeDayStartItem.widthUnits = 2;

    wholeDayEndItem = new IconNameValueItem(0, R.string.text_whole_day_ends_at, 0, 12);
    wholeDayEndItem.widthUnits = 2;

    notifyTimeItem = new IconNameValueItem(0, R.string.text_notify_about_tasks_for_whole_day_at, 0, 13);
    notifyTimeItem.widthUnits = 2;
    notifyTimeItem.paddingBottomUnits = 1;

    // The adapter holds the same items list, so rows that buildItems adds later appear after
    // notifyDataSetChanged.
    adapter = new SettingsAdapter(this, items);
    // Only switch changes are forwarded; the limited-version and web callbacks stay empty because
    // this screen adds no such rows.
    adapter.setCallback(new SettingsAdapter.Callback() {
      @Override
      public void onLimitedVersionClicked(LimitedVersionItem item) {
      }

      @Override
      public void onSwitchChanged(SwitchItem toggleItem, int position, boolean next) {
        onToggleChanged(toggleItem, position, next);
      }

      @Override
      public void onWebChanged(WebItem webItem, int position, boolean next) {
      }
    });

    listView = (ListView)findViewById(R.id.aos_list_view);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemClick(position);
      }
    });

    Colors.styleList(listView);
  }

  /**
   * Both onStart and onResume call refreshIfChanged; the second call in the same start finds
   * lastHash already current and returns false.
   */
  @Override
  protected void onResume() {
    super.onResume();
    refreshIfChanged();
  }

  @Override
  protected void onStart() {
    super.onStart();
    refreshIfChanged();
  }

  @Override
  public void onBackPressed() {
    finishWithTransition(true);
  }

  /**
   * Lists the seven day names in a single-choice dialog with the stored day preselected. The
   * choice listener exists before the dialog does, so the dialog is kept in a BooleanHolder that
   * the listener reads to dismiss it. Choice index which is saved as which + 1; for example, index
   * 0 saves 1. The row text changes only if the save succeeds, but the dialog closes either way.
   */
  void showFirstDayDialog() {
    ArrayList nameList = new ArrayList(weekDayNames.length);
    for (int a = 1; a <= 7; a++) {
      nameList.add(getString(weekDayNames[a - 1]));
    }
    final BooleanHolder holder = new BooleanHolder();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.text_first_day_of_week);
    builder.setSingleChoiceItems(((CharSequence[])nameList.toArray(new CharSequence[0])), settings.getFirstDayOfWeek() - 1, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (settings.setFirstDayOfWeek(which + 1)) {
          firstDayItem.value = getString(weekDayNames[settings.getFirstDayOfWeek() - 1]);
          refreshList();
        }
        ((AlertDialog)holder.v).dismiss();
      }
    });
    builder.setNegativeButton(R.string.action_cancel, null);
    holder.v = builder.create();
    ((AlertDialog)holder.v).setCancelable(true);
    ((AlertDialog)holder.v).setCanceledOnTouchOutside(true);
    ((AlertDialog)holder.v).show();
  }

  /**
   * Opens a time picker for id 11, 12 or 13, preset to the stored start, end or notify time; any
   * other id starts from a time value of 0. The picker uses 24-hour mode when the system format
   * does. A picked hour and minute are converted with DateUtils.toTime and saved through the
   * matching setter. Only a successful save refreshes that row's text and the list.
   */
  void showTimeDialog(final int extraRes) {
    int timeStamp = 0;
    switch (extraRes) {
      case 11: {
        timeStamp = settings.getWholeDayStart();
        break;
      }
      case 12: {
        timeStamp = settings.getWholeDayEnd();
        break;
      }
      case 13: {
        timeStamp = settings.getWholeDayNotifyTime();
        break;
      }
    }
    TimeDialog dialog = new TimeDialog(this, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hours, int minutes) {
        int newTimeStamp = DateUtils.toTime(hours, minutes, 0);
        boolean updated = false;
        switch (extraRes) {
          case 11: {
            updated = settings.setWholeDayStart(newTimeStamp);
            break;
          }
          case 12: {
            updated = settings.setWholeDayEnd(newTimeStamp);
            break;
          }
          case 13: {
            updated = settings.setWholeDayNotifyTime(newTimeStamp);
            break;
          }
        }

        if (updated) {
          switch (extraRes) {
            case 11: {
              updateWholeDayStartText();
              break;
            }
            case 12: {
              updateWholeDayEndText();
              break;
            }
            case 13: {
              updateNotifyTimeText();
              break;
            }
          }

          refreshList();
        }
      }
    }, DateUtils.getHour(timeStamp), DateUtils.getMinute(timeStamp), DateFormat.is24HourFormat(this));

    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * Redraws the list only when hasSettingsChanged found a new revision, and reports whether it
   * did.
   */
  boolean refreshIfChanged() {
    boolean changed = hasSettingsChanged();
    if (changed) {
      refreshList();
    }
    return changed;
  }

  /**
   * Builds the rows only on the first sync, while the list is still empty, then records the
   * current revision. Later syncs only update lastHash and do not rebuild the row objects from
   * settings.
   */
  void syncSettingsState() {

    if (items.size() == 0) {
      buildItems();
    }
    lastHash = settings.getRevision();
  }

  /**
   * Syncs when the stored revision differs from the current one, so the first build happens on the
   * first mismatch.
   */
  boolean hasSettingsChanged() {
    boolean changed = lastHash != settings.getRevision();
    if (changed) {
      syncSettingsState();
    }
    return changed;
  }

  void refreshList() {
    adapter.notifyDataSetChanged();
  }

  // The stored times of day are formatted against a fixed reference date.
  void updateNotifyTimeText() {
    java.util.Date notifyMoment = DateUtils.toDateTime(19700102, settings.getWholeDayNotifyTime());
    notifyTimeItem.value = dateFormats.formatTime(notifyMoment, true, false);
  }

  /**
   * Formats the whole-day end the same way as updateNotifyTimeText; it runs from buildItems and
   * after a successful save in showTimeDialog.
   */
  void updateWholeDayEndText() {
    java.util.Date endMoment = DateUtils.toDateTime(19700102, settings.getWholeDayEnd());
    wholeDayEndItem.value = dateFormats.formatTime(endMoment, true, false);
  }

  /**
   * Same scheme for the whole-day start row.
   */
  void updateWholeDayStartText() {
    java.util.Date startMoment = DateUtils.toDateTime(19700102, settings.getWholeDayStart());
    wholeDayStartItem.value = dateFormats.formatTime(startMoment, true, false);
  }

}
