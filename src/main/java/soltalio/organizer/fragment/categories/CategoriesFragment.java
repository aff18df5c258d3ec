/*
 * Shows a scrollable tree of sections and nested categories, and lets the user add, move, delete,
 * recolor and filter categories. loadCategories reads sections and categories from dataStore into
 * displayedItems, and refreshAdapter hands that list to the CategoriesAdapter; expand and collapse
 * splice rows into both lists and fall back to a forced reload when splicing fails. A bottom add
 * panel collects a title, description and color and inserts them through insertCategory, which
 * uses newParentId, newSectionId and focusedCategoryId to place the new row. CategoryTouchCallback
 * works out a drop target while a row is dragged and commits it through moveCategory when the drag
 * ends; a swipe opens a delete confirmation. Reloads happen only when dataStore.count() exceeds
 * loadedVersion, unless forced.
 */
package soltalio.organizer.fragment.categories;

import android.app.Activity;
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
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.ui.theme.ColorPickerDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import dialog.DialogHelper;

import app.events.EmptyEvent;
import app.events.RangeEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ui.ItemClickAdapter;

import app.log.ErrorLogger;

import app.menu.adapter.MenuAdapter;

import app.data.model.ItemModel;
import app.data.model.ItemRow;
import app.data.model.ItemSummary;

import app.store.DatabaseException;

import app.util.DisplayUtils;

import app.model.Leaf;
import app.model.Branch;
import app.model.Group;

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

/**
 * Serves as the click and long-click listener for the add panel buttons and as the adapter's
 * CategoryListener; most adapter callbacks are posted through HandlerUtils rather than run inline.
 */
public class CategoriesFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, CategoriesAdapter.CategoryListener {

    /**
     * Host callbacks. checkFeatureAvailable calls onLimitReached when creation is refused, and
     * notifyCategorySelected calls onCategorySelected after a row tap. onCategoryActionLongClick
     * calls onCategoryActionRequested, and openAddPanel calls onAddPanelOpening while
     * hideCompleted is set.
     */
    public interface CategoriesListener {

        void onLimitReached();

        void onCategorySelected(long categoryId);

        void onCategoryActionRequested();

        void onAddPanelOpening();
    }

    /**
     * Bundle keys for the add panel's pending placement, description and color.
     * onSaveInstanceState writes them and onCreate reads them back, so each key must stay
     * distinct.
     */
    private static final String STATE_PARENT_ID = "a";
    private static final String STATE_SECTION_ID = "b";
    private static final String STATE_FOCUSED_CATEGORY_ID = "c";
    private static final String STATE_DESCRIPTION = "d";
    private static final String STATE_COLOR = "e";
    /**
     * Request codes that separate the two voice flows in handleVoiceResult: the partial one writes
     * into the open text field, and the full one creates a category directly.
     */
    private static final int REQUEST_PARTIAL_VOICE = 34;
    private static final int REQUEST_FULL_VOICE = 35;
    RecyclerView recyclerView;
    FloatingActionButton addButton;
    EditText categoryEditText;
    EditText subcategoryEditText;
    LinearLayout addContainer;
    View shadowView;
    LinearLayout optionsContainer;
    TextInputLayout categoryInputLayout;
    TextInputLayout subcategoryInputLayout;
    ImageButton descriptionButton;
    ImageButton colorButton;
    ImageButton moreButton;
    ImageButton collapseButton;
    ImageButton micButton;
    TextView descriptionInitialView;
    ImageButton sendButton;
    CategoriesAdapter adapter;
    ItemTouchHelper itemTouchHelper;
    CategoriesListener listener;
    /**
     * Display density, set in onCreate. The touch callback built in onCreateView derives its
     * indent from it, so it relies on onCreate having run first.
     */
    float density;
    /**
     * True while the add button is faded during a drag-scroll. It keeps the fade and restore
     * animations from restarting on every scroll state change.
     */
    boolean fabFaded;
    /**
     * Section whose contents are listed, where 0 lists every section. It is changed through
     * setParentId, which also invalidates loadedVersion.
     */
    long currentParentId;
    /**
     * Also pushed into the adapter as its edit mode; when true, opening the add panel notifies the
     * listener first.
     */
    boolean hideCompleted;
    /**
     * Placement for the next insert from the add panel. newParentId is the section, newSectionId
     * is the category to nest under (0 means top level and selects the category field over the
     * subcategory field), and focusedCategoryId is the row to insert after (0 means append).
     */
    long newParentId;
    long newSectionId;
    long focusedCategoryId;
    /**
     * Description and color waiting for the next inserted category. A successful submit resets
     * them, newColor to ColorUtils.defaultColor().
     */
    String newDescription;
    Integer newColor;
    /**
     * Set by markReloadPending and consumed by refreshIfPending.
     */
    boolean reloadPending;
    /**
     * Holds dataStore.count() from the last successful load. shouldReload skips loading while this
     * value is at least the current count, so 0 makes any positive count reload.
     */
    int loadedVersion;
    /**
     * Ids of expanded categories. loadChildren expands a row only if its id is here, and
     * loadCategories then keeps only the ids it actually reached.
     */
    final Set<Long> selectedIds = new HashSet<>();
    /**
     * Flattened rows in display order: section headers (Leaf), each followed by its categories
     * (Group) depth-first. refreshAdapter rebuilds the adapter from this list, and expand and
     * collapse keep the two in step.
     */
    final ArrayList<Branch> displayedItems = new ArrayList<>();

    /**
     * A reload is attempted only while the view is attached, but the flag clears either way.
     * refreshAll runs again after reloadCategories, so the adapter is rebound even when the count
     * check skipped the load.
     */
    public void refreshIfPending() {
        if (reloadPending) {
            if (isViewAttached()) {
                reloadCategories(false);
                refreshAll();
            }
            reloadPending = false;
        }
    }

    public void markReloadPending() {
        // Only records the request; nothing reloads until refreshIfPending runs.
        reloadPending = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        recyclerView = view.findViewById(R.id.fc_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter already exists here because onCreate builds it before any view is created.
        recyclerView.setAdapter(adapter);
        // Without an item animator, the range inserts and removals done by expand, collapse and
        // swipe show without the default animation.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging fades the add button almost fully out after a 500 ms delay, and any
                // other scroll state fades it back in. fabFaded makes each animation start once
                // per change.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (!fabFaded) {
                        addButton.animate().alpha(0.05f).setDuration(1000).setStartDelay(500);
                        fabFaded = true;
                    }
                } else if (fabFaded) {
                    addButton.animate().alpha(1).setDuration(1000);
                    fabFaded = false;
                }
            }
        });
        // The touch helper shares the fragment's adapter, so drag moves and swipe removals act on
        // the list shown.
        itemTouchHelper = new ItemTouchHelper(new CategoryTouchCallback(getContext(), adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        addContainer = view.findViewById(R.id.fc_add_category_container);
        shadowView = view.findViewById(R.id.fc_add_category_shadow_view);
        addButton = view.findViewById(R.id.fc_add_category_button);
        addButton.setOnClickListener(this);
        addButton.setOnLongClickListener(this);
        categoryInputLayout = view.findViewById(R.id.fc_add_category_text_input_layout);
        categoryEditText = view.findViewById(R.id.fc_add_category_edit_text);
        categoryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key submits this field the same way the send button does; other editor
                // actions are left to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                 ErrorLogger.logEvent(141, 0);
                    submitText(categoryEditText);
                    return true;
                }
                return false;
            }
        });
        subcategoryInputLayout = view.findViewById(R.id.fc_add_subcategory_text_input_layout);
        subcategoryEditText = view.findViewById(R.id.fc_add_subcategory_edit_text);
        // Same handling for the subcategory field, which is the active one while newSectionId is
        // non-zero.
        subcategoryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                 ErrorLogger.logEvent(141, 1);
                    submitText(subcategoryEditText);
                    return true;
                }
                return false;
            }
        });
        sendButton = view.findViewById(R.id.fc_add_category_send_button);
        sendButton.setOnClickListener(this);
        moreButton = view.findViewById(R.id.fc_add_category_more_button);
        moreButton.setOnClickListener(this);
        optionsContainer = view.findViewById(R.id.fc_add_category_options_container);
        micButton = optionsContainer.findViewById(R.id.fc_add_category_mic_button);
        micButton.setOnClickListener(this);
        // The mic option appears only when a speech recognizer is available.
        micButton.setVisibility(SpeechUtils.isSpeechRecognizerAvailable(getContext()) ? View.VISIBLE : View.GONE);
        descriptionButton = optionsContainer.findViewById(R.id.fc_add_category_description_button);
        descriptionButton.setOnClickListener(this);
        descriptionInitialView = optionsContainer.findViewById(R.id.fc_add_category_description_first_letter_text_view);
        colorButton = optionsContainer.findViewById(R.id.fc_add_category_color_button);
        colorButton.setOnClickListener(this);
        collapseButton = optionsContainer.findViewById(R.id.fc_add_category_collapse_button);
        collapseButton.setOnClickListener(this);
        // The edge spacers are shown only when the DeviceQuirks check returns true.
        boolean needsWorkaround = DeviceQuirks.isGalaxyS6Series();
        view.findViewById(R.id.fc_left_edge_space).setVisibility(needsWorkaround ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.fc_right_edge_space).setVisibility(needsWorkaround ? View.VISIBLE : View.GONE);
        // Brings the panel buttons in line with a description and color that onCreate may have
        // restored.
        refreshDescriptionButton();
        refreshColorButton();
        refreshSendButton();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When reloadCategories loads, refreshAll already refreshes an open panel's send button;
        // otherwise it is refreshed here, so it is current in both cases.
        if (!reloadCategories(false) && addContainer.getVisibility() == View.VISIBLE) {
            refreshSendButton();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same check as in onResume. When onStart has just loaded and the count is unchanged, the
        // call in onResume does not load again.
        if (!reloadCategories(false) && addContainer.getVisibility() == View.VISIBLE) {
            refreshSendButton();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the add panel's pending state is saved; the rows themselves are rebuilt from
        // dataStore.
        outState.putLong(STATE_PARENT_ID, newParentId);
        outState.putLong(STATE_SECTION_ID, newSectionId);
        outState.putLong(STATE_FOCUSED_CATEGORY_ID, focusedCategoryId);
        outState.putString(STATE_DESCRIPTION, newDescription);
        // A null color is not written, so onCreate restores ColorUtils.defaultColor() in its place
        // rather than null.
        if (newColor != null) {
            outState.putInt(STATE_COLOR, newColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, every placement id starts at 0, the description at null and the
        // color at the default.
        newParentId = savedInstanceState != null ? savedInstanceState.getLong(STATE_PARENT_ID) : 0;
        newSectionId = savedInstanceState != null ? savedInstanceState.getLong(STATE_SECTION_ID) : 0;
        focusedCategoryId = savedInstanceState != null ? savedInstanceState.getLong(STATE_FOCUSED_CATEGORY_ID) : 0;
        newDescription = savedInstanceState != null ? savedInstanceState.getString(STATE_DESCRIPTION, null) : null;
        newColor = savedInstanceState != null && savedInstanceState.containsKey(STATE_COLOR) ? savedInstanceState.getInt(STATE_COLOR) : ColorUtils.defaultColor();
        // Created before any view exists; onCreateView attaches it, and the setters below may run
        // before then.
        adapter = new CategoriesAdapter(getContext());
        adapter.setListener(this);
        // The adapter's edit mode follows hideCompleted. Its filter flag follows
        // preferences.isSoundOn(), the same preference that adds the filter entry in
        // showCategoryMenu.
        adapter.setEditMode(hideCompleted);
        adapter.setFilterEnabled(preferences.isSoundOn());
        density = ContextUtils.getDensity(getContext());
    }

    @Override
    public void onClick(View view) {
        // A button that sets action has it posted through HandlerUtils at the end. The add button
        // acts at once, while the more, mic and collapse buttons post their own work.
        Runnable action = null;
        if (view == addButton) {
            // The add button toggles. With the panel hidden it opens one for a top-level category
            // in currentParentId; with the panel showing it hides it.
            if (addContainer.getVisibility() == View.GONE) {
                ErrorLogger.logEvent(140, 0);
                openAddPanel(currentParentId, 0, 0);
            } else {
             ErrorLogger.logEvent(140, 1);
                hideAddPanel();
            }
        } else if (view == sendButton) {
            // Send submits whichever field is shown, chosen by newSectionId exactly as
            // openAddPanel chose it.
            if (newSectionId == 0) {
             ErrorLogger.logEvent(141, 2);
             action = this::submitCategoryText;
            } else {
             ErrorLogger.logEvent(141, 3);
             action = this::submitSubcategoryText;
            }
        } else if (view == moreButton) {
         ErrorLogger.logEvent(142);
         HandlerUtils.post(this::showOptionsBar);
        } else if (view == micButton) {
         ErrorLogger.logEvent(263);
         HandlerUtils.post(this::startVoiceInput);
        } else if (view == collapseButton) {
         ErrorLogger.logEvent(143);
         HandlerUtils.post(this::hideOptionsBar);
        } else if (view == descriptionButton) {
         ErrorLogger.logEvent(145);
         action = this::showDescriptionDialog;
        } else if (view == colorButton) {
         ErrorLogger.logEvent(144);
         action = this::showColorDialog;
        }
        if (action != null) {
            HandlerUtils.post(action);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        boolean handled = false;
        // A long press starts full voice input only when the panel is hidden and a recognizer is
        // present, and it swaps the icon to a microphone. refreshAddButton restores the icon when
        // the voice result arrives.
        if (view == addButton && addContainer.getVisibility() == View.GONE && SpeechUtils.isSpeechRecognizerAvailable(getContext())) {
         ErrorLogger.logEvent(12, 0);
            Organizer.startVoiceInput((AppCompatActivity) getActivity(), REQUEST_FULL_VOICE);
            addButton.setImageResource(R.drawable.ic_action_mic_white);
            addButton.setRotation(0);
            handled = true;
        }
        if (handled) {
            Organizer.vibrate(getContext());
        }
        // Returns true even when nothing was started, so a long press never also fires onClick.
        return true;
    }

    @Override
    public void onCategoryAction(CategoriesAdapter.CategoryViewHolder holder) {
        ErrorLogger.logEvent(215);
        HandlerUtils.post(() -> onCategoryMenuRequested(holder));
    }

    @Override
    public void onCategoryDragStart(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(10);
        itemTouchHelper.startDrag(holder);
    }

    @Override
    public void onCategoryExpandLongClick(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(8);
        Organizer.vibrate(getContext());
        Group node = holder.node;
        openAddPanel(node.item.sortKey, node.id, 0);
    }

    @Override
    public void onCategoryActionLongClick(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(3);
        Organizer.vibrate(getContext());
        if (listener != null) {
            listener.onCategoryActionRequested();
        }
    }

    @Override
    public void onCategoryClick(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(4);
        HandlerUtils.post(() -> onSelectRequested(holder));
    }

    /**
     * The adapter reports a tap on the arrow of a collapsed row here (turning the arrow to 90), so
     * the row expands; onCategoryExpand comes from an expanded row, which collapses.
     */
    @Override
    public void onCategoryCollapse(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(214, 0);
        HandlerUtils.post(() -> onExpandRequested(holder));
    }

    @Override
    public void onCategoryExpand(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(214, 1);
        HandlerUtils.post(() -> onCollapseRequested(holder));
    }

    @Override
    public void onCategoryLongClick(CategoriesAdapter.CategoryViewHolder holder) {
     ErrorLogger.logEvent(2);
        Organizer.vibrate(getContext());
        showCategoryMenu(holder.node);
    }

    @Override
    public void onSectionClick(CategoriesAdapter.SectionViewHolder holder) {
     ErrorLogger.logEvent(216);
        HandlerUtils.post(() -> onSectionMenuRequested(holder));
    }

    public void setListener(CategoriesListener listener) {
        this.listener = listener;
    }

    /**
     * Changing the section resets loadedVersion, so the next reloadCategories loads whenever
     * dataStore.count() is positive. Passing the same id leaves the loaded rows in place.
     */
    public void setParentId(long parentId) {
        if (parentId != currentParentId) {
            currentParentId = parentId;
            loadedVersion = 0;
        }
    }

    /**
     * Requires onCreate to have run, because the adapter is created there.
     */
    public void setHideCompleted(boolean hideCompleted) {
        this.hideCompleted = hideCompleted;
        adapter.setEditMode(hideCompleted);
    }

    /**
     * Requires the view to exist, because addContainer is assigned in onCreateView.
     */
    public boolean isAddPanelVisible() {
        return addContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the keyboard of the field in use, then reverses openAddPanel's icon turn: it snaps to
     * 45 degrees and animates back to 0 over 250 ms.
     */
    public void hideAddPanel() {
        if (addContainer.getVisibility() == View.VISIBLE) {
            EditText focusedEditText = newSectionId == 0 ? categoryEditText : subcategoryEditText;
            if (focusedEditText != null) {
                EditTexts.hideKeyboard(focusedEditText);
            }
            addButton.setImageResource(R.drawable.ic_action_add_white);
            addButton.setRotation(45);
            addButton.animate().rotation(0).setDuration(250).start();
            shadowView.setVisibility(View.GONE);
            addContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for both voice request codes whatever the result, and false for any other code
     * so the caller can route it elsewhere.
     */
    public boolean handleVoiceResult(int requestCode, int resultCode, Intent data) {
        boolean handled = true;
        if (requestCode == REQUEST_PARTIAL_VOICE) {
            // Partial voice input: every returned string is normalized and joined with newlines,
            // then written into the visible field only while the panel is open.
            if (data != null && resultCode == Activity.RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (String result : results) {
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }
                        builder.append(StringUtils.normalize(result));
                    }
                    if (addContainer.getVisibility() == View.VISIBLE) {
                        EditText editText = newSectionId == 0 ? categoryEditText : subcategoryEditText;
                        if (editText != null) {
                            // A space separates dictated text from existing text. Selection ends
                            // are -1 when there is no selection, so they are clamped to 0 and
                            // ordered before replace overwrites the selected range or inserts at
                            // the cursor. Example: text "milk" with the cursor at 4 and result
                            // "eggs" gives "milk eggs".
                            String text = (editText.getText().length() > 0 ? " " : "") + builder.toString();
                            int start = Math.max(editText.getSelectionStart(), 0);
                            int end = Math.max(editText.getSelectionEnd(), 0);
                            int selStart = Math.min(start, end);
                            int selEnd = Math.max(start, end);
                            editText.getText().replace(selStart, selEnd, text, 0, text.length());
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_FULL_VOICE) {
            // Full voice input creates a category at once in section newParentId, at the top level
            // with no anchor and the default color. The limit check runs first and may notify the
            // listener.
            if (data != null && resultCode == Activity.RESULT_OK) {
                if (checkFeatureAvailable()) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results != null && !results.isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (String result : results) {
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(StringUtils.normalize(result));
                        }
                        if (builder.length() > 0) {
                            ItemModel category = insertCategory(newParentId, 0, 0, builder.toString(), null, ColorUtils.defaultColor());
                            if (category != null) {
                                reloadCategories(false);
                                // Looks up the new category's row so the list can scroll to it
                                // when revealing is enabled; if no displayed row has its id, a
                                // toast confirms the add instead.
                                int scrollPos = -1;
                                int size = displayedItems.size();
                                long id = category.getId();
                                for (int i = 0; i < size; i++) {
                                    Branch node = displayedItems.get(i);
                                    if (node.type == 0 && ((Group) node).id == id) {
                                        scrollPos = i;
                                        break;
                                    }
                                }
                                if (scrollPos != -1) {
                                    if (preferences.isRevealNewItemsEnabled()) {
                                        recyclerView.smoothScrollToPosition(scrollPos);
                                    }
                                } else {
                                    Toast.makeText(getContext(), R.string.toast_category_added, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every full-voice result, including a cancel, to undo the microphone icon
            // set in onLongClick.
            refreshAddButton();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Appends the categories under parent (or the top level of section when parent is null) to
     * displayed, depth-first, and also collects them in accumulator when it is given. A row with
     * level above 0 whose id is in selectedIds is marked expanded, its id goes into visibleIds,
     * and its children are loaded right after it. Example: expanded A with A1 and A2, then B,
     * gives A, A1, A2, B. A DatabaseException propagates to the caller.
     */
    void loadChildren(ArrayList<Branch> displayed, long section, Group parent, ArrayList<Group> accumulator, Set<Long> visibleIds, Set<Long> selectedIds) throws DatabaseException {
        ArrayList<ItemRow> children = dataStore.listGap(section, parent != null ? parent.id : 0);
        if (children != null) {
            for (ItemRow child : children) {
                Group node = new Group(child, parent);
                if (accumulator != null) {
                    accumulator.add(node);
                }
                displayed.add(node);
                // level serves both as the has-children test and as the initial capacity of the
                // children list.
                if (child.level > 0 && selectedIds.contains(child.id)) {
                    if (visibleIds != null) {
                        visibleIds.add(child.id);
                    }
                    node.expanded = true;
                    node.children = new ArrayList<>(child.level);
                    loadChildren(displayed, section, node, node.children, visibleIds, selectedIds);
                }
            }
        }
    }

    /**
     * Climbs from the target parent through its ancestors; meeting the dragged node means the drop
     * is inside its own subtree. Example: moving A under A1, a child of A, finds A on the way up
     * from A1, so the move is refused and the adapter is redrawn from displayedItems.
     */
    void moveCategory(Group treeNode, long sectionId, Group parent, int order) {
        boolean forbidden = false;
        Group current = parent;
        while (current != null) {
            if (current.id == treeNode.id) {
                forbidden = true;
                break;
            }
            current = current.parent;
        }
        if (forbidden) {
            refreshAdapter();
            Toast.makeText(getContext(), R.string.toast_incorrect_moving, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // A fresh copy from dataStore gets the new section, parent and order. It is
                // written only if something changed; an unchanged move or a DatabaseException
                // redraws the adapter from displayedItems instead.
                ItemModel category = dataStore.getCategory(treeNode.id);
                category.setSectionId(sectionId);
                category.setParentId(parent != null ? parent.id : 0);
                category.setOrder(order);
                if (category.isModified()) {
                    if (dataStore.updateCategory(category)) {
                        // The new parent is marked expanded so the moved row shows after the
                        // reload.
                        if (parent != null) {
                            selectedIds.add(parent.id);
                        }
                        reloadCategories(false);
                    }
                } else {
                    refreshAdapter();
                }
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 111);
                refreshAdapter();
                DialogHelper.showErrorCode("1-24", getContext());
            }
        }
    }

    /**
     * Opens the add panel for a new category in section parentId, nested under category sectionId
     * when that is non-zero and placed after focusCategoryId when that is non-zero. Nothing
     * happens when checkFeatureAvailable refuses.
     */
    void openAddPanel(long parentId, long sectionId, long focusCategoryId) {
        if (checkFeatureAvailable()) {
            if (hideCompleted && listener != null) {
                listener.onAddPanelOpening();
            }
            long previousSectionId = newSectionId;
            newParentId = parentId;
            newSectionId = sectionId;
            focusedCategoryId = focusCategoryId;
            addButton.setImageResource(R.drawable.ic_action_add_white);
            addButton.setRotation(0);
            addButton.animate().rotation(45).setDuration(250).start();
            addContainer.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            // Exactly one input layout is visible; the other is INVISIBLE rather than GONE.
            categoryInputLayout.setVisibility(newSectionId == 0 ? View.VISIBLE : View.INVISIBLE);
            subcategoryInputLayout.setVisibility(newSectionId == 0 ? View.INVISIBLE : View.VISIBLE);
            // Switching between top-level and nested mode copies the draft text into the field
            // that becomes visible. Example: text typed in the category field carries over when an
            // expand-arrow long click opens the subcategory field.
            if (previousSectionId == 0 && newSectionId != 0) {
                subcategoryEditText.setText(categoryEditText.getText());
            } else if (previousSectionId != 0 && newSectionId == 0) {
                categoryEditText.setText(subcategoryEditText.getText());
            }
            // The send state is refreshed on every open, then the active field gets focus and the
            // keyboard.
            refreshSendButton();
            EditText focusedEditText = newSectionId == 0 ? categoryEditText : subcategoryEditText;
            if (focusedEditText != null) {
                EditTexts.requestFocusAndShowKeyboard(focusedEditText);
            }
        }
    }

    /**
     * Works out where the new category goes, inserts it, and returns null on DatabaseException.
     * parentId is looked up as a section, sectionId as a category to nest under, and
     * focusCategoryId as an anchor, each only when non-zero. The order is the anchor's order plus
     * one when the anchor fits the chosen place, otherwise the count there plus one. Example: an
     * anchor at order 3 gives 4; an empty place counts 0 and gives 1.
     */
    ItemModel insertCategory(long parentId, long sectionId, long focusCategoryId, String title, String description, Integer color) {
        ItemModel result = null;
        try {
            ItemSummary parent = parentId != 0 ? dataStore.getSection(parentId) : null;
            ItemModel targetSection = sectionId != 0 ? dataStore.getCategory(sectionId) : null;
            ItemModel anchorItem = focusCategoryId != 0 ? dataStore.getCategory(focusCategoryId) : null;
            long finalParentId;
            long finalSectionId;
            int order;
            ItemModel createdItem;
            // With a section given, the nesting category counts only if its section matches.
            // Otherwise the anchor decides, and an anchor from another section is dropped, so the
            // item goes to the end of the section's top level.
            if (parent != null) {
                finalParentId = parent.id;
                if (targetSection == null || targetSection.getSectionId() != parent.id) {
                    if (anchorItem == null || anchorItem.getSectionId() != parent.id) {
                        finalSectionId = 0;
                        order = dataStore.countBetween(finalParentId, 0) + 1;
                        anchorItem = null;
                    } else {
                        finalSectionId = anchorItem.getParentId();
                        order = anchorItem.getOrder() + 1;
                    }
                } else {
                    // When the nesting category fits the section, the anchor is used only if it is
                    // a direct child of that category.
                    finalSectionId = targetSection.getId();
                    if (anchorItem == null || anchorItem.getParentId() != targetSection.getId()) {
                        order = dataStore.countBetween(finalParentId, finalSectionId) + 1;
                        anchorItem = null;
                    } else {
                        order = anchorItem.getOrder() + 1;
                    }
                }
            } else if (targetSection == null) {
                // No section and no nesting category: the item goes to the end of
                // currentParentId's top level. With an anchor, it takes the anchor's own section
                // and parent and goes right after it.
                if (anchorItem == null) {
                    finalParentId = currentParentId;
                    finalSectionId = 0;
                    order = dataStore.countBetween(finalParentId, 0) + 1;
                } else {
                    finalParentId = anchorItem.getSectionId();
                    finalSectionId = anchorItem.getParentId();
                    order = anchorItem.getOrder() + 1;
                }
            } else {
                // No section but a nesting category: the category's own section is used.
                finalParentId = targetSection.getSectionId();
                finalSectionId = targetSection.getId();
                if (anchorItem == null || anchorItem.getParentId() != targetSection.getId()) {
                    order = dataStore.countBetween(finalParentId, finalSectionId) + 1;
                    anchorItem = null;
                } else {
                    order = anchorItem.getOrder() + 1;
                }
            }
            createdItem = dataStore.addCategory(finalParentId, finalSectionId, title, description, color, order);
            result = createdItem;
            // After an anchored insert, the new item becomes the anchor, so repeated adds follow
            // each other: after an anchor at 3, new items get 4, 5 and so on.
            if (anchorItem != null) {
                focusedCategoryId = result.getId();
            }
            // With reveal enabled, a nested item's parent is marked expanded so the next load
            // shows the item.
            if (preferences.isRevealNewItemsEnabled() && result.getParentId() != 0) {
                selectedIds.add(result.getParentId());
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 90);
        }
        return result;
    }

    void showDeleteDialog(Group node) {
        final Group target = node;
        // needsReload is a one-slot array so the anonymous listeners can share and change it.
        // Cancel redraws and clears it, a delete that reloads clears it, and dismissal redraws
        // while it is still set. That redraw brings back rows a swipe had already removed from the
        // adapter when they were not deleted.
        final boolean[] needsReload = new boolean[]{true};
        String message = getString(R.string.alert_message_delete_x_question, DisplayUtils.shortenLabel(node.item.title));
        AlertDialog dialog = DialogHelper.createDialog(82, getContext(), message, R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshAdapter();
                needsReload[0] = false;
            }
        }, 0, null, R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = deleteCategory(target);
                // A failed delete shows an error and leaves the flag set, so dismissal restores
                // the rows.
                if (deleted) {
                    if (reloadCategories(false)) {
                        needsReload[0] = false;
                    }
                } else {
                    DialogHelper.showErrorCode("1-43", getContext());
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (needsReload[0]) {
                    refreshAdapter();
                }
            }
        });
        dialog.setIcon(R.drawable.ic_delete_red);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds the long-click menu, capturing each position as its entry is added, so a hidden entry
     * shifts the rest. Without filter: add subcategory 0, add after 1, color 2, EmptyEvent 3,
     * delete 4. With filter: 0, 1, EmptyEvent 2, filter 3, color 4, EmptyEvent 5, delete 6.
     * filterPosition stays -1 when hidden, which no click position matches.
     */
    void showCategoryMenu(final Group node) {
        final ItemRow row = node.item;
        ArrayList<Object> items = new ArrayList<>(6);
        items.add(new RangeEvent(R.drawable.ic_action_add, R.string.action_add_subcategory));
        final int addSubcategoryPosition = items.size() - 1;
        items.add(new RangeEvent(0, R.string.action_add_after));
        final int addAfterPosition = items.size() - 1;
        int filterPosition = -1;
        if (preferences.isSoundOn()) {
            items.add(new EmptyEvent());
            items.add(new RangeEvent(R.drawable.ic_action_filter, R.string.action_filter));
            filterPosition = items.size() - 1;
        }
        items.add(new RangeEvent(0, R.string.action_color));
        final int colorPosition = items.size() - 1;
        items.add(new EmptyEvent());
        items.add(new RangeEvent(R.drawable.ic_action_delete, R.string.action_delete));
        final int deletePosition = items.size() - 1;
        String title = DisplayUtils.shortenLabel(row.title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();
        MenuAdapter adapter = new MenuAdapter(getContext(), items);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        ListView listView = view.findViewById(R.id.fcm_list_view);
        listView.setAdapter(adapter);
        final int finalFilterPosition = filterPosition;
        listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {

            private void addSubcategory(ItemRow node) {
                // Passes sortKey as the section argument and the row id as the category to nest
                // under.
                openAddPanel(node.sortKey, node.id, 0);
            }

            private void addAfter(ItemRow node) {
                // Adds a sibling: same section, the row's parentId as the category to nest under,
                // and the row as anchor, so insertCategory places the new item right after it.
                openAddPanel(node.sortKey, node.parentId, node.id);
            }
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before any entry acts; the panel-opening entries run 50 ms later
                // through HandlerUtils.postDelayed.
                dialog.dismiss();
                if (position == addSubcategoryPosition) {
                 ErrorLogger.logEvent(134);
                    HandlerUtils.postDelayed(50, () -> addSubcategory(row));
                } else if (position == addAfterPosition) {
                 ErrorLogger.logEvent(135);
                    HandlerUtils.postDelayed(50, () -> addAfter(row));
                } else if (position == finalFilterPosition) {
                 ErrorLogger.logEvent(136);
                    showFilterDialog(row);
                } else if (position == colorPosition) {
                 ErrorLogger.logEvent(137);
                    showCategoryColorDialog(node);
                } else if (position == deletePosition) {
                 ErrorLogger.logEvent(138);
                    showDeleteDialog(node);
                }
            }
        }));
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Menu for a section header with a single entry, which opens the add panel for a top-level
     * category in that section.
     */
    void showSectionMenu(final Leaf node) {
        ArrayList<Object> items = new ArrayList<>(2);
        items.add(new RangeEvent(R.drawable.ic_action_add, R.string.action_add_category));
        final int addCategoryPosition = items.size() - 1;
        String title = DisplayUtils.shortenLabel(node.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();
        MenuAdapter adapter = new MenuAdapter(getContext(), items);
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        ListView listView = view.findViewById(R.id.fcm_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener() {

            private void addCategory(Leaf node) {
                openAddPanel(node.id, 0, 0);
            }
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (position == addCategoryPosition) {
                    HandlerUtils.postDelayed(50, () -> addCategory(node));
                }
            }
        }));
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds a multi-choice filter dialog whose optional entries depend on preferences. With
     * logging and importance on: sort by priority 0, importance 1, completion 2, A-Z 3, Z-A 4,
     * hide non-priority 5, hide completed 6, hide with date 7. With logging off: completion 0, A-Z
     * 1, Z-A 2, hide completed 3, hide with date 4. Absent entries keep -1 and are skipped both
     * when filling and when applying.
     */
    void showFilterDialog(final ItemRow row) {
        ArrayList<String> items = new ArrayList<>(7);
        int colorPosition = -1;
        int priorityPosition = -1;
        if (preferences.isLoggingEnabled()) {
            items.add(getString(R.string.action_sort_by_priority));
            colorPosition = items.size() - 1;
            if (preferences.isImportanceEnabled()) {
                items.add(getString(R.string.action_sort_by_importance));
                priorityPosition = items.size() - 1;
            }
        }
        items.add(getString(R.string.action_sort_by_completion));
        final int completionPosition = items.size() - 1;
        items.add(getString(R.string.action_sort_by_a_z));
        final int azPosition = items.size() - 1;
        items.add(getString(R.string.action_sort_by_z_a));
        final int zaPosition = items.size() - 1;
        int nonpriorityPosition = -1;
        if (preferences.isLoggingEnabled()) {
            items.add(getString(R.string.action_hide_nonpriority));
            nonpriorityPosition = items.size() - 1;
        }
        items.add(getString(R.string.action_hide_completed));
        final int hideCompletedPosition = items.size() - 1;
        items.add(getString(R.string.action_hide_with_date));
        final int hideWithDatePosition = items.size() - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_filter);
        // checked starts from the row's stored flags and the click listener keeps it updated, so
        // Apply reads the final state of every box.
        final boolean[] checked = new boolean[items.size()];
        if (colorPosition != -1) {
            checked[colorPosition] = row.isSortByPriority();
        }
        if (priorityPosition != -1) {
            checked[priorityPosition] = row.isSortByImportance();
        }
        checked[completionPosition] = row.isSortByCompletion();
        checked[azPosition] = row.isSortByNameAscending();
        checked[zaPosition] = row.isSortByNameDescending();
        if (nonpriorityPosition != -1) {
            checked[nonpriorityPosition] = row.isHideNonPriority();
        }
        checked[hideCompletedPosition] = row.isHideCompleted();
        checked[hideWithDatePosition] = row.isHideWithDate();
        final int finalColorPosition = colorPosition;
        final int finalPriorityPosition = priorityPosition;
        final int finalNonpriorityPosition = nonpriorityPosition;
        builder.setMultiChoiceItems(items.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        // Clear appears only when the row has some flag set; it sets the filter to 0 and reloads
        // if the write succeeds.
        if (row.hasFlags()) {
            builder.setNeutralButton(R.string.action_clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ItemModel category = dataStore.getCategory(row.id);
                        category.setFilter(0);
                        if (category.isModified() && dataStore.updateCategory(category)) {
                            reloadCategories(false);
                        }
                    } catch (DatabaseException e) {
                     ErrorLogger.logError(e, 95);
                        DialogHelper.showErrorCode("1-41", getContext());
                    }
                }
            });
        }
        builder.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-reads the category from dataStore, sets every shown flag from checked, and
                // writes only when something changed.
                try {
                    ItemModel category = dataStore.getCategory(row.id);
                    if (finalColorPosition != -1) {
                        category.setSortByPriority(checked[finalColorPosition]);
                    }
                    if (finalPriorityPosition != -1) {
                        category.setSortByImportance(checked[finalPriorityPosition]);
                    }
                    category.setSortByCompletion(checked[completionPosition]);
                    category.setSortByNameAscending(checked[azPosition]);
                    category.setSortByNameDescending(checked[zaPosition]);
                    if (finalNonpriorityPosition != -1) {
                        category.setHideNonPriority(checked[finalNonpriorityPosition]);
                    }
                    category.setHideCompleted(checked[hideCompletedPosition]);
                    category.setHideWithDate(checked[hideWithDatePosition]);
                    if (category.isModified() && dataStore.updateCategory(category)) {
                        reloadCategories(false);
                    }
                } catch (DatabaseException e) {
                 ErrorLogger.logError(e, 96);
                    DialogHelper.showErrorCode("1-42", getContext());
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Edits the pending newDescription for the next insert, not any stored category. The dialog
     * ignores back presses and outside taps, so only its buttons close it.
     */
    void showDescriptionEditor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_description);
        builder.setNeutralButton(R.string.action_clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                newDescription = null;
                refreshDescriptionButton();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setPositiveButton(R.string.action_ok, null);
        final AlertDialog dialog = builder.create();
        // The OK handler is installed in onShow, once the dialog's edit text and buttons exist. It
        // dismisses the dialog and stores the text, with empty text stored as null.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final EditText editText = dialog.findViewById(R.id.dd_edit_text);
                EditTexts.focusWithKeyboardOptionalEnd(editText, true);
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        String newinner = editText.getText().toString();
                        newDescription = newinner != null && newinner.length() > 0 ? newinner : null;
                        refreshDescriptionButton();
                    }
                });
            }
        });
        // The editor opens prefilled with the current pending description.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_describe, null);
        EditText editText = view.findViewById(R.id.dd_edit_text);
        editText.setText(newDescription);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Thin wrappers so the send button and posted actions can use method references.
     */
    private void submitCategoryText() {
        submitText(categoryEditText);
    }

    private void submitSubcategoryText() {
        submitText(subcategoryEditText);
    }

    private void showOptionsBar() {
        // The more button and the options row replace each other in place.
        moreButton.setVisibility(View.GONE);
        optionsContainer.setVisibility(View.VISIBLE);
    }

    private void startVoiceInput() {
        Organizer.startVoiceInput((AppCompatActivity) getActivity(), REQUEST_PARTIAL_VOICE);
    }

    private void showColorDialog() {
        showNewCategoryColorDialog();
    }

    private void showDescriptionDialog() {
        showDescriptionEditor();
    }

    private void hideOptionsBar() {
        optionsContainer.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);
    }

    private void onCategoryMenuRequested(CategoriesAdapter.CategoryViewHolder holder) {
        showCategoryMenu(holder.node);
    }

    private void onSectionMenuRequested(CategoriesAdapter.SectionViewHolder holder) {
        showSectionMenu(holder.section);
    }

    private void onSelectRequested(CategoriesAdapter.CategoryViewHolder holder) {
        notifyCategorySelected(holder.node.id);
    }

    /**
     * Removes the node's visible descendants that follow it, first from the adapter and then from
     * displayedItems. Example: an expanded child with 2 visible rows plus a collapsed child
     * removes 4 rows. If the node is missing from either list or a removal fails, a forced reload
     * rebuilds everything.
     */
    private void onCollapseRequested(CategoriesAdapter.CategoryViewHolder holder) {
        Group node = holder.node;
        selectedIds.remove(node.id);
        node.expanded = false;
        int visibleDescendants = countVisibleDescendants(node);
        int listRemoved = adapter.indexOf(node);
        boolean handledAnimation = false;
        if (listRemoved != -1 && adapter.removeRange(listRemoved + 1, visibleDescendants)) {
            int displayedRemoved = displayedItems.indexOf(node);
            handledAnimation = displayedRemoved != -1 && ListUtils.removeRange(displayedItems, displayedRemoved + 1, visibleDescendants);
        }
        if (!handledAnimation) {
            reloadCategories(true);
        }
    }

    /**
     * Adds the id to selectedIds so reloads keep the node expanded. The first expansion loads its
     * children from dataStore; later ones reuse the cached children, including descendants still
     * marked expanded. The rows go after the node in the adapter, then in displayedItems; any miss
     * or DatabaseException leads to a forced reload.
     */
    private void onExpandRequested(CategoriesAdapter.CategoryViewHolder holder) {
        Group node = holder.node;
        selectedIds.add(node.id);
        node.expanded = true;
        ArrayList<Branch> newDisplayedItems = new ArrayList<>();
        boolean handledAnimation = false;
        try {
            if (node.children == null) {
                node.children = new ArrayList<>(node.item.level);
                loadChildren(newDisplayedItems, node.item.sortKey, node, node.children, null, selectedIds);
            } else {
                appendVisibleChildren(newDisplayedItems, node);
            }
            int listInserted = adapter.indexOf(node);
            if (listInserted != -1 && adapter.insertItems(listInserted + 1, newDisplayedItems)) {
                int displayedInserted = displayedItems.indexOf(node);
                handledAnimation = displayedInserted != -1 && ListUtils.insertAll(displayedItems, displayedInserted + 1, newDisplayedItems);
            }
        } catch (DatabaseException e) {
         ErrorLogger.logError(e, 448);
        }
        if (!handledAnimation) {
            reloadCategories(true);
        }
    }

    /**
     * Appends cached children depth-first, descending into each child marked expanded, without
     * touching dataStore.
     */
    void appendVisibleChildren(ArrayList<Branch> diff, Group treeNode) {
        if (treeNode.children != null) {
            for (Group child : treeNode.children) {
                diff.add(child);
                if (child.expanded) {
                    appendVisibleChildren(diff, child);
                }
            }
        }
    }

    void notifyCategorySelected(long categoryId) {
        // The add panel is hidden before the listener hears of the selection.
        hideAddPanel();
        if (listener != null) {
            listener.onCategorySelected(categoryId);
        }
    }

    /**
     * Counts the rows shown under parent: one for each child plus that child's own visible
     * descendants when it is expanded. parent's own expanded flag is not checked, so collapse can
     * call this after clearing it.
     */
    int countVisibleDescendants(Group parent) {
        int count = 0;
        if (parent.children != null) {
            for (Group child : parent.children) {
                int descendants = child.expanded ? countVisibleDescendants(child) : 0;
                count += descendants + 1;
            }
        }
        return count;
    }

    /**
     * Returns true only when a load ran and succeeded; in that case the adapter and an open add
     * panel are refreshed.
     */
    boolean reloadCategories(boolean forceReload) {
        boolean reloaded = shouldReload(forceReload);
        if (reloaded) {
            refreshAll();
        }
        return reloaded;
    }

    void refreshAll() {
        // Rebinds the adapter, then refreshes the send button if the panel is open.
        refreshAdapter();
        refreshAddPanelIfOpen();
    }

    void refreshAdapter() {
        // Also undoes a cancelled drag or swipe, since it redraws the last loaded rows.
        adapter.setItems(displayedItems);
    }

    void refreshAddButton() {
        // Restores the add icon with the rotation that matches the panel: 45 degrees when open, 0
        // when closed.
        addButton.setImageResource(R.drawable.ic_action_add_white);
        addButton.setRotation(addContainer.getVisibility() == View.VISIBLE ? 45 : 0);
    }

    void refreshSendButton() {
        // Enabled state and alpha follow entitlements.canAdd(). The icon follows the trial and
        // canCreate checks, and a DatabaseException there leaves categoriesLimit false, which
        // selects ic_action_send_pro.
        boolean categoriesLimit = false;
        try {
            categoriesLimit = !entitlements.isTrialExpired() && entitlements.canCreate(0, 1, 0, 0, 0, 0, 0);
        } catch (DatabaseException e) {
         ErrorLogger.logError(e, 89);
        }
        sendButton.setEnabled(entitlements.canAdd());
        sendButton.setImageAlpha(entitlements.canAdd() ? 255 : 64);
        sendButton.setImageResource(categoriesLimit ? R.drawable.ic_action_send : R.drawable.ic_action_send_pro);
    }

    /**
     * Three states. No description shows the plain icon at alpha 160. Whitespace only shows the
     * plain icon at full alpha. Any other text shows the paragraph icon at full alpha plus its
     * first non-space character; for example "  milk" shows "m".
     */
    void refreshDescriptionButton() {
        if (newDescription != null && newDescription.length() > 0) {
            descriptionButton.setImageAlpha(255);
            String trimmedString = newDescription.trim();
            if (trimmedString.length() > 0) {
                descriptionButton.setImageResource(R.drawable.ic_action_paragraph);
                descriptionInitialView.setVisibility(View.VISIBLE);
                descriptionInitialView.setText(trimmedString.substring(0, 1));
                return;
            } else {
                descriptionButton.setImageResource(R.drawable.ic_action_describe);
            }
        } else {
            descriptionButton.setImageResource(R.drawable.ic_action_describe);
            descriptionButton.setImageAlpha(160);
        }
        descriptionInitialView.setVisibility(View.GONE);
    }

    void refreshColorButton() {
        // Full alpha whenever a color is set. On Lollipop and later, the button gets a drawable
        // tinted with that color, or with gray_d when ColorUtils.isValid rejects it. Without a
        // color, on older versions, or when the factory returns null, the plain icon is used.
        colorButton.setImageAlpha(newColor != null ? 255 : 160);
        if (newColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int foreColor = ColorUtils.isValid(newColor) ? newColor : ContextCompat.getColor(getContext(), R.color.gray_d);
            StateListDrawable drawable = DrawableFactory.createColorDrawable(getContext(), R.drawable.mask_action_color, foreColor);
            if (drawable != null) {
                colorButton.setImageDrawable(drawable);
                return;
            }
        }
        colorButton.setImageResource(R.drawable.ic_action_color);
    }

    void refreshAddPanelIfOpen() {
        if (addContainer.getVisibility() == View.VISIBLE) {
            refreshSendButton();
        }
    }

    /**
     * Rebuilds displayedItems from dataStore and records loadedVersion. If dataStore throws, it
     * shows an error, returns false and leaves the previous rows in place. The sections are either
     * the path from the root to currentParentId or, for 0, every section depth-first; each
     * contributes a header row followed by its category tree.
     */
    boolean loadCategories() {
     // inheritedColor is the section's own color or, without one, its parent's inherited color
     // faded one step, and null when neither exists. hasChildren decides whether nested sections
     // are fetched in the all-sections branch.
     class SectionNode {
         final long id;
         final String title;
         final Integer color;
         final boolean hasChildren;
         Integer inheritedColor;
         
            SectionNode(long id, String title, Integer color, boolean hasChildren) {
                this.id = id;
                this.title = title;
                this.color = color;
                this.hasChildren = hasChildren;
            }
        }

        try {
            ArrayList<SectionNode> sections = new ArrayList<>();
            long currentSection = currentParentId;
            if (currentSection != 0) {
                // Walk up from the current section to the root
                do {
                    ItemSummary section = dataStore.getSection(currentSection);
                    SectionNode sectionNode = new SectionNode(section.id, section.title, section.color, false);
                    sections.add(0, sectionNode);
                    currentSection = section.parentId;
                } while (currentSection != 0);
                // Colors cascade down the path: a section without its own color takes its
                // predecessor's inherited color faded one step.
                SectionNode previousSection = null;
                for (SectionNode section : sections) {
                    if (section.color != null) {
                        section.inheritedColor = section.color;
                    } else {
                        section.inheritedColor = previousSection != null && previousSection.inheritedColor != null
                                ? DisplayUtils.fadeColor(previousSection.inheritedColor, 1) : null;
                    }
                    previousSection = section;
                }
                // The id 0 entry comes first. It gets no header row but still loads the categories
                // at the top level of section 0.
                sections.add(0, new SectionNode(0, getString(R.string.title_all_sections), null, false));
            } else {
                // Nested sections are inserted right after their parent, and the loop's growing
                // bound visits them later, which gives depth-first order. Example: 0 holds S1 and
                // S2, and S1 holds S1a. Step 0 gives 0, S1, S2; step 1 inserts S1a at 2, giving 0,
                // S1, S1a, S2.
                sections.add(new SectionNode(0, getString(R.string.title_all_sections), null, true));
                for (int i = 0; i < sections.size(); i++) {
                    SectionNode parentSection = sections.get(i);
                    if (parentSection.hasChildren) {
                        ArrayList<ItemSummary> nestedSections = dataStore.getChildSections(parentSection.id);
                        if (nestedSections != null) {
                            for (int k = 0; k < nestedSections.size(); k++) {
                                ItemSummary nestedSection = nestedSections.get(k);
                                // level above 0 marks a section with nested sections to fetch.
                                SectionNode nestedSectionNode = new SectionNode(nestedSection.id, nestedSection.title, nestedSection.color, nestedSection.level > 0);
                                nestedSectionNode.inheritedColor = nestedSectionNode.color != null ? nestedSectionNode.color : (parentSection.inheritedColor != null ? DisplayUtils.fadeColor(parentSection.inheritedColor, 1) : null);
                                sections.add(i + k + 1, nestedSectionNode);
                            }
                        }
                    }
                }
            }
            // visibleIds collects the expanded ids actually reached and then replaces selectedIds,
            // so ids that were not reached are dropped.
            Set<Long> visibleIds = new HashSet<>(selectedIds.size());
            ArrayList<Branch> newDisplayedItems = new ArrayList<>();
            for (SectionNode section : sections) {
                if (section.id != 0) {
                    Leaf sectionNode = new Leaf(section.id, section.title, section.inheritedColor);
                    newDisplayedItems.add(sectionNode);
                }
                loadChildren(newDisplayedItems, section.id, null, null, visibleIds, selectedIds);
            }
            // Both lists are replaced only after the whole load has succeeded.
            selectedIds.clear();
            selectedIds.addAll(visibleIds);
            displayedItems.clear();
            displayedItems.addAll(newDisplayedItems);
            loadedVersion = dataStore.count();
            return true;
        } catch (DatabaseException e) {
         ErrorLogger.logError(e, 88);
            DialogHelper.showErrorCode("1-36", getContext());
            return false;
        }
    }

    /**
     * Loads when forced or when dataStore.count() is greater than loadedVersion; otherwise it
     * returns false without loading.
     */
    boolean shouldReload(boolean force) {
        return loadedVersion >= dataStore.count() && !force ? false : loadCategories();
    }

    void confirmSwipeDelete(final Group node) {
     // Reached after onSwiped has removed the rows from the adapter; showDeleteDialog restores
     // them unless the delete goes through.
     ErrorLogger.logEvent(7);
        showDeleteDialog(node);
    }

    /**
     * Logs a DatabaseException and returns false; the caller shows the error.
     */
    boolean deleteCategory(Group node) {
        boolean deleted = false;
        try {
            deleted = dataStore.deleteCategory(node.item);
        } catch (DatabaseException e) {
         ErrorLogger.logError(e, 92);
        }
        return deleted;
    }

    /**
     * Picks the pending color for the next insert. The button refreshes only when the choice
     * differs, counting null as a value.
     */
    void showNewCategoryColorDialog() {
        AlertDialog colorPickerDialog = ColorPickerDialog.createDialog((AppCompatActivity) getActivity(), getString(R.string.title_color), newColor, new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onColorPicked(Integer color) {
                if (!IntegerUtils.integersEqual(color, newColor)) {
                    newColor = color;
                    refreshColorButton();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        colorPickerDialog.show();
    }

    /**
     * Changes a stored category's color, and does nothing when the same color is picked. A failed
     * write or DatabaseException shows an error; success reloads.
     */
    void showCategoryColorDialog(final Group categoryNode) {
        String title = DisplayUtils.shortenLabel(categoryNode.item.title);
        AlertDialog colorPickerDialog = ColorPickerDialog.createDialog((AppCompatActivity) getActivity(), title, categoryNode.item.color, new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onColorPicked(Integer color) {
                if (!IntegerUtils.integersEqual(color, categoryNode.item.color)) {
                    boolean updated = false;
                    try {
                        ItemModel category = dataStore.getCategory(categoryNode.id);
                        category.setColor(color);
                        updated = dataStore.updateCategory(category);
                    } catch (DatabaseException e) {
                     ErrorLogger.logError(e, 93);
                    }
                    if (updated) {
                        reloadCategories(false);
                    } else {
                        DialogHelper.showErrorCode("1-38", getContext());
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
        colorPickerDialog.show();
    }

    /**
     * Inserts the field's text as a category using the pending placement, description and color.
     * Empty text only drops focus and hides the keyboard. On success, the description and color
     * reset, the field clears and the list reloads. The new row is then scrolled to when reveal is
     * on, or a toast confirms the add when no row shows it. The placement ids stay, so another
     * submit adds to the same place.
     */
    void submitText(EditText titleEditText) {
        if (checkFeatureAvailable()) {
            Editable titleEditable = titleEditText.getText();
            String title = titleEditable != null ? titleEditable.toString() : null;
            if (title == null || title.length() == 0) {
                titleEditText.clearFocus();
                InputMethodManager imm = (InputMethodManager) categoryEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(categoryEditText.getWindowToken(), 0);
            } else {
                ItemModel category = insertCategory(newParentId, newSectionId, focusedCategoryId, title, newDescription, newColor);
                if (category != null) {
                    newDescription = null;
                    newColor = ColorUtils.defaultColor();
                    refreshSendButton();
                    refreshColorButton();
                    refreshDescriptionButton();
                    titleEditText.setText(null);
                    reloadCategories(false);
                    int scrollPos = -1;
                    int size = displayedItems.size();
                    long id = category.getId();
                    for (int i = 0; i < size; i++) {
                        Branch node = displayedItems.get(i);
                        if (node.type == 0 && ((Group) node).id == id) {
                            scrollPos = i;
                            break;
                        }
                    }
                    if (scrollPos != -1) {
                        if (preferences.isRevealNewItemsEnabled()) {
                            recyclerView.smoothScrollToPosition(scrollPos);
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.toast_category_added, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Every create path passes through this check. When entitlements.canCreate refuses, the
     * listener is told; a DatabaseException shows an error and returns false.
     */
    boolean checkFeatureAvailable() {
        boolean allowed = false;
        try {
            allowed = entitlements.canCreate(0, 1, 0, 0, 0, 0, 0);
            if (!allowed && listener != null) {
                listener.onLimitReached();
            }
        } catch (DatabaseException e) {
         ErrorLogger.logError(e, 91);
            DialogHelper.showErrorCode("1-37", getContext());
        }
        return allowed;
    }

    /**
     * Drag and swipe handling for category rows. During a drag, onChildDraw keeps updating the
     * drop target (dropSectionId, dropParent, dropOrder, dropIndent) from the row's place among
     * its neighbours, and onSelectedChanged passes it to moveCategory when the drag ends. A left
     * swipe removes the row and its visible subtree from the adapter and asks to confirm the
     * delete.
     */
    class CategoryTouchCallback extends ItemTouchHelper.SimpleCallback {
        final CategoriesAdapter adapter;
        CategoriesAdapter.CategoryViewHolder activeViewHolder;
        int activePosition;
        float activeCenterY;
        ArrayList<Branch> snapshotItems;
        final int indentPx;
        final int redChannel;
        final int greenChannel;
        final int blueChannel;
        long dropSectionId;
        Group dropParent;
        int dropOrder;
        int dropIndent;
        final Rect holderRect = new Rect();
        final Rect neighborRect = new Rect();

        CategoryTouchCallback(Context context, CategoriesAdapter adapter) {
            // Default flags allow vertical drag and left swipe; getMovementFlags narrows them for
            // each row.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
            this.adapter = adapter;
            // Indent per depth level is 20 dp, for example 60 px at density 3. The red channels
            // are cached for the swipe background.
            indentPx = (int) (density * 20);
            int redColor = ContextCompat.getColor(context, R.color.red_modern);
            redChannel = Color.red(redColor);
            greenChannel = Color.green(redColor);
            blueChannel = Color.blue(redColor);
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
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            CategoriesAdapter.BaseViewHolder rowViewHolder = (CategoriesAdapter.BaseViewHolder) viewHolder;
            // Only category rows (type 0) can be dragged or swiped; section headers are type 1
            int dragFlags = rowViewHolder.item.type == 0 ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            int swipeFlags = rowViewHolder.item.type == 0 ? ItemTouchHelper.LEFT : 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Only the adapter's order changes while dragging; the stored order is written when
            // the drag ends.
            return adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            CategoriesAdapter.BaseViewHolder rowHolder = (CategoriesAdapter.BaseViewHolder) viewHolder;
            Group node = (Group) rowHolder.item;
            // The row and its visible descendants go together; an expanded row with 3 visible
            // descendants removes 4 rows. The dialog opens only when that removal succeeds.
            int removedRows = countVisibleDescendants(node) + 1;
            boolean handledAnimation = adapter.removeRange(viewHolder.getAdapterPosition(), removedRows);
            if (handledAnimation) {
                confirmSwipeDelete(node);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            CategoriesAdapter.CategoryViewHolder previousViewHolder = activeViewHolder;
            if (viewHolder != previousViewHolder) {
                // Only a drag on a category holder counts. Swipes and a null holder give null,
                // which ends any active drag.
                CategoriesAdapter.CategoryViewHolder currentViewHolder = actionState == ItemTouchHelper.ACTION_STATE_DRAG &&
                        (viewHolder == null || viewHolder instanceof CategoriesAdapter.CategoryViewHolder)
                        ? (CategoriesAdapter.CategoryViewHolder) viewHolder : null;
                if (currentViewHolder != previousViewHolder) {
                    if (previousViewHolder != null) {
                        moveCategory(previousViewHolder.node, dropSectionId, dropParent, dropOrder);
                        snapshotItems = null;
                    }
                    activeViewHolder = currentViewHolder;
                    if (currentViewHolder != null) {
                        activePosition = currentViewHolder.getAdapterPosition();
                        Rect viewHolderRect = new Rect();
                        activeViewHolder.itemView.getGlobalVisibleRect(viewHolderRect);
                        activeCenterY = viewHolderRect.centerY();
                        snapshotItems = (ArrayList<Branch>) adapter.items.clone();
                    }
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                CategoriesAdapter.CategoryViewHolder rowViewHolder = (CategoriesAdapter.CategoryViewHolder) viewHolder;
                // Swipe tint: no red for the first indentPx of travel, then alpha grows by 380 per
                // row width, capped at 255. Example: width 1000, indentPx 60 and dX -560 give 500
                // * 380 / 1000 = 190.
                int alpha = rowViewHolder.itemView.getWidth() > 0 ? Math.min(255, Math.round(Math.max(0, Math.abs(dX) - indentPx) * 380.0f / rowViewHolder.itemView.getWidth())) : 0;
                rowViewHolder.contentContainer.setBackgroundColor(Color.argb(alpha, redChannel, greenChannel, blueChannel));
            }
            // The drop target is recomputed on every frame for the active holder. lastIndex keeps
            // the previous indent so the row can be re-indented only on a change.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && activeViewHolder != null && viewHolder != null && viewHolder == activeViewHolder) {
                int lastIndex = dropIndent;
                int originalIndex = activeViewHolder.getAdapterPosition();
                activeViewHolder.itemView.getGlobalVisibleRect(holderRect);
                // Still at its start position and moved less than a sixth of its height (20 px for
                // a 120 px row): the row keeps its own sortKey, parent, position and depth.
                if (originalIndex == activePosition && Math.abs(activeCenterY - holderRect.centerY()) < viewHolder.itemView.getHeight() / 6) {
                    dropSectionId = activeViewHolder.node.item.sortKey;
                    dropParent = activeViewHolder.node.parent;
                    dropOrder = activeViewHolder.node.item.position;
                    dropIndent = activeViewHolder.node.depth;
                } else if (originalIndex == 0) {
                    dropSectionId = 0;
                    dropParent = null;
                    dropOrder = 0;
                    dropIndent = 0;
                } else {
                    RecyclerView.LayoutManager layoutManager = CategoriesFragment.this.recyclerView.getLayoutManager();
                    CategoriesAdapter.BaseViewHolder viewHolderAbove;
                    if (layoutManager != null) {
                        boolean aboveMatched = false;
                        // Compares against the row now above; if the layout manager or that view
                        // is missing, the previous target stays.
                        View decoratedView = layoutManager.findViewByPosition(originalIndex - 1);
                        if (decoratedView != null && (viewHolderAbove = (CategoriesAdapter.BaseViewHolder) decoratedView.getTag()) != null) {
                            decoratedView.getGlobalVisibleRect(neighborRect);
                            // The dragged top overlaps more than the bottom third of the row
                            // above, so the item drops as the first child of that category (one
                            // level deeper) or at the top of that section.
                            if (holderRect.top < neighborRect.bottom - neighborRect.height() / 3) {
                                // Over the row above: the row below is not considered
                                aboveMatched = true;
                                if (viewHolderAbove.item.type == 0) {
                                    Group draggedNode = (Group) viewHolderAbove.item;
                                    dropSectionId = draggedNode.item.sortKey;
                                    dropParent = draggedNode;
                                    dropOrder = 0;
                                    dropIndent = draggedNode.depth + 1;
                                } else if (viewHolderAbove.item.type == 1) {
                                    CategoriesAdapter.SectionViewHolder draggedHolder = (CategoriesAdapter.SectionViewHolder) viewHolderAbove;
                                    dropSectionId = draggedHolder.section.id;
                                    dropParent = null;
                                    dropOrder = 0;
                                    dropIndent = 0;
                                }
                            } else if (viewHolderAbove.item.type == 0) {
                                Group draggedNode = (Group) viewHolderAbove.item;
                                dropSectionId = draggedNode.item.sortKey;
                                if (draggedNode.expanded) {
                                    dropParent = draggedNode;
                                    dropOrder = 0;
                                    dropIndent = draggedNode.depth + 1;
                                } else {
                                    dropParent = draggedNode.parent;
                                    int targetPosition = activeViewHolder.node.item.position;
                                    dropOrder = dropParent == activeViewHolder.node.parent && draggedNode.item.position >= targetPosition ? draggedNode.item.position : draggedNode.item.position + 1;
                                    dropIndent = draggedNode.depth;
                                }
                            } else if (viewHolderAbove.item.type == 1) {
                                CategoriesAdapter.SectionViewHolder draggedHolder = (CategoriesAdapter.SectionViewHolder) viewHolderAbove;
                                dropSectionId = draggedHolder.section.id;
                                dropParent = null;
                                dropOrder = 0;
                                dropIndent = 0;
                            }
                        }
                        // Unless the row above claimed the drop by overlap, the row below is
                        // checked as well and may replace the target set from above.
                        if (!aboveMatched && originalIndex < CategoriesFragment.this.adapter.getItemCount() - 1) {
                            decoratedView = layoutManager.findViewByPosition(originalIndex + 1);
                            if (decoratedView != null) {
                                decoratedView.getGlobalVisibleRect(neighborRect);
                                // The dragged bottom reaches at least a third into the row below.
                                if (holderRect.bottom >= neighborRect.top + neighborRect.height() / 3 &&
                                        (viewHolderAbove = (CategoriesAdapter.BaseViewHolder) decoratedView.getTag()) != null) {
                                    // The snapshot from drag start holds the original order;
                                    // scanning back from the row below finds the nearest earlier
                                    // row at its depth or shallower.
                                    int displayedIndex = snapshotItems != null ? snapshotItems.indexOf(viewHolderAbove.item) : -1;
                                    Branch previousItemInPosition = null;
                                    if (displayedIndex != -1) {
                                        for (int index = displayedIndex - 1; index >= 0; index--) {
                                            Branch item = snapshotItems.get(index);
                                            if (item != null && item.depth <= viewHolderAbove.item.depth) {
                                                previousItemInPosition = item;
                                                break;
                                            }
                                        }
                                    }
                                    if (previousItemInPosition != null) {
                                        // A shallower predecessor means the row below is the first
                                        // under its parent, so a category there gives up its own
                                        // place: its parent, position and depth.
                                        if (previousItemInPosition.depth != viewHolderAbove.item.depth) {
                                            if (viewHolderAbove.item.type == 0) {
                                                Group dragNode = (Group) viewHolderAbove.item;
                                                dropSectionId = dragNode.item.sortKey;
                                                dropParent = dragNode.parent;
                                                dropOrder = dragNode.item.position;
                                                dropIndent = dragNode.depth;
                                            }
                                        } else if (previousItemInPosition.type == 0) {
                                            Group previousNode = (Group) previousItemInPosition;
                                            dropSectionId = previousNode.item.sortKey;
                                            dropParent = previousNode.parent;
                                            dropOrder = dropParent == activeViewHolder.node.parent && previousNode.item.position >= activeViewHolder.node.item.position ? previousNode.item.position : previousNode.item.position + 1;
                                            dropIndent = previousNode.depth;
                                        } else if (previousItemInPosition.type == 1) {
                                            Leaf previousNode = (Leaf) previousItemInPosition;
                                            dropSectionId = previousNode.id;
                                            dropParent = null;
                                            dropOrder = 0;
                                            dropIndent = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Re-indents the dragged row only when the target depth changed.
                if (dropIndent != lastIndex) {
                    activeViewHolder.applyIndent(dropIndent);
                }
            }
            // The base class still applies the dX and dY translation for both drag and swipe.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
