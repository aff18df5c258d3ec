/*
 * Edits the recurrence settings of one item in a form and returns the edited values to the calling
 * screen as a bundle in the result intent. All form state lives in one IterationState that keeps
 * each value twice: once as loaded and once as edited. That state arrives through createIntent's
 * extra or is restored from the saved instance state, and every view is drawn from it. Each user
 * action changes one field, makes the two menu refresh calls and then redraws only the views it
 * touches, while refresh rebuilds the whole form. Leaving goes through finishWithResult: the save
 * paths pass 1, the discard paths 2 and the delete confirmation 3.
 */
package soltalio.organizer.activity.iteration;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.base.BaseActivity;

import soltalio.organizer.R;
import soltalio.organizer.activity.delays.DelaysActivity;
import soltalio.organizer.activity.task.TaskTypeAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.time.Clock;
import app.util2.DateUtils;

import dialog.DialogHelper;

import app.log.ErrorLogger;

import app.data.model.ItemView;

import app.observer.SimpleTextWatcher;

import picker.TimeDialog;

import app.util.DisplayUtils;
import app.util.RecurrenceUtil;

import app.util2.DatePickers;
import app.util2.EditTexts;
import app.util2.HandlerUtils;
import app.util2.IntegerUtils;
import app.util2.ContextUtils;
import app.util2.StringFormat;
import app.util2.StringUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IterationActivity 
	extends BaseActivity
	implements
		View.OnClickListener,
		AdapterView.OnItemSelectedListener
{
	/**
	 * Packs the item, its list position and today's date into an IterationState and stores that
	 * state's bundle under extra "a". onCreate reads the extra back when there is no saved
	 * instance state. A null iteration yields a new item whose start day is today.
	 */
	public static Intent createIntent( Context context,
		ItemView iteration,
		int position,
		Clock clock )
	{
		Intent i = new Intent( context, IterationActivity.class );
		i.putExtra( "a",
			new IterationState( iteration,
				position,
				clock.today() )
				.toBundle() );
		return i;
	}
	
	/**
	 * Internal state for this activity.
	 */
	public static class IterationState
	{
		/**
		 * Holds every editable value twice: each original* field keeps the value as loaded, and
		 * its plain partner keeps the current edit. hasChanges compares the pairs and
		 * revertChanges copies the originals back. isNew, iterationId and position are final and
		 * never change after construction.
		 */
		final public boolean isNew;
	
		final public long iterationId;
		
		final public int position;
		
		public int originalType;
		
		public int type;
		
		/**
		 * The initial 1 here and on startDay is replaced by every constructor, so it is never seen
		 * by the form.
		 */
		public int originalStartDay = 1;
		
		public int startDay = 1;
	
		/**
		 * finishDate and time are nullable. A null finish date means no last day and is shown as
		 * "-". A null time means the item spans the whole day and is shown with the whole-day
		 * text.
		 */
		public Integer originalFinishDate;
		
		public Integer finishDate;
		
		public Integer originalTime;
		
		public Integer time;
		
		public boolean originalLocked;
		
		public boolean locked;
		
		public boolean originalNotify;
	
		public boolean notify;
	
		public String originalDelays;
		
		public String delays;
		
		/**
		 * weekDays, monthDays and months are bit masks. The values 127, Integer.MAX_VALUE and 4095
		 * are what the three "all" checkboxes write and test for.
		 */
		public int originalWeekDays;
		
		public int weekDays; 
		
		public int originalMonthDays;
		
		public int monthDays;
		
		public int originalMonths;
		
		public int months;
		
		/**
		 * period is only shown for type 4, the "periodically" spinner entry. The text watcher
		 * never stores a value below 1.
		 */
		public int originalPeriod = 1;
		
		public int period = 1;
		
		/**
		 * For an existing item, copies each getter into both the original and the current field,
		 * so the new state shows no changes. For null, marks the state as new with id 0 and a
		 * start day of today. Every other field then keeps its declared or Java default: type 0,
		 * period 1, empty masks, no finish date and no time.
		 */
		public IterationState( ItemView iteration,
			int position,
			int today )
		{
			if ( iteration != null )
			{
				isNew = false;
				iterationId = iteration.getId();
				originalType = iteration.getType();
				type = iteration.getType();
				originalStartDay = iteration.getStartDay();
				startDay = iteration.getStartDay();
				originalFinishDate = iteration.getFinishDay();
				finishDate = iteration.getFinishDay();
				originalTime = iteration.getTime();
				time = iteration.getTime();
				originalLocked = iteration.isLocked();
				locked = iteration.isLocked();
				originalNotify = iteration.isNotify();
				notify = iteration.isNotify();
				originalDelays = iteration.getDelays();
				delays = iteration.getDelays();
				originalWeekDays = iteration.getWeekDays();
				weekDays = iteration.getWeekDays();
				originalMonthDays = iteration.getMonthDays();
				monthDays = iteration.getMonthDays();
				originalMonths = iteration.getMonths();
				months = iteration.getMonths();
				originalPeriod = iteration.getPeriod();
				period = iteration.getPeriod();
			}
			else
			{
				isNew = true;
				iterationId = 0;
				originalStartDay = today;
				startDay = today;
			}

			this.position = position;
		}
		
		/**
		 * Reads the keys that toBundle writes. The four nullable Integer fields come back as null
		 * when their key is absent, which is how toBundle encodes null. Any other missing key
		 * reads as false or 0 under Bundle's defaults.
		 */
		public IterationState( Bundle savedState  )
		{
			isNew = savedState.getBoolean( "a" );
			iterationId = savedState.getLong( "b" );
			position = savedState.getInt( "c" );
			originalType = savedState.getInt( "d" );
			type = savedState.getInt( "e" );
			originalStartDay = savedState.getInt( "f" );
			startDay = savedState.getInt( "g" );
			originalFinishDate = savedState.containsKey( "h" ) 
				? savedState.getInt( "h" ) : null;
			finishDate = savedState.containsKey( "i" )
				? savedState.getInt( "i" ) : null;
			originalTime = savedState.containsKey( "j" )
				? savedState.getInt( "j" ) : null;
			time = savedState.containsKey( "k" )
				? savedState.getInt( "k" ) : null;
			originalLocked = savedState.getBoolean( "l" );
			locked = savedState.getBoolean( "m" );
			originalNotify = savedState.getBoolean( "n" );
			notify = savedState.getBoolean( "o" );
			originalDelays = savedState.getString( "p" );
			delays = savedState.getString( "r" );
			originalWeekDays = savedState.getInt( "s" );
			weekDays = savedState.getInt( "t" );
			originalMonthDays = savedState.getInt( "u" );
			monthDays = savedState.getInt( "v" );
			originalMonths = savedState.getInt( "w" );
			months = savedState.getInt( "x" );
			originalPeriod = savedState.getInt( "y" );
			period = savedState.getInt( "z" );
		}
		
		/**
		 * Writes one key per field, using the letters a to z without q, in the format the Bundle
		 * constructor reads. The same format serves the launch extra, the saved instance state and
		 * the result intent. Null Integer fields are left out because putInt cannot hold null.
		 */
		public Bundle toBundle()
		{
			Bundle saveState = new Bundle();
			saveState.putBoolean( "a", isNew );
			saveState.putLong( "b", iterationId );
			saveState.putInt( "c", position );
			saveState.putInt( "d", originalType );
			saveState.putInt( "e", type );
			saveState.putInt( "f", originalStartDay );
			saveState.putInt( "g", startDay );
			if ( originalFinishDate != null )
				saveState.putInt( "h", originalFinishDate );
			if ( finishDate != null )
				saveState.putInt( "i", finishDate );
			if ( originalTime != null )
				saveState.putInt( "j", originalTime );
			if ( time != null )
				saveState.putInt( "k", time );
			saveState.putBoolean( "l", originalLocked );
			saveState.putBoolean( "m", locked );
			saveState.putBoolean( "n", originalNotify );
			saveState.putBoolean( "o", notify );
			saveState.putString( "p", originalDelays );
			saveState.putString( "r", delays );
			saveState.putInt( "s", originalWeekDays );
			saveState.putInt( "t", weekDays );
			saveState.putInt( "u", originalMonthDays );
			saveState.putInt( "v", monthDays );
			saveState.putInt( "w", originalMonths );
			saveState.putInt( "x", months );
			saveState.putInt( "y", originalPeriod );
			saveState.putInt( "z", period );
			return saveState;
		}

		/**
		 * isNew alone makes this true, so a new item always counts as changed. Its title therefore
		 * gets the asterisk and confirmExit asks before leaving. All eleven editable pairs take
		 * part in the check, so any one edit is enough.
		 */
		public boolean hasChanges()
		{
			return isNew
				|| type != originalType
				|| startDay != originalStartDay
				|| !IntegerUtils.integersEqual( finishDate, originalFinishDate )
				|| !IntegerUtils.integersEqual( time, originalTime )
				|| locked != originalLocked 
				|| notify != originalNotify
				|| !StringUtils.equalStrings( delays, originalDelays )
				|| weekDays != originalWeekDays
				|| monthDays != originalMonthDays
				|| months != originalMonths
				|| period != originalPeriod;
		}
		
		/**
		 * Restores only the editable fields; isNew, iterationId and position stay as they are.
		 * Reverting a new item therefore still leaves hasChanges true.
		 */
		public void revertChanges()
		{
			type = originalType;
			startDay = originalStartDay;
			finishDate = originalFinishDate;
			time = originalTime;
			locked = originalLocked;
			notify = originalNotify;
			delays = originalDelays;
			weekDays = originalWeekDays;
			monthDays = originalMonthDays;
			months = originalMonths;
			period = originalPeriod;
		}
	}

	/**
	 * The form's only model. Views are redrawn from it and mostly not read back. The exceptions
	 * are the period text watcher and the checkboxes, whose checked state is read at click time.
	 */
	IterationState iterationState;
	
	Spinner typeSpinner;
	
	Button timeButton;
	
	ImageButton lockDateButton;
	
	LinearLayout notificationContainer;
	
	ImageButton notificationButton;
	
	TextView notificationDelaysText;
	
	ImageButton notificationMoreButton;
	
	TextView startText;
	
	Button startDayButton;
	
	LinearLayout finishContainer;
	
	Button finishDayButton;
	
	ImageButton finishActionButton;
	
	CardView weekDaysContainer;

	Button weekDaysContainerButton;
	
	CheckBox weekDaysCheckBox;
	
	LinearLayout weekDaysButtonsContainer;
	
	/**
	 * Index i is the i-th button counted from the user's first day of week, not a fixed weekday.
	 * The label, background and click code all map it to a weekday with the same formula.
	 */
	Button[] weekDayButtons;
	
	CardView monthDaysContainer;

	Button monthDaysContainerButton;
	
	CheckBox monthDaysCheckBox;
	
	LinearLayout monthDaysButtonsContainer1;
	
	LinearLayout monthDaysButtonsContainer2;
	
	LinearLayout monthDaysButtonsContainer3;
	
	LinearLayout monthDaysButtonsContainer4;
	
	LinearLayout monthDaysButtonsContainer5;
	
	/**
	 * Index i stands for day i + 1 of the month. updateMonthDayButtons tests bit 1 << i for it.
	 */
	Button[] monthDayButtons;
	
	CardView monthsContainer;

	Button monthsContainerButton;
	
	CheckBox monthsCheckBox;
	
	LinearLayout monthsButtonsContainer1;
	
	LinearLayout monthsButtonsContainer2;
	
	/**
	 * Index i is month i counted from 0. Both the labels and the bit test 1 << i use that index.
	 */
	Button[] monthButtons;
	
	CardView periodContainer;
	
	AppCompatEditText periodEditText;
	
	/**
	 * Raised by updatePeriodText while it writes the field. The text watcher then ignores that
	 * programmatic change and reacts only to typing.
	 */
	boolean periodUpdating;
	
	Space bottomSpace;
	
	FloatingActionButton saveAndBackButton;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_iteration );
		
		// Prefers the bundle stored under "iaa" by onSaveInstanceState. If that key is absent, the
		// whole saved state is parsed as if it were the state bundle itself.
		if ( savedInstanceState != null )
		{
			Bundle savedState = savedInstanceState.getBundle( "iaa" );
			iterationState = new IterationState(
				savedState != null ? savedState : savedInstanceState );
		}
		else
		{
			// On a first start, reads the extra that createIntent wrote. If the intent carries no
			// such extra, a new item starting today is edited instead.
			Bundle arguments = getIntent().getBundleExtra( "a" );
			if ( arguments != null )
			{
				iterationState = new IterationState( arguments );
			}
			else
			{
				iterationState = new IterationState( null,
					0,
					clock.today() );
			}
		}
		
		typeSpinner = (Spinner)findViewById( R.id.ai_type_spinner );
		
		timeButton = (Button)findViewById( R.id.ai_time_button );
		
		lockDateButton = (ImageButton)findViewById( R.id.ai_lock_date_button );
		
		notificationContainer = (LinearLayout)findViewById( R.id.ai_notification_container );
		// Only the two notification buttons get this activity as their click listener, and onClick
		// tells them apart by identity. typeSpinner gets its listener later, in setupTypeSpinner.
		notificationButton = (ImageButton)notificationContainer.findViewById( R.id.ai_notification_button );
		notificationButton.setOnClickListener( this );
		notificationDelaysText = (TextView)notificationContainer.findViewById( R.id.ai_notification_delays_text_view );
		notificationMoreButton = (ImageButton)notificationContainer.findViewById( R.id.ai_notification_more_button );
		notificationMoreButton.setOnClickListener( this );
		
		startText = (TextView)findViewById( R.id.ai_start_text_view );
		startDayButton = (Button)findViewById( R.id.ai_start_day_button );
		
		finishContainer = (LinearLayout)findViewById( R.id.ai_finish_container );
		finishDayButton = (Button)finishContainer.findViewById( R.id.ai_finish_day_button );
		finishActionButton = (ImageButton)finishContainer.findViewById( R.id.ai_finish_action_button );
		
		weekDaysContainer = (CardView)findViewById( R.id.ai_week_days_container );
		weekDaysContainerButton = (Button)findViewById( R.id.ai_week_days_container_button );
		weekDaysCheckBox = (CheckBox)findViewById( R.id.ai_week_days_check_box );
		weekDaysButtonsContainer = (LinearLayout)findViewById( R.id.ai_week_days_buttons_container );
		weekDayButtons = new Button[] {
			(Button)findViewById( R.id.ai_week_day_0_button ),
			(Button)findViewById( R.id.ai_week_day_1_button ),
			(Button)findViewById( R.id.ai_week_day_2_button ),
			(Button)findViewById( R.id.ai_week_day_3_button ),
			(Button)findViewById( R.id.ai_week_day_4_button ),
			(Button)findViewById( R.id.ai_week_day_5_button ),
			(Button)findViewById( R.id.ai_week_day_6_button ) 
		};
		
		monthDaysContainer = (CardView)findViewById( R.id.ai_month_days_container );
		monthDaysContainerButton = (Button)findViewById( R.id.ai_month_days_container_button );
		monthDaysCheckBox = (CheckBox)findViewById( R.id.ai_month_days_check_box );
		monthDaysButtonsContainer1 = (LinearLayout)findViewById( R.id.ai_month_days_buttons_container_1 );
		monthDaysButtonsContainer2 = (LinearLayout)findViewById( R.id.ai_month_days_buttons_container_2 );
		monthDaysButtonsContainer3 = (LinearLayout)findViewById( R.id.ai_month_days_buttons_container_3 );
		monthDaysButtonsContainer4 = (LinearLayout)findViewById( R.id.ai_month_days_buttons_container_4 );
		monthDaysButtonsContainer5 = (LinearLayout)findViewById( R.id.ai_month_days_buttons_container_5 );
		monthDayButtons = new Button[] {
			(Button)findViewById( R.id.ai_month_day_0_button ),
			(Button)findViewById( R.id.ai_month_day_1_button ),
			(Button)findViewById( R.id.ai_month_day_2_button ),
			(Button)findViewById( R.id.ai_month_day_3_button ),
			(Button)findViewById( R.id.ai_month_day_4_button ),
			(Button)findViewById( R.id.ai_month_day_5_button ),
			(Button)findViewById( R.id.ai_month_day_6_button ),
			(Button)findViewById( R.id.ai_month_day_7_button ),
			(Button)findViewById( R.id.ai_month_day_8_button ),
			(Button)findViewById( R.id.ai_month_day_9_button ),
			(Button)findViewById( R.id.ai_month_day_10_button ),
			(Button)findViewById( R.id.ai_month_day_11_button ),
			(Button)findViewById( R.id.ai_month_day_12_button ),
			(Button)findViewById( R.id.ai_month_day_13_button ),
			(Button)findViewById( R.id.ai_month_day_14_button ),
			(Button)findViewById( R.id.ai_month_day_15_button ),
			(Button)findViewById( R.id.ai_month_day_16_button ), 
			(Button)findViewById( R.id.ai_month_day_17_button ), 
			(Button)findViewById( R.id.ai_month_day_18_button ), 
			(Button)findViewById( R.id.ai_month_day_19_button ), 
			(Button)findViewById( R.id.ai_month_day_20_button ), 
			(Button)findViewById( R.id.ai_month_day_21_button ), 
			(Button)findViewById( R.id.ai_month_day_22_button ), 
			(Button)findViewById( R.id.ai_month_day_23_button ), 
			(Button)findViewById( R.id.ai_month_day_24_button ), 
			(Button)findViewById( R.id.ai_month_day_25_button ), 
			(Button)findViewById( R.id.ai_month_day_26_button ), 
			(Button)findViewById( R.id.ai_month_day_27_button ), 
			(Button)findViewById( R.id.ai_month_day_28_button ), 
			(Button)findViewById( R.id.ai_month_day_29_button ), 
			(Button)findViewById( R.id.ai_month_day_30_button ),
		};
		
		monthsContainer = (CardView)findViewById( R.id.ai_months_container );
		monthsContainerButton = (Button)findViewById( R.id.ai_months_container_button );
		monthsCheckBox = (CheckBox)findViewById( R.id.ai_months_check_box );
		monthsButtonsContainer1 = (LinearLayout)findViewById( R.id.ai_months_buttons_container_1 );
		monthsButtonsContainer2 = (LinearLayout)findViewById( R.id.ai_months_buttons_container_2 );
	
		monthButtons = new Button[] {
			(Button)findViewById( R.id.ai_month_0_button ),
			(Button)findViewById( R.id.ai_month_1_button ),
			(Button)findViewById( R.id.ai_month_2_button ),
			(Button)findViewById( R.id.ai_month_3_button ),
			(Button)findViewById( R.id.ai_month_4_button ),
			(Button)findViewById( R.id.ai_month_5_button ),
			(Button)findViewById( R.id.ai_month_6_button ),
			(Button)findViewById( R.id.ai_month_7_button ),
			(Button)findViewById( R.id.ai_month_8_button ),
			(Button)findViewById( R.id.ai_month_9_button ),
			(Button)findViewById( R.id.ai_month_10_button ),
			(Button)findViewById( R.id.ai_month_11_button )
		};

		periodContainer = (CardView)findViewById( R.id.ai_period_container );
		periodEditText = (AppCompatEditText)findViewById( R.id.ai_period_edit_text );
		periodEditText.setOnFocusChangeListener(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if ( !hasFocus )
					{
						String editTextString = periodEditText.getText().toString();

						int value = 0;
						if ( editTextString != null && editTextString.length() > 0 )
						{
							value = Integer.parseInt( editTextString );
						}
					}
				}
			} );
		periodEditText.addTextChangedListener(
			new SimpleTextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					// Parses the text on each edit; an empty field gives 0. Any value below 1 is
					// stored as 1 while the field shows a hint. Clearing the field or typing "0"
					// therefore stores period 1 but leaves the typed text and the error visible.
					if ( !periodUpdating )
					{
						String editTextString = periodEditText.getText().toString();

						int value = 0;
						if ( editTextString != null && editTextString.length() > 0 )
						{
							value = Integer.parseInt( editTextString );
						}
						
						if ( value < 1 )
						{
							value = 1;
							periodEditText.setError( "1, 2, 3..." );
						}
						else
						{
							periodEditText.setError( null );
						}
						
						iterationState.period = value;
					}
				}
			} );
		
		bottomSpace = (Space)findViewById( R.id.aa_bottom_space );
		ViewGroup.LayoutParams layoutParams = bottomSpace.getLayoutParams();
		// The bottom spacer is 2 dp with auto save, where the save button is hidden, and 60 dp
		// otherwise, scaled by display density. At a density of 2 that gives 4 or 120 pixels.
		layoutParams.height = (int)( ( settings.isAutoSaveEnabled() ? 2 : 60 ) * ContextUtils.getDensity( this ) );
		bottomSpace.setLayoutParams( layoutParams );
		
		saveAndBackButton = (FloatingActionButton)findViewById( R.id.ai_save_and_back_button );
		saveAndBackButton.setVisibility( settings.isAutoSaveEnabled() ? View.GONE : View.VISIBLE );
		
		// Week day and month labels depend on settings and locale. They are set once here and are
		// not redrawn by refresh.
		updateWeekDayLabels();
		
		updateMonthButtonLabels();
	}
	
	@Override
	protected void updateTitle()
	{
		// Appends "*" to the title whenever hasChanges is true, which includes every new item.
		super.updateTitle();
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			boolean hasUnsavedChanges = iterationState.hasChanges();
			
			actionBar.setTitle(
				StringFormat.format( "%s%s",
					getString( R.string.title_iteration ),
					( hasUnsavedChanges ? "*" : "" ) ) ); 
		}
	}
	
	@Override
	protected int getMenuStateId()
	{
		// Returns 1 for a new item, 2 for an existing item with edits and 0 for one without.
		// getMenuFlagsId uses 1, 3 and 2 for the same three cases.
		return iterationState.isNew
			? 1
			: ( iterationState.hasChanges()
				? 2
				: 0 );
	}
	
	@Override
	protected int getMenuFlagsId()
	{
		return iterationState.isNew
			? 1
			: ( iterationState.hasChanges()
				? 3
				: 2 );
	}

	@Override
	protected int getScreenName()
	{
		return 21;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.menu_activity_iteration, menu );
		
		MenuItem undoChangesMenuItem = menu.findItem( R.id.mai_item_undo_changes );
		// Undo is enabled only for an existing item with edits, since revertChanges cannot make a
		// new item unchanged.
		undoChangesMenuItem.setEnabled( !iterationState.isNew && iterationState.hasChanges() );
		
		setMenuState( getMenuStateId() );
		
		return true;
	}

	@Override
	protected void onStart()
	{
		// refresh runs in both onStart and onResume, so a normal start rebuilds the whole form
		// twice.
		super.onStart();
		
		refresh();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		refresh();
	}
	
	void hidePeriodKeyboard()
	{
		// Acts only while the period field has focus; otherwise there is no keyboard of its own to
		// close.
		if ( periodEditText != null && periodEditText.isFocused() )
		{
			EditTexts.hideKeyboard( periodEditText );
		}
	}
	
	void confirmExit()
	{
		// Without edits there is nothing to confirm, so the screen closes with the discard result
		// 2.
		if ( iterationState.hasChanges() )
		{
			showApplyChangesDialog();
		}
		else
		{
			finishWithResult( 2 );
		}
	}
	
	void finishWithResult( int result )
	{
		// Results 1 and 3 both return the current state bundle under extra "a", with the result
		// value as the code. Result 2 returns no data. Any other value sets no result, and every
		// value still finishes the screen.
		switch( result )
		{
			case 1:
			{
				Intent i = new Intent();
				i.putExtra( "a", 
					iterationState.toBundle() );
				setResult( result, i );
			}
			break;
			
			case 3:
			{
				Intent i = new Intent();
				i.putExtra( "a", 
					iterationState.toBundle() );
				setResult( result, i );
			}
			break;
			
			case 2:
			{
				setResult( 2 );
			}
			break;
		}
		finishWithTransition( true );
	}
	
	@Override
	public void onBackPressed()
	{
		// With auto save, back always saves with result 1 and never asks. Otherwise confirmExit
		// asks only when there are edits. The home button below follows the same rule.
		if ( settings.isAutoSaveEnabled() )
		{
			finishWithResult( 1 );
		}
		else
		{
			confirmExit();
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case android.R.id.home:
			{
				ErrorLogger.logEvent( 70 );
				
				if ( settings.isAutoSaveEnabled() )
				{
					finishWithResult( 1 );
				}
				else
				{
					confirmExit();
				}
				return true;
			}

			case R.id.mai_item_delete:
			{
				ErrorLogger.logEvent( 71 );
				
				showDeleteDialog();
				return true;
			}
			
			case R.id.mai_item_undo_changes:
			{
				ErrorLogger.logEvent( 199 );
				
				// Reverting can touch every field at once, so the whole form is rebuilt rather
				// than single sections.
				iterationState.revertChanges();
				refresh();
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	public void onSaveInstanceState( Bundle saveInstanceState )
	{
		super.onSaveInstanceState( saveInstanceState );
		
		saveInstanceState.putBundle( "iaa", iterationState.toBundle() );
	}

	@Override
	protected void onActivityResult( int requestCode,
		int resultCode,
		Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// Request code 1 is the one openDelays uses. A cancelled return, or one without data,
		// leaves the state untouched.
		if ( requestCode == 1
			&& resultCode == RESULT_OK )
		{
			if ( data != null )
			{
				// A returned string replaces delays, with "0" mapped to null. A result without the
				// string turns the notification off and clears its delays.
				String requestResultCode = data.getStringExtra( "a" );
				if ( requestResultCode != null )
				{
					iterationState.delays =
						"0".equals( requestResultCode )
							? null : requestResultCode;
				}
				else
				{
					iterationState.notify = false;
					iterationState.delays = null;
				}
				
				// These are the same two menu calls that every edit handler makes after changing
				// the state, before redrawing its own views.
				refreshMenuFlagsIfChanged();
				refreshMenuIfChanged();

				updateNotificationSection();
			}
		}
	}

	@Override
	public void onClick( View view )
	{
		if ( view == notificationButton )
		{
			toggleNotification();
		}
		else
		if ( view == notificationMoreButton )
		{
			openDelays();
		}
	}

	public void onTimeButtonClick( View view )
	{
		ErrorLogger.logEvent( 92 );
		
		// With no time set, the picker opens at the current time clamped between the whole-day
		// start and end settings. The state itself stays null until a time is picked.
		Integer timeOfDay = iterationState.time;
		
		if ( timeOfDay == null )
		{
			timeOfDay = Integer.valueOf(
				DisplayUtils.clampTimeOfDay( clock.getCurrentTime(),
					settings.getWholeDayStart(), settings.getWholeDayEnd() ) );
		}

		int timeOfDayHour = DateUtils.getHour( timeOfDay );
		int timeOfDayMinute = DateUtils.getMinute( timeOfDay );
		
		TimeDialog timePickerDialog = new TimeDialog( this,
			new TimePickerDialog.OnTimeSetListener()
			{
				@Override
				public void onTimeSet( TimePicker view, int hour, int minute )
				{
					// Stores the picked hour and minute with zero seconds.
					iterationState.time = Integer.valueOf(
						DateUtils.toTime( hour, minute, 0 ) );

					refreshMenuFlagsIfChanged();
					refreshMenuIfChanged();
					
					updateTimeText();
				}
			}, timeOfDayHour, timeOfDayMinute, DateFormat.is24HourFormat( this ) );
		
		// The clear button is offered only when a time exists. It sets time back to null, which
		// updateTimeText shows as the whole-day text.
		if ( iterationState.time != null )
		{
			timePickerDialog.setButton( DialogInterface.BUTTON_NEUTRAL,
				getString( R.string.action_clear ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					iterationState.time = null;

					refreshMenuFlagsIfChanged();
					refreshMenuIfChanged();
					
					updateTimeText();
				}
			} );
		}
		
		timePickerDialog.setCanceledOnTouchOutside( true );
		timePickerDialog.setCancelable( true );
		timePickerDialog.show();
	}
	
	public void onSaveAndBackButtonClick( View view )
	{
		ErrorLogger.logEvent( 76 );
		
		finishWithResult( 1 );
	}
	
	public void onPinDateButtonClick( View view )
	{
		ErrorLogger.logEvent( 255 );
		
		// Flips the lock flag and redraws only its icon.
		iterationState.locked = !iterationState.locked;

		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();
		
		updatePinIcon();
	}
	
	@Override
	public void onItemSelected( AdapterView parent, View view, int position, long id )
	{
		// Spinner positions are the type values themselves, in the label order built by
		// setupTypeSpinner.
		if ( parent == typeSpinner )
		{
			setType( position );
		}
	}
	
	@Override
	public void onNothingSelected( AdapterView parent )
	{
	}
	
	void updateMonthButtonLabels()
	{
		for ( int i = 0; i < monthButtons.length; ++i )
		{
			// Builds the first day of month i in a fixed year only to get that month's short name
			// from dateFormats. i runs from 0 to 11, the same index the month buttons use for
			// their bits.
			int date =
				DateUtils.toDate( 1970, i, 1 );
			monthButtons[ i ].setText( dateFormats.formatMonthShort( date ) );
		}
	}
	
	void updateWeekDayLabels()
	{
		int firstDay = settings.getFirstDayOfWeek();
		// getShortWeekdays is indexed by the Calendar weekday constants 1 to 7, with Sunday first
		// and index 0 unused. The computed weekday must therefore stay within 1 to 7.
		String[] weekDays = new DateFormatSymbols().getShortWeekdays();
		
		for ( int i = 0; i < weekDayButtons.length; ++i )
		{
			// Rotates from the first-day setting. With firstDay 2, i = 0 gives 2, and i = 6 gives
			// ((2 + 6 - 1) % 7) + 1 = 1, so the row runs Monday to Sunday.
			int weekday = ( ( firstDay + i - 1 ) % 7 ) + 1;
			weekDayButtons[ i ].setText(
				StringUtils.capitalize( weekDays[ weekday ] ) );
		}
	}
	
	
	void toggleNotification()
	{
		ErrorLogger.logEvent( 91 );
		
		iterationState.notify = !iterationState.notify;
		
		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();
		
		updateTimeText();
		updateNotificationSection();
		
		// The notifier's two dialogs run only when the notification is switched on, not when it is
		// switched off.
		if ( iterationState.notify )
		{
			notifier.showNotificationsDisabledDialog( this );
			notifier.showExactAlarmDialog( this );
		}
	}

	void openDelays()
	{
		ErrorLogger.logEvent( 90 );
		
		// Passes the current delays string. The answer comes back to onActivityResult under
		// request code 1.
		Intent i = DelaysActivity.createIntent( this,
			iterationState.delays );
		startActivityForResultWithTransition( i,
			1 );
	}
	
	public void onStartDayButtonClick( View view )
	{
		ErrorLogger.logEvent( 89 );

		// Splits the start day into year, month and day for the picker, and onDateSet joins the
		// picked parts back with DateUtils.toDate. The month therefore passes through unchanged in
		// the picker's own numbering.
		int startYear = DateUtils.getYear( iterationState.startDay );
		int startMonth = DateUtils.getMonth( iterationState.startDay );
		int startDay = DateUtils.getDay( iterationState.startDay );

		DatePickerDialog datePickerDialog = new DatePickerDialog( this,
			new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet( DatePicker view,
					int year,
					int month,
					int day )
				{
					iterationState.startDay = DateUtils.toDate( year, month, day );
					
					refreshMenuFlagsIfChanged();
					refreshMenuIfChanged();
					
					updateStartDayText();
					// The finish text is redrawn too, because its red colour depends on the start
					// day.
					updateFinishDayText();
				}
			}, startYear, startMonth, startDay );

		DatePickers.setFirstDayOfWeek( datePickerDialog,
			settings.getFirstDayOfWeek() );

		// For type 5, a single date, the start day is the date itself, so the "first day" title is
		// left off.
		if ( iterationState.type != 5 )
			datePickerDialog.setTitle( R.string.text_first_day );
		
		datePickerDialog.setCanceledOnTouchOutside( true );
		datePickerDialog.setCancelable( true );
		datePickerDialog.show();
	}

	public void onStartTodayButtonClick( View view )
	{
		ErrorLogger.logEvent( 88 );

		// Works like a date pick but uses today's date, and likewise redraws the finish text for
		// its colour.
		iterationState.startDay = clock.today();
		
		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();
		
		updateStartDayText();
		updateFinishDayText();
	}
	
	public void onFinishActionButtonClick( View view )
	{
		ErrorLogger.logEvent( 86 );

		// Clearing the finish date means the item has no last day. The clear button then hides
		// itself, since it only shows while a date is set.
		iterationState.finishDate = null;
		
		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();
		
		updateFinishDayText();
		updateFinishActionVisibility();
	}

	public void onFinishDayButtonClick( View view )
	{
		ErrorLogger.logEvent( 87 );

		Integer finishDay = iterationState.finishDate;
		
		// With no finish date, the picker opens at today or the start day, whichever is later.
		// Dates are compared as plain ints here, as they are in updateFinishDayText.
		if ( finishDay == null )
		{
			finishDay = Integer.valueOf(
				Math.max( clock.today(),
					iterationState.startDay ) );
		}
		
		int finishYear = DateUtils.getYear( finishDay );
		int finishMonth = DateUtils.getMonth( finishDay );
		int finishDayOfMonth = DateUtils.getDay( finishDay );
		
		DatePickerDialog datePickerDialog = new DatePickerDialog( this,
			new DatePickerDialog.OnDateSetListener()
			{
				@Override
				public void onDateSet( DatePicker view,
					int year,
					int month,
					int day )
				{
					iterationState.finishDate = Integer.valueOf(
						DateUtils.toDate( year, month, day ) );
					
					refreshMenuFlagsIfChanged();
					refreshMenuIfChanged();
					
					updateFinishDayText();
					updateFinishActionVisibility();
				}
			}, finishYear, finishMonth, finishDayOfMonth );

		DatePickers.setFirstDayOfWeek( datePickerDialog,
			settings.getFirstDayOfWeek() );

		datePickerDialog.setTitle( R.string.text_last_day );
		
		datePickerDialog.setCanceledOnTouchOutside( true );
		datePickerDialog.setCancelable( true );
		datePickerDialog.show();
	}
	
	public void onWeekDaysCheckBoxClick( View view )
	{
		if ( weekDaysCheckBox.isChecked() )
		{
			ErrorLogger.logEvent( 85, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 85, 1 );
		}
		
		// Checking the box selects every week day with 127, the value updateWeekDaysCheckBox tests
		// for; unchecking clears them all to 0. The whole section is then redrawn to match.
		iterationState.weekDays = weekDaysCheckBox.isChecked()
			? 127 : 0;

		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();
		
		updateWeekDaysSection();
	}

	public void onWeekDaysContainerButtonClick( View view )
	{
		// The toggle is posted through HandlerUtils rather than run inline. The month-day and
		// month sections do the same.
		HandlerUtils.postTinyDelayed( () -> toggleWeekDays() );
	}
	
	public void onWeekDayButtonClick( View view )
	{
		Button weekDayButton = (Button)view;
		
		// The button's index in weekDayButtons is its position from the first day of week. An
		// index of -1 means the view is not one of these buttons, and nothing happens.
		int weekDayPosition = Arrays.asList( weekDayButtons )
			.indexOf( weekDayButton );
		
		if ( weekDayPosition != -1 )
		{
			ErrorLogger.logEvent( 83, weekDayPosition );
			
			int weekFirstDay = settings.getFirstDayOfWeek();

			// Uses the same mapping as updateWeekDayLabels, so the toggled bit belongs to the
			// weekday shown on the button.
			int weekDay = ( ( weekFirstDay + weekDayPosition - 1 ) % 7 ) + 1;
			int weekDayBit = RecurrenceUtil.weekdayBit( weekDay );
			
			int drawableId;
			
			// Flips one bit and sets that button's background directly instead of redrawing every
			// button. The text and checkbox still follow, so picking the last missing day also
			// ticks the all-days checkbox.
			if ( ( iterationState.weekDays & weekDayBit ) != 0 )
			{
				iterationState.weekDays &= ~weekDayBit;
				drawableId =
					R.drawable.background_iteration;
			}
			else
			{
				iterationState.weekDays |= weekDayBit;
				drawableId =
					R.drawable.background_iteration_marked;
			}
			
			weekDayButton.setBackgroundResource( drawableId );

			refreshMenuFlagsIfChanged();
			refreshMenuIfChanged();

			updateWeekDaysText();
			updateWeekDaysCheckBox();
		}
	}

	void toggleWeekDays()
	{
		// Whether the section is expanded is read from the visibility of the buttons row itself,
		// so no separate field tracks it.
		boolean collapseWeekDays = weekDaysButtonsContainer.getVisibility() == View.VISIBLE;

		if ( collapseWeekDays )
		{
			ErrorLogger.logEvent( 84, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 84, 1 );
		}

		Drawable expandCollapseDrawable =
			ContextCompat.getDrawable( this,
				collapseWeekDays
					? R.drawable.ic_action_expand_task
					: R.drawable.ic_action_collapse_task );
		weekDaysContainerButton.setCompoundDrawablesWithIntrinsicBounds(
			expandCollapseDrawable, null, null, null );

		weekDaysCheckBox.setVisibility(
			collapseWeekDays ? View.GONE : View.VISIBLE );

		weekDaysButtonsContainer.setVisibility(
			collapseWeekDays ? View.GONE : View.VISIBLE );
	}

	public void onMonthDaysCheckBoxClick( View view )
	{
		if ( monthDaysCheckBox.isChecked() )
		{
			ErrorLogger.logEvent( 81, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 81, 1 );
		}
		
		// Integer.MAX_VALUE has the 31 low bits set, one per month-day button, and is the value
		// updateMonthDaysCheckBox tests for.
		iterationState.monthDays = monthDaysCheckBox.isChecked()
			? Integer.MAX_VALUE
			: 0;

		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();

		updateMonthDaysSection();
	}

	public void onMonthDaysContainerButtonClick( View view )
	{
		HandlerUtils.postTinyDelayed( () -> toggleMonthDays() );
	}
	
	public void onMonthDayButtonClick( View view )
	{
		Button monthDayButton = (Button)view;
		
		int monthDayPosition = Arrays.asList( monthDayButtons )
			.indexOf( monthDayButton );

		if ( monthDayPosition != -1 )
		{
			ErrorLogger.logEvent( 80, monthDayPosition );
			
			// Button positions start at 0 and days at 1, so the first button is day 1.
			int monthDay = monthDayPosition + 1;
			int monthDayBit = RecurrenceUtil.dayOfMonthBit( monthDay );
			
			int drawableId;
			
			if ( ( iterationState.monthDays & monthDayBit ) != 0 )
			{
				iterationState.monthDays &= ~monthDayBit;
				drawableId = R.drawable.background_iteration;
			}
			else
			{
				iterationState.monthDays |= monthDayBit;
				drawableId = R.drawable.background_iteration_marked;
			}
			
			monthDayButton.setBackgroundResource( drawableId );

			refreshMenuFlagsIfChanged();
			refreshMenuIfChanged();

			updateMonthDaysText();
			updateMonthDaysCheckBox();
		}
	}

	void toggleMonthDays()
	{
		// The first row's visibility stands for all five rows, since this method always sets them
		// together.
		boolean collapseMonthDays = monthDaysButtonsContainer1.getVisibility() == View.VISIBLE;

		if ( collapseMonthDays )
		{
			ErrorLogger.logEvent( 82, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 82, 1 );
		}

		Drawable expandCollapseDrawable =
			ContextCompat.getDrawable( this,
				collapseMonthDays
					? R.drawable.ic_action_expand_task
					: R.drawable.ic_action_collapse_task );
		monthDaysContainerButton.setCompoundDrawablesWithIntrinsicBounds(
			expandCollapseDrawable, null, null, null );

		monthDaysCheckBox.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );

		monthDaysButtonsContainer1.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );
		monthDaysButtonsContainer2.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );
		monthDaysButtonsContainer3.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );
		monthDaysButtonsContainer4.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );
		monthDaysButtonsContainer5.setVisibility(
			collapseMonthDays ? View.GONE : View.VISIBLE );
	}

	public void onMonthsCheckBoxClick( View view )
	{
		if ( monthsCheckBox.isChecked() )
		{
			ErrorLogger.logEvent( 78, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 78, 1 );
		}
		
		// 4095 sets the 12 low bits that updateMonthButtons tests with 1 << i, one per month
		// button.
		iterationState.months = monthsCheckBox.isChecked()
			? 4095
			: 0;

		refreshMenuFlagsIfChanged();
		refreshMenuIfChanged();

		updateMonthsSection();
	}

	public void onMonthsContainerButtonClick( View view )
	{
		HandlerUtils.postTinyDelayed( () -> toggleMonths() );
	}
	
	public void onMonthButtonClick( View view )
	{
		Button monthButton = (Button)view;

		int month = Arrays.asList( monthButtons )
			.indexOf( monthButton );
		
		if ( month != -1 )
		{
			ErrorLogger.logEvent( 77, month );
			
			// The month index, 0 to 11, goes to monthBit as it is.
			int monthBit = RecurrenceUtil.monthBit( month );
			
			int drawableId;
			
			if ( ( iterationState.months & monthBit ) != 0 )
			{
				iterationState.months &= ~monthBit;
				drawableId = R.drawable.background_iteration;
			}
			else
			{
				iterationState.months |= monthBit;
				drawableId = R.drawable.background_iteration_marked;
			}
			
			monthButton.setBackgroundResource( drawableId );
			
			refreshMenuFlagsIfChanged();
			refreshMenuIfChanged();
			
			updateMonthsText();
			updateMonthsCheckBox();
		}
	}

	void toggleMonths()
	{
		boolean collapseMonths = monthsButtonsContainer1.getVisibility() == View.VISIBLE;

		if ( collapseMonths )
		{
			ErrorLogger.logEvent( 79, 0 );
		}
		else
		{
			ErrorLogger.logEvent( 79, 1 );
		}

		Drawable expandCollapseDrawable =
			ContextCompat.getDrawable( this,
				collapseMonths
					? R.drawable.ic_action_expand_task
					: R.drawable.ic_action_collapse_task );
		monthsContainerButton.setCompoundDrawablesWithIntrinsicBounds(
			expandCollapseDrawable, null, null, null );

		monthsCheckBox.setVisibility(
			collapseMonths ? View.GONE : View.VISIBLE );

		monthsButtonsContainer1.setVisibility(
			collapseMonths ? View.GONE : View.VISIBLE );
		monthsButtonsContainer2.setVisibility(
			collapseMonths ? View.GONE : View.VISIBLE );
	}
	
	void setType( int type )
	{
		ErrorLogger.logEvent( 93, type );

		// Closes the period keyboard first, because the new type may hide the period section.
		hidePeriodKeyboard();

		iterationState.type = type;

		// a single date ends on its own start day
		if ( type == 5 )
			iterationState.finishDate = iterationState.startDay;

		// A type change can show or hide whole sections, so everything is rebuilt.
		// setupTypeSpinner detaches the spinner listener during that rebuild, so this method is
		// not called again from it.
		refresh();
	}

	void showApplyChangesDialog()
	{
		int messageId = R.string.alert_message_apply_changes_question;

		// Cancel has no listener and only closes the dialog, leaving the edits in place. No
		// discards the edits with result 2, and Apply saves them with result 1.
		AlertDialog alertDialog = DialogHelper.createDialog(
			51, this, messageId,
			R.string.action_cancel, null,
			R.string.action_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finishWithResult( 2 );
				}
			},
			R.string.action_apply, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finishWithResult( 1 );
				}
			} );
		alertDialog.show();
	}

	void showDeleteDialog()
	{
		int messageId = R.string.alert_message_delete_iteration_question;

		// Passes 0 and null where the apply dialog has its No button. Delete finishes with result
		// 3, so the caller gets the state bundle along with the delete result.
		AlertDialog alertDialog = DialogHelper.createDialog(
			52, this, messageId,
			R.string.action_cancel, null,
			0, null, R.string.action_delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finishWithResult( 3 );
				}
			} );
		alertDialog.setIcon(
			R.drawable.ic_delete_red );
		alertDialog.show();
	}
	
	void refresh()
	{
		refreshAll();
	}

	void refreshAll()
	{
		// Draws the title and menu first, then the type spinner, then each section. Each section
		// shows or hides itself by type before drawing its values.
		updateTitle();

		refreshOptionsMenu();
		
		setupTypeSpinner();
		
		updateTimeText();
		updatePinIcon();
		updateNotificationSection();
		updateStartTextVisibility();
		updateStartDayText();
		updateFinishSection();
		updateWeekDaysSection();
		updateMonthDaysSection();
		updateMonthsSection();
		updatePeriodSection();
	}
	
	void updateTimeText()
	{
		TextView timeTextView = timeButton;
		
		// A fixed date value is joined with the time only so that formatTime has a date-time to
		// format. A null time shows the whole-day text instead.
		timeTextView.setText(
			iterationState.time != null
				? dateFormats.formatTime(
					DateUtils.toDateTime(
						19700102,
						iterationState.time ),
					true, false )
				: getString( R.string.text_whole_day ) );
	}
	
	void updatePinIcon()
	{
		lockDateButton.setImageResource(
			iterationState.locked
				? R.drawable.ic_action_locked : R.drawable.ic_action_unlocked );
		// The unlocked icon is drawn at alpha 64 of 255 so it looks dimmed. The disabled
		// notification button uses the same pair of values.
		lockDateButton.setImageAlpha(
			iterationState.locked ? 255 : 64 );
	}

	void setupTypeSpinner()
	{
		// Positions 0 to 6 are the type values stored in the state: daily, weekly, monthly,
		// yearly, periodically, a single date and dates. The visibility tests in the update
		// methods rely on this order.
		ArrayList<String> labels = new ArrayList( 7 );
		labels.add( getString( R.string.text_daily ) );
		labels.add( getString( R.string.text_weekly ) );
		labels.add( getString( R.string.text_monthly ) );
		labels.add( getString( R.string.text_yearly ) );
		labels.add( getString( R.string.text_periodically ) );
		labels.add( getString( R.string.title_date ) );
		labels.add( getString( R.string.title_dates ) );

		TaskTypeAdapter adapter = new TaskTypeAdapter(
			this,
			labels
		);
		adapter.setSelectedPosition(
			iterationState.type );
		
		// The listener is removed while the adapter and selection are set. A programmatic
		// selection could otherwise call onItemSelected, then setType and refresh, and rebuild
		// this spinner again. setSelection with false skips the selection animation.
		typeSpinner.setOnItemSelectedListener( null );
		typeSpinner.setAdapter( adapter );
		typeSpinner.setSelection( iterationState.type, false );
		typeSpinner.setOnItemSelectedListener( this );
	}
	
	void updateNotificationSection()
	{
		// The whole notification row is hidden when notifications are off in settings, whatever
		// the item's notify flag says.
		if ( settings.isNotificationsEnabled() )
		{
			notificationContainer.setVisibility( View.VISIBLE );
			
			if ( iterationState.notify )
			{
				notificationButton.setImageResource(
					R.drawable.ic_action_notification_enabled );
				notificationButton.setImageAlpha( 255 );
				int[] delayValues =
					StringUtils.parseIntArray( iterationState.delays );
				// A count badge appears only for two or more delays. A single delay, or a null
				// parse result, shows no badge.
				if ( delayValues != null && delayValues.length > 1 )
				{
					notificationDelaysText.setVisibility( View.VISIBLE );
					notificationDelaysText.setText(
						String.valueOf( delayValues.length  ) );
				}
				else
				{
					notificationDelaysText.setVisibility( View.GONE );
				}
				notificationMoreButton.setVisibility( View.VISIBLE );
			}
			else
			{
				notificationButton.setImageResource(
					R.drawable.ic_action_notification_disabled );
				notificationButton.setImageAlpha( 64 );
				notificationDelaysText.setVisibility( View.GONE );
				notificationMoreButton.setVisibility( View.GONE );
			}
		}
		else
		{
			notificationContainer.setVisibility( View.GONE );
		}
	}
	
	void updateStartTextVisibility()
	{
		startText.setVisibility(
			iterationState.type != 5
				? View.VISIBLE
				: View.GONE );
	}
	
	void updateStartDayText()
	{
		// The day is joined with time 0 only so that formatDate has a date-time to format.
		startDayButton.setText( dateFormats.formatDate(
			DateUtils.toDateTime( iterationState.startDay, 0 ), true ) );
	}
	
	void updateFinishSection()
	{
		LinearLayout finishContainer = this.finishContainer;
		// Type 5 has no finish row, since setType makes its finish date equal to its start day.
		if ( iterationState.type != 5 )
		{
			finishContainer.setVisibility( View.VISIBLE );;
			updateFinishDayText();
			updateFinishActionVisibility();
		}
		else
		{
			finishContainer.setVisibility( View.GONE );
		}
	}
	
	void updateFinishDayText()
	{
		TextView finishDayTextView = finishDayButton;
		
		// A finish date earlier than the start day is kept, but drawn in red instead of gray.
		finishDayTextView.setTextColor( ContextCompat.getColor( this,
			iterationState.finishDate != null
			&& iterationState.finishDate < iterationState.startDay
				? R.color.red
				: R.color.gray_2 ) );
		finishDayTextView.setText(
			iterationState.finishDate != null
				? dateFormats.formatDate( DateUtils.toDateTime( iterationState.finishDate, 0 ), true )
				: "-" );
	}
	
	void updateFinishActionVisibility()
	{
		ImageButton finishActionButton = this.finishActionButton;
		finishActionButton.setVisibility( iterationState.finishDate != null 
				? View.VISIBLE : View.GONE );
	}
	
	void updateWeekDaysSection()
	{
		// Week days show for types 1 and 6, month days for 2, 3 and 6, months for 3 and 6, and the
		// period only for 4. Hidden sections keep their values in the state, and those values are
		// still returned on save.
		if ( iterationState.type == 1
			|| iterationState.type == 6 )
		{
			weekDaysContainer.setVisibility( View.VISIBLE );
			updateWeekDaysText();
			updateWeekDaysCheckBox();
			updateWeekDayButtons();
		}
		else
		{
			weekDaysContainer.setVisibility( View.GONE );
		}
	}
	
	void updateWeekDayButtons()
	{
		int firstDay = settings.getFirstDayOfWeek();

		for ( int i = 0; i < weekDayButtons.length; ++i )
		{
			// Uses the same first-day rotation as the labels, so each background and label refer
			// to the same weekday.
			int weekDay = ( ( firstDay + i - 1 ) % 7 ) + 1;

			weekDayButtons[ i ].setBackgroundResource(
				( iterationState.weekDays
					& RecurrenceUtil.weekdayBit( weekDay ) ) != 0
						? R.drawable.background_iteration_marked 
						: R.drawable.background_iteration );
		}
	}
	
	void updateWeekDaysCheckBox()
	{
		// Ticked only when the mask is exactly 127; any other mix of days leaves the box unticked.
		weekDaysCheckBox.setChecked( iterationState.weekDays == 127 );
	}

	void updateWeekDaysText()
	{
		// The summary text from RecurrenceUtil is passed through Html.fromHtml, so any markup in
		// it is rendered rather than shown literally.
		weekDaysContainerButton.setText(
			Html.fromHtml(
				StringFormat.format( "%s %s",
					getString( R.string.text_week_days_colon ),
					RecurrenceUtil.weekdayText( this,
						iterationState.weekDays, true, 0 ) ) ) );
	}
	
	void updateMonthDaysSection()
	{
		if ( iterationState.type == 2
			|| iterationState.type == 3
			|| iterationState.type == 6 )
		{
			monthDaysContainer.setVisibility( View.VISIBLE );
			updateMonthDaysText();
			updateMonthDaysCheckBox();
			updateMonthDayButtons();
		}
		else
		{
			monthDaysContainer.setVisibility( View.GONE );
		}
	}

	void updateMonthDayButtons()
	{
		for ( int i = 0; i < monthDayButtons.length; ++i )
		{
			// Tests bit 1 << i for day i + 1. onMonthDayButtonClick instead toggles the bit that
			// RecurrenceUtil.dayOfMonthBit returns for that day.
			monthDayButtons[ i ].setBackgroundResource(
				( iterationState.monthDays & ( 1 << i ) ) != 0
					? R.drawable.background_iteration_marked 
					: R.drawable.background_iteration );
		}
	}

	void updateMonthDaysCheckBox()
	{
		// Ticked only when all 31 low bits are set, exactly as the checkbox itself writes them.
		monthDaysCheckBox.setChecked( iterationState.monthDays == Integer.MAX_VALUE );
	}

	void updateMonthDaysText()
	{
		monthDaysContainerButton.setText(
			Html.fromHtml(
				StringFormat.format( "%s %s",
					getString( R.string.text_month_days_colon ),
					RecurrenceUtil.dayOfMonthText( this,
						iterationState.monthDays, true ) ) ) );
	}
	
	void updateMonthsSection()
	{
		if ( iterationState.type == 3
			|| iterationState.type == 6 )
		{
			monthsContainer.setVisibility( View.VISIBLE );
			updateMonthsText();
			updateMonthsCheckBox();
			updateMonthButtons();
		}
		else
		{
			monthsContainer.setVisibility( View.GONE );
		}
	}
	
	void updateMonthsText()
	{
		monthsContainerButton.setText(
			Html.fromHtml(
				StringFormat.format( "%s %s",
					getString( R.string.text_months_colon ),
					RecurrenceUtil.monthText( this, iterationState.months, true ) ) ) );
	}
	
	void updateMonthButtons()
	{
		for ( int i = 0; i < monthButtons.length; ++i )
		{
			monthButtons[ i ].setBackgroundResource(
				( iterationState.months & ( 1 << i ) ) != 0
					? R.drawable.background_iteration_marked 
					: R.drawable.background_iteration );
		}
	}
	
	void updateMonthsCheckBox()
	{
		// Ticked only when all 12 month bits are set.
		monthsCheckBox.setChecked( iterationState.months == 4095 );
	}
	
	void updatePeriodSection()
	{
		if ( iterationState.type == 4 )
		{
			periodContainer.setVisibility( View.VISIBLE );
			updatePeriodText();
		}
		else
		{
			periodContainer.setVisibility( View.GONE );
		}
	}
	
	void updatePeriodText()
	{
		// Raises the flag around setText so the watcher skips this write. It also clears any error
		// left from an earlier invalid entry, now that the field shows the stored period.
		periodUpdating = true;
		periodEditText.setText( StringFormat.format( "%d", iterationState.period ) );
		periodEditText.setError( null );
		periodUpdating = false;
	}
}
