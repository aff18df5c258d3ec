/*
 * Shows the section tree as a flat RecyclerView list of rows and handles adding, expanding,
 * collapsing, recoloring, filtering, deleting and drag-moving sections in the data store. Tree
 * nodes are loaded recursively into visibleItems, which holds the flattened rows of the expanded
 * branches. The adapter receives that list; expand and collapse edit both lists in place and fall
 * back to a full reload. The bottom add panel collects a name plus an optional description and
 * color for the next section, and a long press on the add button starts speech input instead.
 * Store writes go through an editor and are followed by reloadSections, which rebuilds only when
 * the store version has moved on or a reload is forced.
 */
package soltalio.organizer.fragment.sections;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.base.BaseFragment;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import app.data.model.ItemEditor2;
import app.data.model.ItemSummary;

import dialog.DialogHelper;

import app.events.EmptyEvent;
import app.events.RangeEvent;

import app.util.DisplayUtils;

import app.log.ErrorLogger;

import app.menu.adapter.MenuAdapter;

import app.ui.theme.ColorPickerDialog;

import app.store.DatabaseException;

import ui.ItemClickAdapter;

import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.DeviceQuirks;
import app.util2.DrawableFactory;
import app.util2.EditTexts;
import app.util2.HandlerUtils;
import app.util2.IntegerUtils;
import app.util2.ListUtils;
import app.util2.SpeechUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SectionsFragment extends BaseFragment
        implements View.OnClickListener, View.OnLongClickListener, SectionsAdapter.SectionListener {

    /**
     * Host callbacks for selection, add requests, premium prompts and section changes; every use
     * checks it for null, so the fragment works without one.
     */
    SectionListener listener;

    /**
     * Created in onCreate and attached to the RecyclerView in onCreateView, so onCreate must run
     * before the view is built.
     */
    SectionsAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Drives both swipe-to-delete and handle-driven dragging through SwipeCallback; it is attached
     * to recyclerView in onCreateView.
     */
    ItemTouchHelper itemTouchHelper;

    LinearLayout addContainer;
    LinearLayout optionsContainer;
    TextInputLayout sectionInputLayout;
    TextInputLayout subsectionInputLayout;
    EditText sectionEditText;
    EditText subsectionEditText;
    ImageButton sendButton;
    ImageButton moreButton;
    ImageButton micButton;
    ImageButton describeButton;
    TextView firstLetterView;
    ImageButton colorButton;
    ImageButton collapseButton;

    FloatingActionButton addButton;
    View addShadowView;
    /**
     * True while the add button is faded during a scroll drag, so the fade and restore animations
     * each start only once per scroll.
     */
    boolean fabDimmed;
    /**
     * Parent of the section the add panel will create; 0 means a top-level section and selects
     * sectionEditText, any other value selects subsectionEditText.
     */
    long parentId;
    /**
     * Section the next new one is placed after, or 0 for the end of the parent; createSection
     * moves it to each newly inserted section, so repeated adds form a run.
     */
    long lastSectionId;
    /**
     * Description and color to attach to the next created section; both are reset to null after a
     * successful submit.
     */
    String description;
    Integer color;

    boolean multiSelect;
    float density;
    /**
     * Store version captured by the last successful rebuild; needsReload compares it with
     * dataStore.getVersion() to skip redundant rebuilds.
     */
    int dataVersion;
    /**
     * Set by requestReload and consumed by reloadIfPending.
     */
    boolean reloadPending;
    /**
     * Flattened visible rows in display order: each node is followed by its descendants when it is
     * expanded; it must stay in step with the adapter's rows.
     */
    final ArrayList visibleItems = new ArrayList<>();
    /**
     * Ids of expanded sections; loadSectionTree reads it to decide which branches to load, and
     * rebuildVisibleItems prunes it to the ids actually found.
     */
    final Set expandedIds = new HashSet<>();

    private void submitSectionInput() {
        submitText(sectionEditText);
    }

    private void submitSubsectionInput() {
        submitText(subsectionEditText);
    }

    private void showOptionsPanel() {
        moreButton.setVisibility(View.GONE);
        optionsContainer.setVisibility(View.VISIBLE);
    }

    private void startVoiceInput() {
        // Request code 34 comes back through handleActivityResult, which inserts the recognized
        // text into the open input field.
        Organizer.startVoiceInput((AppCompatActivity) getActivity(), 34);
    }

    private void showDescriptionDialog() {
        showRenameDialog();
    }

    private void showColorPicker() {
        showColorDialog();
    }

    private void hideOptionsPanel() {
        optionsContainer.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * The holder may have no node bound by the time the posted call runs, so the null check skips
     * the menu in that case.
     */
    private void showItemMenu(SectionsAdapter.SectionViewHolder holder) {
        Section node = holder.node;
        if (node != null) {
            showItemActions(node);
        }
    }

    private void onItemClicked(SectionsAdapter.SectionViewHolder holder) {
        selectSection(holder.node.id);
    }

    /**
     * Removes the collapsed node's visible descendant rows from the adapter and from visibleItems
     * at matching offsets. The count is taken from the node's cached children, so it covers every
     * row currently shown under it. If either list cannot be edited in place, a forced reload
     * rebuilds everything from the store.
     */
    private void onItemCollapsed(SectionsAdapter.SectionViewHolder holder) {
        Section node = holder.node;
        expandedIds.remove(node.id);
        node.expanded = false;
        boolean handledInPlace = false;
        // Example: two children where only the second is expanded with three children gives 1 + (3
        // + 1) = 5 rows to remove after the node.
        int count = countVisibleDescendants(node);
        int pos = adapter.indexOf(node);
        if (pos != -1 && adapter.removeItems(pos + 1, count)) {
            int idx = visibleItems.indexOf(node);
            if (idx != -1) {
                handledInPlace = ListUtils.removeRange(visibleItems, idx + 1, count);
            }
        }
        if (!handledInPlace) {
            reloadSections(true);
        }
    }

    /**
     * Inserts the newly visible descendant rows directly after the node in both the adapter and
     * visibleItems. Children are loaded from the store on the first expansion, and branches found
     * in expandedIds are opened as well; afterwards the cached tree is flattened again without a
     * store query.
     */
    private void onItemExpanded(SectionsAdapter.SectionViewHolder holder) {
        Section node = holder.node;
        expandedIds.add(node.id);
        node.expanded = true;
        boolean handledInPlace = false;
        boolean loaded = true;
        ArrayList expanded = new ArrayList();
        if (node.children == null) {
            // The summary level is only the initial capacity here; the same list becomes
            // node.children and receives the loaded children.
            ArrayList cached = new ArrayList(node.summary.level);
            node.children = cached;
            try {
                loadSectionTree(expanded, node, cached, null, expandedIds);
            } catch (DatabaseException e) {
                // After a load failure nothing is inserted; the forced reload below rebuilds the
                // list from the store instead.
                ErrorLogger.logError(e, 448);
                loaded = false;
            }
        } else {
            flattenExpanded(expanded, node);
        }
        if (loaded) {
            int pos = adapter.indexOf(node);
            if (pos != -1 && adapter.insertItems(pos + 1, expanded)) {
                int idx = visibleItems.indexOf(node);
                if (idx != -1) {
                    handledInPlace = ListUtils.insertAll(visibleItems, idx + 1, expanded);
                }
            }
        }
        if (!handledInPlace) {
            reloadSections(true);
        }
    }

    private void openSectionNode(Section node) {
        openSectionInput(node.id, 0L);
    }

    /**
     * Adding after a node keeps its parent (summary.parentId) and passes the node as the anchor,
     * so the new section is placed right after it.
     */
    private void openSubsection(ItemSummary summary, Section node) {
        openSectionInput(summary.parentId, node.id);
    }

    /**
     * Matches the clicked row position against the indexes that showItemActions recorded when it
     * built the menu. The filter and delete indexes are -1 when those items are absent, so they
     * never match a real position. Both add actions run through a 50 ms delayed post after the
     * dialog is dismissed; filter, color and delete run at once.
     */
    private void handleMenuChoice(AlertDialog dialog, int addSubsectionIndex, Section node, int addAfterIndex,
            ItemSummary summary, int filterIndex, int colorIndex, int deleteIndex, AdapterView parent, View view,
            int position, long id) {
        dialog.dismiss();
        Runnable runnable;
        if (position == addSubsectionIndex) {
            ErrorLogger.logEvent(125);
            runnable = () -> openSectionNode(node);
        } else {
            if (position != addAfterIndex) {
                if (position == filterIndex) {
                    ErrorLogger.logEvent(127);
                    showFilterDialog(summary);
                    return;
                }
                if (position == colorIndex) {
                    ErrorLogger.logEvent(128);
                    showColorDialogFor(node);
                    return;
                }
                if (position == deleteIndex) {
                    ErrorLogger.logEvent(129);
                    confirmDelete(node);
                }
                return;
            }
            ErrorLogger.logEvent(126);
            runnable = () -> openSubsection(summary, node);
        }
        HandlerUtils.postDelayed(50L, runnable);
    }

    /**
     * Entry point for app.sections.click.MenuItemClickListener: passes a menu click with the
     * indexes captured by showItemActions on to handleMenuChoice.
     */
    public static void dispatchMenuChoice(SectionsFragment fragment, AlertDialog dialog, int addSubsectionIndex,
            Section node, int addAfterIndex, ItemSummary summary, int filterIndex, int colorIndex, int deleteIndex,
            AdapterView parent, View view, int position, long id) {
        fragment.handleMenuChoice(dialog, addSubsectionIndex, node, addAfterIndex, summary, filterIndex, colorIndex,
                deleteIndex, parent, view, position, id);
    }

    /**
     * Returns false on a store failure as well as when the store refuses the deletion;
     * confirmDelete shows the same error code in both cases.
     */
    boolean deleteSectionAllowed(Section sectionNode) {
        try {
            return dataStore.deleteSection(sectionNode.summary);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 107);
            return false;
        }
    }

    /**
     * Edits the pending description for the next new section, pre-filled with the current one. An
     * empty entry becomes null, and Clear sets it to null directly; both then refresh the describe
     * button.
     */
    void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_description);
        builder.setNeutralButton(R.string.action_clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                description = null;
                updateDescribeButton();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        // The positive button starts with no listener and is rewired in onShow, because the
        // dialog's buttons and input view exist only once it is shown.
        builder.setPositiveButton(R.string.action_ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface parent) {
                final EditText input = (EditText) dialog.findViewById(R.id.dd_edit_text);
                EditTexts.focusWithKeyboardOptionalEnd(input, true);
                // Button -1 is the positive button (DialogInterface.BUTTON_POSITIVE); this handler
                // dismisses the dialog itself and then saves the text.
                dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        String desc = input.getText().toString();
                        description = (desc == null || desc.length() <= 0) ? null : desc;
                        updateDescribeButton();
                    }
                });
            }
        });
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_describe, null);
        EditText editText = view.findViewById(R.id.dd_edit_text);
        editText.setText(description);
        // Cancel, outside touches and back are disabled so the dialog closes only through one of
        // its three buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sections, container, false);
        recyclerView = rootView.findViewById(R.id.fs_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // No item animator; rows are inserted and removed in ranges and the list is replaced
        // wholesale on reload.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 1 is SCROLL_STATE_DRAGGING: the add button fades almost out while the user
                // drags the list, and any other state restores it after a one-second delay.
                if (newState == 1) {
                    if (!fabDimmed) {
                        addButton.animate().alpha(0.05f).setDuration(500);
                        fabDimmed = true;
                    }
                    return;
                }
                if (fabDimmed) {
                    addButton.animate().alpha(1.0f).setDuration(500).setStartDelay(1000);
                    fabDimmed = false;
                }
            }
        });
        SwipeCallback swipeCallback = new SwipeCallback(getContext(), adapter);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        addContainer = rootView.findViewById(R.id.fs_add_section_container);
        addShadowView = rootView.findViewById(R.id.fs_add_section_shadow_view);
        addButton = rootView.findViewById(R.id.fs_add_section_button);
        addButton.setOnClickListener(this);
        addButton.setOnLongClickListener(this);
        sectionInputLayout = rootView.findViewById(R.id.fs_add_section_text_input_layout);
        sectionEditText = rootView.findViewById(R.id.fs_add_section_edit_text);
        sectionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only action id 6 (EditorInfo.IME_ACTION_DONE) submits; other editor actions fall
                // through to the default handling.
                if (actionId != 6) {
                    return false;
                }
                ErrorLogger.logEvent(150, 0);
                SectionsFragment fragment = SectionsFragment.this;
                fragment.submitText(fragment.sectionEditText);
                return true;
            }
        });
        subsectionInputLayout = rootView.findViewById(R.id.fs_add_subsection_text_input_layout);
        subsectionEditText = rootView.findViewById(R.id.fs_add_subsection_edit_text);
        subsectionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId != 6) {
                    return false;
                }
                ErrorLogger.logEvent(150, 1);
                SectionsFragment fragment = SectionsFragment.this;
                fragment.submitText(fragment.subsectionEditText);
                return true;
            }
        });
        sendButton = rootView.findViewById(R.id.fs_add_section_send_button);
        sendButton.setOnClickListener(this);
        moreButton = rootView.findViewById(R.id.fs_add_section_more_button);
        moreButton.setOnClickListener(this);
        optionsContainer = rootView.findViewById(R.id.fs_add_section_options_container);
        micButton = optionsContainer.findViewById(R.id.fs_add_section_mic_button);
        micButton.setOnClickListener(this);
        micButton.setVisibility(SpeechUtils.isSpeechRecognizerAvailable(getContext()) ? View.VISIBLE : View.GONE);
        describeButton = optionsContainer.findViewById(R.id.fs_add_section_description_button);
        describeButton.setOnClickListener(this);
        firstLetterView = optionsContainer.findViewById(R.id.fs_add_section_description_first_letter_text_view);
        colorButton = optionsContainer.findViewById(R.id.fs_add_section_color_button);
        colorButton.setOnClickListener(this);
        collapseButton = optionsContainer.findViewById(R.id.fs_add_section_collapse_button);
        collapseButton.setOnClickListener(this);
        // The left and right edge spacers are shown only on devices that DeviceQuirks reports as
        // the Galaxy S6 series.
        boolean galaxy = DeviceQuirks.isGalaxyS6Series();
        rootView.findViewById(R.id.fs_left_edge_space).setVisibility(galaxy ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.fs_right_edge_space).setVisibility(galaxy ? View.VISIBLE : View.GONE);
        // Sync the three panel buttons with the description and color that onCreate may have
        // restored.
        updateDescribeButton();
        updateColorButton();
        updateSendButton();
        return rootView;
    }

    /**
     * Closes the add panel before reporting the selection to the host.
     */
    void selectSection(long id) {
        hideAddPanel();
        SectionListener listenerRef = listener;
        if (listenerRef != null) {
            listenerRef.onSectionSelected(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A pending reload is dropped if isViewAttached() is false.
     */
    public void reloadIfPending() {
        if (reloadPending) {
            if (isViewAttached()) {
                // needsReload(false) rebuilds only if the store version advanced, but
                // refreshAfterChange still pushes the current rows to the adapter either way.
                needsReload(false);
                refreshAfterChange();
            }
            reloadPending = false;
        }
    }

    @Override
    public void onExpandLongClick(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(7);
        Organizer.vibrate(getContext());
        openSectionInput(holder.node.id, 0L);
    }

    /**
     * Appends each cached child of node in display order and recurses into children marked
     * expanded; it reads only the in-memory tree and makes no store query.
     */
    void flattenExpanded(ArrayList list, Section node) {
        ArrayList children = node.children;
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Section child = (Section) it.next();
                list.add(child);
                if (child.expanded) {
                    flattenExpanded(list, child);
                }
            }
        }
    }

    /**
     * Loads the children of node (node null means the root, id 0) and appends them to list in
     * display order and, when given, to children. A child is loaded further only when its summary
     * level is above zero and its id is in expanded; it is then marked expanded, recorded in
     * foundExpanded, and loaded depth-first right after itself. A DatabaseException from any level
     * stops the walk and leaves list partly filled.
     */
    void loadSectionTree(ArrayList list, Section node, ArrayList children, Set foundExpanded, Set expanded)
            throws DatabaseException {
        ArrayList summaries = dataStore.getChildSections(node != null ? node.id : 0L);
        if (summaries != null) {
            Iterator it = summaries.iterator();
            while (it.hasNext()) {
                ItemSummary summary = (ItemSummary) it.next();
                Section child = new Section(summary, node);
                if (children != null) {
                    children.add(child);
                }
                list.add(child);
                if (summary.level > 0 && expanded.contains(Long.valueOf(summary.id))) {
                    if (foundExpanded != null) {
                        foundExpanded.add(Long.valueOf(summary.id));
                    }
                    child.expanded = true;
                    ArrayList grandChildren = new ArrayList(summary.level);
                    child.children = grandChildren;
                    loadSectionTree(list, child, grandChildren, foundExpanded, expanded);
                }
            }
        }
    }

    @Override
    public void onItemClick(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(6);
        // Posted so the selection runs after the touch event completes.
        HandlerUtils.post(() -> onItemClicked(holder));
    }

    /**
     * Returns true for request codes 34 and 35, the two speech-input requests, whatever their
     * result; any other code returns false so the caller can handle it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean handled = true;
        if (requestCode != 34) {
            if (requestCode != 35) {
                handled = false;
            } else {
                // Code 35 comes from a long press on the add button: the recognized phrases, each
                // normalized and joined with newlines, become one new top-level section.
                if (intent != null && resultCode == -1 && canEditSections()) {
                    ArrayList<String> stringArrayList = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                    if (stringArrayList != null && !stringArrayList.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        Iterator it = stringArrayList.iterator();
                        while (it.hasNext()) {
                            String next = (String) it.next();
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(StringUtils.normalize(next));
                        }
                        if (sb.length() > 0) {
                            ItemEditor2 editor = createSection(0L, 0L, sb.toString(), null, null);
                            if (editor != null) {
                                reloadSections(false);
                                // Find the new section's row in the rebuilt list; it may be
                                // missing when it sits in a collapsed branch, and then a toast
                                // confirms the add instead.
                                int size = visibleItems.size();
                                long newId = editor.getId();
                                int found = -1;
                                int index = 0;
                                while (true) {
                                    if (index >= size) {
                                        break;
                                    } else if (((Section) visibleItems.get(index)).id == newId) {
                                        found = index;
                                        break;
                                    } else {
                                        index++;
                                    }
                                }
                                if (found != -1) {
                                    if (preferences.isRevealNewItemsEnabled()) {
                                        recyclerView.smoothScrollToPosition(found);
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.toast_section_added, 0).show();
                                }
                            }
                        }
                    }
                }
                // Restores the add icon and rotation after the long press swapped in the
                // microphone icon, whether or not a section was created.
                refreshFabState();
            }
        } else if (intent != null && resultCode == -1) {
            ArrayList<String> stringArrayList = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (stringArrayList != null && !stringArrayList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                Iterator it = stringArrayList.iterator();
                while (it.hasNext()) {
                    String next = (String) it.next();
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(StringUtils.normalize(next));
                }
                if (addContainer.getVisibility() == View.VISIBLE) {
                    EditText editText = parentId == 0 ? sectionEditText : subsectionEditText;
                    if (editText != null) {
                        // A space is added first when the field already has text, so the dictation
                        // does not run into it.
                        String str = (editText.getText().length() > 0 ? " " : "") + sb.toString();
                        // Selection indexes can be -1 without a cursor, so they are clamped to 0
                        // and ordered before the replace; an empty selection inserts at the
                        // cursor.
                        int max = Math.max(editText.getSelectionStart(), 0);
                        int max2 = Math.max(editText.getSelectionEnd(), 0);
                        editText.getText().replace(Math.min(max, max2), Math.max(max, max2), str, 0, str.length());
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Does nothing when the panel is already hidden; otherwise hides the keyboard of the active
     * field and rotates the add icon back from 45 to 0 degrees.
     */
    public void hideAddPanel() {
        if (addContainer.getVisibility() == View.VISIBLE) {
            EditText editText = parentId == 0 ? sectionEditText : subsectionEditText;
            if (editText != null) {
                EditTexts.hideKeyboard(editText);
            }
            addButton.setImageResource(R.drawable.ic_action_add_white);
            addButton.setRotation(45.0f);
            addButton.animate().rotation(0.0f).setDuration(250).start();
            addShadowView.setVisibility(View.GONE);
            addContainer.setVisibility(View.GONE);
        }
    }

    public boolean isAddPanelVisible() {
        return addContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActionLongClick(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(4);
        Organizer.vibrate(getContext());
        SectionListener listenerRef = listener;
        if (listenerRef != null) {
            listenerRef.onAddRequested();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When reloadSections rebuilt the list, refreshAfterChange has already refreshed the send
        // button, so it is refreshed here only when no rebuild happened.
        if (!reloadSections(false) && addContainer.getVisibility() == View.VISIBLE) {
            updateSendButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys "a" to "d" are read back in onCreate; the color is written only when set, and
        // onCreate uses containsKey to tell a missing color from a stored one.
        bundle.putLong("a", parentId);
        bundle.putLong("b", lastSectionId);
        bundle.putString("c", description);
        Integer num = color;
        if (num != null) {
            bundle.putInt("d", num);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!reloadSections(false) && addContainer.getVisibility() == View.VISIBLE) {
            updateSendButton();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDragStart(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(11);
        // Dragging starts only through this call, since long-press drag is disabled in
        // SwipeCallback.
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Creates a section from the field's text using the pending parent, anchor, description and
     * color. On success the pending options and the field are cleared, the list is rebuilt and the
     * new row is scrolled to when revealing is enabled and the row is visible. Empty text instead
     * clears focus and hides the keyboard; a failed insert returns silently.
     */
    void submitText(EditText editText) {
        if (canEditSections()) {
            Editable text = editText.getText();
            String str = text != null ? text.toString() : null;
            if (str != null && str.length() != 0) {
                ItemEditor2 editor = createSection(parentId, lastSectionId, str, description, color);
                if (editor != null) {
                    description = null;
                    color = null;
                    updateSendButton();
                    updateDescribeButton();
                    updateColorButton();
                    editText.setText(null);
                    reloadSections(false);
                    int size = visibleItems.size();
                    long newId = editor.getId();
                    int found = -1;
                    int index = 0;
                    while (true) {
                        if (index >= size) {
                            break;
                        } else if (((Section) visibleItems.get(index)).id == newId) {
                            found = index;
                            break;
                        } else {
                            index++;
                        }
                    }
                    // When the new row is found and revealing is disabled, the method returns
                    // without a toast.
                    if (found != -1) {
                        if (preferences.isRevealNewItemsEnabled()) {
                            recyclerView.smoothScrollToPosition(found);
                            return;
                        }
                        return;
                    }
                    Toast.makeText(getContext(), R.string.toast_section_added, 0).show();
                    return;
                }
                return;
            }
            editText.clearFocus();
            ((InputMethodManager) sectionEditText.getContext().getSystemService("input_method")).hideSoftInputFromWindow(sectionEditText.getWindowToken(), 0);
        }
    }

    /**
     * Commits a drag by saving node under target (null means root) at the given order. Walking up
     * from target, a match with node means the drop lands inside node's own subtree, which is
     * refused. A locked node may move only to the root. A refused, unchanged or failed move calls
     * notifyAdapterChanged to restore the rows from visibleItems, which the drag had reordered in
     * the adapter.
     */
    void moveSection(Section node, Section target, int position) {
        boolean insideItself = true;
        boolean allowed = false;
        Section ancestor = target;
        while (true) {
            if (ancestor == null) {
                insideItself = false;
                break;
            }
            if (ancestor.id == node.id) {
                break;
            } else {
                ancestor = ancestor.parent;
            }
        }
        if (!insideItself) {
            if (!node.summary.locked || target == null) {
                allowed = true;
            }
        }
        if (!allowed) {
            notifyAdapterChanged();
            Toast.makeText(getContext(), R.string.toast_incorrect_moving, 0).show();
            return;
        }
        try {
            ItemEditor2 editor = dataStore.openEditor(node.id);
            editor.setParentId(target != null ? target.id : 0L);
            editor.setPosition(position);
            // If the editor reports no change, nothing is saved and the adapter rows are restored.
            if (editor.isModified()) {
                if (dataStore.save(editor)) {
                    if (target != null) {
                        // The target is marked expanded so the moved section is visible after the
                        // reload.
                        expandedIds.add(Long.valueOf(target.id));
                    }
                    reloadSections(false);
                    return;
                }
                return;
            }
            notifyAdapterChanged();
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 111);
            notifyAdapterChanged();
            DialogHelper.showErrorCode("1-24", getContext());
        }
    }

    void onSectionDropped(Section node) {
        ErrorLogger.logEvent(8);
        confirmDelete(node);
    }

    @Override
    public void onCollapse(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(217, 1);
        HandlerUtils.post(() -> onItemCollapsed(holder));
    }

    /**
     * Stored as well as passed on, so openSectionInput can tell the host to leave multi-select
     * before adding.
     */
    public void setMultiSelect(boolean z) {
        multiSelect = z;
        adapter.setEditMode(z);
    }

    public void setListener(SectionListener sectionListener) {
        listener = sectionListener;
    }

    /**
     * Opens the add panel for a new section under newParentId, placed after afterSectionId (0 for
     * the end). The caller's entitlement check comes first, and the host is told to leave
     * multi-select when it is active. The add icon rotates from 0 to 45 degrees as an open state,
     * and only the field that matches the parent kind is made visible.
     */
    void openSectionInput(long newParentId, long afterSectionId) {
        if (canEditSections()) {
            if (multiSelect) {
                SectionListener listenerRef = listener;
                if (listenerRef != null) {
                    listenerRef.onSectionsChanged();
                }
            }
            long previousParentId = parentId;
            parentId = newParentId;
            lastSectionId = afterSectionId;
            addButton.setImageResource(R.drawable.ic_action_add_white);
            addButton.setRotation(0.0f);
            addButton.animate().rotation(45.0f).setDuration(250).start();
            addContainer.setVisibility(View.VISIBLE);
            addShadowView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the hidden field's space in the layout while the
            // other is shown.
            sectionInputLayout.setVisibility(parentId == 0 ? View.VISIBLE : View.INVISIBLE);
            subsectionInputLayout.setVisibility(parentId == 0 ? View.INVISIBLE : View.VISIBLE);
            // Carry the typed text over when switching between the section and subsection fields
            if (previousParentId == 0 && parentId != 0) {
                subsectionEditText.setText(sectionEditText.getText());
            } else if (previousParentId != 0 && parentId == 0) {
                sectionEditText.setText(subsectionEditText.getText());
            }
            updateSendButton();
            EditText editText = parentId == 0 ? sectionEditText : subsectionEditText;
            if (editText != null) {
                EditTexts.requestFocusAndShowKeyboard(editText);
            }
        }
    }

    /**
     * Asks before deleting node. restoreOnDismiss stays true unless Cancel runs or the delete is
     * followed by a rebuild, so dismissing in any other way puts back rows a swipe had removed
     * from the adapter.
     */
    void confirmDelete(Section node) {
        boolean[] restoreOnDismiss = {true};
        String message = getString(R.string.alert_message_delete_section_with_name_question, DisplayUtils.shortenLabel(node.summary.title));
        AlertDialog dialog = DialogHelper.createDialog(83, getContext(), message, R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                notifyAdapterChanged();
                restoreOnDismiss[0] = false;
            }
        }, 0, null, R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (deleteSectionAllowed(node)) {
                    // The flag is cleared only when the list was actually rebuilt; otherwise the
                    // dismiss handler restores the adapter from visibleItems.
                    if (reloadSections(false)) {
                        restoreOnDismiss[0] = false;
                    }
                } else {
                    DialogHelper.showErrorCode("1-50", getContext());
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (restoreOnDismiss[0]) {
                    notifyAdapterChanged();
                }
            }
        });
        dialog.setIcon(R.drawable.ic_delete_red);
        dialog.show();
    }

    /**
     * Builds the long-press menu and records where each optional item landed. Example: with sound
     * on and an unlocked section the rows are add subsection 0, add after 1, divider 2, filter 3,
     * color 4, divider 5, delete 6; with sound off and a locked section color is 2 and filter and
     * delete are -1.
     */
    void showItemActions(Section node) {
        ItemSummary summary = node.summary;
        ArrayList items = new ArrayList(7);
        items.add(new RangeEvent(R.drawable.ic_action_add, R.string.action_add_subsection));
        int addSubsectionIndex = items.size() - 1;
        items.add(new RangeEvent(0, R.string.action_add_after));
        int addAfterIndex = items.size() - 1;
        int filterIndex;
        if (preferences.isSoundOn()) {
            items.add(new EmptyEvent());
            items.add(new RangeEvent(R.drawable.ic_action_filter, R.string.action_filter));
            filterIndex = items.size() - 1;
        } else {
            filterIndex = -1;
        }
        items.add(new RangeEvent(0, R.string.action_color));
        int colorIndex = items.size() - 1;
        int deleteIndex;
        if (!summary.locked) {
            items.add(new EmptyEvent());
            items.add(new RangeEvent(R.drawable.ic_action_delete, R.string.action_delete));
            deleteIndex = items.size() - 1;
        } else {
            deleteIndex = -1;
        }
        String title = DisplayUtils.shortenLabel(summary.title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        AlertDialog dialog = builder.create();
        MenuAdapter menuAdapter = new MenuAdapter(getContext(), items);
        View menuView = getActivity().getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        ListView listView = menuView.findViewById(R.id.fcm_list_view);
        listView.setAdapter(menuAdapter);
        // The lambda captures the computed indexes, so handleMenuChoice can match positions
        // without rebuilding the list.
        listView.setOnItemClickListener(new ItemClickAdapter(
                (parent, itemView, position, id) -> handleMenuChoice(dialog, addSubsectionIndex, node, addAfterIndex,
                        summary, filterIndex, colorIndex, deleteIndex, parent, itemView, position, id)));
        dialog.setView(menuView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onItemLongClick(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(3);
        Organizer.vibrate(getContext());
        showItemActions(holder.node);
    }

    /**
     * Shows sort and hide switches for one section and saves them through an editor on Apply.
     * Options appear only under their preferences, so each index is computed as the list grows.
     * Example: with logging and importance on, priority 0, importance 1, completion 2, A-Z 3, Z-A
     * 4, non-priority 5, completed 6, with date 7; with logging off, completion 0 up to with date
     * 4.
     */
    void showFilterDialog(ItemSummary summary) {
        ArrayList options = new ArrayList(9);
        int priorityIndex = -1;
        int importanceIndex = -1;
        if (preferences.isLoggingEnabled()) {
            options.add(getString(R.string.action_sort_by_priority));
            priorityIndex = options.size() - 1;
            if (preferences.isImportanceEnabled()) {
                options.add(getString(R.string.action_sort_by_importance));
                importanceIndex = options.size() - 1;
            }
        }
        options.add(getString(R.string.action_sort_by_completion));
        int completionIndex = options.size() - 1;
        options.add(getString(R.string.action_sort_by_a_z));
        int azIndex = options.size() - 1;
        options.add(getString(R.string.action_sort_by_z_a));
        int zaIndex = options.size() - 1;
        int nonPriorityIndex = -1;
        if (preferences.isLoggingEnabled()) {
            options.add(getString(R.string.action_hide_nonpriority));
            nonPriorityIndex = options.size() - 1;
        }
        options.add(getString(R.string.action_hide_completed));
        int completedIndex = options.size() - 1;
        options.add(getString(R.string.action_hide_with_date));
        int withDateIndex = options.size() - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_filter);
        // Shared with the multi-choice listener, which updates it on every toggle, and read by the
        // Apply handler.
        boolean[] checked = new boolean[options.size()];
        if (priorityIndex != -1) {
            checked[priorityIndex] = summary.isSortByPriority();
        }
        if (importanceIndex != -1) {
            checked[importanceIndex] = summary.isSortByImportance();
        }
        checked[completionIndex] = summary.isSortByCompletion();
        checked[azIndex] = summary.isSortAZ();
        checked[zaIndex] = summary.isSortZA();
        if (nonPriorityIndex != -1) {
            checked[nonPriorityIndex] = summary.isHideNonPriority();
        }
        checked[completedIndex] = summary.isHideCompleted();
        checked[withDateIndex] = summary.isHideWithDate();
        builder.setMultiChoiceItems((CharSequence[]) options.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        // Clear is offered only when the section already has flags, and it resets all of them to 0
        // in one save.
        if (summary.hasFlags()) {
            builder.setNeutralButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    try {
                        ItemEditor2 editor = dataStore.openEditor(summary.id);
                        editor.setFilterFlags(0);
                        if (editor.isModified() && dataStore.save(editor)) {
                            reloadSections(false);
                        }
                    } catch (DatabaseException e) {
                        ErrorLogger.logError(e, 108);
                        DialogHelper.showErrorCode("1-47", getContext());
                    }
                }
            });
        }
        // Copied to final locals so the Apply listener can capture them; the variables they come
        // from are reassigned above.
        final int priorityChoice = priorityIndex;
        final int importanceChoice = importanceIndex;
        final int nonPriorityChoice = nonPriorityIndex;
        builder.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                try {
                    ItemEditor2 editor = dataStore.openEditor(summary.id);
                    if (priorityChoice != -1) {
                        editor.setSortByPriority(checked[priorityChoice]);
                    }
                    if (importanceChoice != -1) {
                        editor.setSortByImportance(checked[importanceChoice]);
                    }
                    editor.setSortByCompletion(checked[completionIndex]);
                    editor.setSortAZ(checked[azIndex]);
                    editor.setSortZA(checked[zaIndex]);
                    if (nonPriorityChoice != -1) {
                        editor.setHideNonPriority(checked[nonPriorityChoice]);
                    }
                    editor.setHideCompleted(checked[completedIndex]);
                    editor.setHideWithDate(checked[withDateIndex]);
                    // The save and reload are skipped when the editor reports no change.
                    if (editor.isModified() && dataStore.save(editor)) {
                        reloadSections(false);
                    }
                } catch (DatabaseException e) {
                    ErrorLogger.logError(e, 109);
                    DialogHelper.showErrorCode("1-48", getContext());
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Enables the add button according to entitlements, swaps back the add icon that a voice long
     * press replaced, and sets the rotation to match the panel: 45 degrees when open, 0 when
     * closed.
     */
    void refreshFabState() {
        addButton.setEnabled(entitlements.canAdd());
        addButton.setImageResource(R.drawable.ic_action_add_white);
        addButton.setRotation(addContainer.getVisibility() == View.VISIBLE ? 45.0f : 0.0f);
    }

    /**
     * Full opacity marks a chosen color and 160 marks none. On API 21 and above a chosen color
     * tints the action mask, and gray is used when ColorUtils rejects the value; the plain icon is
     * used with no color, on older APIs or when no drawable is produced.
     */
    void updateColorButton() {
        colorButton.setImageAlpha(color != null ? 255 : 160);
        Integer num = color;
        if (num != null && Build.VERSION.SDK_INT >= 21) {
            int tint = ColorUtils.isValid(num.intValue()) ? color.intValue()
                    : ContextCompat.getColor(getContext(), R.color.gray_d);
            StateListDrawable drawable = DrawableFactory.createColorDrawable(getContext(), R.drawable.mask_action_color, tint);
            if (drawable != null) {
                colorButton.setImageDrawable(drawable);
                return;
            }
        }
        colorButton.setImageResource(R.drawable.ic_action_color);
    }

    /**
     * A description with visible text shows the paragraph icon and its first non-blank character,
     * e.g. "  note" shows "n". A description of only spaces gets full opacity but keeps the
     * describe icon with no letter.
     */
    void updateDescribeButton() {
        if (description == null || description.length() <= 0) {
            describeButton.setImageResource(R.drawable.ic_action_describe);
            describeButton.setImageAlpha(160);
        } else {
            describeButton.setImageAlpha(255);
            String trim = description.trim();
            if (trim.length() > 0) {
                describeButton.setImageResource(R.drawable.ic_action_paragraph);
                firstLetterView.setVisibility(View.VISIBLE);
                firstLetterView.setText(trim.substring(0, 1));
                return;
            }
            describeButton.setImageResource(R.drawable.ic_action_describe);
        }
        firstLetterView.setVisibility(View.GONE);
    }

    /**
     * Two separate checks: canAdd sets whether the send button is enabled and how opaque it is,
     * while the trial state and creation entitlement choose between the normal and the pro icon. A
     * store failure leaves canSend false, which shows the pro icon.
     */
    void updateSendButton() {
        boolean canSend = false;
        try {
            if (!entitlements.isTrialExpired() && entitlements.canCreate(1, 0, 0, 0, 0, 0, 0)) {
                canSend = true;
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 104);
        }
        sendButton.setEnabled(entitlements.canAdd());
        sendButton.setImageAlpha(entitlements.canAdd() ? 255 : 64);
        sendButton.setImageResource(canSend ? R.drawable.ic_action_send : R.drawable.ic_action_send_pro);
    }

    /**
     * The send button state is refreshed only while the panel is open.
     */
    void refreshAddPanel() {
        if (addContainer.getVisibility() == View.VISIBLE) {
            updateSendButton();
        }
    }

    @Override
    public void onActionClick(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(218);
        // Posted so the menu opens after the touch event completes.
        HandlerUtils.post(() -> showItemMenu(holder));
    }

    /**
     * Returns true only when the list was rebuilt, and only then pushes it to the adapter and
     * refreshes the panel; callers such as confirmDelete rely on that result.
     */
    boolean reloadSections(boolean force) {
        boolean changeStatus = needsReload(force);
        if (changeStatus) {
            refreshAfterChange();
        }
        return changeStatus;
    }

    /**
     * Reloads the whole expanded tree into a new list and swaps it into visibleItems only after
     * the load succeeds, so a store failure leaves the previous rows in place. expandedIds is
     * replaced by the ids actually found, which drops sections that no longer exist or were not
     * reached because an ancestor was not expanded.
     */
    boolean rebuildVisibleItems() {
        try {
            ArrayList rootChildren = new ArrayList();
            Set foundExpanded = new HashSet(expandedIds.size());
            ArrayList flattened = new ArrayList();
            loadSectionTree(flattened, null, rootChildren, foundExpanded, expandedIds);
            expandedIds.clear();
            expandedIds.addAll(foundExpanded);
            visibleItems.clear();
            visibleItems.addAll(flattened);
            // Store version recorded only after a successful load, so a failure leaves the next
            // needsReload call free to retry.
            dataVersion = dataStore.getVersion();
            return true;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 103);
            DialogHelper.showErrorCode("1-45", getContext());
            return false;
        }
    }

    boolean needsReload(boolean force) {
        // Example: with dataVersion 7 and a store version of 7 an unforced call returns false
        // without a query; once the store reaches 8, or with force set, the list is rebuilt.
        if (dataVersion >= dataStore.getVersion() && !force) {
            return false;
        }
        return rebuildVisibleItems();
    }

    /**
     * Passes visibleItems to the adapter; callers use this both to show a rebuilt list and to undo
     * rows moved or removed by a drag or swipe.
     */
    void notifyAdapterChanged() {
        adapter.setItems(visibleItems);
    }

    @Override
    public void onClick(View view) {
        // The add button toggles the panel at once; the other buttons post their work so it runs
        // after the click completes.
        if (view == addButton) {
            if (addContainer.getVisibility() == View.GONE) {
                ErrorLogger.logEvent(151, 0);
                openSectionInput(0L, 0L);
            } else {
                ErrorLogger.logEvent(151, 1);
                hideAddPanel();
            }
        } else if (view == sendButton) {
            // The send button submits whichever field is active, chosen by parentId just as the
            // panel showed it.
            if (parentId == 0) {
                ErrorLogger.logEvent(150, 2);
                HandlerUtils.post(() -> submitSectionInput());
            } else {
                ErrorLogger.logEvent(150, 3);
                HandlerUtils.post(() -> submitSubsectionInput());
            }
        } else if (view == moreButton) {
            ErrorLogger.logEvent(149);
            HandlerUtils.post(() -> showOptionsPanel());
        } else if (view == micButton) {
            ErrorLogger.logEvent(264);
            HandlerUtils.post(() -> startVoiceInput());
        } else if (view == describeButton) {
            ErrorLogger.logEvent(148);
            HandlerUtils.post(() -> showDescriptionDialog());
        } else if (view == colorButton) {
            ErrorLogger.logEvent(146);
            HandlerUtils.post(() -> showColorPicker());
        } else if (view == collapseButton) {
            ErrorLogger.logEvent(147);
            HandlerUtils.post(() -> hideOptionsPanel());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Voice input starts only while the panel is hidden and a speech recognizer exists; the
        // result returns with code 35. The long click is always consumed, so no click follows it.
        boolean started = false;
        if (view == addButton && addContainer.getVisibility() == View.GONE && SpeechUtils.isSpeechRecognizerAvailable(getContext())) {
            ErrorLogger.logEvent(11, 0);
            Organizer.startVoiceInput((AppCompatActivity) getActivity(), 35);
            addButton.setImageResource(R.drawable.ic_action_mic_white);
            addButton.setRotation(0.0f);
            started = true;
        }
        if (started) {
            Organizer.vibrate(getContext());
        }
        return true;
    }

    @Override
    public void onExpand(SectionsAdapter.SectionViewHolder holder) {
        ErrorLogger.logEvent(217, 0);
        HandlerUtils.post(() -> onItemExpanded(holder));
    }

    void refreshAfterChange() {
        notifyAdapterChanged();
        refreshAddPanel();
    }

    /**
     * Inserts a section and returns its editor, or null when the store throws. An existing parent
     * puts the section after the anchor only if the anchor is a child of that parent, otherwise at
     * the end. Example: parent 5 with an anchor under 5 at order 3 gives position 4, and an anchor
     * under another parent gives max position of 5 plus one. With no parent, an anchor places the
     * section after it under the anchor's own parent; with neither, it goes at the end of the
     * root.
     */
    ItemEditor2 createSection(long parentSectionId, long afterSectionId, String name, String details, Integer sectionColor) {
        ItemEditor2 editor = null;
        try {
            int position;
            long newParentId;
            ItemSummary parent = parentSectionId != 0 ? dataStore.getSection(parentSectionId) : null;
            ItemSummary after = afterSectionId != 0 ? dataStore.getSection(afterSectionId) : null;
            if (parent != null) {
                newParentId = parent.id;
                if (after == null || after.parentId != newParentId) {
                    position = dataStore.getMaxPosition(newParentId) + 1;
                    after = null;
                } else {
                    position = after.order + 1;
                }
            } else if (after == null) {
                newParentId = 0;
                position = dataStore.getMaxPosition(0L) + 1;
                after = null;
            } else {
                newParentId = after.parentId;
                position = after.order + 1;
            }
            editor = dataStore.insertSection(newParentId, name, details, sectionColor, position);
            if (after != null) {
                // When the new section was placed after an anchor, it becomes the next anchor, so
                // consecutive adds keep their typed order.
                lastSectionId = editor.getId();
            }
            if (preferences.isRevealNewItemsEnabled() && editor.getParentId() != 0) {
                // When revealing is enabled, the new section's parent is marked expanded so the
                // next rebuild shows it.
                expandedIds.add(Long.valueOf(editor.getParentId()));
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 105);
        }
        return editor;
    }

    /**
     * Only sets a flag; the rebuild waits for reloadIfPending.
     */
    public void requestReload() {
        reloadPending = true;
    }

    /**
     * Counts the rows shown under node: each cached child is one row, plus its own visible rows
     * when it is expanded. node's own flag is not read, so a node just marked collapsed still gets
     * the count of rows it had on screen; nodes whose children were never loaded count 0.
     */
    int countVisibleDescendants(Section node) {
        if (node.children == null) {
            return 0;
        }
        int count = 0;
        for (Section child : (ArrayList<Section>) node.children) {
            if (child.expanded) {
                count += countVisibleDescendants(child);
            }
            count++;
        }
        return count;
    }

    void showColorDialogFor(Section node) {
        // Recolors an existing section; choosing the same color as stored writes nothing, and a
        // failed save shows an error code instead of reloading.
        ColorPickerDialog.createDialog((AppCompatActivity) getActivity(), DisplayUtils.shortenLabel(node.summary.title), node.summary.color, new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onColorPicked(Integer num) {
                if (!IntegerUtils.integersEqual(num, node.summary.color)) {
                    boolean saved = false;
                    try {
                        ItemEditor2 editor = dataStore.openEditor(node.id);
                        editor.setColor(num);
                        saved = dataStore.save(editor);
                    } catch (DatabaseException e) {
                        ErrorLogger.logError(e, 110);
                    }
                    if (saved) {
                        reloadSections(false);
                    } else {
                        DialogHelper.showErrorCode("1-49", getContext());
                    }
                }
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each value falls back to its default when there is no saved state, so a first start
        // opens the panel for a top-level section with no anchor, description or color.
        parentId = bundle != null ? bundle.getLong("a", 0L) : 0;
        lastSectionId = bundle != null ? bundle.getLong("b", 0L) : 0;
        description = bundle != null ? bundle.getString("c", null) : null;
        Integer num = null;
        if (bundle != null) {
            if (bundle.containsKey("d")) {
                num = Integer.valueOf(bundle.getInt("d"));
            }
        }
        color = num;
        adapter = new SectionsAdapter(getContext());
        adapter.setListener(this);
        // multiSelect is false here unless setMultiSelect ran before onCreate.
        adapter.setEditMode(multiSelect);
        adapter.setFilterMode(preferences.isSoundOn());
        density = ContextUtils.getDensity(getContext());
    }

    /**
     * Checks whether one more section may be created and asks the host to show the premium prompt
     * when it may not. A store failure shows an error code and counts as not allowed.
     */
    boolean canEditSections() {
        try {
            boolean allowed = entitlements.canCreate(1, 0, 0, 0, 0, 0, 0);
            if (!allowed) {
                SectionListener listenerRef = listener;
                if (listenerRef != null) {
                    listenerRef.onPremiumRequired();
                }
            }
            return allowed;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 106);
            DialogHelper.showErrorCode("1-46", getContext());
            return false;
        }
    }

    /**
     * Picks the pending color for the next new section; nothing is written to the store here.
     */
    void showColorDialog() {
        ColorPickerDialog.createDialog((AppCompatActivity) getActivity(), getString(R.string.title_color), color, new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onColorPicked(Integer num) {
                if (!IntegerUtils.integersEqual(num, color)) {
                    color = num;
                    updateColorButton();
                }
            }
        }).show();
    }

    public interface SectionListener {
        void onAddRequested();
        void onPremiumRequired();
        void onSectionSelected(long id);
        void onSectionsChanged();
    }

    /**
     * Drives swipe-to-delete and drag-to-move for the section rows. During a drag onMove reorders
     * adapter rows live, while onChildDraw keeps working out the drop parent, order and depth from
     * the rows next to the dragged one. The drop is committed through moveSection when
     * onSelectedChanged sees the drag end.
     */
    class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        SectionsAdapter.SectionViewHolder dragHolder;
        /**
         * Adapter index and on-screen centre Y of the dragged row when the drag began, used to
         * detect that it has not really moved.
         */
        int dragStartIndex;
        float dragStartY;
        /**
         * Copy of the adapter rows from the start of the drag; it keeps the pre-drag order while
         * onMove shuffles the live rows.
         */
        ArrayList dragSnapshot;
        /**
         * Pending drop result: dropTarget is the new parent (null for root), dropLevel is the
         * order passed to moveSection, and dropPosition is the depth used for the row indent.
         */
        Section dropTarget;
        int dropLevel;
        int dropPosition;
        /**
         * Reused for each frame's visible-rect lookups in onChildDraw, so they are not allocated
         * per frame.
         */
        final Rect holderRect = new Rect();
        final Rect targetRect = new Rect();
        final SectionsAdapter adapterRef;
        /**
         * Fixed 20 dp swipe distance, in pixels, before the red background starts to appear.
         */
        final int indentPx;
        final int red;
        final int green;
        final int blue;

        SwipeCallback(Context context, SectionsAdapter adapter2) {
            // Drag flags 3 are ItemTouchHelper UP and DOWN; swipe flag 4 is LEFT.
            super(3, 4);
            adapterRef = adapter2;
            indentPx = (int) (density * 20.0f);
            int color = ContextCompat.getColor(context, R.color.red_modern);
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
        }

        /**
         * Runs when a row is picked up or released. Releasing the held row commits the last
         * computed drop through moveSection before the next holder is stored. The start index,
         * centre Y and a copy of the adapter rows are recorded for the drop logic in onChildDraw.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            SectionsAdapter.SectionViewHolder previous = dragHolder;
            if (viewHolder != previous) {
                SectionsAdapter.SectionViewHolder selected = null;
                // Only actionState 2 (ACTION_STATE_DRAG) selects a holder; a swipe or the idle
                // state yields null, which ends any drag in progress.
                if (actionState == 2) {
                    if (viewHolder == null || (viewHolder instanceof SectionsAdapter.SectionViewHolder)) {
                        selected = (SectionsAdapter.SectionViewHolder) viewHolder;
                    }
                }
                if (selected != previous) {
                    if (previous != null) {
                        // The result computed in the last onChildDraw frame is committed before
                        // the holder is cleared or replaced.
                        moveSection(previous.node, dropTarget, dropLevel);
                        dragSnapshot = null;
                    }
                    dragHolder = selected;
                    if (selected != null) {
                        dragStartIndex = selected.getAdapterPosition();
                        Rect rect = new Rect();
                        dragHolder.itemView.getGlobalVisibleRect(rect);
                        dragStartY = rect.centerY();
                        // Cloned so the drop logic reads the pre-drag row order, since onMove
                        // changes the adapter's list during the drag.
                        dragSnapshot = (ArrayList) adapterRef.getItems().clone();
                    }
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Removes the swiped row together with its visible descendants and then asks to
            // confirm the delete; if the dialog is cancelled or dismissed, confirmDelete restores
            // the rows from visibleItems.
            Section node = ((SectionsAdapter.SectionViewHolder) viewHolder).node;
            int count = countVisibleDescendants(node);
            if (adapterRef.removeItems(viewHolder.getAdapterPosition(), count + 1)) {
                onSectionDropped(node);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Locked sections can still be dragged but get no swipe direction, so they cannot be
            // swiped away.
            return ItemTouchHelper.Callback.makeMovementFlags(3, ((SectionsAdapter.SectionViewHolder) viewHolder).node.summary.locked ? 0 : 4);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Swipe (actionState 1): the red background fades in after the indent distance.
            // Example: width 1000, indentPx 40 and dX -300 give (300 - 40) * 380 / 1000 = 98.8, so
            // alpha 99; alpha reaches the 255 cap at about 711 px.
            if (actionState == 1) {
                SectionsAdapter.SectionViewHolder holder = (SectionsAdapter.SectionViewHolder) viewHolder;
                int width = holder.itemView.getWidth();
                float max = Math.max(0.0f, Math.abs(dX) - indentPx);
                int alpha = 0;
                if (width > 0) {
                    alpha = Math.min(255, Math.round((max * 380.0f) / holder.itemView.getWidth()));
                }
                holder.contentContainer.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            if (actionState == 2) {
                RecyclerView.ViewHolder current = dragHolder;
                // Only the dragged row's own draw pass recomputes the drop; other rows drawn in
                // the drag state are ignored.
                if (current != null && viewHolder == current) {
                    int previousPosition = dropPosition;
                    int index = current.getAdapterPosition();
                    dragHolder.itemView.getGlobalVisibleRect(holderRect);
                    // Work out the new parent, order and depth from the rows around the dragged one
                    computeTarget:
                    {
                        // Still at the start index and within a sixth of the row height of the
                        // start centre: the drop keeps the current parent, order and depth.
                        if (index == dragStartIndex && Math.abs(dragStartY - holderRect.centerY()) < viewHolder.itemView.getHeight() / 6) {
                            Section dragged = dragHolder.node;
                            dropTarget = dragged.parent;
                            dropLevel = dragged.summary.order;
                            dropPosition = dragged.depth;
                        } else if (index != 0) {
                            RecyclerView.LayoutManager layoutManager = SectionsFragment.this.recyclerView.getLayoutManager();
                            if (layoutManager != null) {
                                View aboveView = layoutManager.findViewByPosition(index - 1);
                                if (aboveView != null) {
                                    SectionsAdapter.SectionViewHolder tag = (SectionsAdapter.SectionViewHolder) aboveView.getTag();
                                    if (tag != null) {
                                        aboveView.getGlobalVisibleRect(targetRect);
                                        // Overlapping the row above by more than a third of its
                                        // height makes the dragged section that row's first child,
                                        // one level deeper; this also skips the check against the
                                        // row below.
                                        if (holderRect.top < targetRect.bottom - (targetRect.height() / 3)) {
                                            dropTarget = tag.node;
                                            dropLevel = 0;
                                            dropPosition = tag.node.depth + 1;
                                            break computeTarget;
                                        }
                                        Section above = tag.node;
                                        // An expanded row above also takes the dragged section as
                                        // its first child, so it lands at the top of the open
                                        // branch.
                                        if (above.expanded) {
                                            dropTarget = above;
                                            dropLevel = 0;
                                            dropPosition = above.depth + 1;
                                        } else {
                                            dropTarget = above.parent;
                                            Section dragged = dragHolder.node;
                                            int level;
                                            // Sibling placement after the row above. Within the
                                            // same parent the above row's order is used as is when
                                            // it is not lower than the dragged one's, otherwise
                                            // one is added. Example: dragged order 2 and above
                                            // order 5 give 5, while dragged order 6 and above
                                            // order 3 give 4.
                                            if (dropTarget != dragged.parent || (level = above.summary.order) < dragged.summary.order) {
                                                level = above.summary.order + 1;
                                            }
                                            dropLevel = level;
                                            dropPosition = above.depth;
                                        }
                                    }
                                }
                                if (index < SectionsFragment.this.adapter.getItemCount() - 1) {
                                    View belowView = layoutManager.findViewByPosition(index + 1);
                                    if (belowView != null) {
                                        belowView.getGlobalVisibleRect(targetRect);
                                        // Reaching more than a third into the row below overrides
                                        // the result from the row above.
                                        if (holderRect.bottom >= targetRect.top + (targetRect.height() / 3)) {
                                            SectionsAdapter.SectionViewHolder tag = (SectionsAdapter.SectionViewHolder) belowView.getTag();
                                            if (tag != null) {
                                                Section sibling = null;
                                                // The snapshot is searched backwards from the row
                                                // below for the nearest earlier row at its depth or
                                                // shallower, using the pre-drag order.
                                                int snapshotIndex = dragSnapshot != null ? dragSnapshot.indexOf(tag.node) : -1;
                                                if (snapshotIndex != -1) {
                                                    for (int n = snapshotIndex - 1; n >= 0; n--) {
                                                        Section candidate = (Section) dragSnapshot.get(n);
                                                        if (candidate != null && candidate.depth <= tag.node.depth) {
                                                            sibling = candidate;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (sibling != null) {
                                                    // At the same depth that row is a sibling of the row
                                                    // below, and the dragged section goes after it with
                                                    // the same order rule as above; a shallower row
                                                    // means the row below opens its branch, so the
                                                    // dragged section takes the below row's parent,
                                                    // order and depth instead.
                                                    if (sibling.depth == tag.node.depth) {
                                                        dropTarget = sibling.parent;
                                                        Section dragged = dragHolder.node;
                                                        int level;
                                                        if (dropTarget != dragged.parent || (level = sibling.summary.order) < dragged.summary.order) {
                                                            level = sibling.summary.order + 1;
                                                        }
                                                        dropLevel = level;
                                                        dropPosition = sibling.depth;
                                                    } else {
                                                        dropTarget = tag.node.parent;
                                                        dropLevel = tag.node.summary.order;
                                                        dropPosition = tag.node.depth;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            dropTarget = null;
                            dropLevel = 0;
                            dropPosition = 0;
                        }
                    }
                    int newPosition = dropPosition;
                    // The indent is updated only when the computed depth changes, not on every
                    // frame.
                    if (newPosition != previousPosition) {
                        dragHolder.setIndent(newPosition);
                    }
                }
            }
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Each move reorders the live adapter rows only; the store is written when the drag
            // ends.
            return adapterRef.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }
    }
}
