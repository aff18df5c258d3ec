/*
 * Edits one task or note in a scrolling form. Bits in the task's component mask decide which
 * optional sections appear, and each section is inflated from its stub on first use. originalTask
 * is the record as read from the database, and task is the working copy that every widget writes
 * into; saveTaskChanges copies the fields back, stores them and makes task a fresh copy of the
 * stored record. dataVersion holds the database version at the last load, and reloadIfStale,
 * refreshIfNeeded, confirmNavigate and saveAndCheck compare it before they read or write. Clicks
 * go through onClick into dispatchClick, many of them posted to the handler first, while results
 * from the iteration, camera, picker, gallery and delay screens come back through
 * onActivityResult. The prev/next buttons swap the loaded record in place, so one activity
 * instance walks through adjacent tasks of the same section and parent.
 */
package soltalio.organizer.activity.task;

import android.app.DatePickerDialog;
import android.app.SharedElementCallback;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import soltalio.organizer.R;
import soltalio.organizer.activity.delays.DelaysActivity;
import soltalio.organizer.activity.efforts.EffortsActivity;
import soltalio.organizer.activity.gallery.GalleryActivity;
import soltalio.organizer.activity.gallery.ViewerActivity;
import soltalio.organizer.activity.iteration.IterationActivity;
import soltalio.organizer.activity.iteration.results.IterationResultsActivity;
import soltalio.organizer.activity.progress.ProgressHistoryActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.view.flow.FlowLayout;
import soltalio.organizer.view.swipe.SwipeLayout;

import app.ui.categories.CategoriesChooserFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.store.DatabaseException;


import dialog.DialogHelper;

import app.events.RangeEvent;
import app.events.EmptyEvent;

import app.util.ColorUtil;
import app.util.DisplayUtils;

import app.thumbnail.ThumbnailCache;

import nodes.ActionItem;
import nodes.TypeItem;
import nodes.ChainNode;
import nodes.PriorityItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.log.ErrorLogger;

import app.menu.adapter.MenuAdapter;

import app.data.model.CategoryNode;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.ItemView;
import app.data.model.Tag;
import app.data.model.ViewOptions;

import app.ui.theme.ColorPickerDialog;
import app.ui.theme.MaxDurationDialog;

import app.tasks.ImportanceItem;
import app.tasks.SectionItem;
import app.tasks.TaskItem;

import app.observer.SimpleTextWatcher;

import picker.TimeDialog;

import app.util2.ContextUtils;
import app.util2.DatePickers;
import app.util2.DateUtils;
import app.util2.EditTexts;
import app.util2.CameraUtils;
import app.util2.HandlerUtils;
import app.util2.IntegerUtils;
import app.util2.LongArrays;
import app.util2.Pair;
import app.util2.ViewUtils;
import app.util2.StringFormat;
import app.util2.StringUtils;
import app.util2.TimeZones;

import ui.ItemClickAdapter;
import widget.SpacingDecoration;

import zone.RepeatDialog;

/**
 * The activity is its own click, long-click, spinner and media-grid listener, so each handler
 * compares the source view or adapter with its fields to pick a branch. The fields of optional
 * sections stay null until updateSectionsVisibility first inflates their stub, which is why the
 * code null-checks them before use.
 */
public class TaskActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemSelectedListener, MediaGridAdapter.MediaActionListener {
    /**
     * Holds intent extra "a" as read in onCreate; the section the form shows comes from the
     * working task's section id.
     */
    long sectionId;
    /**
     * Id from intent extra "b"; currentTaskId starts from this value and then follows prev/next
     * navigation.
     */
    long taskId;
    /**
     * Non-zero for a subtask. In that case the section spinner is hidden, the title reads subtask,
     * and the action-bar subtitle shows the loaded section and, with showFullPath, the path down
     * to this record.
     */
    long parentTaskId;
    /**
     * Passed to finishWithTransition when the screen closes after back, save or delete.
     */
    boolean openedFromHistory;
    /**
     * When set on a subtask, updateTitle extends the subtitle with the parent chain read from the
     * database.
     */
    boolean showFullPath;
    /**
     * Id of the record on screen. It is saved in the instance state under "a", replaced by
     * loadPrevTask and loadNextTask, read by loadTaskData, and handed to the progress, efforts and
     * iteration-results screens.
     */
    long currentTaskId;
    /**
     * Database version at the last successful load. onCreate sets it to 0, so the first
     * reloadIfStale loads whenever the database reports a higher version. Later, a difference
     * means the stored data changed after this screen read it.
     */
    int dataVersion;
    /**
     * Record as read from the database, or null before the first load or when getTask finds
     * nothing. saveTaskChanges writes the edits into it, and revertToOriginal copies it into task.
     */
    ItemState originalTask;
    /**
     * Section summary, loaded only when parentTaskId is non-zero, because only updateTitle reads
     * it for the subtitle.
     */
    ItemSummary section;
    /**
     * Flattened section tree built by buildSectionList. onCreate hands this same list object to
     * sectionAdapter, so reloads clear and refill it and never replace it; a new list would leave
     * the adapter showing stale entries.
     */
    final ArrayList sectionItems = new ArrayList<>();
    /**
     * Neighbour ids from findAdjacentTaskId; 0 means there is no neighbour in that direction, and
     * updateNavButtons then disables the button.
     */
    long prevTaskId;
    long nextTaskId;
    /**
     * Faded colour taken from the parent's colour info, or null for a top-level task. It is given
     * to DisplayUtils.resolveColor together with the task's own colour.
     */
    Integer parentColor;
    /**
     * Working copy that all widgets edit. It is null until revertToOriginal copies originalTask,
     * and loadPrevTask and loadNextTask set it back to null so the following revertToOriginal
     * copies the newly loaded record.
     */
    ItemState task;
    /**
     * Makes sure reloadIfStale shows its load-error code no more than once; onSaveInstanceState
     * keeps it under "e" so recreation does not show the error again.
     */
    boolean errorShown;
    /**
     * Absolute path of the file given to the camera with request code 3. It is saved under "f" so
     * the result can still be matched after the activity is recreated, and cleared as soon as the
     * result is read.
     */
    String pendingPhotoPath;

    RelativeLayout contentContainer;
    NestedScrollView scrollView;
    EditText nameEdit;
    /**
     * Set to true around each programmatic setText, so the watcher does not copy the same text
     * back into task and mark it modified. The other ignore flags below work the same way for
     * their own fields.
     */
    boolean ignoreNameText;
    /**
     * Adapter over sectionItems, created once in onCreate; setSelectedId marks the task's section.
     */
    TaskSectionAdapter sectionAdapter;
    LinearLayout sectionContainer;
    TextView sectionTitleText;
    Spinner sectionsSpinner;

    SwipeLayout priorityContainer;
    LinearLayout importanceContainer;
    ImageButton importanceButton1;
    ImageButton importanceButton2;
    ImageButton importanceButton3;
    TextView priorityTitleText;
    Spinner prioritySpinner;
    TaskPriorityAdapter priorityAdapter;
    ImageButton priorityRemoveButton;

    SwipeLayout categoriesContainer;
    FlowLayout categoriesDisplay;
    TextView categoriesTitleText;
    ImageButton categoriesEditButton;
    ImageButton categoriesRemoveButton;

    SwipeLayout descriptionContainer;
    EditText descriptionEdit;
    boolean ignoreDescriptionText;
    ImageButton descriptionRemoveButton;

    SwipeLayout galleryContainer;
    ImageButton galleryCameraButton;
    ImageButton galleryOptionsButton;
    /**
     * Tag list that galleryAdapter shows. reloadGalleryItems refills it in place, and
     * onItemsReordered reads its order back into the task's image ids after a drag.
     */
    ArrayList galleryItems;
    MediaGridAdapter galleryAdapter;
    /**
     * Attached to galleryRecycler with a GalleryTouchCallback, so long-press drags reorder the
     * images.
     */
    ItemTouchHelper touchHelper;
    RecyclerView galleryRecycler;
    ImageButton galleryRemoveButton;

    SwipeLayout actionContainer;
    TextView actionTitleText;
    Spinner actionTypeSpinner;
    Spinner actionModeSpinner;
    TaskDropDownAdapter actionTypeAdapter;
    TaskActionAdapter actionModeAdapter;
    CheckBox completeAfterActionCheckBox;
    ImageButton actionRemoveButton;

    SwipeLayout dateContainer;
    Button dateDayButton;
    Button dateTimeButton;
    ImageButton datePinButton;
    ImageButton notificationButton;
    TextView notificationDelaysText;
    ImageButton notificationMoreButton;
    LinearLayout timeZoneContainer;
    Button timeZoneButton;
    TextView timeZoneNameText;
    ImageButton dateRemoveButton;

    SwipeLayout iterationContainer;
    Button iterationsButton;
    ImageView addIterationButton;
    ImageView iterationResultsButton;
    ListView iterationList;
    CheckBox iteratedByParentCheckBox;
    TaskIterationAdapter iterationAdapter;
    ImageButton iterationRemoveButton;

    SwipeLayout counterContainer;
    ImageButton decreaseDoneButton;
    EditText counterDoneEdit;
    boolean ignoreDoneText;
    ImageButton increaseDoneButton;
    EditText counterTotalEdit;
    boolean ignoreCounterTotal;
    ImageButton counterRemoveButton;

    SwipeLayout quantityContainer;
    TextView quantityTitleText;
    EditText quantityEdit;
    boolean ignoreQuantityText;
    ImageButton quantityRemoveButton;

    SwipeLayout progressContainer;
    Button progressActionButton;
    CheckBox progressAutoCheckBox;
    SeekBar progressSeekBar;
    ProgressBar progressBar;
    LinearLayout progressTotalContainer;
    EditText progressDoneEdit;
    boolean ignoreProgressDoneText;
    EditText progressRemainingEdit;
    boolean ignoreRemainingText;
    EditText progressTotalEdit;
    boolean ignoreTotalText;
    ImageButton progressRemoveButton;

    SwipeLayout maxDurationContainer;
    Button maxDurationButton;
    TaskTypeAdapter maxDurationAdapter;
    Spinner maxDurationModeSpinner;
    ImageButton maxDurationRemoveButton;

    Space bottomSpace;
    ImageView bookmarkImage;
    ImageButton prevButton;
    ImageButton nextButton;
    LinearLayout componentButtonsContainer;
    ImageButton priorityButton;
    ImageButton dateButton;
    ImageButton galleryButton;
    RelativeLayout descriptionButtonContainer;
    ImageButton descriptionButton;
    TextView descriptionLetterText;
    ImageButton iterationButton;
    ImageButton categoriesButton;
    ImageButton actionButton;
    ImageButton counterButton;
    ImageButton quantityButton;
    ImageButton componentProgressButton;
    ImageButton componentMaxDurationButton;
    FloatingActionButton saveFab;

    /**
     * Builds the launch intent. Extras "c", "d" and "e" are written only for non-default values;
     * onCreate reads them with defaults 0 and false, so an absent extra means the same as a
     * default one.
     */
    public static Intent createIntent(Context context, long sectionId, long taskId, long parentTaskId,
            boolean openedFromHistory, boolean showFullPath) {
        Intent intent = new Intent(context, TaskActivity.class);
        intent.putExtra("a", sectionId);
        intent.putExtra("b", taskId);
        if (parentTaskId != 0L) {
            intent.putExtra("c", parentTaskId);
        }
        if (openedFromHistory) {
            intent.putExtra("d", true);
        }
        if (showFullPath) {
            intent.putExtra("e", true);
        }
        return intent;
    }

    /**
     * Runs later from the handler queue. It calls dispatchClick again with all three deferral
     * flags false so the real branch executes, then calls setDitherEnabled(true) to balance the
     * false set when the click was posted.
     */
    private void handleDeferredToggleClick(View view) {
        dispatchClick(view, false, false, false);
        setDitherEnabled(true);
    }

    /**
     * Same as the other deferred handlers, followed by updateComponentButtons. These clicks add or
     * remove a component, and the button row must match the new mask afterwards.
     */
    private void handleDeferredComponentClick(View view) {
        dispatchClick(view, false, false, false);
        setDitherEnabled(true);
        updateComponentButtons();
    }

    /**
     * Deferred handler for dialog-opening and navigation clicks; it runs the real branch, then
     * resets the dither state.
     */
    private void handleDeferredClick(View view) {
        dispatchClick(view, false, false, false);
        setDitherEnabled(true);
    }

    /**
     * Upgrade and info callbacks that tryPerformAction receives on the camera path. The
     * image-import pair below works the same way, and the iteration pair passes 2 to openWizard
     * instead of 4.
     */
    private void onPhotoLimitUpgrade() {
        openBillingActivity();
    }

    private void onPhotoLimitInfo() {
        openWizard(4);
    }

    /**
     * Callback from ThumbnailCache.loadFiles for a camera shot. On success the new ids and images
     * are appended to the gallery. The file the camera wrote is deleted whether or not the import
     * succeeded.
     */
    private void onPhotoImported(File file, boolean imported, long[] ids, ArrayList images) {
        if (imported) {
            applyAttachments(ids, images);
        }
        if (file.exists()) {
            file.delete();
        }
    }

    private void onImportLimitUpgrade() {
        openBillingActivity();
    }

    private void onImportLimitInfo() {
        openWizard(4);
    }

    /**
     * Callback from ThumbnailCache.loadUris for picked images. No file is deleted here because the
     * sources arrive as URIs, not as a captured file.
     */
    private void onImagesImported(boolean imported, long[] ids, ArrayList images) {
        if (imported) {
            applyAttachments(ids, images);
        }
    }

    private void onIterationLimitUpgrade() {
        openBillingActivity();
    }

    private void onIterationLimitInfo() {
        openWizard(2);
    }

    /**
     * These three binders are posted 500 ms after a programmatic setSelection, so a selection
     * event the spinner reports within that window is not handled as a user choice.
     */
    private void bindActionTypeListener() {
        actionTypeSpinner.setOnItemSelectedListener(this);
    }

    private void bindActionModeListener() {
        actionModeSpinner.setOnItemSelectedListener(this);
    }

    private void bindSectionListener() {
        sectionsSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Watcher path for the counter total. An empty field stores null, not 0. When progress is
     * enabled, updateProgressFromCounter returns whether it recomputed progress from the counter,
     * and only in that case are the progress label and bar redrawn.
     */
    void onCounterTotalChanged() {
        if (!ignoreCounterTotal && task != null) {
            String text = counterTotalEdit.getText().toString();
            task.setCounterTotal(text != null && !text.isEmpty() ? Integer.valueOf(Integer.parseInt(text)) : null);
            boolean progressChanged = settings.isProgressEnabled() ? task.updateProgressFromCounter() : false;
            refreshUi();
            if (progressChanged) {
                updateProgressLabel();
                updateProgressBar();
            }
        }
    }

    /**
     * The grid takes no space when the task has no images; the section header stays visible.
     */
    void updateGalleryVisibility() {
        galleryRecycler.setVisibility(galleryItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the notification flag on the task and redraws the date row, then asks notifier to show
     * its notifications-disabled and exact-alarm dialogs for this activity.
     */
    void enableNotification(View view) {
        if (task != null) {
            ErrorLogger.logEvent(38, 0);
            hideKeyboard();
            task.setNotificationEnabled(true);
            refreshUi();
            updateDateFields();
            notifier.showNotificationsDisabledDialog(this);
            notifier.showExactAlarmDialog(this);
        }
    }

    /**
     * Importance values 1 to 3 map to the three buttons. The matching button gets its _1 drawable
     * at alpha 0.6, and the others get _0 at 0.3. Importance 0 leaves all three unselected.
     */
    void updatePriorityButtons() {
        int importance = task.getImportance();
        importanceButton1.setAlpha(importance == 1 ? 0.6F : 0.3F);
        importanceButton1.setImageResource(importance == 1 ? R.drawable.pri_1_1 : R.drawable.pri_1_0);
        importanceButton2.setAlpha(importance == 2 ? 0.6F : 0.3F);
        importanceButton2.setImageResource(importance == 2 ? R.drawable.pri_2_1 : R.drawable.pri_2_0);
        importanceButton3.setAlpha(importance != 3 ? 0.3F : 0.6F);
        importanceButton3.setImageResource(importance == 3 ? R.drawable.pri_3_1 : R.drawable.pri_3_0);
    }

    /**
     * Clears the notification flag and redraws the date row; the delay list stays on the task, and
     * updateDateFields hides its count and the more button.
     */
    void disableNotification(View view) {
        if (task != null) {
            ErrorLogger.logEvent(38, 1);
            hideKeyboard();
            task.setNotificationEnabled(false);
            refreshUi();
            updateDateFields();
        }
    }

    /**
     * Entry point for priority redraws; for now it only redraws the three importance buttons.
     */
    void updatePriorityUi() {
        updatePriorityButtons();
    }

    /**
     * The collapsed state lives on the task, not in the view. It is logged as 0 when collapsing
     * and 1 when expanding, and refreshDynamicSections then updates the label count and hides or
     * refills the list.
     */
    void toggleIterationsCollapsed() {
        if (task != null) {
            if (!task.isIterationsCollapsed()) {
                ErrorLogger.logEvent(35, 0);
            } else {
                ErrorLogger.logEvent(35, 1);
            }
            task.setIterationsCollapsed(!task.isIterationsCollapsed());
            refreshUi();
            refreshDynamicSections();
        }
    }

    /**
     * The checkbox only makes sense for a subtask, so it is shown when the task has a parent and
     * the list is expanded, and hidden otherwise.
     */
    void updateIteratedByParentCheckBox() {
        if (!task.isIterationsCollapsed() && task.getParentId() != 0L) {
            iteratedByParentCheckBox.setVisibility(View.VISIBLE);
            iteratedByParentCheckBox.setChecked(task.isIteratedByParent());
        } else {
            iteratedByParentCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Computes a 1-based index among unsaved iterations (id 0) up to and including the clicked
     * row, which findIteration uses when the iteration returns without an id. For example, with
     * rows [saved, unsaved, unsaved], clicking position 2 counts two unsaved rows and passes index
     * 2.
     */
    void onIterationItemClick(int position) {
        ErrorLogger.logEvent(30);
        ItemView iteration = (ItemView) iterationAdapter.getItem(position);
        int index = 0;
        for (int i = 0; i <= position; i++) {
            if (((ItemView) iterationAdapter.getItem(i)).getId() == 0L) {
                index++;
            }
        }
        openIterationScreen(iteration, index);
    }

    /**
     * Adding is blocked when billingManager.canAdd is false; the icon then drops to alpha 64 so
     * the disabled state is visible.
     */
    void updateAddIterationButton() {
        addIterationButton.setEnabled(billingManager.canAdd());
        addIterationButton.setImageAlpha(billingManager.canAdd() ? 255 : 64);
    }

    /**
     * Max duration is stored in minutes and split into days, hours and minutes for the dialog. For
     * example, 1530 minutes gives 1530 / 60 = 25 hours, so 1 day and 1 hour, with 1530 % 60 = 30
     * minutes.
     */
    void showMaxDurationPicker() {
        if (task != null) {
            ErrorLogger.logEvent(272);
            int days = task.getMaxDuration() / 60 / 24;
            int hours = task.getMaxDuration() / 60 % 24;
            int minutes = task.getMaxDuration() % 60;
            MaxDurationDialog dialog = new MaxDurationDialog(this, days, hours, minutes);
            dialog.setTitle(R.string.title_max_duration);
            // -2 and -1 are the dialog's negative and positive button slots; cancel has no
            // listener and only closes the dialog.
            dialog.setButton(-2, getString(R.string.action_cancel), (DialogInterface.OnClickListener) null);
            dialog.setButton(-1, getString(R.string.action_apply), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Reverses the split above: (1 * 24 + 1) * 60 + 30 gives back 1530.
                    int duration = (dialog.getDays() * 24 + dialog.getHours()) * 60 + dialog.getMinutes();
                    task.setMaxDuration(duration);
                    updateMaxDurationLabel();
                    refreshUi();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Redraws the iterations header only when component 64 is present, since the button belongs to
     * the lazily inflated iteration section. The icon shows expand while collapsed and collapse
     * while expanded.
     */
    void updateIterationsLabel() {
        if (task.hasComponent(64)) {
            Drawable drawable = ContextCompat.getDrawable(this,
                    task.isIterationsCollapsed() ? R.drawable.ic_action_expand_task
                    : R.drawable.ic_action_collapse_task);
            iterationsButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            ArrayList iterations = task.getIterations();
            int count = 0;
            // The count is shown only while collapsed, when the list itself is hidden, and it
            // skips deleted iterations.
            if (task.isIterationsCollapsed() && iterations != null) {
                for (ItemView iteration : (ArrayList<ItemView>) iterations) {
                    if (!iteration.isDeleted()) {
                        count++;
                    }
                }
            }
            String title = getString(R.string.title_iterations);
            // For example, three live iterations on a collapsed list give a title such as
            // "Iterations: 3"; an expanded list, or a count of 0, shows the bare title.
            iterationsButton.setText(task.isIterationsCollapsed() && count > 0
                    ? String.format("%s: %d", title, Integer.valueOf(count)) : title);
        }
    }

    /**
     * Opens the delays screen with request code 7 and the current delay string; onActivityResult
     * writes the answer back. The event is logged even when there is no task.
     */
    void openDelaysPicker() {
        ErrorLogger.logEvent(37);
        if (task != null) {
            startActivityForResultWithTransition(DelaysActivity.createIntent(this, task.getNotificationDelays()), 7);
            hideKeyboard();
        }
    }

    /**
     * Order matters: updateIterationsVisibility refills the list only when expanded, and the
     * checkbox reads the same collapsed state afterwards.
     */
    void refreshDynamicSections() {
        updateIterationsLabel();
        updateAddIterationButton();
        updateIterationsVisibility();
        updateIteratedByParentCheckBox();
    }

    /**
     * Same pattern as the iterations toggle, but for the progress section: the icon and label are
     * redrawn by updateFoldIcon, then updateProgressVisibility shows or hides the controls.
     */
    void toggleProgressCollapsed() {
        if (task != null) {
            if (!task.isProgressCollapsed()) {
                ErrorLogger.logEvent(29, 0);
            } else {
                ErrorLogger.logEvent(29, 1);
            }
            task.setProgressCollapsed(!task.isProgressCollapsed());
            refreshUi();
            updateFoldIcon();
            updateProgressVisibility();
        }
    }

    /**
     * Builds a new adapter on each call, over the non-deleted iterations only. The task's list can
     * hold iterations whose isDeleted is true, so every reader of it filters them.
     */
    void populateIterations() {
        ArrayList iterations = task.getIterations();
        ArrayList visible = new ArrayList<>(iterations != null ? iterations.size() : 0);
        if (iterations != null) {
            for (ItemView iteration : (ArrayList<ItemView>) iterations) {
                if (!iteration.isDeleted()) {
                    visible.add(iteration);
                }
            }
        }
        // With nothing to show, the list is hidden and the previous adapter is left as it is.
        if (visible.size() > 0) {
            iterationAdapter = new TaskIterationAdapter(this, visible);
            iterationAdapter.setListener(new TaskIterationAdapter.ItemClickListener() {
                @Override
                public void onItemClicked(ItemView iteration) {
                    // With autosave on, the iteration is removed at once, because leaving the
                    // screen saves anyway. Otherwise confirmDeleteIteration asks first. An
                    // iteration already marked deleted reports error 2-67.
                    if (settings.isAutoSaveEnabled()) {
                        if (!iteration.isDeleted()) {
                            task.removeIteration(iteration);
                            refreshUi();
                            refreshDynamicSections();
                        } else {
                            DialogHelper.showErrorCode("2-67", TaskActivity.this);
                        }
                    } else {
                        confirmDeleteIteration(iteration);
                    }
                }
            });
            iterationList.setAdapter(iterationAdapter);
            iterationList.setVisibility(View.VISIBLE);
        } else {
            iterationList.setVisibility(View.GONE);
        }
    }

    /**
     * Text from the done field is parsed by the task. The label, seek bar, remaining and total
     * fields are redrawn, but the done field itself is not, so the text being typed is not
     * rewritten under the cursor.
     */
    void onProgressDoneChanged() {
        if (!ignoreProgressDoneText && task != null) {
            task.updateProgressDone(progressDoneEdit.getText().toString());
            refreshUi();
            updateProgressLabel();
            updateProgressSeekBar();
            updateProgressRemainingField();
            updateProgressTotalField();
        }
    }

    /**
     * Expanding refills the list through populateIterations, which can hide the list again when no
     * live iterations remain.
     */
    void updateIterationsVisibility() {
        if (!task.isIterationsCollapsed()) {
            iterationList.setVisibility(View.VISIBLE);
            populateIterations();
        } else {
            iterationList.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the done path: the remaining text updates the task, then the other two fields and
     * the seek bar are redrawn.
     */
    void onProgressRemainingChanged() {
        if (!ignoreRemainingText && task != null) {
            task.updateProgressRemaining(progressRemainingEdit.getText().toString());
            refreshUi();
            updateProgressLabel();
            updateProgressSeekBar();
            updateProgressDoneField();
            updateProgressTotalField();
        }
    }

    /**
     * DisplayUtils.formatDuration turns the stored minute count into the button text.
     */
    void updateMaxDurationLabel() {
        maxDurationButton.setText(DisplayUtils.formatDuration(task.getMaxDuration(), this));
    }

    /**
     * Converts the seek position to a fraction of the bar's maximum; for example, with a maximum
     * of 200, position 50 stores 0.25. The zero-max guard keeps the division from dividing by
     * zero.
     */
    void onProgressSeekChanged(int progress) {
        if (task != null && progressSeekBar.getMax() != 0) {
            task.setProgress((float) progress / progressSeekBar.getMax());
            refreshUi();
            updateProgressLabel();
            updateProgressDoneField();
            updateProgressRemainingField();
        }
    }

    /**
     * The listener is removed while the adapter and selection are set, so the programmatic
     * selection does not call onMaxDurationSelected. The spinner position is the mode value
     * itself.
     */
    void updateMaxDurationSection() {
        updateMaxDurationLabel();
        maxDurationAdapter.setSelectedPosition(task.getMaxDurationMode());
        maxDurationModeSpinner.setOnItemSelectedListener(null);
        maxDurationModeSpinner.setAdapter(maxDurationAdapter);
        maxDurationModeSpinner.setSelection(task.getMaxDurationMode(), false);
        maxDurationModeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The total path redraws the seek bar and the remaining field, but not the done field.
     */
    void onProgressTotalChanged() {
        if (!ignoreTotalText && task != null) {
            task.updateProgressTotal(progressTotalEdit.getText().toString());
            refreshUi();
            updateProgressLabel();
            updateProgressSeekBar();
            updateProgressRemainingField();
        }
    }

    /**
     * Copies originalTask into task only when there are no edits in progress (task null or
     * unmodified), so a reload after a database change does not overwrite what the user typed. It
     * returns true when the copy was made, and callers use that to decide whether to redraw the
     * whole form.
     */
    boolean revertToOriginal() {
        if (originalTask != null) {
            if (task == null || !task.isModified()) {
                task = (ItemState) originalTask.copy();
                updateTitle();
                refreshOptionsMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * An empty quantity field stores null rather than an empty string, so "no quantity" has a
     * single representation for the equality checks in commitFocusedEdits and hasUnsavedChanges.
     */
    void onQuantityChanged() {
        if (!ignoreQuantityText && task != null) {
            Editable text = quantityEdit.getText();
            String string = text != null ? text.toString() : null;
            task.setQuantity(string != null && string.length() > 0 ? string : null);
            refreshUi();
        }
    }

    /**
     * Paint flag 16 is the strike-through flag, so a completed task's name is drawn crossed out.
     * The ignore flag keeps setText from flowing back into task.
     */
    void updateNameField() {
        int paintFlags = task.isCompleted() ? 16 : 0;
        nameEdit.setPaintFlags(paintFlags);
        ignoreNameText = true;
        nameEdit.setText(task.getName());
        ignoreNameText = false;
    }

    /**
     * Decides whether a navigation action may run without autosave. Returns true to go ahead,
     * shows the save question and returns false when there are real changes, and shows an error
     * code when the state is inconsistent.
     */
    boolean confirmNavigate(int action) {
        if (task != null) {
            commitFocusedEdits();
        }
        // refreshIfNeeded reloads when the database moved on. A successful loadTaskData sets
        // dataVersion to the current version, so the else branch below is reached only when that
        // reload failed.
        refreshIfNeeded(false, false);
        String code;
        if (dataVersion == database.getVersion()) {
            if (task == null) {
                return true;
            }
            // A task with an original is compared field by field, so an edit that was undone by
            // hand does not trigger the save question.
            if (originalTask != null) {
                if (hasUnsavedChanges()) {
                    confirmSaveBeforeAction(action);
                    return false;
                }
                return true;
            }
            // A working copy exists but the database returned no record for it, which is reported
            // as 2-81.
            code = "2-81";
        } else {
            // With stale data, leaving is allowed only when there is nothing to lose; otherwise
            // error 2-82 blocks navigation.
            if (task == null || !task.isModified()) {
                return true;
            }
            code = "2-82";
        }
        DialogHelper.showErrorCode(code, this);
        return false;
    }

    /**
     * The two BaseActivity calls react to the values returned by getMenuStateId and
     * getMenuFlagsId. Nearly every edit ends here, so the menu and title marker follow the
     * modified state.
     */
    void refreshUi() {
        refreshMenuIfChanged();
        refreshMenuFlagsIfChanged();
    }

    /**
     * Marks a bookmark with the value 0 only. The real position, the highest stored bookmark plus
     * one, is assigned by saveTaskChanges. Adding when one is already set shows 2-27.
     */
    boolean addBookmark() {
        Integer bookmark = task.getBookmark();
        boolean added = false;
        if (bookmark == null) {
            task.setBookmark(0);
            added = true;
        } else {
            DialogHelper.showErrorCode("2-27", this);
        }
        return added;
    }

    /**
     * Builds the priority picker. When importance is enabled, the list starts with an importance
     * header, the importance row and a priority header, followed by priorities 5 down to 0.
     * Without importance, a row tap applies and closes the dialog, and there are no buttons.
     */
    void showPriorityDialog() {
        boolean withImportance = settings.isLoggingEnabled() && settings.isImportanceEnabled();
        // Capacity 9 fits the three optional header rows plus the six priority rows.
        ArrayList list = new ArrayList<>(9);
        if (withImportance) {
            list.add(new SectionItem(R.string.action_importance));
            list.add(new ImportanceItem());
            list.add(new SectionItem(R.string.action_priority));
        }
        list.add(new TaskItem(R.string.text_priority_5, 5));
        list.add(new TaskItem(R.string.text_priority_4, 4));
        list.add(new TaskItem(R.string.text_priority_3, 3));
        list.add(new TaskItem(R.string.text_priority_2, 2));
        list.add(new TaskItem(R.string.text_priority_1, 1));
        list.add(new TaskItem(R.string.text_priority_none, 0));
        Integer importance;
        // Without component 1, both starting values are passed to the adapter as null.
        if (task.hasComponent(1)) {
            importance = task.getImportance();
        } else {
            importance = null;
        }
        Integer priority;
        if (task.hasComponent(1)) {
            priority = task.getPriority();
        } else {
            priority = null;
        }
        // Copies kept for the listeners, which compare against them to apply only real changes.
        final Integer oldImportance = importance;
        final Integer oldPriority = priority;
        app.tasks.TaskPriorityAdapter adapter = new app.tasks.TaskPriorityAdapter(this, list, importance, priority);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (withImportance) {
            builder.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Apply reads both values back from the adapter and writes them only if one of
                    // them differs, so pressing Apply without a change leaves task unmodified.
                    Integer newImportance = adapter.getSelectedPriority();
                    Integer newPriority = adapter.getPriority();
                    if (!IntegerUtils.integersEqual(oldPriority, newPriority)
                            || !IntegerUtils.integersEqual(oldImportance, newImportance)) {
                        task.setPriority(newPriority);
                        task.setImportance(newImportance);
                        updatePrioritySpinner();
                    }
                }
            });
            builder.setNegativeButton(R.string.action_cancel, null);
        }
        AlertDialog dialog = builder.create();
        View view = getLayoutInflater().inflate(R.layout.dialog_tasks_priorities, null);
        ListView listView = (ListView) view.findViewById(R.id.dtp_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // Tapping a priority row applies right away and dismisses the dialog, taking the
                // importance from the adapter's current state. Priority and importance are written
                // only when either differs from its starting value.
                TaskItem item = (TaskItem) adapter.getItem(position);
                ErrorLogger.logEvent(186, item.priority);
                adapter.setPriority(item.priority);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                Integer newImportance = adapter.getSelectedPriority();
                if (!IntegerUtils.integersEqual(oldPriority, item.priority)
                        || !IntegerUtils.integersEqual(oldImportance, newImportance)) {
                    task.setImportance(newImportance);
                    task.setPriority(item.priority);
                    updatePrioritySpinner();
                }
            }
        });
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * An id of 0 disables the arrow, and a disabled arrow is drawn at alpha 64 instead of 255.
     */
    void updateNavButtons() {
        prevButton.setEnabled(prevTaskId != 0L);
        prevButton.setImageAlpha(prevButton.isEnabled() ? 255 : 64);
        nextButton.setEnabled(nextTaskId != 0L);
        nextButton.setImageAlpha(!nextButton.isEnabled() ? 64 : 255);
    }

    /**
     * Adds one component bit and redraws the sections. It returns false and shows 2-23 when there
     * is no task, the bit is already set, or the database call throws.
     */
    boolean addComponent(int component) {
        boolean added = false;
        try {
            if (task != null && !task.hasComponent(component)) {
                task.addComponent(component);
                // Adding progress (component 8) seeds it from the database's computed value,
                // unless progress is off in settings, the task is completed, or flag 2 is set.
                if (component == 8 && settings.isProgressEnabled() && !task.isCompleted() && !task.hasFlag(2)) {
                    task.setProgress(database.computeProgress(task.getId()));
                }
                refreshUi();
                updateSectionsVisibility();
                added = true;
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 62);
        }
        if (!added) {
            DialogHelper.showErrorCode("2-23", this);
        }
        return added;
    }

    /**
     * Clears the bookmark marker; removing one that is not set shows 2-28. The stored bookmark
     * position is cleared at save time.
     */
    boolean removeBookmark() {
        boolean removed;
        if (task.getBookmark() != null) {
            task.setBookmark(null);
            removed = true;
        } else {
            DialogHelper.showErrorCode("2-28", this);
            removed = false;
        }
        return removed;
    }

    /**
     * Rebuilds the priority spinner from scratch. Entries are listed from priority 5 down to 0, so
     * the spinner position is 5 minus the priority. Icons reflect the importance only when logging
     * and importance are both enabled in settings; otherwise importance 0 is used for every icon.
     */
    void updatePrioritySpinner() {
        boolean withImportance = settings.isLoggingEnabled() && settings.isImportanceEnabled();
        ArrayList list = new ArrayList<>(6);
        list.add(new PriorityItem(5, R.string.text_priority_5, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 5), 0));
        list.add(new PriorityItem(4, R.string.text_priority_4, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 4), 0));
        list.add(new PriorityItem(3, R.string.text_priority_3, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 3), 0));
        list.add(new PriorityItem(2, R.string.text_priority_2, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 2), 0));
        list.add(new PriorityItem(1, R.string.text_priority_1, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 1), 0));
        list.add(new PriorityItem(0, R.string.text_priority_none, DisplayUtils.getPriorityIcon(withImportance ? task.getImportance() : 0, 0), 0));
        priorityAdapter = new TaskPriorityAdapter(this, list);
        priorityAdapter.setSelectedPosition(task.getPriority());
        prioritySpinner.setOnItemSelectedListener(null);
        prioritySpinner.setAdapter(priorityAdapter);
        // For example, priority 2 selects position 3, and onPrioritySelected turns position 3 back
        // into 5 - 3 = 2.
        prioritySpinner.setSelection(5 - task.getPriority(), false);
        prioritySpinner.setOnItemSelectedListener(this);
    }

    /**
     * Copies the text of the focused field into task before a save or navigation check. The name
     * field counts as changed whenever it has focus; the other fields count only when the parsed
     * value differs from what task holds.
     */
    void commitFocusedEdits() {
        if (task != null) {
            boolean nameChanged;
            if (nameEdit.isFocused()) {
                task.setName(nameEdit.getText().toString());
                nameChanged = true;
            } else {
                nameChanged = false;
            }
            if (descriptionEdit != null && descriptionEdit.isFocused()) {
                task.setDescription(descriptionEdit.getText().toString());
            }
            boolean counterChanged = false;
            if (counterDoneEdit != null && counterDoneEdit.isFocused()) {
                String text = counterDoneEdit.getText().toString();
                Integer value;
                // An empty counter field means null, not 0, matching the watcher paths.
                if (text != null && !text.isEmpty()) {
                    value = Integer.parseInt(text);
                } else {
                    value = null;
                }
                if (!IntegerUtils.integersEqual(value, task.getCounterDone())) {
                    task.setCounterDone(value);
                    counterChanged = true;
                }
            }
            if (counterTotalEdit != null && counterTotalEdit.isFocused()) {
                String text = counterTotalEdit.getText().toString();
                Integer value;
                if (text != null && !text.isEmpty()) {
                    value = Integer.parseInt(text);
                } else {
                    value = null;
                }
                if (!IntegerUtils.integersEqual(value, task.getCounterTotal())) {
                    task.setCounterTotal(value);
                    counterChanged = true;
                }
            }
            boolean quantityChanged = false;
            if (quantityEdit != null && quantityEdit.isFocused()) {
                Editable text = quantityEdit.getText();
                String string;
                if (text != null) {
                    string = text.toString();
                } else {
                    string = null;
                }
                String quantity = null;
                if (string != null && string.length() > 0) {
                    quantity = string;
                }
                if (!StringUtils.equalStrings(quantity, task.getQuantity())) {
                    task.setQuantity(quantity);
                    quantityChanged = true;
                }
            }
            boolean progressChanged = false;
            if (progressDoneEdit != null && progressDoneEdit.isFocused()) {
                String text = progressDoneEdit.getText().toString();
                if (!StringUtils.equalStrings(text, task.getProgressDone())) {
                    task.updateProgressDone(text);
                    progressChanged = true;
                }
            }
            if (progressRemainingEdit != null && progressRemainingEdit.isFocused()) {
                String text = progressRemainingEdit.getText().toString();
                if (!StringUtils.equalStrings(text, task.getProgressRemaining())) {
                    task.updateProgressRemaining(text);
                    progressChanged = true;
                }
            }
            if (progressTotalEdit != null && progressTotalEdit.isFocused()) {
                String text = progressTotalEdit.getText().toString();
                if (!StringUtils.equalStrings(text, task.getProgressTotal())) {
                    task.updateProgressTotal(text);
                    progressChanged = true;
                }
            }
            // With no tracked change, only refreshUi runs. Otherwise the title, which carries the
            // * marker, and the menu flags are redrawn directly.
            if (!nameChanged && !counterChanged && !quantityChanged && !progressChanged) {
                refreshUi();
            } else {
                updateTitle();
                refreshMenuFlagsIfChanged();
            }
            // Sections are redrawn only for what changed, so a focused field that did not change
            // is not rewritten.
            if (counterChanged) {
                updateCounterSection();
            }
            if (quantityChanged) {
                updateQuantityView();
            }
            if (progressChanged) {
                updateProgressVisibility();
            }
        }
    }

    /**
     * Clears one bit from the mask; for example, a mask of 22 (16 + 4 + 2) without 4 becomes 18.
     * Removing a bit that is not set shows 2-24 and returns false.
     */
    boolean removeComponent(int component) {
        boolean removed;
        if (task != null && (task.getComponents() & component) != 0) {
            task.setComponents(~component & task.getComponents());
            refreshUi();
            updateSectionsVisibility();
            removed = true;
        } else {
            DialogHelper.showErrorCode("2-24", this);
            removed = false;
        }
        return removed;
    }

    /**
     * Runs only when the progress section exists, because progressActionButton is inflated with
     * it. The label is redrawn along with the icon since both live on the same button.
     */
    void updateFoldIcon() {
        if (task.hasComponent(8)) {
            Drawable drawable = ContextCompat.getDrawable(this,
                    task.isProgressCollapsed() ? R.drawable.ic_action_expand_task
                    : R.drawable.ic_action_collapse_task);
            progressActionButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            updateProgressLabel();
        }
    }

    /**
     * Only nameEdit comes from onCreate; the other fields belong to lazily inflated sections and
     * may still be null.
     */
    void hideKeyboard() {
        if (nameEdit.isFocused()) {
            EditTexts.hideKeyboard(nameEdit);
        }
        if (descriptionEdit != null && descriptionEdit.isFocused()) {
            EditTexts.hideKeyboard(descriptionEdit);
        }
        if (counterDoneEdit != null && counterDoneEdit.isFocused()) {
            EditTexts.hideKeyboard(counterDoneEdit);
        }
        if (counterTotalEdit != null && counterTotalEdit.isFocused()) {
            EditTexts.hideKeyboard(counterTotalEdit);
        }
        if (quantityEdit != null && quantityEdit.isFocused()) {
            EditTexts.hideKeyboard(quantityEdit);
        }
        if (progressDoneEdit != null && progressDoneEdit.isFocused()) {
            EditTexts.hideKeyboard(progressDoneEdit);
        }
        if (progressRemainingEdit != null && progressRemainingEdit.isFocused()) {
            EditTexts.hideKeyboard(progressRemainingEdit);
        }
        if (progressTotalEdit != null && progressTotalEdit.isFocused()) {
            EditTexts.hideKeyboard(progressTotalEdit);
        }
    }

    /**
     * Clears the completed state. Progress is recomputed from the database only when it is
     * automatic and no counter component (128) drives it. Reopening a task that is not completed
     * shows 2-26.
     */
    void reopenTask() {
        if (task.isCompleted()) {
            task.setCompleted(false);
            if (task.hasComponent(8) && !task.isManualProgress() && !task.hasComponent(128)) {
                try {
                    task.setProgress(database.computeProgress(task.getId()));
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 64);
                }
            }
            refreshAll();
        } else {
            DialogHelper.showErrorCode("2-26", this);
        }
    }

    /**
     * Shows one decimal of the percentage, for example "Progress: 42.5%"; without a percentage
     * only the title is shown.
     */
    void updateProgressLabel() {
        if (task.getProgressPercent() != null) {
            progressActionButton.setText(StringFormat.format("%s: %.1f%%", getString(R.string.title_progress),
                    task.getProgressPercent()));
        } else {
            progressActionButton.setText(R.string.title_progress);
        }
    }

    /**
     * Marks the task completed and redraws everything; completing an already completed task shows
     * 2-25.
     */
    void completeTask() {
        if (!task.isCompleted()) {
            task.setCompleted(true);
            refreshAll();
        } else {
            DialogHelper.showErrorCode("2-25", this);
        }
    }

    /**
     * Copies every editable field from task into originalTask and stores it if anything changed.
     * It returns true on success or when nothing differed, and false on a failed store or a
     * database error; in both failure cases originalTask is rolled back with revertChanges while
     * task keeps the edits.
     */
    boolean saveTaskChanges() {
        boolean saved = false;
        try {
            originalTask.setSectionId(task.getSectionId());
            originalTask.setType(task.getType());
            originalTask.setComponents(task.getComponents());
            originalTask.setStyle(task.getStyle());
            originalTask.setName(task.getName());
            originalTask.setImportance(task.getImportance());
            originalTask.setPriority(task.getPriority());
            originalTask.setDescription(task.getDescription());
            originalTask.setActionType(task.getActionType());
            originalTask.setActionMode(task.getActionMode());
            originalTask.setCounterDone(task.getCounterDone());
            originalTask.setCounterTotal(task.getCounterTotal());
            originalTask.setQuantity(task.getQuantity());
            originalTask.setProgressUnit(task.getProgressUnit());
            originalTask.setProgressDone(task.getProgressDone());
            originalTask.setProgressRemaining(task.getProgressRemaining());
            originalTask.setProgressTotal(task.getProgressTotal());
            originalTask.setDate(task.getDate());
            originalTask.setTime(task.getTime());
            originalTask.setTimeZone(task.getTimeZoneId(), task.getTimeZoneName());
            originalTask.setNotificationEnabled(task.isNotificationEnabled());
            originalTask.setFlags(task.getFlags());
            originalTask.setNotificationDelays(task.getNotificationDelays());
            originalTask.setMaxDuration(task.getMaxDuration());
            originalTask.setMaxDurationMode(task.getMaxDurationMode());
            originalTask.setColor(task.getColor());
            // Bookmark and star order are compared only by presence. A newly set one gets the
            // highest stored value plus one, so a database maximum of 4 gives 5. A task that keeps
            // its bookmark keeps its stored position.
            if ((originalTask.getBookmark() != null ? 1 : 0) != (task.getBookmark() != null ? 1 : 0)) {
                if (task.getBookmark() != null) {
                    int maxBookmark = database.getMaxBookmark();
                    originalTask.setBookmark(maxBookmark + 1);
                } else {
                    originalTask.setBookmark(null);
                }
            }
            if ((originalTask.getStarOrder() != null ? 1 : 0) != (task.getStarOrder() != null ? 1 : 0)) {
                if (task.getStarOrder() != null) {
                    int maxStarOrder = database.getMaxStarOrder();
                    originalTask.setStarOrder(maxStarOrder + 1);
                } else {
                    originalTask.setStarOrder(null);
                }
            }
            originalTask.setCompleted(task.isCompleted());
            originalTask.setOrder(task.getOrder());
            originalTask.setCategoryIds(task.getCategoryIds());
            originalTask.setImageIds(task.getImageIds());
            originalTask.setIterations(task.getIterations());
            // If the copy produced no change, the database is not touched and the save still
            // counts as successful.
            if (originalTask.isModified()) {
                // Set before storeRecord runs; this method does not reset it.
                notifier.setSuppressed(true);
                boolean updated = database.storeRecord(originalTask);
                if (updated) {
                    // A fresh copy keeps task and originalTask as separate objects, so later edits
                    // do not reach the stored record until the next save.
                    task = (ItemState) originalTask.copy();
                } else {
                    originalTask.revertChanges();
                }
                saved = updated;
            } else {
                saved = true;
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 61);
            originalTask.revertChanges();
        }
        return saved;
    }

    /**
     * Manual progress shows the seek bar and the three text fields; automatic progress shows a
     * read-only bar instead. The checkbox is checked for automatic. A collapsed section hides all
     * of these, leaving only the header button.
     */
    void updateProgressVisibility() {
        if (!task.isProgressCollapsed()) {
            if (task.isManualProgress()) {
                progressAutoCheckBox.setVisibility(View.VISIBLE);
                progressAutoCheckBox.setChecked(false);
                progressSeekBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                progressTotalContainer.setVisibility(View.VISIBLE);
                updateProgressSeekBar();
                updateProgressDoneField();
                updateProgressRemainingField();
                updateProgressTotalField();
            } else {
                progressAutoCheckBox.setVisibility(View.VISIBLE);
                progressAutoCheckBox.setChecked(true);
                progressSeekBar.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressTotalContainer.setVisibility(View.GONE);
                updateProgressBar();
            }
        } else {
            progressAutoCheckBox.setVisibility(View.GONE);
            progressSeekBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            progressTotalContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Saves after making sure the data is current. It returns true only when the save succeeded.
     * It shows 2-85 for a failed save, 2-83 when there is no original record, and 2-84 when the
     * data is stale and the task has edits; stale data with no edits returns false without a
     * message.
     */
    boolean saveAndCheck(int action) {
        boolean saved = false;
        // A successful reload sets dataVersion to the current version, so the stale branch is
        // reached only after a failed reload.
        reloadIfStale(false);
        String code;
        if (dataVersion == database.getVersion()) {
            if (originalTask != null) {
                saved = saveTaskChanges();
                if (saved) {
                    return saved;
                }
                code = "2-85";
            } else {
                code = "2-83";
            }
        } else {
            if (task == null || !task.isModified()) {
                return saved;
            }
            code = "2-84";
        }
        DialogHelper.showErrorCode(code, this);
        return saved;
    }

    /**
     * Fields are disabled for completed tasks. The cursor is moved to the end only when the field
     * has focus, because setText resets it.
     */
    void updateProgressDoneField() {
        ignoreProgressDoneText = true;
        progressDoneEdit.setText(task.getProgressDone());
        ignoreProgressDoneText = false;
        if (progressDoneEdit.isFocused()) {
            EditTexts.moveCursorToEnd(progressDoneEdit);
        }
        progressDoneEdit.setEnabled(!task.isCompleted());
    }

    /**
     * Confirms the deletion before removing the iteration from task. An iteration that is already
     * deleted by the time the dialog is confirmed shows 2-59.
     */
    void confirmDeleteIteration(ItemView iteration) {
        AlertDialog dialog = DialogHelper.createDialog(78, this,
                R.string.alert_message_delete_iteration_question,
                R.string.action_cancel, null, 0, null, R.string.action_delete,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!iteration.isDeleted()) {
                    task.removeIteration(iteration);
                    refreshUi();
                    refreshDynamicSections();
                } else {
                    DialogHelper.showErrorCode("2-59", TaskActivity.this);
                }
            }
        });
        dialog.setIcon(R.drawable.ic_delete_red);
        dialog.show();
    }

    /**
     * Opens the picker on the task's date, or on today when none is set. A neutral Clear button
     * (-3) is added only when a date exists. Errors are logged with distinct codes for the dialog,
     * the set callback and the clear callback.
     */
    void showDatePicker() {
        try {
            Integer date = task.getDate();
            int value;
            if (date != null) {
                value = date;
            } else {
                value = clock.today();
            }
            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    try {
                        // task is checked again because it can become null before the dialog
                        // returns, for example after prev/next navigation.
                        if (task != null) {
                            task.setDate(DateUtils.toDate(year, month, day));
                            refreshUi();
                            updateDateFields();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e, 66);
                    }
                }
            }, DateUtils.getYear(value), DateUtils.getMonth(value), DateUtils.getDay(value));
            DatePickers.setFirstDayOfWeek(dialog, settings.getFirstDayOfWeek());
            if (date != null) {
                dialog.setButton(-3, getString(R.string.action_clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            task.setDate(null);
                            refreshUi();
                            updateDateFields();
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 67);
                        }
                    }
                });
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logError(e, 68);
        }
    }

    /**
     * Uses the seek bar's maximum as the scale, so both bars show the same value; a fraction of
     * 0.5 with a maximum of 200 gives 100, and a null progress shows 0.
     */
    void updateProgressBar() {
        progressBar.setProgress(Math.round(task.getProgress() != null
                ? task.getProgress().floatValue() * progressSeekBar.getMax() : 0.0F));
    }

    /**
     * Returns false and logs when the database throws; the caller then shows 1-32 and keeps the
     * screen open.
     */
    boolean deleteTask() {
        boolean deleted;
        try {
            database.deleteTask(task);
            deleted = true;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 63);
            deleted = false;
        }
        return deleted;
    }

    /**
     * Without a stored time, the picker starts at the current time clamped into the whole-day
     * start and end from settings. The 12- or 24-hour mode follows the system setting.
     */
    void showTimePicker() {
        try {
            Integer time = task.getTime();
            int value;
            if (time != null) {
                value = time;
            } else {
                value = DisplayUtils.clampTimeOfDay(clock.getCurrentTime(), settings.getWholeDayStart(),
                        settings.getWholeDayEnd());
            }
            TimeDialog dialog = new TimeDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker picker, int hour, int minute) {
                    try {
                        if (task != null) {
                            // With time zones disabled, setting a time also resets the zone to -1
                            // with no name, so a zone chosen earlier does not stay attached to the
                            // new time.
                            if (!settings.isTimeZonesEnabled()) {
                                task.setTimeZone(-1, null);
                            }
                            task.setTime(DateUtils.toTime(hour, minute, 0));
                            refreshUi();
                            updateDateFields();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e, 69);
                    }
                }
            }, DateUtils.getHour(value), DateUtils.getMinute(value), DateFormat.is24HourFormat(this));
            if (time != null) {
                dialog.setButton(-3, getString(R.string.action_clear), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            task.setTime(null);
                            refreshUi();
                            updateDateFields();
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 70);
                        }
                    }
                });
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logError(e, 71);
        }
    }

    /**
     * Same pattern as the done field: the flag guards setText, the cursor moves to the end only
     * when focused, and the field is disabled for completed tasks.
     */
    void updateProgressRemainingField() {
        ignoreRemainingText = true;
        progressRemainingEdit.setText(task.getProgressRemaining());
        ignoreRemainingText = false;
        if (progressRemainingEdit.isFocused()) {
            EditTexts.moveCursorToEnd(progressRemainingEdit);
        }
        progressRemainingEdit.setEnabled(!task.isCompleted());
    }

    /**
     * True only when task is marked modified and at least one stored field really differs from
     * originalTask. This lets confirmNavigate skip the save question when the user undid an edit
     * by hand. Bookmark is compared by presence only, matching how saveTaskChanges assigns it.
     */
    boolean hasUnsavedChanges() {
        return task.isModified() && (task.getSectionId() != originalTask.getSectionId()
                || task.getType() != originalTask.getType()
                || task.getComponents() != originalTask.getComponents()
                || task.getStyle() != originalTask.getStyle()
                || !StringUtils.equalStrings(task.getName(), originalTask.getName())
                || !IntegerUtils.integersEqual(task.getPriority(), originalTask.getPriority())
                || task.getImportance() != originalTask.getImportance()
                || !StringUtils.equalStrings(task.getDescription(), originalTask.getDescription())
                || task.getActionMode() != originalTask.getActionMode()
                || task.getActionType() != originalTask.getActionType()
                || !IntegerUtils.integersEqual(task.getCounterDone(), originalTask.getCounterDone())
                || !IntegerUtils.integersEqual(task.getCounterTotal(), originalTask.getCounterTotal())
                || !StringUtils.equalStrings(task.getQuantity(), originalTask.getQuantity())
                || !IntegerUtils.integersEqual(task.getProgressUnit(), originalTask.getProgressUnit())
                || !StringUtils.equalStrings(task.getProgressDone(), originalTask.getProgressDone())
                || !StringUtils.equalStrings(task.getProgressRemaining(), originalTask.getProgressRemaining())
                || !StringUtils.equalStrings(task.getProgressTotal(), originalTask.getProgressTotal())
                || !DateUtils.datesEqual(task.getDateTime(), originalTask.getDateTime())
                || task.getTimeZoneId() != originalTask.getTimeZoneId()
                || task.isNotificationEnabled() != originalTask.isNotificationEnabled()
                || task.getFlags() != originalTask.getFlags()
                || !StringUtils.equalStrings(task.getNotificationDelays(), originalTask.getNotificationDelays())
                || task.getMaxDuration() != originalTask.getMaxDuration()
                || task.getMaxDurationMode() != originalTask.getMaxDurationMode()
                || task.getColor() != originalTask.getColor()
                || (task.getBookmark() != null ? 1 : 0) != (originalTask.getBookmark() != null ? 1 : 0)
                || task.isCompleted() != originalTask.isCompleted()
                || task.getOrder() != originalTask.getOrder()
                || !LongArrays.arraysEqual(task.getCategoryIds(), originalTask.getCategoryIds())
                || !LongArrays.arraysEqual(task.getImageIds(), originalTask.getImageIds())
                || !LongArrays.listsEqual(task.getIterations(), originalTask.getIterations()));
    }

    /**
     * The dialog reports a zone id and name; it is dismissed first, then the zone is set and the
     * date row redrawn even if setTimeZone throws.
     */
    void showTimeZoneDialog() {
        RepeatDialog dialog = new RepeatDialog(this, task.getTimeZoneId(), task.getTimeZoneName());
        dialog.setListener(new RepeatDialog.Listener() {
            @Override
            public void onSelected(int timeZoneId, String timeZoneName) {
                dialog.dismiss();
                try {
                    task.setTimeZone(timeZoneId, timeZoneName);
                } catch (Exception e) {
                    ErrorLogger.logError(e, 72);
                }
                refreshUi();
                updateDateFields();
            }
        });
        dialog.show();
    }

    /**
     * Same scaling as updateProgressBar; the seek bar is disabled for completed tasks.
     */
    void updateProgressSeekBar() {
        progressSeekBar.setProgress(Math.round(task.getProgress() != null
                ? task.getProgress().floatValue() * progressSeekBar.getMax() : 0.0F));
        progressSeekBar.setEnabled(!task.isCompleted());
    }

    /**
     * Central click router. When any deferral flag is set, the click is posted to the handler,
     * with component clicks placed at the front of the queue. The deferred handler calls back with
     * every flag false, and only then is the view matched against the buttons; without a task
     * nothing runs.
     */
    void dispatchClick(View view, boolean deferred, boolean deferredToggle, boolean deferredComponent) {
        if (deferredComponent) {
            setDitherEnabled(false);
            HandlerUtils.postAtFront(() -> handleDeferredComponentClick(view));
        } else if (deferred) {
            setDitherEnabled(false);
            HandlerUtils.post(() -> handleDeferredClick(view));
        } else if (deferredToggle) {
            setDitherEnabled(false);
            HandlerUtils.post(() -> handleDeferredToggleClick(view));
        } else if (task != null) {
            // takePhoto launches the camera with request code 3; the file path is kept so
            // onActivityResult can find the picture.
            if (view == galleryCameraButton) {
                File file = CameraUtils.takePhoto(this, 3);
                if (file != null) {
                    pendingPhotoPath = file.getAbsolutePath();
                }
            } else if (view == galleryOptionsButton) {
                showGalleryMenu(false, task.hasImages());
            } else if (view == prevButton) {
                ErrorLogger.logEvent(26);
                hideKeyboard();
                navigateOrSave(1);
            } else if (view == nextButton) {
                ErrorLogger.logEvent(25);
                hideKeyboard();
                navigateOrSave(3);
            } else if (view == priorityButton) {
                ErrorLogger.logEvent(24);
                hideKeyboard();
                // Each component button adds its section first, then opens the matching editor
                // when the component has no content yet; here the priority dialog opens only when
                // priority and importance are both 0.
                addComponent(1);
                if (task.getPriority() == 0 && task.getImportance() == 0) {
                    showPriorityDialog();
                }
            } else if (view == galleryButton) {
                ErrorLogger.logEvent(253);
                hideKeyboard();
                addComponent(256);
                if (!task.hasImages()) {
                    showGalleryMenu(true, false);
                }
            } else if (view == dateButton) {
                ErrorLogger.logEvent(20);
                hideKeyboard();
                addComponent(16);
                // The date picker opens only when the task has no date, so re-adding the section
                // keeps an existing date.
                if (task.getDate() == null) {
                    showDatePicker();
                }
            } else if (view == descriptionButton) {
                ErrorLogger.logEvent(22);
                hideKeyboard();
                addComponent(4);
                String description = task.getDescription();
                // Focus and keyboard go to the description only when it is empty, so an existing
                // text is not put into editing at once.
                if (description == null || description.length() == 0) {
                    EditTexts.requestFocusAndShowKeyboard(descriptionEdit);
                }
            } else if (view == iterationButton) {
                ErrorLogger.logEvent(18);
                hideKeyboard();
                addComponent(64);
            } else if (view == categoriesButton) {
                ErrorLogger.logEvent(23);
                hideKeyboard();
                addComponent(2);
                long[] categoryIds = task.getCategoryIds();
                if (categoryIds == null || categoryIds.length == 0) {
                    showCategoriesChooser();
                }
            } else if (view == actionButton) {
                ErrorLogger.logEvent(21);
                hideKeyboard();
                addComponent(32);
            } else if (view == counterButton) {
                ErrorLogger.logEvent(242);
                hideKeyboard();
                addComponent(128);
                // Adding a counter to a task that already has automatic progress (component 8, no
                // flag 2) recomputes progress from the counter right away.
                if (settings.isProgressEnabled() && task.hasComponent(8) && !task.hasFlag(2)
                        && task.updateProgressFromCounter()) {
                    updateProgressLabel();
                    updateProgressBar();
                }
                // The keyboard opens on the total field only when both counter values are null.
                if (task.getCounterDone() == null && task.getCounterTotal() == null) {
                    EditTexts.requestFocusAndShowKeyboard(counterTotalEdit);
                }
            } else if (view == quantityButton) {
                ErrorLogger.logEvent(268);
                hideKeyboard();
                addComponent(512);
                if (task.getQuantity() == null) {
                    EditTexts.requestFocusAndShowKeyboard(quantityEdit);
                }
            } else if (view == componentProgressButton) {
                ErrorLogger.logEvent(19);
                hideKeyboard();
                addComponent(8);
                // Same recomputation in the other order: progress added to a task that already has
                // a counter.
                if (task.hasComponent(128) && !task.hasFlag(2) && task.updateProgressFromCounter()) {
                    updateProgressLabel();
                    updateProgressBar();
                }
            } else if (view == componentMaxDurationButton) {
                ErrorLogger.logEvent(212);
                hideKeyboard();
                addComponent(1024);
            } else if (view == saveFab) {
                ErrorLogger.logEvent(17);
                hideKeyboard();
                commitFocusedEdits();
                if (saveAndCheck(2)) {
                    refreshUi();
                    performNavigation(2);
                }
            } else if (view == priorityRemoveButton) {
                // Each remove button clears its component bit and closes its swipe layout only
                // when the removal succeeded.
                ErrorLogger.logEvent(49);
                hideKeyboard();
                if (removeComponent(1)) {
                    priorityContainer.close();
                }
            } else if (view == categoriesEditButton) {
                ErrorLogger.logEvent(48);
                hideKeyboard();
                showCategoriesChooser();
            } else if (view == categoriesRemoveButton) {
                ErrorLogger.logEvent(47);
                hideKeyboard();
                if (removeComponent(2)) {
                    categoriesContainer.close();
                }
            } else if (view == descriptionRemoveButton) {
                ErrorLogger.logEvent(46);
                hideKeyboard();
                if (removeComponent(4)) {
                    descriptionContainer.close();
                }
            } else if (view == galleryRemoveButton) {
                ErrorLogger.logEvent(254);
                hideKeyboard();
                if (removeComponent(256)) {
                    galleryContainer.close();
                }
            } else if (view == actionRemoveButton) {
                ErrorLogger.logEvent(42);
                hideKeyboard();
                if (removeComponent(32)) {
                    actionContainer.close();
                }
            } else if (view == dateDayButton) {
                ErrorLogger.logEvent(41);
                hideKeyboard();
                showDatePicker();
            } else if (view == dateTimeButton) {
                ErrorLogger.logEvent(40);
                hideKeyboard();
                showTimePicker();
            } else if (view == timeZoneButton) {
                ErrorLogger.logEvent(39);
                hideKeyboard();
                showTimeZoneDialog();
            } else if (view == notificationButton) {
                // The bell toggles between the two states; each path redraws the date row.
                if (task.isNotificationEnabled()) {
                    disableNotification(view);
                } else {
                    enableNotification(view);
                }
            } else if (view == notificationMoreButton) {
                openDelaysPicker();
            } else if (view == dateRemoveButton) {
                ErrorLogger.logEvent(36);
                hideKeyboard();
                if (removeComponent(16)) {
                    dateContainer.close();
                }
            } else if (view == iterationsButton) {
                toggleIterationsCollapsed();
            } else if (view == addIterationButton) {
                addIteration();
            } else if (view == iterationResultsButton) {
                // Opens the iteration results through navigateOrSave with action 6, so unsaved
                // edits are saved or confirmed first.
                ErrorLogger.logEvent(33);
                navigateOrSave(6);
            } else if (view == iterationRemoveButton) {
                ErrorLogger.logEvent(31);
                hideKeyboard();
                if (removeComponent(64)) {
                    iterationContainer.close();
                }
            } else if (view == counterRemoveButton) {
                ErrorLogger.logEvent(243);
                hideKeyboard();
                if (removeComponent(128)) {
                    counterContainer.close();
                }
            } else if (view == quantityRemoveButton) {
                ErrorLogger.logEvent(269);
                hideKeyboard();
                if (removeComponent(512)) {
                    quantityContainer.close();
                }
            } else if (view == progressActionButton) {
                toggleProgressCollapsed();
            } else if (view == progressRemoveButton) {
                ErrorLogger.logEvent(27);
                hideKeyboard();
                if (removeComponent(8)) {
                    progressContainer.close();
                }
            } else if (view == maxDurationButton) {
                showMaxDurationPicker();
            } else if (view == maxDurationRemoveButton) {
                ErrorLogger.logEvent(271);
                hideKeyboard();
                if (removeComponent(1024)) {
                    maxDurationContainer.close();
                }
            }
        }
    }

    /**
     * Uses the stored record's subtask count when one exists, otherwise the working copy's, to
     * choose between the plain delete question and the one that mentions subtasks. The task name
     * is shortened for the message.
     */
    void confirmDeleteTask() {
        String message = originalTask != null
                ? originalTask.getSubtaskCount() > 0
                ? getString(R.string.alert_message_delete_task_and_subtasks_question, DisplayUtils.shortenLabel(task.getName()))
                : getString(R.string.alert_message_delete_x_question, DisplayUtils.shortenLabel(task.getName()))
                : task.getSubtaskCount() > 0
                ? getString(R.string.alert_message_delete_task_and_subtasks_question, DisplayUtils.shortenLabel(task.getName()))
                : getString(R.string.alert_message_delete_x_question, DisplayUtils.shortenLabel(task.getName()));
        AlertDialog dialog = DialogHelper.createDialog(79, this, message,
                R.string.action_cancel, null, 0, null, R.string.action_delete,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // After a successful delete the screen closes; a failure shows 1-32 and the record
                // stays on screen.
                if (deleteTask()) {
                    finishWithTransition(openedFromHistory);
                } else {
                    DialogHelper.showErrorCode("1-32", TaskActivity.this);
                }
            }
        });
        dialog.setIcon(R.drawable.ic_delete_red);
        dialog.show();
    }

    /**
     * Same pattern as the other progress fields.
     */
    void updateProgressTotalField() {
        ignoreTotalText = true;
        progressTotalEdit.setText(task.getProgressTotal());
        ignoreTotalText = false;
        if (progressTotalEdit.isFocused()) {
            EditTexts.moveCursorToEnd(progressTotalEdit);
        }
        progressTotalEdit.setEnabled(!task.isCompleted());
    }

    /**
     * Packs the menu state into bits: 1 whenever a task is loaded, 2 completed, 4 bookmarked, 8
     * modified. For example, a completed, bookmarked, unsaved task gives 1 | 2 | 4 | 8 = 15;
     * without a task the value is 0.
     */
    @Override
    protected int getMenuStateId() {
        int flags = 0;
        if (task != null) {
            int stateFlags = (task.isCompleted() ? 2 : 0) | 1 | (task.getBookmark() != null ? 4 : 0);
            if (task.isModified()) {
                flags = 8;
            }
            flags |= stateFlags;
        }
        return flags;
    }

    /**
     * Loads the Tag objects for ids chosen in the gallery screen. Null or empty ids pass null
     * images, which applyAttachments ignores.
     */
    void attachGalleryItems(long[] ids) {
        try {
            applyAttachments(ids, ids != null && ids.length > 0 ? database.loadImages(ids) : null);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 593);
        }
    }

    /**
     * Opens the category chooser for the task's section (argument "a") with the current ids
     * preselected. Applying replaces the task's category ids with the chosen list and redraws the
     * sections.
     */
    void showCategoriesChooser() {
        Bundle bundle = new Bundle(1);
        bundle.putLong("a", task.getSectionId());
        CategoriesChooserFragment fragment = new CategoriesChooserFragment();
        fragment.setArguments(bundle);
        fragment.setSelectedIds(LongArrays.toList(task.getCategoryIds()));
        fragment.setCallback(new CategoriesChooserFragment.CategoriesChooserCallback() {
            private void onLimitUpgrade() {
                openBillingActivity();
            }

            private void onLimitInfo() {
                openWizard(2);
            }

            @Override
            public void onCancel() {}

            // When the chooser reports a limit, tryPerformAction gets 1 in its second count slot.
            // A database error there is logged and shown as 1-31.
            @Override
            public void onNotAllowed() {
                try {
                    billingManager.tryPerformAction(TaskActivity.this, 0, 1, 0, 0, 0, 0, 0, () -> onLimitUpgrade(), () -> onLimitInfo());
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 65);
                    DialogHelper.showErrorCode("1-31", TaskActivity.this);
                }
            }

            @Override
            public void onApply(ArrayList list) {
                task.setCategoryIds(LongArrays.toLongArray(list));
                refreshUi();
                updateSectionsVisibility();
            }

            @Override
            public void onDismiss() {}
        });
        fragment.show(getSupportFragmentManager(), "a");
    }

    void updateQuantityView() {
        updateQuantityField();
    }

    /**
     * 1 when no task is loaded, 2 when it is unmodified, 3 when it has edits.
     */
    @Override
    protected int getMenuFlagsId() {
        return task != null ? task.isModified() ? 3 : 2 : 1;
    }

    /**
     * Appends new images only when ids and images are both non-empty and of equal length, so each
     * Tag lines up with its id. The grid inserts after the existing ones; for example, 3 existing
     * ids plus 2 new ones gives 5 ids, with the new items added at position 3.
     */
    void applyAttachments(long[] ids, ArrayList images) {
        if (ids != null && ids.length > 0 && images != null && ids.length == images.size()) {
            long[] currentIds = task.getImageIds();
            task.setImageIds(LongArrays.concat(currentIds, ids));
            refreshUi();
            galleryAdapter.addItemsAt(currentIds != null ? currentIds.length : 0, images);
            updateGalleryVisibility();
        }
    }

    /**
     * The colour is written only when the pick differs from the current value, so confirming the
     * same colour leaves the task unmodified.
     */
    void openColorPicker() {
        ColorPickerDialog.createDialog(this, getString(R.string.title_color), task.getColor(), new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onColorPicked(Integer color) {
                if (!IntegerUtils.integersEqual(color, task.getColor())) {
                    task.setColor(color);
                    refreshUi();
                    updateColorBackground();
                }
            }
        }).show();
    }

    /**
     * quantityEdit shows the stored string as it is; null clears the field.
     */
    void updateQuantityField() {
        String quantity = task.getQuantity();
        ignoreQuantityText = true;
        quantityEdit.setText(quantity);
        ignoreQuantityText = false;
    }

    /**
     * Builds the attach menu with only the entries that apply and records each entry's position,
     * or -1 when absent. Click positions are never negative, so a -1 entry can never match. For
     * example, with no camera, storage allowed, images in the database and delete-all requested,
     * the list is [storage 0, gallery 1, separator 2, delete all 3].
     */
    void showGalleryMenu(boolean withCamera, boolean withDeleteAll) {
        ArrayList list = new ArrayList<>(4);
        int cameraPosition;
        // Camera and storage are offered only while billingManager.canAdd is true; the gallery
        // entry depends only on the database having images.
        if (withCamera && billingManager.canAdd() && CameraUtils.hasCamera(this)) {
            list.add(new RangeEvent(R.drawable.ic_action_camera2, R.string.action_camera));
            cameraPosition = list.size() - 1;
        } else {
            cameraPosition = -1;
        }
        int storagePosition;
        if (billingManager.canAdd()) {
            list.add(new RangeEvent(R.drawable.ic_action_memory, R.string.title_storage));
            storagePosition = list.size() - 1;
        } else {
            storagePosition = -1;
        }
        int galleryPosition;
        try {
            // A database error here only drops the gallery entry; the menu still opens.
            if (database.hasImages()) {
                list.add(new RangeEvent(R.drawable.ic_action_all_media2, R.string.title_gallery));
                galleryPosition = list.size() - 1;
            } else {
                galleryPosition = -1;
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 540);
            galleryPosition = -1;
        }
        int deleteAllPosition;
        if (withDeleteAll) {
            list.add(new EmptyEvent());
            list.add(new RangeEvent(R.drawable.ic_action_delete, R.string.action_delete_all));
            deleteAllPosition = list.size() - 1;
        } else {
            deleteAllPosition = -1;
        }
        // The dialog is created before the listener so the listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        MenuAdapter adapter = new MenuAdapter(this, list);
        View view = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.fcm_list_view);
        ((LinearLayout.LayoutParams) listView.getLayoutParams()).setMargins(0, 0, 0, 0);
        listView.setAdapter(adapter);
        final int camera = cameraPosition;
        final int storage = storagePosition;
        final int gallery = galleryPosition;
        final int deleteAll = deleteAllPosition;
        listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                dialog.dismiss();
                dialog.dismiss();
                if (position == camera) {
                    ErrorLogger.logEvent(175);
                    // The camera entry follows the same path as the camera button, with request
                    // code 3.
                    File file = CameraUtils.takePhoto(TaskActivity.this, 3);
                    if (file != null) {
                        pendingPhotoPath = file.getAbsolutePath();
                    }
                } else if (position == storage) {
                    ErrorLogger.logEvent(176);
                    // Storage picking uses request code 4, and the gallery screen uses 5; both
                    // results are handled in onActivityResult.
                    Organizer.pickImages(TaskActivity.this, 4);
                } else if (position == gallery) {
                    ErrorLogger.logEvent(177);
                    startActivityForResultWithTransition(GalleryActivity.createIntent(TaskActivity.this, true), 5);
                } else if (position == deleteAll) {
                    ErrorLogger.logEvent(180);
                    AlertDialog confirmDialog = DialogHelper.createDialog(102, TaskActivity.this,
                            R.string.alert_message_delete_all_images_question,
                            R.string.action_cancel, null, 0, null,
                            R.string.action_delete_all, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Delete all clears the id list on the task only; the images
                            // themselves are not deleted here.
                            task.setImageIds(null);
                            refreshUi();
                            reloadGalleryItems();
                            updateGalleryVisibility();
                        }
                    });
                    confirmDialog.setTitle(task.getName());
                    confirmDialog.show();
                }
            }
        }));
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Configuration orientation 1 is portrait, which gets 3 columns; any other orientation gets 5.
     */
    void configureGalleryGrid() {
        if (galleryRecycler != null) {
            int columns = getResources().getConfiguration().orientation == 1 ? 3 : 5;
            galleryRecycler.setLayoutManager(new GridLayoutManager(this, columns));
        }
    }

    /**
     * Offers share and delete for one image. The adapter position is captured when the menu opens,
     * and delete checks it against the current id array before removing both the id and the grid
     * item at that position.
     */
    void showGalleryItemMenu(MediaGridAdapter.MediaViewHolder holder) {
        int position = holder.getAdapterPosition();
        Tag image = holder.getMedia();
        ArrayList list = new ArrayList<>(2);
        list.add(new RangeEvent(R.drawable.ic_action_share, R.string.action_share));
        int sharePosition = list.size() - 1;
        list.add(new RangeEvent(R.drawable.ic_action_delete, R.string.action_delete));
        int deletePosition = list.size() - 1;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        MenuAdapter adapter = new MenuAdapter(this, list);
        View view = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        ListView listView = (ListView) view.findViewById(R.id.fcm_list_view);
        ((LinearLayout.LayoutParams) listView.getLayoutParams()).setMargins(0, 0, 0, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int clicked, long id) {
                dialog.dismiss();
                dialog.dismiss();
                if (clicked == sharePosition) {
                    ErrorLogger.logEvent(169);
                    // Sharing uses the cached thumbnail bitmap; if none loads, nothing is shared.
                    Bitmap bitmap = ThumbnailCache.loadThumbnail(TaskActivity.this, image);
                    if (bitmap != null) {
                        Organizer.shareImage(TaskActivity.this, bitmap, image.title);
                    }
                } else if (clicked == deletePosition) {
                    ErrorLogger.logEvent(170);
                    long[] ids = task.getImageIds();
                    if (ids != null) {
                        if (position >= 0 && position < ids.length) {
                            task.setImageIds(LongArrays.removeAt(ids, position));
                            galleryAdapter.removeItem(position);
                            refreshUi();
                            updateGalleryVisibility();
                        }
                    }
                }
            }
        }));
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The section chooser appears only for top-level tasks with a loaded task. It selects the
     * flattened position whose node timestamp equals the task's section id, and falls back to
     * position 0 when none matches.
     */
    void updateSectionSpinner() {
        if (parentTaskId == 0L && task != null) {
            sectionContainer.setVisibility(View.VISIBLE);
            sectionTitleText.setText(StringFormat.format("%s:", getString(R.string.title_section)));
            long selectedId = task.getSectionId();
            int position = 0;
            for (int i = 0; i < sectionItems.size(); i++) {
                if (((ChainNode) sectionItems.get(i)).timestamp == selectedId) {
                    position = i;
                    break;
                }
            }
            sectionAdapter.setSelectedId(task.getSectionId());
            sectionAdapter.notifyDataSetChanged();
            // The listener is detached during setSelection and reattached 500 ms later through
            // bindSectionListener, so this programmatic selection does not reach
            // onSectionSelected.
            sectionsSpinner.setOnItemSelectedListener(null);
            sectionsSpinner.setSelection(position);
            sectionsSpinner.setEnabled(true);
            HandlerUtils.postDelayed(500L, () -> bindSectionListener());
            return;
        }
        sectionContainer.setVisibility(View.GONE);
    }

    /**
     * Three choices: cancel stays on the screen, No runs the action without saving, and Save runs
     * it only when saveAndCheck succeeded.
     */
    void confirmSaveBeforeAction(int action) {
        DialogHelper.createDialog(80, this, R.string.alert_message_save_changes_question,
                R.string.action_cancel, null, R.string.action_no,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                performNavigation(action);
            }
        }, R.string.action_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (saveAndCheck(action)) {
                    refreshUi();
                    performNavigation(action);
                }
            }
        }).show();
    }

    /**
     * Full redraw used after loading or a state change: the menu, background colour, bookmark
     * icon, every section and the navigation arrows.
     */
    void refreshAll() {
        refreshUi();
        updateColorBackground();
        updateBookmarkIcon();
        updateSectionsVisibility();
        updateNavButtons();
    }

    @Override
    protected int getScreenName() {
        return 4;
    }

    /**
     * The efforts screen gets extra "a" set to 8 and the current record id under "d".
     */
    void openEffortsScreen() {
        Intent intent = new Intent(this, EffortsActivity.class);
        intent.putExtra("a", 8);
        intent.putExtra("d", currentTaskId);
        startActivityWithTransition(intent);
    }

    /**
     * Request code 2 edits an existing iteration and 1 creates a new one; onActivityResult uses
     * the same split.
     */
    void openIterationScreen(ItemView iteration, int index) {
        startActivityForResultWithTransition(IterationActivity.createIntent(this, iteration, index, clock), iteration != null ? 2 : 1);
    }

    /**
     * Action types 0 to 6 are listed in order, so a spinner position equals its type value. The
     * modes list has 0 and 1 in the same way.
     */
    void populateActionSpinners() {
        ArrayList list = new ArrayList<>(7);
        for (int i = 0; i <= 6; i++) {
            list.add(new TypeItem(i, DisplayUtils.getActionLabel(i), DisplayUtils.getActionIcon(i)));
        }
        actionTypeAdapter = new TaskDropDownAdapter(this, list);
        actionTypeAdapter.setSelectedType(task.getActionType());
        actionTypeSpinner.setOnItemSelectedListener(null);
        actionTypeSpinner.setAdapter(actionTypeAdapter);
        actionTypeSpinner.setSelection(task.getActionType(), false);
        // Listeners are reattached after 500 ms, so the setSelection calls above do not trigger
        // onActionTypeSelected or onActionModeSelected.
        HandlerUtils.postDelayed(500L, () -> bindActionTypeListener());
        ArrayList modes = new ArrayList<>(2);
        modes.add(new ActionItem(0, R.string.text_action_list, R.drawable.ic_action_action_1));
        modes.add(new ActionItem(1, R.string.text_action_menu, R.drawable.ic_action_action_2));
        actionModeAdapter = new TaskActionAdapter(this, modes);
        actionModeAdapter.setSelectedType(task.getActionMode());
        actionModeSpinner.setOnItemSelectedListener(null);
        actionModeSpinner.setAdapter(actionModeAdapter);
        actionModeSpinner.setSelection(task.getActionMode(), false);
        HandlerUtils.postDelayed(500L, () -> bindActionModeListener());
        updateCompleteAfterAction();
    }

    /**
     * Reloads when the database changed. After a reload, everything is redrawn only if the working
     * copy was replaced or force is set; without a reload, only force redraws. onStart passes
     * force and onResume does not, so a plain resume with current data does no work.
     */
    void refreshIfNeeded(boolean showError, boolean force) {
        if (reloadIfStale(showError)) {
            boolean reverted = revertToOriginal();
            if (!force && !reverted) {
                return;
            }
        } else if (!force) {
            return;
        }
        refreshAll();
    }

    /**
     * The bookmark marker shows only for a loaded task with a bookmark.
     */
    void updateBookmarkIcon() {
        bookmarkImage.setVisibility(task != null && task.getBookmark() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the category chips from scratch. Each chip is 28 dp tall with 3 dp padding; at
     * density 2 that is 56 px and 6 px. Gravity 17 is centre and text size unit 2 is sp. A
     * category without a colour gets the gray_d background, and the text colour is chosen for
     * contrast with the category colour.
     */
    void updateCategoriesDisplay() {
        categoriesDisplay.removeAllViews();
        long[] categoryIds;
        if (task != null) {
            categoryIds = task.getCategoryIds();
        } else {
            categoryIds = null;
        }
        if (categoryIds != null && categoryIds.length > 0) {
            try {
                CategoryNode[] categories = database.loadCategories(categoryIds);
                if (categories != null && categories.length > 0) {
                    float density = ContextUtils.getDensity(this);
                    int height = Math.round(28.0F * density);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-2, height);
                    int padding = Math.round(density * 3.0F);
                    for (CategoryNode category : categories) {
                        TextView textView = new TextView(this);
                        textView.setLayoutParams(params);
                        textView.setPadding(padding, padding, padding, padding);
                        textView.setGravity(17);
                        textView.setLines(1);
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setTextSize(2, 14.0F);
                        textView.setText(" " + category.title + " ");
                        textView.setTextColor(ColorUtil.nullableContrastColor(category.color));
                        textView.setLines(1);
                        textView.setBackgroundResource(R.drawable.background_round_8);
                        Integer color = category.color;
                        int backgroundColor = color != null ? color.intValue()
                                : ContextCompat.getColor(this, R.color.gray_d);
                        Drawable background = textView.getBackground();
                        // The rounded background is a GradientDrawable, so its fill colour can be
                        // set per chip without changing the shared resource.
                        if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(backgroundColor);
                        }
                        categoriesDisplay.addView(textView);
                    }
                }
            } catch (DatabaseException e) {
                // A load error leaves the row without chips; the title and edit button are still
                // added below.
                ErrorLogger.logError(e, 60);
            }
        }
        // The icon switches from add to edit once the task has categories.
        categoriesEditButton.setImageResource(categoryIds != null && categoryIds.length > 0
                ? R.drawable.ic_action_edit : R.drawable.ic_action_add);
        // removeAllViews also removed the title and edit button, so they are re-added: the title
        // only when no chip was created, and the edit button in every case as the last child.
        if (categoriesDisplay.getChildCount() == 0) {
            categoriesDisplay.addView(categoriesTitleText);
        }
        categoriesDisplay.addView(categoriesEditButton);
    }

    /**
     * Runs only after the categories section has been inflated.
     */
    void updateCategoriesTitle() {
        if (categoriesContainer != null) {
            categoriesTitleText.setText(StringFormat.format("%s:", getString(R.string.title_categories)));
            updateCategoriesDisplay();
        }
    }

    /**
     * Tints the content with the task's resolved colour at half its alpha, capped at 48. For
     * example, an opaque colour (alpha 255) gives 127, which is capped to 48, and an alpha of 60
     * gives 30. A transparent result, or no task, falls back to gray_f4.
     */
    void updateColorBackground() {
        if (task != null) {
            int color = DisplayUtils.resolveColor(task.getColor(), parentColor);
            if (color != DisplayUtils.transparent) {
                contentContainer.setBackgroundColor(Color.argb(Math.min(48, Color.alpha(color) / 2), Color.red(color),
                        Color.green(color), Color.blue(color)));
                return;
            }
        }
        contentContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_f4));
    }

    /**
     * Action type 6 forces the checkbox on and disables it; the drawn alpha drops to 0.7 to show
     * that the box cannot be changed.
     */
    void updateCompleteAfterAction() {
        completeAfterActionCheckBox.setChecked(task.isCompleteAfterAction() || task.getActionType() == 6);
        completeAfterActionCheckBox.setEnabled(task.getActionType() != 6);
        completeAfterActionCheckBox.setAlpha(task.getActionType() != 6 ? 1.0F : 0.7F);
    }

    /**
     * Shows a button for each component the task does not have yet, subject to the settings checks
     * in each condition. A button is drawn at alpha 255 when the task already holds data for that
     * component and at 160 when it is empty, so the row shows hidden content.
     */
    void updateComponentButtons() {
        if (task != null && task.isTask() && settings.isLoggingEnabled() && !task.hasComponent(1)) {
            priorityButton.setVisibility(View.VISIBLE);
            priorityButton.setImageAlpha(task.getPriority() == 0 && task.getImportance() == 0 ? 160 : 255);
        } else {
            priorityButton.setVisibility(View.GONE);
        }
        if (task != null && settings.isDarkMode() && !task.hasComponent(2)) {
            categoriesButton.setVisibility(View.VISIBLE);
            categoriesButton.setImageAlpha(task.getCategoryIds() != null ? 255 : 160);
        } else {
            categoriesButton.setVisibility(View.GONE);
        }
        if (task != null && !task.hasComponent(4)) {
            descriptionButtonContainer.setVisibility(View.VISIBLE);
            String description = task.getDescription();
            // A description with text shows its first non-blank character over the paragraph icon;
            // a description of only whitespace keeps the plain icon at full alpha.
            if (description != null && description.length() > 0) {
                descriptionButton.setImageAlpha(255);
                String trimmed = description.trim();
                if (trimmed.length() > 0) {
                    descriptionButton.setImageResource(R.drawable.ic_action_paragraph);
                    descriptionLetterText.setVisibility(View.VISIBLE);
                    descriptionLetterText.setText(trimmed.substring(0, 1));
                } else {
                    descriptionButton.setImageResource(R.drawable.ic_action_describe);
                    descriptionLetterText.setVisibility(View.GONE);
                }
            } else {
                descriptionButton.setImageResource(R.drawable.ic_action_describe);
                descriptionButton.setImageAlpha(160);
                descriptionLetterText.setVisibility(View.GONE);
            }
        } else {
            descriptionButtonContainer.setVisibility(View.GONE);
        }
        if (task != null && settings.isVibrateOn() && !task.hasComponent(256)) {
            galleryButton.setVisibility(View.VISIBLE);
            galleryButton.setImageAlpha(task.getImageIds() != null ? 255 : 160);
        } else {
            galleryButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && !task.hasComponent(32)) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageAlpha(task.getActionMode() == 0 && task.getActionType() == 0 && !task.hasFlag(128)
                    ? 160 : 255);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && !task.hasComponent(16)) {
            dateButton.setVisibility(View.VISIBLE);
            // The date button counts as empty only when date, time, zone name, flags 256 and 32
            // and delays are all unset, and also, when time zones are enabled, the zone id is -1.
            dateButton.setImageAlpha(task.getDate() == null && task.getTime() == null && task.getTimeZoneName() == null
                    && !task.hasFlag(256) && !task.hasFlag(32) && task.getNotificationDelays() == null
                    && (!settings.isTimeZonesEnabled() || task.getTimeZoneId() == -1) ? 160 : 255);
        } else {
            dateButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && !task.hasComponent(128)) {
            counterButton.setVisibility(View.VISIBLE);
            counterButton.setImageAlpha(task.getCounterDone() == null && task.getCounterTotal() == null ? 160 : 255);
        } else {
            counterButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && !task.hasComponent(512)) {
            quantityButton.setVisibility(View.VISIBLE);
            quantityButton.setImageAlpha(task.getQuantity() != null ? 255 : 160);
        } else {
            quantityButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && settings.isProgressEnabled() && !task.hasComponent(8)) {
            componentProgressButton.setVisibility(View.VISIBLE);
            // Progress counts as having data when flag 2 is set, a non-zero unit exists, or any of
            // the done, remaining or total strings is set.
            componentProgressButton.setImageAlpha(!task.hasFlag(2)
                    && (task.getProgressUnit() == null || task.getProgressUnit().intValue() == 0)
                    && task.getProgressDone() == null && task.getProgressRemaining() == null
                    && task.getProgressTotal() == null ? 160 : 255);
        } else {
            componentProgressButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && settings.isWifiOnly() && !task.hasComponent(64)) {
            iterationButton.setVisibility(View.VISIBLE);
            iterationButton.setImageAlpha(task.getIterations() != null && task.getIterations().size() > 0 ? 255 : 160);
        } else {
            iterationButton.setVisibility(View.GONE);
        }
        if (task != null && task.isTask() && settings.isAlertsOn() && !task.hasComponent(1024)) {
            componentMaxDurationButton.setVisibility(View.VISIBLE);
            componentMaxDurationButton.setImageAlpha(task.getMaxDuration() != 0 || task.getMaxDurationMode() != 0
                    ? 255 : 160);
        } else {
            componentMaxDurationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows, hides or first inflates each section according to the component mask and settings,
     * then refreshes its widgets from task. Each stub is inflated once, guarded by its container
     * field being null, and the listeners are wired at that moment. Without a task, the name and
     * spinner are disabled and the sections are hidden. updateComponentButtons runs at the end in
     * both cases.
     */
    void updateSectionsVisibility() {
        if (task != null) {
            nameEdit.setEnabled(true);
            updateNameField();
            sectionsSpinner.setEnabled(true);
            updateSectionSpinner();
            // The priority section also needs logging enabled in settings; importance buttons
            // appear only when importance is enabled too.
            if (settings.isLoggingEnabled() && task.hasComponent(1)) {
                if (priorityContainer == null) {
                    ((ViewStub) findViewById(R.id.at_priority_container_stub)).inflate();
                    priorityContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_priority_container_inflate);
                    importanceContainer = (LinearLayout) priorityContainer.findViewById(R.id.at_importance_container);
                    importanceButton1 = (ImageButton) priorityContainer.findViewById(R.id.at_importance_button1);
                    importanceButton2 = (ImageButton) priorityContainer.findViewById(R.id.at_importance_button2);
                    importanceButton3 = (ImageButton) priorityContainer.findViewById(R.id.at_importance_button3);
                    priorityTitleText = (TextView) priorityContainer.findViewById(R.id.at_priority_text_view);
                    priorityTitleText.setText(StringFormat.format("%s:", getString(R.string.title_priority)));
                    prioritySpinner = (Spinner) priorityContainer.findViewById(R.id.at_priority_spinner);
                    priorityRemoveButton = (ImageButton) priorityContainer.findViewById(R.id.at_priority_remove_component);
                    priorityRemoveButton.setOnClickListener(this);
                }
                priorityContainer.setVisibility(View.VISIBLE);
                if (settings.isImportanceEnabled()) {
                    importanceContainer.setVisibility(View.VISIBLE);
                    updatePriorityUi();
                } else {
                    importanceContainer.setVisibility(View.GONE);
                }
                updatePrioritySpinner();
            } else if (priorityContainer != null) {
                priorityContainer.setVisibility(View.GONE);
            }
            // The categories section also requires settings.isDarkMode(), the same check
            // updateComponentButtons uses for its button.
            if (settings.isDarkMode() && task.hasComponent(2)) {
                if (categoriesContainer == null) {
                    ((ViewStub) findViewById(R.id.at_categories_container_stub)).inflate();
                    categoriesContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_categories_container_inflate);
                    categoriesDisplay = (FlowLayout) categoriesContainer.findViewById(R.id.at_categories_display_container);
                    categoriesTitleText = (TextView) categoriesContainer.findViewById(R.id.at_categories_title_text_view);
                    categoriesEditButton = (ImageButton) categoriesContainer.findViewById(R.id.at_categories_edit_button);
                    categoriesEditButton.setOnClickListener(this);
                    categoriesEditButton.setImageAlpha(160);
                    categoriesRemoveButton = (ImageButton) categoriesContainer.findViewById(R.id.at_categories_remove_component);
                    categoriesRemoveButton.setOnClickListener(this);
                }
                categoriesContainer.setVisibility(View.VISIBLE);
                updateCategoriesTitle();
            } else if (categoriesContainer != null) {
                categoriesContainer.setVisibility(View.GONE);
            }
            if (task.hasComponent(4)) {
                if (descriptionContainer == null) {
                    ((ViewStub) findViewById(R.id.at_description_container_stub)).inflate();
                    descriptionContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_description_container_inflate);
                    descriptionEdit = (EditText) descriptionContainer.findViewById(R.id.at_description_edit_text);
                    descriptionEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The description watcher follows the same ignore-flag rule as the
                            // name field.
                            if (!ignoreDescriptionText && task != null) {
                                task.setDescription(editable != null ? editable.toString() : null);
                                refreshUi();
                            }
                        }
                    });
                    descriptionRemoveButton = (ImageButton) descriptionContainer.findViewById(R.id.at_description_remove_component);
                    descriptionRemoveButton.setOnClickListener(this);
                }
                descriptionContainer.setVisibility(View.VISIBLE);
                updateDescriptionField();
            } else if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }
            // The gallery section also requires settings.isVibrateOn(), matching the gallery
            // button condition.
            if (settings.isVibrateOn() && task.hasComponent(256)) {
                if (galleryContainer == null) {
                    ((ViewStub) findViewById(R.id.at_gallery_container_stub)).inflate();
                    galleryContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_gallery_container_inflate);
                    galleryCameraButton = (ImageButton) galleryContainer.findViewById(R.id.at_gallery_camera_button);
                    galleryCameraButton.setOnClickListener(this);
                    // The camera button is hidden on devices without a camera.
                    galleryCameraButton.setVisibility(CameraUtils.hasCamera(this) ? View.VISIBLE : View.GONE);
                    galleryOptionsButton = (ImageButton) galleryContainer.findViewById(R.id.at_gallery_options_button);
                    galleryOptionsButton.setOnClickListener(this);
                    galleryItems = new ArrayList<>(10);
                    galleryAdapter = new MediaGridAdapter(this, galleryItems);
                    galleryAdapter.setListener(this);
                    touchHelper = new ItemTouchHelper(new GalleryTouchCallback(this, galleryAdapter));
                    galleryRecycler = (RecyclerView) galleryContainer.findViewById(R.id.at_gallery_recycler_view);
                    configureGalleryGrid();
                    galleryRecycler.setLayoutManager(new GridLayoutManager(this, 3));
                    // SpacingDecoration gets 2 dp converted to pixels (unit 1 is dip).
                    galleryRecycler.addItemDecoration(new SpacingDecoration((int) TypedValue.applyDimension(1, 2.0F,
                            getResources().getDisplayMetrics())));
                    galleryRecycler.setAdapter(galleryAdapter);
                    touchHelper.attachToRecyclerView(galleryRecycler);
                    galleryRemoveButton = (ImageButton) galleryContainer.findViewById(R.id.at_gallery_remove_component);
                    galleryRemoveButton.setOnClickListener(this);
                }
                galleryContainer.setVisibility(View.VISIBLE);
                refreshGallery();
            } else if (galleryContainer != null) {
                galleryContainer.setVisibility(View.GONE);
            }
            if (task.hasComponent(32)) {
                if (actionContainer == null) {
                    ((ViewStub) findViewById(R.id.at_action_container_stub)).inflate();
                    actionContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_action_container_inflate);
                    actionTitleText = (TextView) actionContainer.findViewById(R.id.at_action_text_view);
                    actionTitleText.setText(StringFormat.format("%s:", getString(R.string.title_action)));
                    actionTypeSpinner = (Spinner) actionContainer.findViewById(R.id.at_action_type_spinner);
                    actionModeSpinner = (Spinner) actionContainer.findViewById(R.id.at_action_mode_spinner);
                    completeAfterActionCheckBox = (CheckBox) actionContainer.findViewById(R.id.at_complete_after_action_check_box);
                    actionRemoveButton = (ImageButton) actionContainer.findViewById(R.id.at_action_remove_component);
                    actionRemoveButton.setOnClickListener(this);
                }
                actionContainer.setVisibility(View.VISIBLE);
                // Action spinners are rebuilt each time the section is shown, so they reflect the
                // current task.
                populateActionSpinners();
            } else if (actionContainer != null) {
                actionContainer.setVisibility(View.GONE);
            }
            if (task.hasComponent(16)) {
                if (dateContainer == null) {
                    ((ViewStub) findViewById(R.id.at_date_container_stub)).inflate();
                    dateContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_date_container_inflate);
                    dateDayButton = (Button) dateContainer.findViewById(R.id.at_date_day_button);
                    dateDayButton.setOnClickListener(this);
                    dateTimeButton = (Button) dateContainer.findViewById(R.id.at_date_time_button);
                    dateTimeButton.setOnClickListener(this);
                    datePinButton = (ImageButton) dateContainer.findViewById(R.id.at_pin_date_button);
                    notificationButton = (ImageButton) dateContainer.findViewById(R.id.at_notification_button);
                    notificationButton.setOnClickListener(this);
                    notificationDelaysText = (TextView) dateContainer.findViewById(R.id.at_notification_delays_text_view);
                    notificationMoreButton = (ImageButton) dateContainer.findViewById(R.id.at_notification_more_button);
                    notificationMoreButton.setOnClickListener(this);
                    timeZoneContainer = (LinearLayout) dateContainer.findViewById(R.id.at_date_time_zone_container);
                    timeZoneButton = (Button) timeZoneContainer.findViewById(R.id.at_date_time_zone_button);
                    timeZoneButton.setOnClickListener(this);
                    timeZoneNameText = (TextView) timeZoneContainer.findViewById(R.id.at_date_time_zone_text_view);
                    dateRemoveButton = (ImageButton) dateContainer.findViewById(R.id.at_date_remove_component);
                    dateRemoveButton.setOnClickListener(this);
                }
                dateContainer.setVisibility(View.VISIBLE);
                updateDateFields();
            } else if (dateContainer != null) {
                dateContainer.setVisibility(View.GONE);
            }
            if (task.hasComponent(64)) {
                if (iterationContainer == null) {
                    ((ViewStub) findViewById(R.id.at_iteration_container_stub)).inflate();
                    iterationContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_iteration_container_inflate);
                    iterationsButton = (Button) iterationContainer.findViewById(R.id.at_iteration_button);
                    iterationsButton.setOnClickListener(this);
                    addIterationButton = (ImageView) iterationContainer.findViewById(R.id.at_add_iteration_button);
                    addIterationButton.setOnClickListener(this);
                    iterationResultsButton = (ImageView) iterationContainer.findViewById(R.id.at_iteration_results_button);
                    iterationResultsButton.setOnClickListener(this);
                    iterationList = (ListView) iterationContainer.findViewById(R.id.at_iteration_list_view);
                    iterationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            onIterationItemClick(position);
                        }
                    });
                    iteratedByParentCheckBox = (CheckBox) iterationContainer.findViewById(R.id.at_iterated_by_parent_check_box);
                    iterationRemoveButton = (ImageButton) iterationContainer.findViewById(R.id.at_iteration_remove_component);
                    iterationRemoveButton.setOnClickListener(this);
                }
                iterationContainer.setVisibility(View.VISIBLE);
                refreshDynamicSections();
            } else if (iterationContainer != null) {
                iterationContainer.setVisibility(View.GONE);
            }
            // Counter text fields forward to onDoneChanged and onCounterTotalChanged, which check
            // the ignore flags.
            if (task.hasComponent(128)) {
                if (counterContainer == null) {
                    ((ViewStub) findViewById(R.id.at_counter_container_stub)).inflate();
                    counterContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_counter_container_inflate);
                    decreaseDoneButton = (ImageButton) counterContainer.findViewById(R.id.at_counter_decrease_done_button);
                    counterDoneEdit = (EditText) counterContainer.findViewById(R.id.at_counter_done_edit_text);
                    counterDoneEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onDoneChanged();
                        }
                    });
                    increaseDoneButton = (ImageButton) counterContainer.findViewById(R.id.at_counter_increase_done_button);
                    counterTotalEdit = (EditText) counterContainer.findViewById(R.id.at_counter_total_edit_text);
                    counterTotalEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onCounterTotalChanged();
                        }
                    });
                    counterRemoveButton = (ImageButton) counterContainer.findViewById(R.id.at_counter_remove_component);
                    counterRemoveButton.setOnClickListener(this);
                }
                counterContainer.setVisibility(View.VISIBLE);
                updateCounterSection();
            } else if (counterContainer != null) {
                counterContainer.setVisibility(View.GONE);
            }
            if (task.hasComponent(512)) {
                if (quantityContainer == null) {
                    ((ViewStub) findViewById(R.id.at_quantity_container_stub)).inflate();
                    quantityContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_quantity_container_inflate);
                    quantityTitleText = (TextView) quantityContainer.findViewById(R.id.at_quantity_text_view);
                    quantityTitleText.setText(StringFormat.format("%s:", getString(R.string.title_quantity)));
                    quantityEdit = (EditText) quantityContainer.findViewById(R.id.at_quantity_edit_text);
                    quantityEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onQuantityChanged();
                        }
                    });
                    quantityRemoveButton = (ImageButton) quantityContainer.findViewById(R.id.at_quantity_remove_component);
                    quantityRemoveButton.setOnClickListener(this);
                }
                quantityContainer.setVisibility(View.VISIBLE);
                updateQuantityView();
            } else if (quantityContainer != null) {
                quantityContainer.setVisibility(View.GONE);
            }
            // The progress section also needs progress enabled in settings.
            if (settings.isProgressEnabled() && task.hasComponent(8)) {
                if (progressContainer == null) {
                    ((ViewStub) findViewById(R.id.at_progress_container_stub)).inflate();
                    progressContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_progress_container_inflate);
                    // Returns false when the raw touch point lies inside the on-screen rectangle
                    // of the visible seek bar, and true otherwise.
                    progressContainer.setOnInterceptTouchListener(new SwipeLayout.InterceptTouchListener() {
                        @Override
                        public boolean onInterceptTouch(MotionEvent event) {
                            int x = (int) event.getRawX();
                            int y = (int) event.getRawY();
                            Rect rect = new Rect();
                            progressSeekBar.getGlobalVisibleRect(rect);
                            return !(progressSeekBar.getVisibility() == View.VISIBLE && rect.contains(x, y));
                        }
                    });
                    progressActionButton = (Button) progressContainer.findViewById(R.id.at_progress_button);
                    progressActionButton.setOnClickListener(this);
                    progressAutoCheckBox = (CheckBox) progressContainer.findViewById(R.id.at_progress_auto_check_box);
                    progressSeekBar = (SeekBar) progressContainer.findViewById(R.id.at_progress_seek_bar);
                    progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags are written to the task; the programmatic
                            // setProgress in updateProgressSeekBar also fires this callback, but
                            // with fromUser false.
                            if (fromUser) {
                                onProgressSeekChanged(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                    progressBar = (ProgressBar) progressContainer.findViewById(R.id.at_progress_progress_bar);
                    progressTotalContainer = (LinearLayout) progressContainer.findViewById(R.id.at_progress_total_done_container);
                    progressDoneEdit = (EditText) progressContainer.findViewById(R.id.at_progress_done_edit_text);
                    progressDoneEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onProgressDoneChanged();
                        }
                    });
                    progressRemainingEdit = (EditText) progressContainer.findViewById(R.id.at_progress_remaining_edit_text);
                    progressRemainingEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onProgressRemainingChanged();
                        }
                    });
                    progressTotalEdit = (EditText) progressContainer.findViewById(R.id.at_progress_total_edit_text);
                    progressTotalEdit.addTextChangedListener(new SimpleTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                            onProgressTotalChanged();
                        }
                    });
                    progressRemoveButton = (ImageButton) progressContainer.findViewById(R.id.at_progress_remove_component);
                    progressRemoveButton.setOnClickListener(this);
                }
                progressContainer.setVisibility(View.VISIBLE);
                updateFoldIcon();
                updateProgressVisibility();
            } else if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
            // The max-duration section also requires settings.isAlertsOn().
            if (settings.isAlertsOn() && task.hasComponent(1024)) {
                if (maxDurationContainer == null) {
                    ((ViewStub) findViewById(R.id.at_max_duration_container_stub)).inflate();
                    maxDurationContainer = (SwipeLayout) contentContainer.findViewById(R.id.at_max_duration_container_inflate);
                    maxDurationButton = (Button) maxDurationContainer.findViewById(R.id.at_max_duration_button);
                    maxDurationButton.setOnClickListener(this);
                    // List order defines the mode values: total 0, per effort 1, per day 2, per
                    // week 3, per month 4, per year 5.
                    ArrayList list = new ArrayList<>(6);
                    list.add(getString(R.string.text_max_duration_total));
                    list.add(getString(R.string.text_max_duration_per_effort));
                    list.add(getString(R.string.text_max_duration_per_day));
                    list.add(getString(R.string.text_max_duration_per_week));
                    list.add(getString(R.string.text_max_duration_per_month));
                    list.add(getString(R.string.text_max_duration_per_year));
                    maxDurationAdapter = new TaskTypeAdapter(this, list);
                    maxDurationModeSpinner = (Spinner) maxDurationContainer.findViewById(R.id.at_max_duration_mode_spinner);
                    maxDurationRemoveButton = (ImageButton) maxDurationContainer.findViewById(R.id.at_max_duration_remove_component);
                    maxDurationRemoveButton.setOnClickListener(this);
                }
                maxDurationContainer.setVisibility(View.VISIBLE);
                updateMaxDurationSection();
            } else if (maxDurationContainer != null) {
                maxDurationContainer.setVisibility(View.GONE);
            }
        } else {
            nameEdit.setEnabled(false);
            sectionsSpinner.setEnabled(false);
            if (priorityContainer != null) {
                priorityContainer.setVisibility(View.GONE);
            }
            if (categoriesContainer != null) {
                categoriesContainer.setVisibility(View.GONE);
            }
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }
            if (galleryContainer != null) {
                galleryContainer.setVisibility(View.GONE);
            }
            if (actionContainer != null) {
                actionContainer.setVisibility(View.GONE);
            }
            if (dateContainer != null) {
                dateContainer.setVisibility(View.GONE);
            }
            if (iterationContainer != null) {
                iterationContainer.setVisibility(View.GONE);
            }
            if (counterContainer != null) {
                counterContainer.setVisibility(View.GONE);
            }
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
        }
        updateComponentButtons();
    }

    /**
     * Loads the next adjacent record into the activity. All database reads go into locals first,
     * and the fields are assigned only after every read succeeded, so an exception leaves the
     * current record in place. Returns true when the switch happened.
     */
    boolean loadNextTask() {
        boolean loaded = false;
        if (task != null) {
            long nextId = nextTaskId;
            if (nextId != 0L) {
                try {
                    ItemState next = database.getTask(nextId, true, false);
                    if (next != null) {
                        // The section is loaded only for subtasks, as in loadTaskData, because
                        // only the subtitle uses it.
                        ItemSummary nextSection = parentTaskId != 0L ? database.getSection(next.getSectionId()) : null;
                        ArrayList list = buildSectionList();
                        long newPrevId = database.findAdjacentTaskId(next.getSectionId(), next.getParentId(), next.getId(), next.getOrder(), false);
                        long newNextId = database.findAdjacentTaskId(next.getSectionId(), next.getParentId(), next.getId(), next.getOrder(), true);
                        ViewOptions colorInfo;
                        if (next.getParentId() != 0L) {
                            colorInfo = database.loadParentColorInfo(next.getParentId(), next.getSectionId(), ViewOptions.FLAG_ONE);
                        } else {
                            colorInfo = null;
                        }
                        // A parent colour exists only when the loaded record has a parent;
                        // otherwise the background uses the task's own colour.
                        Integer color = colorInfo != null ? Integer.valueOf(DisplayUtils.fadeColor(colorInfo.count, colorInfo.level)) : null;
                        originalTask = next;
                        currentTaskId = next.getId();
                        section = nextSection;
                        sectionItems.clear();
                        sectionItems.addAll(list);
                        prevTaskId = newPrevId;
                        nextTaskId = newNextId;
                        parentColor = color;
                        // Taking the version now means the next reloadIfStale does not reload the
                        // record just read.
                        dataVersion = database.getVersion();
                        // Clearing task makes the revertToOriginal in performNavigation copy the
                        // new originalTask, because that method only copies over a null or
                        // unmodified task.
                        task = null;
                        loaded = true;
                    }
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 59);
                }
            }
        }
        return loaded;
    }

    /**
     * Redraws the counter row: the decrease button state, the done value, the increase button and
     * the total value.
     */
    void updateCounterSection() {
        updateCounterButtons();
        updateCounterDoneField();
        updateIncreaseButton();
        updateCounterTotalField();
    }

    /**
     * Runs when the image viewer returns with result code 100 and a position in extra "a". It
     * scrolls the matching grid cell into view, maps the shared element to that cell's image, and
     * holds the enter transition until the next pre-draw, when the view holder exists.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent intent) {
        if (resultCode == 100) {
            int position;
            if (intent != null) {
                position = intent.getIntExtra("a", -1);
            } else {
                position = -1;
            }
            if (position != -1) {
                View view = galleryRecycler.getLayoutManager().findViewByPosition(position);
                if (view != null) {
                    // The cell may be off screen inside the outer scroll view;
                    // ViewUtils.scrollIntoView brings it into view so the transition has a target.
                    ViewUtils.scrollIntoView(scrollView, view);
                }
                SharedViewCallback callback = new SharedViewCallback();
                setExitSharedElementCallback(callback);
                getWindow().getSharedElementExitTransition().addListener(new Transition.TransitionListener() {
                    void cleanUp() {
                        // The callback and listener are removed once the transition ends or is
                        // cancelled, so later exit transitions use the default mapping again.
                        getWindow().getSharedElementExitTransition().removeListener(this);
                        setExitSharedElementCallback((SharedElementCallback) null);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        cleanUp();
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        cleanUp();
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {}

                    @Override
                    public void onTransitionResume(Transition transition) {}

                    @Override
                    public void onTransitionStart(Transition transition) {}
                });
                // supportStartPostponedEnterTransition in the pre-draw listener releases this
                // postponement; without a live observer no listener is added.
                supportPostponeEnterTransition();
                ViewTreeObserver observer = galleryRecycler.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    int selected = position;
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (observer.isAlive()) {
                                observer.removeOnPreDrawListener(this);
                            }
                            // The view holder is looked up only at pre-draw, after the layout pass
                            // has bound the rows.
                            RecyclerView.ViewHolder holder = galleryRecycler.findViewHolderForAdapterPosition(selected);
                            if (holder instanceof MediaGridAdapter.MediaViewHolder) {
                                ImageView imageView = ((MediaGridAdapter.MediaViewHolder) holder).image;
                                ViewCompat.setTransitionName(imageView, ViewerActivity.getTransitionName(selected));
                                callback.setSharedView(imageView);
                            }
                            supportStartPostponedEnterTransition();
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes: 1 and 2 for new and edited iterations, 3 for the camera, 4 for picked images,
     * 5 for the gallery screen and 7 for notification delays. -1 is the standard OK result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 || requestCode == 2) {
            // Result code 1 returns iteration fields in bundle "a". For a new iteration the record
            // is created first; for an edit the iteration is located by id, or for an unsaved one
            // by its 1-based index among unsaved iterations, as computed in onIterationItemClick.
            // A match that cannot be found is skipped.
            if (resultCode == 1) {
                Bundle bundleExtra = intent.getBundleExtra("a");
                if (bundleExtra != null) {
                    IterationActivity.IterationState result = new IterationActivity.IterationState(bundleExtra);
                    ItemView iteration;
                    if (requestCode == 1) {
                        // A new iteration is created for the task with its start day and time,
                        // then filled with the other returned fields.
                        iteration = database.createIteration(task.getId(), result.startDay, result.time);
                        task.addIteration(iteration);
                    } else {
                        iteration = findIteration(task.getIterations(), result.iterationId, result.position);
                    }
                    if (iteration != null) {
                        iteration.setType(result.type);
                        iteration.setStartDay(result.startDay);
                        iteration.setFinishDay(result.finishDate);
                        iteration.setTime(result.time);
                        iteration.setLocked(result.locked);
                        iteration.setNotify(result.notify);
                        iteration.setDelays(result.delays);
                        iteration.setWeekDays(result.weekDays);
                        iteration.setMonthDays(result.monthDays);
                        iteration.setMonths(result.months);
                        iteration.setPeriod(result.period);
                    }
                }
                // The list is refreshed even when the bundle was missing.
                refreshUi();
                populateIterations();
            } else if (resultCode == 3) {
                Bundle bundleExtra = intent.getBundleExtra("a");
                if (bundleExtra != null) {
                    IterationActivity.IterationState result = new IterationActivity.IterationState(bundleExtra);
                    ArrayList iterations = task.getIterations();
                    if (iterations != null) {
                        ItemView iteration = findIteration(iterations, result.iterationId, result.position);
                        if (iteration != null && !iteration.isDeleted()) {
                            task.removeIteration(iteration);
                            refreshUi();
                            refreshDynamicSections();
                        }
                    }
                }
            }
        } else if (requestCode == 3) {
            // Without an OK result or a pending path there is nothing to import.
            if (resultCode != -1 || pendingPhotoPath == null) {
                return;
            }
            File file = new File(pendingPhotoPath);
            // Cleared before the file checks, so a repeated result cannot import the same file
            // twice.
            pendingPhotoPath = null;
            if (!file.exists() || !file.isFile()) {
                return;
            }
            try {
                // tryPerformAction gets the count 1 in its fourth slot, the same slot the storage
                // path uses for its number of URIs; the import runs only when it returns true.
                if (billingManager.tryPerformAction(this, 0, 0, 0, 1, 0, 0, 0, () -> onPhotoLimitUpgrade(), () -> onPhotoLimitInfo())) {
                    ArrayList files = new ArrayList<>(1);
                    files.add(file);
                    Organizer.getThumbnailCache(this).loadFiles(files, false,
                            (imported, ids, images) -> onPhotoImported(file, imported, ids, images), true);
                }
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 543);
            }
        } else if (requestCode == 4) {
            if (resultCode != -1) {
                return;
            }
            ArrayList uris = null;
            // A single pick arrives as the intent data and a multiple pick as clip data; clip
            // items without a URI are skipped.
            if (intent.getData() != null) {
                Uri data = intent.getData();
                if (data != null) {
                    uris = new ArrayList<>(1);
                    uris.add(data);
                }
            } else {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    try {
                        uris = new ArrayList<>(clipData.getItemCount());
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                    } catch (Exception e) {}
                }
            }
            // An empty selection stops before the billing check.
            if (uris == null || uris.size() <= 0) {
                return;
            }
            try {
                if (billingManager.tryPerformAction(this, 0, 0, 0, uris.size(), 0, 0, 0, () -> onImportLimitUpgrade(), () -> onImportLimitInfo())) {
                    try {
                        Organizer.getThumbnailCache(this).loadUris(uris, false,
                                (imported, ids, images) -> onImagesImported(imported, ids, images));
                    } catch (Exception e) {
                        ErrorLogger.logError(e, 544);
                    }
                }
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 545);
            }
        } else if (requestCode == 5) {
            // The gallery screen returns chosen image ids in extra "a".
            if (resultCode == -1 && intent != null) {
                attachGalleryItems(intent.getLongArrayExtra("a"));
            }
        } else if (requestCode == 7) {
            if (resultCode != -1 || intent == null) {
                return;
            }
            // A null delays extra turns notifications off and clears the delays; "0" clears the
            // delays but keeps notifications on; any other string is stored as it is.
            String delays = intent.getStringExtra("a");
            if (delays != null) {
                task.setNotificationDelays(!"0".equals(delays) ? delays : null);
            } else {
                task.setNotificationEnabled(false);
                task.setNotificationDelays(null);
            }
            refreshUi();
            updateDateFields();
        }
    }

    // Saved iterations are matched by id, unsaved ones (id 0) by their 1-based index among unsaved ones.
    private ItemView findIteration(ArrayList iterations, long id, int index) {
        if (iterations == null) {
            return null;
        }
        if (id != 0L) {
            for (Object item : iterations) {
                ItemView candidate = (ItemView) item;
                if (candidate.getId() == id) {
                    return candidate;
                }
            }
            return null;
        }
        int unsavedIndex = 1;
        for (int i = 0; i < iterations.size(); i++) {
            ItemView candidate = (ItemView) iterations.get(i);
            if (candidate.getId() == 0L) {
                if (unsavedIndex == index) {
                    return candidate;
                }
                unsavedIndex++;
            }
        }
        return null;
    }

    /**
     * Back goes through the same save-or-confirm path as the home button, with action 2 (finish).
     */
    @Override
    public void onBackPressed() {
        navigateOrSave(2);
    }

    /**
     * Sorts the clicked view into the three deferral groups dispatchClick expects: dialog and
     * navigation buttons are posted normally, the two section header toggles use the toggle path,
     * and component add/remove buttons go to the front of the queue. Any other view has all flags
     * false and runs directly.
     */
    @Override
    public void onClick(View view) {
        dispatchClick(view, view == prevButton || view == nextButton || view == categoriesEditButton
                || view == galleryCameraButton || view == galleryOptionsButton || view == dateDayButton
                || view == dateTimeButton || view == timeZoneButton || view == notificationButton
                || view == notificationMoreButton || view == addIterationButton || view == iterationResultsButton
                || view == maxDurationButton,
                view == iterationsButton || view == progressActionButton,
                view == galleryButton || view == priorityButton || view == categoriesButton || view == descriptionButton
                || view == actionButton || view == dateButton || view == counterButton || view == quantityButton
                || view == componentProgressButton || view == iterationButton || view == componentMaxDurationButton
                || view == priorityRemoveButton || view == categoriesRemoveButton || view == descriptionRemoveButton
                || view == galleryRemoveButton || view == actionRemoveButton || view == dateRemoveButton
                || view == iterationRemoveButton || view == counterRemoveButton || view == quantityRemoveButton
                || view == progressRemoveButton || view == maxDurationRemoveButton);
    }

    /**
     * The checkbox state is written to the task as it is; its displayed state is reset by
     * updateCompleteAfterAction when the action spinners are rebuilt.
     */
    public void onCompleteAfterActionCheckBoxClick(View view) {
        ErrorLogger.logEvent(43, completeAfterActionCheckBox.isChecked() ? 0 : 1);
        task.setCompleteAfterAction(completeAfterActionCheckBox.isChecked());
        refreshUi();
    }

    /**
     * Rotation changes the gallery column count from 3 to 5 or back.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        configureGalleryGrid();
    }

    /**
     * Done can only be decreased when it is above 0, so it never goes below 0; a null value leaves
     * the click without effect.
     */
    public void onCounterDecreaseDoneButtonClick(View view) {
        Integer done = task.getCounterDone();
        if (done != null && done.intValue() > 0) {
            task.setCounterDone(done.intValue() - 1);
            boolean progressChanged = settings.isProgressEnabled() ? task.updateProgressFromCounter() : false;
            refreshUi();
            updateCounterButtons();
            updateCounterDoneField();
            if (progressChanged) {
                updateProgressLabel();
                updateProgressBar();
            }
        }
    }

    /**
     * A null done count becomes 1, and any other value goes up by one; for example, 4 becomes 5.
     */
    public void onCounterIncreaseDoneButtonClick(View view) {
        Integer done = task.getCounterDone();
        task.setCounterDone(done != null ? 1 + done.intValue() : 1);
        boolean progressChanged = settings.isProgressEnabled() ? task.updateProgressFromCounter() : false;
        refreshUi();
        updateCounterButtons();
        updateCounterDoneField();
        if (progressChanged) {
            updateProgressLabel();
            updateProgressBar();
        }
    }

    /**
     * Reads the launch extras, resets all load state, restores an unsaved working copy when one
     * was saved in the bundle, and wires the fixed widgets. The record itself is loaded later by
     * onStart through refreshIfNeeded.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_task);
        Intent intent = getIntent();
        if (intent != null) {
            sectionId = intent.getLongExtra("a", 0L);
            taskId = intent.getLongExtra("b", 0L);
            parentTaskId = intent.getLongExtra("c", 0L);
            openedFromHistory = intent.getBooleanExtra("d", false);
            showFullPath = intent.getBooleanExtra("e", false);
        } else {
            finishWithTransition(false);
        }
        // All load state starts empty; dataVersion 0 makes the first reloadIfStale load the
        // record.
        currentTaskId = taskId;
        dataVersion = 0;
        originalTask = null;
        section = null;
        sectionItems.clear();
        prevTaskId = 0L;
        nextTaskId = 0L;
        parentColor = null;
        if (bundle != null) {
            currentTaskId = bundle.getLong("a");
            prevTaskId = bundle.getLong("b");
            nextTaskId = bundle.getLong("c");
            // Extra "d" marks that a working copy was saved. A new task object is created to hold
            // the restored fields, and revertToOriginal later keeps it when it is modified, so
            // unsaved edits survive recreation.
            if (bundle.getBoolean("d", false)) {
                if (task == null) {
                    task = database.createTask();
                }
                task.restoreState(bundle);
            }
            errorShown = bundle.getBoolean("e", false);
            pendingPhotoPath = bundle.getString("f");
        }
        refreshOptionsMenu();
        updateTitle();
        contentContainer = (RelativeLayout) findViewById(R.id.at_content_container);
        scrollView = (NestedScrollView) contentContainer.findViewById(R.id.at_scroll_view);
        nameEdit = (EditText) findViewById(R.id.at_name_edit_text);
        nameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (!ignoreNameText && task != null) {
                    task.setName(editable != null ? editable.toString() : null);
                    refreshUi();
                }
            }
        });
        sectionAdapter = new TaskSectionAdapter(this, sectionItems);
        sectionsSpinner = (Spinner) findViewById(R.id.at_sections_spinner);
        sectionsSpinner.setAdapter(sectionAdapter);
        sectionsSpinner.setOnItemSelectedListener(this);
        sectionContainer = (LinearLayout) findViewById(R.id.at_section_container);
        sectionTitleText = (TextView) findViewById(R.id.at_section_text_view);
        bottomSpace = (Space) findViewById(R.id.at_bottom_space);
        ViewGroup.LayoutParams layoutParams = bottomSpace.getLayoutParams();
        // The bottom gap is 6 dp with autosave and 64 dp without it, when saveFab is visible; at
        // density 2.5 that is 15 px or 160 px.
        layoutParams.height = (int) ((settings.isAutoSaveEnabled() ? 6 : 64) * ContextUtils.getDensity(this));
        bottomSpace.setLayoutParams(layoutParams);
        bookmarkImage = (ImageView) findViewById(R.id.at_bookmark_image_view);
        bookmarkImage.setImageResource(R.drawable.ma_bookmark);
        prevButton = (ImageButton) findViewById(R.id.at_prev_image_button);
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.at_next_image_button);
        nextButton.setOnClickListener(this);
        componentButtonsContainer = (LinearLayout) findViewById(R.id.at_component_buttons_container);
        priorityButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_priority_button);
        priorityButton.setOnClickListener(this);
        priorityButton.setOnLongClickListener(this);
        dateButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_date_button);
        dateButton.setOnClickListener(this);
        dateButton.setOnLongClickListener(this);
        galleryButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_gallery_button);
        galleryButton.setOnClickListener(this);
        galleryButton.setOnLongClickListener(this);
        descriptionButtonContainer = (RelativeLayout) componentButtonsContainer.findViewById(R.id.at_component_description_container);
        descriptionButton = (ImageButton) descriptionButtonContainer.findViewById(R.id.at_component_description_button);
        descriptionButton.setOnClickListener(this);
        descriptionButton.setOnLongClickListener(this);
        descriptionLetterText = (TextView) descriptionButtonContainer.findViewById(R.id.at_component_description_first_letter_text_view);
        iterationButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_iteration_button);
        iterationButton.setOnClickListener(this);
        iterationButton.setOnLongClickListener(this);
        categoriesButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_categories_button);
        categoriesButton.setOnClickListener(this);
        categoriesButton.setOnLongClickListener(this);
        actionButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_action_button);
        actionButton.setOnClickListener(this);
        actionButton.setOnLongClickListener(this);
        counterButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_counter_button);
        counterButton.setOnClickListener(this);
        counterButton.setOnLongClickListener(this);
        quantityButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_quantity_button);
        quantityButton.setOnClickListener(this);
        quantityButton.setOnLongClickListener(this);
        componentProgressButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_progress_button);
        componentProgressButton.setOnClickListener(this);
        componentProgressButton.setOnLongClickListener(this);
        componentMaxDurationButton = (ImageButton) componentButtonsContainer.findViewById(R.id.at_component_max_duration_button);
        componentMaxDurationButton.setOnClickListener(this);
        componentMaxDurationButton.setOnLongClickListener(this);
        saveFab = (FloatingActionButton) findViewById(R.id.at_save_and_back_button);
        // The save button exists only when autosave is off, because navigation saves by itself
        // otherwise.
        saveFab.setVisibility(settings.isAutoSaveEnabled() ? View.GONE : View.VISIBLE);
        saveFab.setOnClickListener(this);
    }

    /**
     * The menu is built only when a task is loaded. Returning false otherwise leaves the menu
     * empty until refreshOptionsMenu is called after a load.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = false;
        if (task != null) {
            getMenuInflater().inflate(R.menu.menu_activity_task, menu);
            MenuItem completeItem = menu.findItem(R.id.mat_item_complete);
            MenuItem reopenItem = menu.findItem(R.id.mat_item_reopen);
            completeItem.setVisible(task.isTask() && !task.isCompleted());
            reopenItem.setVisible(task.isTask() && task.isCompleted());
            MenuItem undoItem = menu.findItem(R.id.mat_item_undo);
            MenuItem redoItem = menu.findItem(R.id.mat_item_redo);
            task.isConvertibleToTask();
            undoItem.setVisible(false);
            task.isConvertibleToTask();
            redoItem.setVisible(false);
            menu.findItem(R.id.mat_item_add_bookmark).setVisible(task.getBookmark() == null);
            menu.findItem(R.id.mat_item_remove_bookmark).setVisible(task.getBookmark() != null);
            // Save and undo-changes are enabled only when the task has edits.
            menu.findItem(R.id.mat_item_save).setEnabled(task.isModified());
            MenuItem undoChangesItem = menu.findItem(R.id.mat_item_undo_changes);
            undoChangesItem.setVisible(task.isTask());
            undoChangesItem.setEnabled(task.isModified());
            menu.findItem(R.id.mat_item_progress).setVisible(task.isTask() && settings.isProgressEnabled());
            MenuItem effortsItem = menu.findItem(R.id.mat_item_efforts);
            MenuItem effortsItem2 = menu.findItem(R.id.mat_item_efforts);
            effortsItem.setVisible(task.isTask() && settings.isAlertsOn());
            effortsItem2.setVisible(task.isTask() && settings.isAlertsOn());
            menu.findItem(R.id.mat_item_convert_to_task).setVisible(task.isConvertibleToTask());
            // Passes the same bit value that getMenuStateId reports.
            setMenuState(getMenuStateId());
            created = true;
        }
        return created;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the three buttons to importance 1 to 3. Pressing the button for the current importance
     * clears it to 0. For example, importance 2 with button 2 pressed gives 0, and with button 3
     * pressed gives 3. The spinner icons are rebuilt because they depend on importance.
     */
    public void onImportanceButtonClick(View view) {
        ErrorLogger.logEvent(241, view == importanceButton2 ? 1 : view == importanceButton3 ? 2 : 0);
        int importance;
        if (view == importanceButton1) {
            importance = 1;
        } else if (view == importanceButton2) {
            importance = 2;
        } else if (view == importanceButton3) {
            importance = 3;
        } else {
            importance = 0;
        }
        int value = importance != task.getImportance() ? importance : 0;
        task.setImportance(value);
        refreshUi();
        updatePrioritySpinner();
        updatePriorityButtons();
    }

    /**
     * Dispatches by source adapter. Section positions are checked against the list size, since the
     * spinner can report a position the list no longer has after a refill.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (parent == sectionsSpinner) {
            if (position < sectionItems.size()) {
                onSectionSelected(((ChainNode) sectionItems.get(position)).payload);
            }
        } else if (parent == prioritySpinner) {
            onPrioritySelected(position);
        } else if (parent == actionTypeSpinner) {
            onActionTypeSelected(position);
        } else if (parent == actionModeSpinner) {
            onActionModeSelected(position);
        } else if (parent == maxDurationModeSpinner) {
            onMaxDurationSelected(position);
        }
    }

    /**
     * Writes the checkbox state to the task, as the complete-after-action box does.
     */
    public void onIteratableByParentCheckBoxClick(View view) {
        ErrorLogger.logEvent(32, iteratedByParentCheckBox.isChecked() ? 0 : 1);
        task.setIteratedByParent(iteratedByParentCheckBox.isChecked());
        refreshUi();
    }

    /**
     * Long-pressing a component button shows its title as a toast, with a vibration. Returning
     * true consumes the press; any other view returns false.
     */
    @Override
    public boolean onLongClick(View view) {
        int title;
        if (view == priorityButton) {
            title = R.string.title_priority;
        } else if (view == dateButton) {
            title = R.string.title_date;
        } else if (view == galleryButton) {
            title = R.string.title_gallery;
        } else if (view == descriptionButton) {
            title = R.string.title_description;
        } else if (view == iterationButton) {
            title = R.string.title_iteration;
        } else if (view == categoriesButton) {
            title = R.string.title_categories;
        } else if (view == actionButton) {
            title = R.string.title_action;
        } else if (view == counterButton) {
            title = R.string.title_counter;
        } else if (view == quantityButton) {
            title = R.string.title_quantity;
        } else if (view == componentProgressButton) {
            title = R.string.title_progress;
        } else if (view == componentMaxDurationButton) {
            title = R.string.title_max_duration;
        } else {
            title = 0;
        }
        if (title != 0) {
            Organizer.vibrate(this);
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView parent) {}

    /**
     * Menu actions. Navigation items (home, efforts, progress) go through navigateOrSave so edits
     * are saved or confirmed first, while editing items act on the working copy.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                ErrorLogger.logEvent(29);
                navigateOrSave(2);
                return true;
            case R.id.mat_item_undo_changes:
                ErrorLogger.logEvent(148);
                // Undo changes calls revertChanges on the working copy itself, then redraws
                // everything.
                task.revertChanges();
                refreshAll();
                return true;
            case R.id.mat_item_add_bookmark:
                if (addBookmark()) {
                    refreshUi();
                    updateBookmarkIcon();
                }
                ErrorLogger.logEvent(35);
                return true;
            case R.id.mat_item_color:
                openColorPicker();
                ErrorLogger.logEvent(34);
                return true;
            case R.id.mat_item_complete:
                completeTask();
                ErrorLogger.logEvent(31);
                return true;
            case R.id.mat_item_convert_to_task:
                ErrorLogger.logEvent(188);
                // Converting sets type 0, saves at once, then forces a refresh so the menu, title
                // and sections follow the new type.
                if (task != null && task.isConvertibleToTask()) {
                    task.setType(0);
                    saveTaskChanges();
                    refreshIfNeeded(false, true);
                }
                return true;
            case R.id.mat_item_delete:
                ErrorLogger.logEvent(33);
                confirmDeleteTask();
                return true;
            case R.id.mat_item_efforts:
                ErrorLogger.logEvent(38);
                navigateOrSave(5);
                return true;
            case R.id.mat_item_progress:
                ErrorLogger.logEvent(37);
                navigateOrSave(4);
                return true;
            case R.id.mat_item_remove_bookmark:
                if (removeBookmark()) {
                    refreshUi();
                    updateBookmarkIcon();
                }
                ErrorLogger.logEvent(36);
                return true;
            case R.id.mat_item_reopen:
                reopenTask();
                ErrorLogger.logEvent(30);
                return true;
            case R.id.mat_item_save:
                // The focused field is committed first so the typed value is included in the save.
                commitFocusedEdits();
                if (saveAndCheck(0)) {
                    refreshUi();
                }
                ErrorLogger.logEvent(32);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Flag 256 is the one the pin button toggles; its icon and alpha are redrawn in
     * updateDateFields.
     */
    public void onPinDateButtonClick(View view) {
        ErrorLogger.logEvent(251);
        if (task != null) {
            hideKeyboard();
            task.toggleFlag(256);
            refreshUi();
            updateDateFields();
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    /**
     * A checked box means automatic progress. Each direction returns early when the task is
     * already in that mode. Switching to automatic recomputes progress from the counter when
     * component 128 is present.
     */
    public void onProgressAutoCheckBoxClick(View view) {
        if (task != null) {
            if (progressAutoCheckBox.isChecked()) {
                ErrorLogger.logEvent(28, 0);
                if (!task.isManualProgress()) {
                    return;
                }
                task.setManualProgress(false);
                if (task.hasComponent(128)) {
                    task.updateProgressFromCounter();
                }
            } else {
                ErrorLogger.logEvent(28, 1);
                if (task.isManualProgress()) {
                    return;
                }
                task.setManualProgress(true);
            }
            refreshUi();
            updateProgressVisibility();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Checks for a newer database version without forcing a redraw.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshIfNeeded(true, false);
    }

    /**
     * Instance state keys: "a" current id, "b" previous id, "c" next id, "d" marks a saved working
     * copy, "e" error shown, "f" pending camera path.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("a", currentTaskId);
        bundle.putLong("b", prevTaskId);
        bundle.putLong("c", nextTaskId);
        if (task != null) {
            task.saveState(bundle);
            bundle.putBoolean("d", true);
        }
        bundle.putBoolean("e", errorShown);
        if (pendingPhotoPath != null) {
            bundle.putString("f", pendingPhotoPath);
        }
    }

    /**
     * Forces a full redraw on every start, loading the record first when dataVersion is behind.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshIfNeeded(true, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opens the viewer over all image ids at the tapped adapter position, with request code 6. The
     * image gets a transition name built from its layout position, the same naming
     * onActivityReenter uses to map it back.
     */
    @Override
    public void onItemClicked(MediaGridAdapter.MediaViewHolder holder) {
        long[] ids = task.getImageIds();
        if (ids != null) {
            Intent intent = ViewerActivity.createIntent(this, ids, holder.getAdapterPosition(), 0L, 0, task.getName(), null);
            ViewCompat.setTransitionName(holder.image, ViewerActivity.getTransitionName(holder.getLayoutPosition()));
            String transitionName = ViewCompat.getTransitionName(holder.image);
            ActivityOptionsCompat options;
            if (transitionName != null) {
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, holder.image, transitionName);
            } else {
                options = null;
            }
            startActivityForResult(intent, 6, options != null ? options.toBundle() : null);
        }
    }

    /**
     * Mirror of loadNextTask for the previous neighbour: the reads go into locals and the fields
     * change only after all of them succeeded.
     */
    boolean loadPrevTask() {
        boolean loaded = false;
        if (task != null) {
            long prevId = prevTaskId;
            if (prevId != 0L) {
                try {
                    ItemState prev = database.getTask(prevId, true, true);
                    if (prev != null) {
                        ItemSummary prevSection = parentTaskId != 0L ? database.getSection(prev.getSectionId()) : null;
                        ArrayList list = buildSectionList();
                        long newPrevId = database.findAdjacentTaskId(prev.getSectionId(), prev.getParentId(), prev.getId(), prev.getOrder(), false);
                        long newNextId = database.findAdjacentTaskId(prev.getSectionId(), prev.getParentId(), prev.getId(), prev.getOrder(), true);
                        ViewOptions colorInfo;
                        if (prev.getParentId() != 0L) {
                            colorInfo = database.loadParentColorInfo(prev.getParentId(), prev.getSectionId(), ViewOptions.FLAG_ONE);
                        } else {
                            colorInfo = null;
                        }
                        Integer color = colorInfo != null ? Integer.valueOf(DisplayUtils.fadeColor(colorInfo.count, colorInfo.level)) : null;
                        originalTask = prev;
                        currentTaskId = prev.getId();
                        section = prevSection;
                        sectionItems.clear();
                        sectionItems.addAll(list);
                        prevTaskId = newPrevId;
                        nextTaskId = newNextId;
                        parentColor = color;
                        dataVersion = database.getVersion();
                        task = null;
                        loaded = true;
                    }
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 58);
                }
            }
        }
        return loaded;
    }

    /**
     * Decrease is possible only when done is above 0 and the task is open; the disabled state is
     * drawn at half alpha.
     */
    void updateCounterButtons() {
        Integer done = task.getCounterDone();
        boolean enabled;
        if (!task.isCompleted() && done != null && done.intValue() > 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        decreaseDoneButton.setEnabled(enabled);
        decreaseDoneButton.setAlpha(enabled ? 1.0F : 0.5F);
    }

    // Flattens the section tree depth-first: each node's children are inserted right after it.
    ArrayList buildSectionList() throws DatabaseException {
        // Depth-first order lets the spinner list each section directly before its subsections.
        ArrayList list = new ArrayList<>();
        // The loop bound uses the growing size, so each inserted node later becomes a parent. For
        // example, with roots A and B where A has child A1: i = 0 gives [A, B]; i = 1 inserts A1
        // after A, giving [A, A1, B]; i = 2 and i = 3 find no children for A1 and B; the loop ends
        // at i = 4.
        for (int i = 0; i <= list.size(); i++) {
            ChainNode parent;
            if (i == 0) {
                parent = null;
            } else {
                parent = (ChainNode) list.get(i - 1);
            }
            // A parent id of 0 selects the top-level sections; for other nodes, the node's
            // timestamp field is what this code passes as the section id.
            ArrayList children = database.getChildSections(parent != null ? parent.timestamp : 0L);
            if (children != null) {
                ArrayList nodes = new ArrayList<>(children.size());
                for (ItemSummary child : (ArrayList<ItemSummary>) children) {
                    nodes.add(new ChainNode(child, parent));
                }
                list.addAll(i, nodes);
            }
        }
        return list;
    }

    /**
     * A null done count shows an empty field; the cursor is moved only when the field is enabled
     * and focused.
     */
    void updateCounterDoneField() {
        Integer done = task.getCounterDone();
        ignoreDoneText = true;
        counterDoneEdit.setText(done != null ? String.valueOf(done) : null);
        ignoreDoneText = false;
        counterDoneEdit.setEnabled(!task.isCompleted());
        if (counterDoneEdit.isEnabled() && counterDoneEdit.isFocused()) {
            EditTexts.moveCursorToEnd(counterDoneEdit);
        }
    }

    /**
     * With autosave, the focused edit is committed and the record saved, and the action runs only
     * if the save worked. Without autosave, confirmNavigate decides and may ask to save first.
     */
    void navigateOrSave(int action) {
        if (settings.isAutoSaveEnabled()) {
            commitFocusedEdits();
            if (!saveAndCheck(action)) {
                return;
            }
            refreshUi();
        } else if (!confirmNavigate(action)) {
            return;
        }
        performNavigation(action);
    }

    /**
     * The increase button is disabled for completed tasks and drawn at alpha 64.
     */
    void updateIncreaseButton() {
        boolean enabled = !task.isCompleted();
        increaseDoneButton.setEnabled(enabled);
        increaseDoneButton.setImageAlpha(enabled ? 255 : 64);
    }

    @Override
    public void onOptionsClicked(MediaGridAdapter.MediaViewHolder holder) {
        showGalleryItemMenu(holder);
    }

    /**
     * Runs a navigation action: 1 previous record, 2 finish, 3 next record, 4 progress history, 5
     * efforts, 6 iteration results. A failed prev or next load shows 2-29 or 2-30; other values do
     * nothing.
     */
    void performNavigation(int action) {
        Intent intent;
        String code;
        switch (action) {
            case 1:
                if (loadPrevTask()) {
                    // After a load, task is null, so revertToOriginal copies the new record and
                    // the menu and form are redrawn for it.
                    if (revertToOriginal()) {
                        refreshOptionsMenu();
                        refreshAll();
                        return;
                    }
                    return;
                }
                code = "2-29";
                break;
            case 2:
                finishWithTransition(openedFromHistory);
                return;
            case 3:
                if (loadNextTask()) {
                    if (revertToOriginal()) {
                        refreshOptionsMenu();
                        refreshAll();
                        return;
                    }
                    return;
                }
                code = "2-30";
                break;
            case 4:
                intent = ProgressHistoryActivity.createIntent(this, currentTaskId);
                startActivityWithTransition(intent);
                return;
            case 5:
                openEffortsScreen();
                return;
            case 6:
                intent = IterationResultsActivity.createIntent(this, currentTaskId);
                startActivityWithTransition(intent);
                return;
            default:
                return;
        }
        DialogHelper.showErrorCode(code, this);
    }

    /**
     * The total field is disabled for completed tasks; unlike the done field, its cursor is not
     * moved.
     */
    void updateCounterTotalField() {
        Integer total = task.getCounterTotal();
        ignoreCounterTotal = true;
        counterTotalEdit.setText(total != null ? String.valueOf(total) : null);
        ignoreCounterTotal = false;
        counterTotalEdit.setEnabled(!task.isCompleted());
    }

    /**
     * Writes the dragged order back as image ids. For example, items with ids [7, 3, 9] after a
     * drag become the id array [7, 3, 9]. An empty grid leaves the ids unchanged.
     */
    @Override
    public void onItemsReordered() {
        if (galleryItems.size() > 0) {
            long[] ids = new long[galleryItems.size()];
            for (int i = 0; i < galleryItems.size(); i++) {
                ids[i] = ((Tag) galleryItems.get(i)).id;
            }
            task.setImageIds(ids);
            refreshUi();
        }
    }

    /**
     * The title is Task, Subtask or Note, with "*" appended while there are edits. For a subtask,
     * the subtitle is the section title, extended with the parent chain when showFullPath is set;
     * otherwise the subtitle is cleared.
     */
    @Override
    protected void updateTitle() {
        super.updateTitle();
        String title;
        if (task != null) {
            title = task.isTask() ? StringFormat.format("%s%s",
                    getString(parentTaskId == 0L ? R.string.title_task : R.string.title_subtask),
                    !task.isModified() ? "" : "*")
                    : getString(R.string.title_note) + (!task.isModified() ? "" : "*");
        } else {
            title = null;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            if (parentTaskId != 0L && section != null) {
                actionBar.setSubtitle(section.title);
                if (showFullPath && task != null) {
                    try {
                        ArrayList chain = database.loadParentChain(task.getId());
                        if (chain != null) {
                            StringBuilder builder = new StringBuilder(section.title);
                            // The chain is read from its last entry to its first, with the first
                            // entry shortened as a name and the others as captions. For example,
                            // entries [n0, n1, n2] give "Section / n2 / n1 / n0"; a null name adds
                            // an empty segment.
                            for (int i = chain.size() - 1; i >= 0; i--) {
                                String name;
                                if (i > 0) {
                                    name = DisplayUtils.shortenCaptionWithFlag((String) ((Pair) chain.get(i)).second, false);
                                } else {
                                    name = DisplayUtils.shortenNameWithFlag((String) ((Pair) chain.get(i)).second, false);
                                }
                                if (name == null) {
                                    name = "";
                                }
                                builder.append(" / " + name);
                            }
                            actionBar.setSubtitle(builder.toString());
                        }
                    } catch (DatabaseException e) {
                        ErrorLogger.logError(e, 592);
                    }
                }
                return;
            }
            actionBar.setSubtitle(null);
        }
    }

    /**
     * Checks the iteration limit (count 1 in the sixth slot) before opening an empty iteration
     * screen with request code 1; a database error shows 1-31.
     */
    void addIteration() {
        ErrorLogger.logEvent(34);
        try {
            if (billingManager.tryPerformAction(this, 0, 0, 0, 0, 0, 1, 0, () -> onIterationLimitUpgrade(), () -> onIterationLimitInfo())) {
                openIterationScreen(null, 0);
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 56);
            DialogHelper.showErrorCode("1-31", this);
        }
    }

    /**
     * Reads the current record with its neighbours, section list and parent colour, then assigns
     * all fields together after the reads. It does not touch task; callers decide with
     * revertToOriginal whether to replace it. A missing record leaves originalTask null and both
     * neighbour ids 0.
     */
    void loadTaskData() throws DatabaseException {
        ItemState loaded = database.getTask(currentTaskId, true, true);
        ItemSummary loadedSection;
        if (loaded != null && parentTaskId != 0L) {
            // When a working copy exists, its section id is used, so a section picked but not yet
            // saved still names the subtitle.
            loadedSection = database.getSection(task != null ? task.getSectionId() : loaded.getSectionId());
        } else {
            loadedSection = null;
        }
        ArrayList list = buildSectionList();
        long prevId = loaded != null ? database.findAdjacentTaskId(loaded.getSectionId(), loaded.getParentId(), loaded.getId(), loaded.getOrder(), false) : 0L;
        long nextId = loaded != null ? database.findAdjacentTaskId(loaded.getSectionId(), loaded.getParentId(), loaded.getId(), loaded.getOrder(), true) : 0L;
        ViewOptions colorInfo;
        if (loaded != null && loaded.getParentId() != 0L) {
            colorInfo = database.loadParentColorInfo(loaded.getParentId(), loaded.getSectionId(), ViewOptions.FLAG_ONE);
        } else {
            colorInfo = null;
        }
        Integer color = colorInfo != null ? Integer.valueOf(DisplayUtils.fadeColor(colorInfo.count, colorInfo.level)) : null;
        originalTask = loaded;
        section = loadedSection;
        sectionItems.clear();
        sectionItems.addAll(list);
        prevTaskId = prevId;
        nextTaskId = nextId;
        parentColor = color;
        dataVersion = database.getVersion();
    }

    /**
     * The spinner position is the mode value; the adapter is told so it marks the chosen row.
     */
    void onActionModeSelected(int position) {
        ErrorLogger.logEvent(44);
        task.setActionMode(position);
        actionModeAdapter.setSelectedType(task.getActionMode());
        refreshUi();
    }

    /**
     * Reloads only when the database version is ahead of dataVersion. Returns true after a
     * successful load. On failure it logs and returns false, and shows 1-132 once when asked to.
     */
    boolean reloadIfStale(boolean showError) {
        if (dataVersion < database.getVersion()) {
            try {
                loadTaskData();
                return true;
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 57);
                if (showError && !errorShown) {
                    errorShown = true;
                    DialogHelper.showErrorCode("1-132", this);
                }
            }
        }
        return false;
    }

    /**
     * Changing the type also redraws the complete-after-action box, since type 6 forces it on.
     */
    void onActionTypeSelected(int position) {
        ErrorLogger.logEvent(45);
        task.setActionType(position);
        actionTypeAdapter.setSelectedType(task.getActionType());
        refreshUi();
        updateCompleteAfterAction();
    }

    /**
     * Redraws the date section: the relative day text, the time or "whole day", the pin icon, the
     * time zone row and the notification controls. Without a date, the time is formatted against
     * the constant date 19700102.
     */
    void updateDateFields() {
        Integer date = task.getDate();
        Integer time = task.getTime();
        int timeZoneId = task.getTimeZoneId();
        dateDayButton.setText(date != null ? StringUtils.capitalize(dateFormats.formatDayRelative(date.intValue(), true, true, true))
                : getString(R.string.title_date));
        if (time != null && task.isTimeSet()) {
            Date dateTime = DateUtils.toDateTime(date != null ? date.intValue() : 19700102, time);
            dateTimeButton.setText(dateFormats.formatTime(dateTime, true, false));
        } else {
            dateTimeButton.setText(getString(R.string.text_whole_day));
        }
        datePinButton.setImageResource(task.hasFlag(256) ? R.drawable.ic_action_locked
                : R.drawable.ic_action_unlocked);
        datePinButton.setImageAlpha(task.hasFlag(256) ? 255 : 64);
        boolean timeZonesEnabled = settings.isTimeZonesEnabled();
        // The zone row shows when time zones are enabled, or when a time is set and a zone other
        // than -1 is stored. The button is enabled only when zones are enabled and a time is set.
        if (timeZonesEnabled || (time != null && task.isTimeSet() && timeZoneId != -1)) {
            timeZoneContainer.setVisibility(View.VISIBLE);
            timeZoneButton.setEnabled(timeZonesEnabled && time != null && task.isTimeSet());
            // 0.2509804 is 64 / 255, the same dimming used for alpha-64 icons.
            timeZoneButton.setAlpha(timeZoneButton.isEnabled() ? 1.0F : 0.2509804F);
            // Without a set time, the zone is shown as -1 even if one is stored.
            if (time == null || !task.isTimeSet()) {
                timeZoneId = -1;
            }
            timeZoneButton.setText(TimeZones.formatTimeZone(timeZoneId, false, this));
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_time_zone);
            boolean dst = TimeZones.isDst(timeZoneId);
            TimeZone zone = null;
            timeZoneButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                    dst ? ContextCompat.getDrawable(this, R.drawable.ma_sun) : null, null);
            // The readable zone name appears only for a real zone id with a stored name.
            if (timeZoneId != -1 && task.getTimeZoneName() != null) {
                zone = TimeZone.getTimeZone(task.getTimeZoneName());
            }
            if (zone != null) {
                timeZoneNameText.setVisibility(View.VISIBLE);
                timeZoneNameText.setText(zone.getDisplayName());
            } else {
                timeZoneNameText.setVisibility(View.GONE);
            }
        } else {
            timeZoneContainer.setVisibility(View.GONE);
        }
        if (settings.isNotificationsEnabled()) {
            notificationButton.setVisibility(View.VISIBLE);
            if (task.isNotificationEnabled()) {
                notificationButton.setImageResource(R.drawable.ic_action_notification_enabled);
                notificationButton.setImageAlpha(255);
                // The delay count is shown only when there are at least two delays; with one or
                // none it stays hidden.
                int[] delays = StringUtils.parseIntArray(task.getNotificationDelays());
                if (delays != null && delays.length > 1) {
                    notificationDelaysText.setVisibility(View.VISIBLE);
                    notificationDelaysText.setText(String.valueOf(delays.length));
                } else {
                    notificationDelaysText.setVisibility(View.GONE);
                }
                notificationMoreButton.setVisibility(View.VISIBLE);
                // Returns early so the enabled state keeps its delay count and more button; the
                // disabled and hidden states fall through and hide both.
                return;
            }
            notificationButton.setImageResource(R.drawable.ic_action_notification_disabled);
            notificationButton.setImageAlpha(64);
        } else {
            notificationButton.setVisibility(View.GONE);
        }
        notificationDelaysText.setVisibility(View.GONE);
        notificationMoreButton.setVisibility(View.GONE);
    }

    /**
     * The spinner position is stored as the max-duration mode.
     */
    void onMaxDurationSelected(int position) {
        ErrorLogger.logEvent(273);
        task.setMaxDurationMode(position);
        maxDurationAdapter.setSelectedPosition(task.getMaxDurationMode());
        refreshUi();
    }

    /**
     * The ignore flag keeps the description watcher from marking the task modified when text is
     * loaded.
     */
    void updateDescriptionField() {
        ignoreDescriptionText = true;
        descriptionEdit.setText(task.getDescription());
        ignoreDescriptionText = false;
    }

    /**
     * Position 0 is priority 5, so the stored value is 5 minus the position; for example, position
     * 4 gives priority 1.
     */
    void onPrioritySelected(int position) {
        ErrorLogger.logEvent(50);
        task.setPriority(5 - position);
        priorityAdapter.setSelectedPosition(task.getPriority());
        refreshUi();
    }

    /**
     * Same canAdd rule as the attach menu: the camera button is disabled and dimmed when no more
     * images may be added.
     */
    void updateGalleryCameraButton() {
        galleryCameraButton.setEnabled(billingManager.canAdd());
        galleryCameraButton.setImageAlpha(billingManager.canAdd() ? 255 : 64);
    }

    /**
     * Moves the task to the chosen section. A section other than the original puts the task at the
     * end of the new list (highest order plus one); returning to the original restores the
     * original order. Category ids not in the new section are dropped.
     */
    void onSectionSelected(ItemSummary selected) {
        ErrorLogger.logEvent(51);
        if (task != null) {
            task.setSectionId(selected.id);
            if (task.getSectionId() != task.getOriginalSectionId()) {
                try {
                    task.setOrder(database.getMaxTaskOrder(task.getSectionId(), task.getParentId()) + 1);
                } catch (DatabaseException e) {
                    // If the order lookup fails, section and order are restored and the spinner is
                    // reset to the original section.
                    ErrorLogger.logError(e, 54);
                    DialogHelper.showErrorCode("1-30", this);
                    task.setSectionId(task.getOriginalSectionId());
                    task.setOrder(task.getOriginalOrder());
                    updateSectionSpinner();
                }
            } else {
                task.setOrder(task.getOriginalOrder());
            }
            long[] categoryIds = task.getCategoryIds();
            if (categoryIds != null && categoryIds.length > 0) {
                try {
                    ArrayList sectionCategoryIds = database.loadSectionCategoryIds(task.getSectionId());
                    ArrayList kept = new ArrayList<>();
                    if (sectionCategoryIds != null) {
                        for (int i = 0; i < categoryIds.length; i++) {
                            long id = categoryIds[i];
                            if (sectionCategoryIds.indexOf(Long.valueOf(id)) != -1) {
                                kept.add(Long.valueOf(id));
                            }
                        }
                    }
                    // When no category survives, null is stored instead of an empty array; a
                    // database error also clears them all.
                    task.setCategoryIds(kept.size() > 0 ? LongArrays.toLongArray(kept) : null);
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 55);
                    task.setCategoryIds(null);
                }
                updateCategoriesTitle();
            }
            sectionAdapter.setSelectedId(task.getSectionId());
            refreshUi();
        }
    }

    /**
     * Reloads the images and then updates the camera button.
     */
    void refreshGallery() {
        reloadGalleryItems();
        updateGalleryCameraButton();
    }

    /**
     * Same rules as the total watcher: an empty field stores null, and the progress label and bar
     * are redrawn only when the counter changed the progress.
     */
    void onDoneChanged() {
        if (!ignoreDoneText && task != null) {
            String text = counterDoneEdit.getText().toString();
            task.setCounterDone(text != null && !text.isEmpty() ? Integer.valueOf(Integer.parseInt(text)) : null);
            boolean progressChanged = settings.isProgressEnabled() ? task.updateProgressFromCounter() : false;
            refreshUi();
            if (progressChanged) {
                updateProgressLabel();
                updateProgressBar();
            }
        }
    }

    /**
     * Refills the shared list in place so galleryAdapter keeps the same backing list. A load error
     * leaves the grid empty and hidden.
     */
    void reloadGalleryItems() {
        galleryItems.clear();
        long[] imageIds;
        if (task != null) {
            imageIds = task.getImageIds();
        } else {
            imageIds = null;
        }
        if (imageIds != null && imageIds.length > 0) {
            try {
                ArrayList images = database.loadImages(imageIds);
                if (images != null && images.size() > 0) {
                    galleryItems.addAll(images);
                }
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 60);
            }
        }
        galleryAdapter.notifyDataSetChanged();
        updateGalleryVisibility();
    }

    /**
     * Exit shared-element callback that replaces the framework's default mapping with exactly one
     * view, the grid image chosen in onActivityReenter.
     */
    static class SharedViewCallback extends SharedElementCallback {
        View sharedView;

        public void setSharedView(View view) {
            sharedView = view;
        }

        @Override
        public void onMapSharedElements(List list, Map map) {
            list.clear();
            map.clear();
            View view = sharedView;
            if (view != null) {
                String transitionName = ViewCompat.getTransitionName(view);
                if (transitionName != null) {
                    list.add(transitionName);
                    map.put(transitionName, sharedView);
                }
            }
        }
    }

    /**
     * Drag-only touch callback for the gallery grid: long-press drags are enabled and swipes are
     * disabled.
     */
    class GalleryTouchCallback extends ItemTouchHelper.SimpleCallback {
        final MediaGridAdapter adapter;

        GalleryTouchCallback(Context context, MediaGridAdapter adapter) {
            // Drag directions 15 combine up, down, left and right (1 | 2 | 4 | 8); swipe
            // directions are 0.
            super(15, 0);
            this.adapter = adapter;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {}

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
            return adapter.moveItem(holder.getAdapterPosition(), target.getAdapterPosition());
        }
    }
}
