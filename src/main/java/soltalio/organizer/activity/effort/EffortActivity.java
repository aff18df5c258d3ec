/*
 * Edits one effort record that belongs to a task: a start time, an optional finish time, a
 * duration and a description, either for a new record or for one read from the database. All edits
 * go into an EffortDraft, and its flags decide whether the draft is dirty and what each button
 * shows. The database record is written only by saveDraft and deleteEffort. refreshUi reloads the
 * task and the record whenever the stored dataVersion differs from the database version, copies
 * the record into a clean draft and redraws the views. Leaving the screen either saves at once or
 * asks first, and a RefreshTimer redraws the duration while the effort has no end.
 */
package soltalio.organizer.activity.effort;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Space;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import soltalio.organizer.R;

import app.data.model.AlarmItem;
import app.data.model.ItemRecord;

import app.log.ErrorLogger;

import app.observer.SimpleTextWatcher;

import app.store.DatabaseException;

import app.ui.theme.DurationDialog;
import app.ui.theme.TimePickerDialog2;

import app.util.DisplayUtils;
import app.util.TimeUtil;

import app.util2.ContextUtils;
import app.util2.DatePickers;
import app.util2.StringFormat;

import dialog.DialogHelper;
import timer.RefreshTimer;
import app.base.BaseActivity;
import app.util2.DateUtils;

public class EffortActivity extends BaseActivity {

    /**
     * Task and effort ids from the launching intent. An effortId of 0 means the effort is not
     * stored yet; it takes the new id once saveDraft inserts the record.
     */
    long taskId;
    long effortId;

    /**
     * Database version at the last successful load. Every path that reads or writes the record
     * compares it with database.getVersion() first. Setting it to 0 makes that check fail, unless
     * the database version is also 0, so the next refreshUi reads the record again.
     */
    int dataVersion;

    AlarmItem task;
    ItemRecord effort;

    /**
     * Null until refreshUi creates it or onCreate restores it. The click handlers dereference it
     * without checks, and every update method enables or shows its button only for a non-null
     * draft.
     */
    EffortDraft draft;
    /**
     * Shows the load-error dialog at most once for this screen; it is kept across recreation under
     * state key c.
     */
    boolean errorShown;
    /**
     * Set while code writes into descriptionEditText, so the text watcher does not treat that
     * write as a user edit.
     */
    boolean descriptionUpdating;

    Button startDayButton;
    Button startTimeButton;
    ImageButton searchMaxFinishTimeButton;
    Button finishDayButton;
    Button finishTimeButton;
    ImageButton finishActionButton;
    Button durationButton;
    ImageButton intervalButton;
    EditText descriptionEditText;
    Space bottomSpace;
    FloatingActionButton saveAndBackButton;

    RefreshTimer refreshTimer;

    /**
     * Puts the task id under extra a and the effort id under extra b. Pass 0 as the effort id to
     * create a new effort; onCreate also falls back to 0 when the extra is absent.
     */
    public static Intent createIntent(Context context, long j, long j2) {
        Intent intent = new Intent(context, EffortActivity.class);
        intent.putExtra("a", j);
        intent.putExtra("b", j2);
        return intent;
    }

    /**
     * Returns true when the caller may close the screen. With no stored id there is nothing to
     * delete. Otherwise it reloads first and refuses with an error code if the versions still
     * differ, which only happens when the reload threw. A record that the reload no longer finds
     * counts as already deleted.
     */
    boolean deleteEffort() {
        String errorCode;
        if(effortId != 0) {
            refreshUi(false, false);
            if(dataVersion == database.getVersion()) {
                if(effort == null)
                    return true;
                try {
                    return database.deleteEffort(effort);
                } catch(DatabaseException e) {
                    ErrorLogger.logError(e, 11);
                    errorCode = "1-5";
                }
            } else
                errorCode = "2-13";
            DialogHelper.showErrorCode(errorCode, this);
            return false;
        } else
            return true;
    }

    /**
     * Compares the draft with the stored record. It writes the draft values into the record, reads
     * isModified and calls revertChanges before returning, so callers can ask again and again. For
     * a new effort there is no record, so the draft's own change flags decide.
     */
    boolean hasChanges() {
        if(draft == null)
            return false;
        if(effort != null) {
            effort.setStartTime(draft.startTime);
            effort.setFinishTime(draft.finishTime);
            effort.setDescription(draft.description);
            boolean hasChanges = effort.isModified();
            effort.revertChanges();
            return hasChanges;
        } else
            return draft.isDirty();
    }

    /**
     * Creates the draft for a new effort with a start time of now. The draft is marked changed, so
     * it is dirty from the start. Returns true only when it created one, and refreshUi uses that
     * to force a redraw.
     */
    boolean ensureDraft() {
        if(draft == null) {
            draft = new EffortDraft();
            draft.startTime = new Date();
            draft.startChanged = true;
            return true;
        } else
            return false;
    }

    /**
     * Called by the text watcher for user edits only. It then refreshes the menu flags and state,
     * the same pair that every edit handler calls.
     */
    void setDescription(String description) {
        draft.description = description;
        draft.descriptionChanged = true;
        refreshMenuFlagsIfChanged();
        refreshMenuIfChanged();
    }

    /**
     * Returns true when the screen may close at once. For a stored effort, a dirty draft is first
     * checked against a fresh load: if its values match the record, the screen closes. Otherwise a
     * save dialog or an error code is shown and false is returned, and the dialog's buttons finish
     * the activity later.
     */
    boolean confirmLeave() {
        if(draft == null || !draft.isDirty())
            return true;
        // A new effort always gets the save dialog once its draft is dirty, and ensureDraft makes
        // it dirty from the start.
        if(effortId != 0) {
            refreshUi(false, false);
            if(dataVersion == database.getVersion()) {
                if(effort != null) {
                    if(!hasChanges())
                        return true;
                    showSaveDialog();
                } else
                    DialogHelper.showErrorCode("2-8", this);
            } else
                DialogHelper.showErrorCode("2-9", this);
        } else
            showSaveDialog();
        return false;
    }

    /**
     * Writes the draft to the database. Returns true on success, or when nothing differs from the
     * stored record. On any failure it shows an error code and returns false, so callers keep the
     * screen open.
     */
    boolean saveDraft() {
        String errorCode;
        if(effortId != 0) {
            // Reload first. If the versions still differ, the load failed, and saving is refused
            // with an error code.
            refreshUi(false, false);
            if(dataVersion == database.getVersion()) {
                if(effort != null) {
                    // The draft matches the stored record, so this counts as saved without
                    // writing.
                    if(!hasChanges())
                        return true;
                    effort.setStartTime(draft.startTime);
                    effort.setFinishTime(draft.finishTime);
                    effort.setDescription(draft.description);
                    boolean updated = false;
                    try {
                        updated = database.updateEffort(effort);
                        // The change flags are cleared only after the update succeeds. A failed
                        // update or a thrown error leaves them set, so the edits stay pending.
                        if(updated) {
                            draft.startChanged = false;
                            draft.finishEdited = false;
                            draft.durationChanged = false;
                            draft.descriptionChanged = false;
                        } else
                            effort.revertChanges();
                    } catch(DatabaseException e) {
                        ErrorLogger.logError(e, 9);
                        effort.revertChanges();
                    }
                    if(updated)
                        return true;
                    errorCode = "2-10";
                } else
                    errorCode = "2-11";
            } else
                errorCode = "2-12";
        } else {
            boolean inserted = false;
            try {
                // The insert returns the new record, and its id sends every later save down the
                // update path.
                effort = database.addEffort(taskId, draft.startTime, draft.finishTime, draft.description);
                effortId = effort.getId();
                draft.startChanged = false;
                draft.finishEdited = false;
                draft.durationChanged = false;
                draft.descriptionChanged = false;
                // Makes the next version check fail, so the record and task are read back from the
                // database, unless the database version is itself 0.
                dataVersion = 0;
                inserted = true;
            } catch(DatabaseException e) {
                ErrorLogger.logError(e, 660);
            }
            if(inserted)
                return true;
            errorCode = "1-143";
        }
        DialogHelper.showErrorCode(errorCode, this);
        return false;
    }

    /**
     * Deletion runs only from the dialog's delete button, and the screen closes only when
     * deleteEffort returns true.
     */
    void confirmDelete() {
        AlertDialog dialog = DialogHelper.createDialog(46, this,
                R.string.alert_message_delete_effort_question, R.string.action_cancel, null,
                0, null, R.string.action_delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(deleteEffort())
                            finishWithTransition(true);
                    }
                });
        dialog.setIcon(R.drawable.ic_delete_red);
        dialog.show();
    }

    /**
     * Three choices: cancel keeps editing, no closes without saving, and save closes only if
     * saveDraft succeeds.
     */
    void showSaveDialog() {
        AlertDialog dialog = DialogHelper.createDialog(47, this,
                R.string.alert_message_save_changes_question,
                R.string.action_cancel, null, R.string.action_no,
                (dialog2, which) -> finishWithTransition(true),
                R.string.action_save, (dialog1, which) -> {
                    if(saveDraft()) {
                        refreshMenuFlagsIfChanged();
                        refreshMenuIfChanged();
                        finishWithTransition(true);
                    }
                });
        dialog.show();
    }

    /**
     * With fromDatabase set, a failed load may show its error dialog; with forced set, the views
     * are redrawn even when nothing changed. Example: onResume with an unchanged version loads
     * nothing. For a stored effort needsRefresh stays false, and for a new effort ensureDraft
     * returns false after its first call, so the method returns without redrawing.
     */
    void refreshUi(boolean fromDatabase, boolean forced) {
        boolean needsRefresh = tryLoadEffort(fromDatabase);
        boolean isDraftMode;
        if(effortId != 0) {
            // A dirty draft is kept as it is: loadFromEffort returns false and no redraw follows,
            // so a reload never overwrites user edits.
            if(needsRefresh)
                needsRefresh = loadFromEffort();
            isDraftMode = false;
        } else
            isDraftMode = ensureDraft();
        // Redraw when forced, when a new draft was just created, or when stored data was copied
        // into the draft.
        if(!forced) {
            if(!isDraftMode) {
                if(!needsRefresh)
                    return;
            }
        }
        refreshAllViews();
    }

    /**
     * Reads everything into locals before assigning the fields. A DatabaseException from any read
     * therefore leaves the fields and dataVersion unchanged, and the next version check tries
     * again.
     */
    void loadEffort() throws DatabaseException {
        AlarmItem task = database.getRef(taskId);
        ItemRecord effort = effortId != 0 ? database.getEffort(effortId) : null;
        int dataVersion = database.getVersion();
        this.task = task;
        this.effort = effort;
        this.dataVersion = dataVersion;
    }

    /**
     * Returns true only when it actually reloaded. Nothing is read while the versions match. Each
     * failure is logged, but the dialog appears at most once per screen and only when showError is
     * set.
     */
    boolean tryLoadEffort(boolean showError) {
        if(dataVersion != database.getVersion()) {
            try {
                loadEffort();
                return true;
            } catch(DatabaseException e) {
                ErrorLogger.logError(e, 8);
                if(showError && !errorShown) {
                    errorShown = true;
                    DialogHelper.showErrorCode("1-135", this);
                }
            }
        }
        return false;
    }

    void updateDescriptionView() {
        if(draft != null) {
            // The flag stops this setText from reaching setDescription and marking the description
            // as changed.
            descriptionUpdating = true;
            descriptionEditText.setText(draft.description);
            descriptionUpdating = false;
        } else
            descriptionEditText.setText(null);
        // Disabled with no draft, so no typing is possible before one exists.
        descriptionEditText.setEnabled(draft != null);
    }

    void updateDurationButton() {
        if(draft != null) {
            // With no start, or with any end known (a finish date, a finish time or a duration),
            // the value is fixed. The button leaves the timer and shows the stored duration, or a
            // dash when there is none.
            if(draft.startTime == null || draft.finishSet || draft.finishChanged || draft.durationSet) {
                refreshTimer.removeView(durationButton);
                durationButton.setTextColor(ContextCompat.getColor(this, R.color.text_light_black));
                if(draft.durationSet && draft.durationSeconds != null)
                    durationButton.setText(TimeUtil.formatDuration(draft.durationSeconds));
                else
                    durationButton.setText("-");
            } else {
                // Effort is still running: the duration keeps ticking
                refreshTimer.addView(durationButton);
                durationButton.setTextColor(ContextCompat.getColor(this, R.color.red));
                // Each refreshTimer tick calls this method again, so the time from start to now is
                // recomputed and redrawn.
                long durationSeconds = TimeUtil.secondsBetween(draft.startTime, new Date());
                durationButton.setText(TimeUtil.formatDuration(durationSeconds));
            }
        } else
            durationButton.setText("-");
        durationButton.setEnabled(draft != null);
    }

    @Override
    protected int getMenuStateId() {
        // Returns 1 for an unsaved new effort, 2 for a stored effort whose draft has any change
        // flag set, and 0 otherwise. Example: a stored effort with only its description edited
        // gives 2.
        return effortId == 0 ? 1 : draft != null && draft.isDirty() ? 2 : 0;
    }

    /**
     * Derives the duration only when the start, the finish date and the finish time are all known.
     * Example: a start of 09:15:00 and a finish of 10:45:30 give 5430 seconds. Returns whether it
     * did, so callers redraw the duration button only then.
     */
    boolean computeDuration() {
        if(draft.startTime == null || !draft.finishSet || !draft.finishChanged || draft.finishTime == null)
            return false;
        draft.durationSeconds = TimeUtil.secondsBetween(draft.startTime, draft.finishTime);
        draft.durationSet = true;
        draft.durationChanged = true;
        return true;
    }

    @Override
    protected int getMenuFlagsId() {
        // Returns 1 for a new effort, 3 when hasChanges reports a difference from the stored
        // record, and 2 when it reports none. Unlike getMenuStateId, this goes through hasChanges
        // rather than the change flags.
        return effortId == 0 ? 1 : hasChanges() ? 3 : 2;
    }

    void updateFinishButton() {
        if(draft != null) {
            finishActionButton.setVisibility(View.VISIBLE);
            // The effort counts as running when it has a start and no end of any kind. It then
            // shows the pause icon, and otherwise the close icon. onFinishActionButtonClick uses
            // the same test to choose between stopping and clearing.
            if(draft.startTime != null && !draft.finishSet && !draft.finishChanged && !draft.durationSet)
                finishActionButton.setImageResource(R.drawable.ic_action_pause);
            else
                finishActionButton.setImageResource(R.drawable.ic_action_close);
        } else
            finishActionButton.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null draft. The finish buttons turn red only when a full finish date and time
     * lie strictly before the start; equal times, or any missing part, stay gray.
     */
    void updateTimeColors() {
        int colorId;
        if(draft.startTime == null || !draft.finishSet || !draft.finishChanged
                || draft.finishTime == null || draft.startTime.compareTo(draft.finishTime) <= 0)
            colorId = R.color.gray_5;
        else
            colorId = R.color.red;
        int color = ContextCompat.getColor(this, colorId);
        finishDayButton.setTextColor(color);
        finishTimeButton.setTextColor(color);
    }

    void updateFinishDayText() {
        // The day is shown under finishSet and the time, in updateFinishTimeText, under
        // finishChanged. Every edit handler sets or clears both flags together.
        if(draft != null && draft.finishSet && draft.finishTime != null)
            finishDayButton.setText(dateFormats.formatDate(draft.finishTime, true));
        else
            finishDayButton.setText("-");
        finishDayButton.setEnabled(draft != null);
    }

    void updateFinishTimeText() {
        if(draft != null && draft.finishChanged && draft.finishTime != null)
            finishTimeButton.setText(dateFormats.formatTime(draft.finishTime, true, true));
        else
            finishTimeButton.setText("-");
        finishTimeButton.setEnabled(draft != null);
    }

    @Override
    protected int getScreenName() {
        return 6;
    }

    /**
     * Sets the finish to the start plus the duration when both exist. Example: a start of 10:00
     * and 5400 seconds give a finish of 11:30. Returns false, leaving the finish unchanged, when
     * the start or the duration is missing.
     */
    boolean applyDurationToFinish() {
        if(draft.startTime != null && draft.durationSet && draft.durationSeconds != null) {
            draft.finishTime = new Date(draft.startTime.getTime()
                    + TimeUnit.SECONDS.toMillis(draft.durationSeconds));
            draft.finishSet = true;
            draft.finishChanged = true;
            draft.finishEdited = true;
            return true;
        }
        return false;
    }

    void updateIntervalButton() {
        intervalButton.setVisibility(draft != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the stored record into the draft, creating the draft if needed, but never over a
     * dirty draft. The change flags need no reset: past the dirty check, all four are already
     * false.
     */
    boolean loadFromEffort() {
        if(effort != null) {
            if(draft == null)
                draft = new EffortDraft();
            if(draft.isDirty())
                return false;
            draft.startTime = effort.getStartTime();
            draft.finishTime = effort.getFinishTime();
            // The flags mirror what the record holds. A record with no finish time and a null
            // getDuration leaves finishSet, finishChanged and durationSet false, and the screen
            // then shows the effort as running.
            draft.finishSet = draft.finishTime != null;
            draft.finishChanged = draft.finishTime != null;
            draft.durationSeconds = effort.getDuration();
            draft.durationSet = draft.durationSeconds != null;
            draft.description = effort.getDescription();
            return true;
        }
        return false;
    }

    void updateSearchButton() {
        searchMaxFinishTimeButton.setVisibility(draft != null ? View.VISIBLE : View.GONE);
    }

    void updateStartDayText() {
        if(draft != null && draft.startTime != null)
            startDayButton.setText(dateFormats.formatDate(draft.startTime, true));
        else
            startDayButton.setText("-");
        startDayButton.setEnabled(draft != null);
    }

    void updateStartTimeText() {
        if(draft != null && draft.startTime != null)
            startTimeButton.setText(dateFormats.formatTime(draft.startTime, true, true));
        else
            startTimeButton.setText("-");
        startTimeButton.setEnabled(draft != null);
    }

    /**
     * Redraws every view from the draft. Each update method copes with a null draft by showing a
     * dash or hiding its button. updateTimeColors is left out because it needs a draft, so the
     * finish buttons keep their previous color.
     */
    void refreshAllViews() {
        updateTitle();
        refreshOptionsMenu();
        updateStartDayText();
        updateStartTimeText();
        updateSearchButton();
        updateFinishDayText();
        updateFinishTimeText();
        updateFinishButton();
        updateDurationButton();
        updateIntervalButton();
        updateDescriptionView();
    }

    @Override
    public void onBackPressed() {
        // With auto-save on, the draft is saved without asking, and a failure keeps the screen
        // open. Otherwise confirmLeave decides; when it returns false, its dialog finishes the
        // activity later.
        if(settings.isAutoSaveEnabled()) {
            if(!saveDraft())
                return;
            refreshMenuFlagsIfChanged();
            refreshMenuIfChanged();
        } else if(!confirmLeave())
            return;
        finishWithTransition(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effort);
        Bundle params = getIntent().getExtras();
        // The intent keys a and b hold the task and effort ids, which is a different meaning from
        // the saved-state keys read below.
        taskId = params.getLong("a");
        effortId = params.getLong("b", 0);
        // After recreation, the saved id wins over the intent's, so an effort inserted before
        // recreation is updated rather than inserted again.
        if(savedInstanceState != null) {
            effortId = savedInstanceState.getLong("a", 0);
            // Saved-state key b marks that a draft was saved. Restoring the draft keeps unsaved
            // edits, and loadFromEffort will not overwrite them while the draft is dirty.
            if(savedInstanceState.getBoolean("b", false)) {
                if(draft == null)
                    draft = new EffortDraft();
                draft.restoreState(savedInstanceState);
            }
            errorShown = savedInstanceState.getBoolean("c", false);
        }
        if(refreshTimer != null)
            refreshTimer.setActive(false);
        refreshTimer = new RefreshTimer();
        // Ticks redraw the duration button. updateDurationButton adds the button to the timer only
        // while the effort runs.
        refreshTimer.setListener(new RefreshTimer.TickListener() {
            @Override
            public void onTick(View view) {
                updateDurationButton();
            }
        });
        startDayButton = findViewById(R.id.ae_start_day_button);
        startTimeButton = findViewById(R.id.ae_start_time_button);
        searchMaxFinishTimeButton = findViewById(R.id.ae_search_max_finish_time_image_button);
        finishDayButton = findViewById(R.id.ae_finish_day_button);
        finishTimeButton = findViewById(R.id.ae_finish_time_button);
        finishActionButton = findViewById(R.id.ae_finish_action_button);
        finishActionButton.setImageResource(R.drawable.ic_action_close);
        durationButton = findViewById(R.id.ae_duration_button);
        intervalButton = findViewById(R.id.ae_interval_image_button);
        intervalButton.setImageResource(R.drawable.ic_action_interval);
        descriptionEditText = findViewById(R.id.ae_description_edit_text);
        descriptionEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if(!descriptionUpdating)
                    setDescription(editable.toString());
            }
        });
        ViewGroup.LayoutParams params2 = (bottomSpace = findViewById(R.id.ae_bottom_space)).getLayoutParams();
        // The gap is 6 units without the floating save button and 64 with it, scaled by screen
        // density. Example: a density of 2.0 gives 12 or 128 pixels.
        params2.height = (int) ((settings.isAutoSaveEnabled() ? 6 : 64) * ContextUtils.getDensity(this));
        bottomSpace.setLayoutParams(params2);
        saveAndBackButton = findViewById(R.id.ae_save_and_back_button);
        saveAndBackButton.setVisibility(settings.isAutoSaveEnabled() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until a draft exists the base menu is used. Once it does, the undo item is enabled only
        // while hasChanges reports a difference.
        if(draft != null) {
            getMenuInflater().inflate(R.menu.menu_activity_effort, menu);
            MenuItem undoChangesMenuItem = menu.findItem(R.id.mae_item_undo_changes);
            undoChangesMenuItem.setEnabled(hasChanges());
            setMenuState(getMenuStateId());
            return true;
        } else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        refreshTimer.setActive(false);
    }

    /**
     * Fills the picker with the time from start to finish, or from start to now while the effort
     * runs. With no start it uses the stored duration, or zero. Example: 3725 seconds split into
     * 3725 / 3600 = 1 hour, 3725 % 3600 / 60 = 2 minutes and 3725 % 60 = 5 seconds.
     */
    public void onDurationButtonClick(View view) {
        ErrorLogger.logEvent(54);
        int hours;
        int minutes;
        int seconds;
        if(draft.startTime != null) {
            Date finishTime;
            if(draft.finishSet && draft.finishChanged && draft.finishTime != null)
                finishTime = draft.finishTime;
            else
                finishTime = new Date();
            long durationSeconds = TimeUtil.secondsBetween(draft.startTime, finishTime);
            hours = (int) (durationSeconds / 3600);
            minutes = (int) (durationSeconds % 3600 / 60);
            seconds = (int) (durationSeconds % 60);
        } else if(!draft.durationSet || draft.durationSeconds == null) {
            hours = 0;
            minutes = 0;
            seconds = 0;
        } else {
            hours = (int) (draft.durationSeconds / 3600);
            minutes = (int) (draft.durationSeconds % 3600 / 60);
            seconds = (int) (draft.durationSeconds % 60);
        }
        // Durations of 100000 hours or more are not offered in the picker; an error code is shown
        // instead.
        if(hours <= 99999) {
            DurationDialog dialog = new DurationDialog(this, hours, minutes, seconds);
            dialog.setTitle(R.string.title_duration);
            String cancelName = getString(R.string.action_cancel);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelName, (DialogInterface.OnClickListener) null);
            String applyName = getString(R.string.action_apply);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, applyName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Applying a duration also moves the finish when a start exists, so start,
                    // finish and duration stay consistent. Without a start, only the duration is
                    // stored.
                    draft.durationSeconds = (long) (dialog.getHours() * 3600 + dialog.getMinutes() * 60 + dialog.getSeconds());
                    draft.durationSet = true;
                    boolean touchedFinish = applyDurationToFinish();
                    updateDurationButton();
                    if (touchedFinish) {
                        updateFinishDayText();
                        updateFinishTimeText();
                        updateFinishButton();
                        updateTimeColors();
                    }
                    refreshMenuFlagsIfChanged();
                    refreshMenuIfChanged();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        } else
            DialogHelper.showErrorCode("2-7", this);
    }

    /**
     * Works as either stop or clear. For a running effort, the finish becomes now and the duration
     * is computed from it. If any end is present, finish and duration are cleared; finishEdited
     * and durationChanged are set so the clearing counts as an edit, and an effort with a start
     * then runs again. With neither case, nothing happens and the menus are not refreshed.
     */
    public void onFinishActionButtonClick(View view) {
        ErrorLogger.logEvent(55);
        boolean touchedFinish;
        if(draft.startTime != null && !draft.finishSet && !draft.finishChanged && !draft.durationSet) {
            draft.finishTime = new Date();
            draft.finishSet = true;
            draft.finishChanged = true;
            draft.finishEdited = true;
            touchedFinish = computeDuration();
            updateFinishDayText();
            updateFinishTimeText();
            updateFinishButton();
            if(touchedFinish)
                updateDurationButton();
        } else if(draft.finishSet || draft.finishChanged || draft.durationSet) {
            draft.finishTime = null;
            draft.finishSet = false;
            draft.finishChanged = false;
            draft.finishEdited = true;
            draft.durationSet = false;
            draft.durationChanged = true;
            updateFinishDayText();
            updateFinishTimeText();
            updateFinishButton();
            updateDurationButton();
        } else
            return;
        refreshMenuFlagsIfChanged();
        refreshMenuIfChanged();
        updateTimeColors();
    }

    public void onFinishDayButtonClick(View view) {
        ErrorLogger.logEvent(57);
        Calendar calendar = new GregorianCalendar();
        if(draft.finishSet && draft.finishTime != null)
            calendar.setTime(draft.finishTime);
        // Opens on the finish date, or on today when there is none. Calendar field 1 is YEAR,
        // field 2 is MONTH (counted from zero) and field 5 is DAY_OF_MONTH.
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        int hour;
                        int minute;
                        int second;
                        // The picked date keeps the finish's time of day, else the start's, else
                        // midnight. Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND.
                        if(draft.finishChanged && draft.finishTime != null) {
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(draft.finishTime);
                            hour = cal.get(11);
                            minute = cal.get(12);
                            second = cal.get(13);
                        } else if(draft.startTime != null) {
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(draft.startTime);
                            hour = cal.get(11);
                            minute = cal.get(12);
                            second = cal.get(13);
                        } else {
                            hour = 0;
                            minute = 0;
                            second = 0;
                        }
                        Calendar cal = new GregorianCalendar();
                        cal.set(year, month, day, hour, minute, second);
                        // Field 14 is MILLISECOND. Zeroing it keeps the stored time on whole
                        // seconds, since a new calendar starts from the current instant.
                        cal.set(14, 0);
                        Date finishTime = cal.getTime();
                        draft.finishTime = finishTime;
                        draft.finishSet = true;
                        draft.finishChanged = true;
                        draft.finishEdited = true;
                        boolean touchedFinish = computeDuration();
                        updateFinishDayText();
                        updateFinishTimeText();
                        updateFinishButton();
                        if(touchedFinish)
                            updateDurationButton();
                        refreshMenuFlagsIfChanged();
                        refreshMenuIfChanged();
                        updateTimeColors();
                    }
                }, year, month, day);
        DatePickers.setFirstDayOfWeek(dialog, settings.getFirstDayOfWeek());
        dialog.setTitle(R.string.text_end);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void onFinishTimeButtonClick(View view) {
        ErrorLogger.logEvent(56);
        Calendar calendar = new GregorianCalendar();
        // Opens on the finish time, or on the current time when there is none.
        if(draft.finishChanged && draft.finishTime != null)
            calendar.setTime(draft.finishTime);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        TimePickerDialog2 dialog = new TimePickerDialog2(this, null,
                hour, minute, second, DateFormat.is24HourFormat(this));
        dialog.setTitle(R.string.text_end);
        String cancelName = getString(R.string.action_cancel);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelName, (DialogInterface.OnClickListener) null);
        String applyName = getString(R.string.action_apply);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applyName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int year;
                int month;
                int day;
                // The picked time is placed on the finish date if one exists, otherwise on the
                // start date.
                if(draft.finishSet && draft.finishTime != null) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(draft.finishTime);
                    year = cal.get(1);
                    month = cal.get(2);
                    day = cal.get(5);
                } else if(draft.startTime != null) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(draft.startTime);
                    year = cal.get(1);
                    month = cal.get(2);
                    day = cal.get(5);
                    // Example: a start of 22:00:00 is 79200 seconds into the day. Picking 01:30:00
                    // gives 5400, which is smaller, so the date moves forward one day through
                    // clock.addToDate.
                    int time = DateUtils.toSecondOfDay(cal.get(11), cal.get(12), cal.get(13));
                    int time2 = DateUtils.toSecondOfDay(dialog.getHour(), dialog.getMinute(), dialog.getSecond());
                    // An end time earlier than the start time falls on the following day
                    if(time2 < time) {
                        int dayNumber = DateUtils.toDate(cal.get(1), cal.get(2), cal.get(5));
                        dayNumber = clock.addToDate(dayNumber, 0, 0, 1);
                        year = DateUtils.getYear(dayNumber);
                        month = DateUtils.getMonth(dayNumber);
                        day = DateUtils.getDay(dayNumber);
                    }
                } else {
                    year = 0;
                    month = 0;
                    day = 0;
                }
                Calendar calendar = new GregorianCalendar();
                calendar.set(year, month, day, dialog.getHour(), dialog.getMinute(), dialog.getSecond());
                calendar.set(14, 0);
                Date finishTime = calendar.getTime();
                draft.finishTime = finishTime;
                draft.finishSet = true;
                draft.finishChanged = true;
                draft.finishEdited = true;
                boolean touchedFinish = computeDuration();
                updateFinishDayText();
                updateFinishTimeText();
                updateFinishButton();
                if(touchedFinish)
                    updateDurationButton();
                refreshMenuFlagsIfChanged();
                refreshMenuIfChanged();
                updateTimeColors();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void onIntervalButtonClick(View view) {
        ErrorLogger.logEvent(53);
        // Offers nine preset durations. names and values are parallel lists, so the clicked index
        // picks from both. Values are in seconds; for example, 3600L * 6 = 21600 is six hours.
        List<Object> values = new ArrayList<>(9);
        List<String> names = new ArrayList<>(9);
        names.add(getString(R.string.text_min_05));
        values.add(300L);
        names.add(getString(R.string.text_min_10));
        values.add(600L);
        names.add(getString(R.string.text_min_15));
        values.add(900L);
        names.add(getString(R.string.text_min_30));
        values.add(1800L);
        names.add(getString(R.string.text_hour_01));
        values.add(3600L);
        names.add(getString(R.string.text_hour_02));
        values.add(3600L * 2);
        names.add(getString(R.string.text_hour_03));
        values.add(3600L * 3);
        names.add(getString(R.string.text_hour_06));
        values.add(3600L * 6);
        names.add(getString(R.string.text_hour_12));
        values.add(3600L * 12);
        if(names.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_duration);
            builder.setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same effect as apply in the duration dialog: store the duration, then move
                    // the finish from the start if there is one.
                    draft.durationSeconds = (Long) values.get(which);
                    draft.durationSet = true;
                    updateDurationButton();
                    boolean touchedFinish = applyDurationToFinish();
                    if (touchedFinish) {
                        updateFinishDayText();
                        updateFinishTimeText();
                        updateFinishButton();
                        updateTimeColors();
                    }
                    refreshMenuFlagsIfChanged();
                    refreshMenuIfChanged();
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
            Dialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Up navigation follows the same save-or-confirm rule as onBackPressed.
            case android.R.id.home:
                ErrorLogger.logEvent(44);
                if(settings.isAutoSaveEnabled()) {
                    if(!saveDraft())
                        return true;
                    refreshMenuFlagsIfChanged();
                    refreshMenuIfChanged();
                } else if(!confirmLeave())
                    return true;
                finishWithTransition(true);
                return true;
            case R.id.mae_item_delete:
                ErrorLogger.logEvent(45);
                confirmDelete();
                return true;
            case R.id.mae_item_undo_changes: {
                ErrorLogger.logEvent(197);
                // Undo drops the draft and zeroes dataVersion, so refreshUi reloads the record and
                // copies it into a fresh draft. For a new effort, ensureDraft starts over with a
                // start time of now.
                dataVersion = 0;
                draft = null;
                refreshUi(false, false);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only if the database changed while the screen was away, and redraws only when
        // something was copied or a draft was created.
        refreshUi(true, false);
    }

    public void onSaveAndBackButtonClick(View view) {
        ErrorLogger.logEvent(52);
        // The button is visible only when auto-save is off. The screen closes only after a
        // successful save.
        if(saveDraft()) {
            refreshMenuFlagsIfChanged();
            refreshMenuIfChanged();
            finishWithTransition(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys a, b and c match what onCreate reads back; the draft writes its own keys, which
        // start with ee.
        if(draft != null) {
            draft.saveState(outState);
            outState.putBoolean("b", true);
        }
        outState.putLong("a", effortId);
        outState.putBoolean("c", errorShown);
    }

    /**
     * Moves the start to the date returned by database.getMaxFinishTime(); a null result changes
     * nothing. The finish stays where it is, and the duration is recomputed only when a full
     * finish exists.
     */
    public void onSearchMaxFinishTimeButtonClick(View view) {
        ErrorLogger.logEvent(58);
        try {
            Date date = database.getMaxFinishTime();
            if(date != null) {
                draft.startTime = date;
                draft.startChanged = true;
                updateStartDayText();
                updateStartTimeText();
                boolean touchedFinish = computeDuration();
                if(touchedFinish)
                    updateDurationButton();
                refreshMenuFlagsIfChanged();
                refreshMenuIfChanged();
                updateTimeColors();
            }
        } catch(DatabaseException e) {
            ErrorLogger.logError(e, 7);
            DialogHelper.showErrorCode("1-3", EffortActivity.this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forces a redraw with load errors shown, then starts the timer ticking; onStop
        // deactivates it again.
        refreshUi(true, true);
        refreshTimer.setActive(true);
    }

    /**
     * Changes only the date of the start, keeping its time of day, or using midnight when there is
     * none.
     */
    public void onStartDayButtonClick(View view) {
        ErrorLogger.logEvent(60);
        Calendar calendar = new GregorianCalendar();
        if(draft.startTime != null)
            calendar.setTime(draft.startTime);
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        int hour;
                        int minute;
                        int second;
                        if(draft.startTime != null) {
                            Calendar cal = new GregorianCalendar();
                            cal.setTime(draft.startTime);
                            hour = cal.get(11);
                            minute = cal.get(12);
                            second = cal.get(13);
                        } else {
                            hour = 0;
                            minute = 0;
                            second = 0;
                        }
                        Calendar cal = new GregorianCalendar();
                        cal.set(year, month, day, hour, minute, second);
                        cal.set(14, 0);
                        Date date = cal.getTime();
                        draft.startTime = date;
                        draft.startChanged = true;
                        boolean touchedFinish = computeDuration();
                        updateStartDayText();
                        // The finish button is refreshed too, because gaining a start can switch
                        // it to the pause icon.
                        updateFinishButton();
                        if(touchedFinish)
                            updateDurationButton();
                        refreshMenuFlagsIfChanged();
                        refreshMenuIfChanged();
                        updateTimeColors();
                    }
                }, year, month, day);
        DatePickers.setFirstDayOfWeek(dialog, settings.getFirstDayOfWeek());
        dialog.setTitle(R.string.title_start);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Changes only the start's time of day and keeps its date. The picker opens on the start time,
     * or on now.
     */
    public void onStartTimeButtonClick(View view) {
        ErrorLogger.logEvent(59);
        Calendar calendar = new GregorianCalendar();
        if(draft.startTime != null)
            calendar.setTime(draft.startTime);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        TimePickerDialog2 dialog = new TimePickerDialog2(this, null,
                hour, minute, second, DateFormat.is24HourFormat(this));
        dialog.setTitle(R.string.title_start);
        String cancelName = getString(R.string.action_cancel);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelName, (DialogInterface.OnClickListener) null);
        String applyName = getString(R.string.action_apply);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applyName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int year;
                int month;
                int day;
                if(draft.startTime != null) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(draft.startTime);
                    year = cal.get(1);
                    month = cal.get(2);
                    day = cal.get(5);
                } else {
                    year = 0;
                    month = 0;
                    day = 0;
                }
                Calendar calendar = new GregorianCalendar();
                calendar.set(year, month, day, dialog.getHour(), dialog.getMinute(), dialog.getSecond());
                calendar.set(14, 0);
                Date startTime = calendar.getTime();
                draft.startTime = startTime;
                draft.startChanged = true;
                boolean touchedFinish = computeDuration();
                updateStartTimeText();
                updateFinishButton();
                if(touchedFinish)
                    updateDurationButton();
                refreshMenuFlagsIfChanged();
                refreshMenuIfChanged();
                updateTimeColors();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        refreshTimer.setActive(false);
    }

    /**
     * Appends an asterisk to the title while hasChanges reports a difference, and shows the task's
     * tag, shortened, as the subtitle.
     */
    @Override
    protected void updateTitle() {
        super.updateTitle();
        boolean hasChanges = hasChanges();
        String name = StringFormat.format("%s%s", getString(effortId != 0
                ? R.string.title_effort : R.string.title_new_effort), hasChanges ? "*" : "");
        String taskName = DisplayUtils.shortenName(task != null ? task.tag : null);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(name);
            actionBar.setSubtitle(taskName);
        }
    }

    /**
     * Editable copy of an effort plus its flags. startChanged, finishEdited, durationChanged and
     * descriptionChanged mark user edits and alone decide isDirty. finishSet, finishChanged and
     * durationSet mark which values are known, and they drive what the views show.
     */
    static class EffortDraft {
        Date startTime;
        boolean startChanged;
        Date finishTime;
        boolean finishSet;
        boolean finishChanged;
        boolean finishEdited;
        Long durationSeconds;
        boolean durationSet;
        boolean durationChanged;
        String description;
        boolean descriptionChanged;

        /**
         * Nullable values are read only when their key exists, mirroring saveState, so a field
         * saved as null stays null.
         */
        public void restoreState(Bundle state) {
            if(state.containsKey("ee1"))
                startTime = new Date(state.getLong("ee1"));
            startChanged = state.getBoolean("ee2", false);
            if(state.containsKey("ee4"))
                finishTime = new Date(state.getLong("ee4"));
            finishSet = state.getBoolean("ee5", false);
            finishChanged = state.getBoolean("ee6", false);
            finishEdited = state.getBoolean("ee7", false);
            if(state.containsKey("ee8"))
                durationSeconds = state.getLong("ee8");
            durationSet = state.getBoolean("ee9", false);
            durationChanged = state.getBoolean("ee10", false);
            description = state.getString("ee11", null);
            descriptionChanged = state.getBoolean("ee12", false);
        }

        public boolean isDirty() {
            // The bitwise | on plain booleans gives the same result as ||.
            return startChanged | finishEdited | durationChanged | descriptionChanged;
        }

        /**
         * Null dates, duration and description are skipped, so restoreState can tell them apart
         * from zero or empty values. Dates are stored as epoch milliseconds from Date.getTime().
         */
        public void saveState(Bundle outState) {
            if(startTime != null)
                outState.putLong("ee1", startTime.getTime());
            outState.putBoolean("ee2", startChanged);
            if(finishTime != null)
                outState.putLong("ee4", finishTime.getTime());
            outState.putBoolean("ee5", finishSet);
            outState.putBoolean("ee6", finishChanged);
            outState.putBoolean("ee7", finishEdited);
            if(durationSeconds != null)
                outState.putLong("ee8", durationSeconds);
            outState.putBoolean("ee9", durationSet);
            outState.putBoolean("ee10", durationChanged);
            if(description != null)
                outState.putString("ee11", description);
            outState.putBoolean("ee12", descriptionChanged);
        }
    }
}
