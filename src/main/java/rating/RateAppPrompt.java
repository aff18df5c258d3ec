/*
 * Runs a day-counting state machine that decides when to ask the user for a star rating, a Google
 * Play rating or feedback. showRatePrompt reads the stored stage, day count and last counted day,
 * raises the count once per new day, and shows a dialog when the stage's threshold is met. Each
 * dialog's buttons then store a new stage with the count reset through setDisplayConfig, so the
 * user's choice sets the next wait. Every show method returns false at once when the activity is
 * not active, and callers then change nothing further.
 */
package rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

import app.settings.SettingsManager;

import app.log.ErrorLogger;

import app.util2.IntegerUtils;

import billing.BillingManager;

import dialog.DialogHelper;

import app.base.BaseActivity;

import app.time.Clock;

/**
 * A class responsible for displaying dialogs prompting the user to rate the app (Google Play)
 * or to write us.
 */
public abstract class RateAppPrompt {

	/**
	 * Depending on the stored prompt state and the number of days counted in it, shows a dialog
	 * prompting the user to rate the app (Google Play) or to write us.
	 * 
	 * @param context
	 *		the main activity
	 */
	public static void showRatePrompt(MainActivity context) {
		Context applicationContext = context.getApplicationContext();
		final SettingsManager settings = Organizer.getSettings(applicationContext);
		final Clock calendar = Organizer.getClock(applicationContext);
		BillingManager purchaseManager = Organizer.getBillingManager(applicationContext);
		final int currentDay = calendar.today();
		// The count is read before any update below, so each threshold check compares the value as
		// it stood on entry.
		Integer content = settings.getBatchLimit();
		int number = settings.getPriority();
		// Stage 0 starts counting at 1 for today and shows nothing.
		switch(settings.getSortMode()) {
		case 0:
			settings.setDisplayConfig(1, 1, currentDay);
			return;
		case 1:
			// The count rises at most once per day: a second call on the same day finds content
			// equal to currentDay and skips the update.
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(1, number + 1, currentDay);
			}
			// With a license, a count of 31 passes (31 < 31 is false); without one, it must reach
			// 63. Short-circuiting means showRateDialog runs only once the count check passes.
			if( (purchaseManager.hasAnyLicense() && number < 31)
				|| (!purchaseManager.hasAnyLicense() && number < 63)
				|| !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app, currentDay, false) ) {
				return;
			}
			break;
		case 2:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(2, number + 1, currentDay);
			}
			// If the dialog is not shown because the activity is inactive, the stage is kept and a
			// later call tries again.
			if( number < 8 || !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app, currentDay, false) ) {
				return;
			}
			break;
		case 4:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(4, number + 1, currentDay);
			}
			if( number < 8 || !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app, currentDay, false) ) {
				return;
			}
			break;
		case 5:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(5, number + 1, currentDay);
			}
			// getFrequency holds the star value saved by the rate dialog: ratings 0 to 3 wait 366
			// counted days before asking again, 4 waits 183, and 5 leads to the Google Play prompt
			// after 8.
			switch(settings.getFrequency()) {
			case 0:
			case 1:
			case 2:
			case 3:
				if(number < 366) {
					return;
				}
				if( !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app_again, currentDay, false) ) {
					return;
				}
				break;
			case 4:
				if(number < 183) {
					return;
				}
				if( !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app_again, currentDay, false) ) {
					return;
				}
				break;
			case 5:
				if(number < 8) {
					return;
				}
				if( !showGooglePlayDialog(context, settings, currentDay) ) {
					return;
				}
				// Stage 4 is stored as soon as the dialog shows, before any button is pressed; its
				// Later or Rate handler then replaces it with 7 or 8.
				settings.setDisplayConfig(4, 1, currentDay);
				return;
			default:
				return;
			}
			break;
		case 6:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(6, number + 1, currentDay);
			}
			// The write-us prompt repeats every 8 counted days; once shown, the count restarts
			// while the stage stays 6.
			if(number < 8 || !showWriteUsDialog(context, settings, currentDay, false)) {
				return;
			}
			settings.setDisplayConfig(6, 1, currentDay);
			return;
		case 7:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(7, number + 1, currentDay);
			}
			if(number < 8 || !showGooglePlayDialog(context, settings, currentDay)) {
				return;
			}
			settings.setDisplayConfig(7, 1, currentDay);
			return;
		case 8:
			if( !IntegerUtils.integersEqual(currentDay, content) ) {
				settings.setDisplayConfig(8, number + 1, currentDay);
			}
			// After 366 counted days a fresh star rating is requested, then stage 7 is stored
			// unless a button of that dialog changes it.
			if(number < 366 || !showRateDialog(context, settings, R.string.alert_message_thanks_and_rate_app_again, currentDay, false)) {
				return;
			}
			settings.setDisplayConfig(7, 1, currentDay);
			return;
		default:
			return;
		};
		// a rate dialog was shown
		settings.setDisplayConfig(2, 1, currentDay);
	}

	static boolean showGooglePlayDialog(final MainActivity activity, final SettingsManager settings, final int currentDay) {
		if( !activity.isActiveState() ) {
			return false;
		}
		// Later moves to stage 7; Rate moves to stage 8 only when openPlayStore reports success,
		// otherwise the stored stage stays.
		Dialog dialog = DialogHelper.createDialog(94, activity,
			R.string.alert_message_thanks_and_rate_app_on_google_play,
			R.string.action_later,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					settings.setDisplayConfig(7, 1, currentDay);
				}
			},
			0, null,
			R.string.action_rate,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( Organizer.openPlayStore(activity) ) {
						settings.setDisplayConfig(8, 1, currentDay);
					}
				}
			}
		);
		// Back and outside taps are disabled, so the prompt closes only through one of its
		// buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return true;
	}

	static boolean showWriteUsDialog(final BaseActivity activity, final SettingsManager settings, final int currentDay, final boolean explicit) {
		if( !activity.isActiveState() ) {
			return false;
		}
		// Cancel has no listener and leaves the stage as is; Later returns to stage 6, and Write
		// moves to stage 5 before starting feedback.
		Dialog dialog = DialogHelper.createDialog(93, activity,
			R.string.alert_message_write_us,
			R.string.action_cancel, null,
			R.string.action_later,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					settings.setDisplayConfig(6, 1, currentDay);
				}
			},
			R.string.action_write,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					settings.setDisplayConfig(5, 1, currentDay);
					Organizer.sendFeedback(activity);
				}
			}
		);
		// A prompt the user opened can be dismissed freely; an automatic one must be closed with a
		// button.
		dialog.setCancelable(explicit);
		dialog.setCanceledOnTouchOutside(explicit);
		dialog.show();
		return true;
	}

	/**
	 * Shows the dialog for rating the app with one to five stars.
	 * 
	 * @param messageId
	 *		the dialog message
	 * @param explicit
	 *		a flag indicating whether the dialog is initiated by the user or not
	 * @return
	 *		{@code true} - dialog was shown, {@code false} - otherwise.
	 */
	public static boolean showRateDialog(
			final BaseActivity activity,
			final SettingsManager settings,
			int messageId,
			final int currentDay,
			final boolean explicit) {
		if( !activity.isActiveState() ) {
			return false;
		}
		// Single-element arrays let the anonymous listeners share and change these values; the
		// rating starts at the last saved star value.
		final int[] rating = { settings.getFrequency() };
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate, null);
		TextView dText = view.findViewById(R.id.dr_text_view);
		dText.setText(messageId);
		final ImageView[] stars = new ImageView[] {
			view.findViewById(R.id.dr_image_view_1),
			view.findViewById(R.id.dr_image_view_2),
			view.findViewById(R.id.dr_image_view_3),
			view.findViewById(R.id.dr_image_view_4),
			view.findViewById(R.id.dr_image_view_5)
		};
		final Button[] button = new Button[] { null };
		final AlertDialog[] dialogHolder = new AlertDialog[] { null };
		final Runnable refresh = new Runnable() {
			@Override
			public void run() {
				// With a rating of 3, stars 1 to 3 get action_unrate and stars 4 and 5 get
				// action_rate; Rate is enabled only for a rating above 0.
				for(int i = 0; i < stars.length; ++i) {
					if(i < rating[0]) {
						stars[i].setImageResource(R.drawable.action_unrate);
					}
					else {
						stars[i].setImageResource(R.drawable.action_rate);
					}
				}
				button[0].setEnabled(rating[0] > 0);
			}
		};
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ErrorLogger.logEvent(219, (Integer)view.getTag());
				rating[0] = (Integer)view.getTag();
				refresh.run();
			}
		};
		for(int i = 0; i < 5; ++i) {
			// Each star's tag is its 1-based rating, which the click listener reads back.
			stars[i].setTag( Integer.valueOf(i + 1) );
			stars[i].setOnClickListener(onClick);
		}
		// When explicit, no button but Rate changes the stored stage; otherwise Later stores stage
		// 4, and Never stores stage 3 with count 0 and no day.
		dialogHolder[0] = DialogHelper.createDialog(95, activity, null,
			explicit? R.string.action_cancel : R.string.action_later,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!explicit) {
						settings.setDisplayConfig(4, 1, currentDay);
					}
				}
			},
			explicit? 0 : R.string.action_never,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(!explicit) {
						settings.setDisplayConfig(3, 0, null);
					}
				}
			},
			R.string.action_rate,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An accepted rating starts stage 5, and ratings 1 to 3 also open the write-us
					// dialog at once; a rejected rating falls back to stage 4.
					if( settings.setFrequency(rating[0]) ) {
						settings.setDisplayConfig(5, 1, currentDay);
						switch(rating[0]) {
						case 1:
						case 2:
						case 3:
							showWriteUsDialog(activity, settings, currentDay, explicit);
						default:
							break;
						};
					}
					else {
						settings.setDisplayConfig(4, 1, currentDay);
					}
				}
			},
			new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// AlertDialog returns its buttons only once shown, so the Rate button is
					// captured here before refresh first needs it.
					button[0] =dialogHolder[0].getButton(DialogInterface.BUTTON_POSITIVE);
					refresh.run();
				}
			},
			null,
			null
		);
		dialogHolder[0].setView(view);
		dialogHolder[0].setCancelable(explicit);
		dialogHolder[0].setCanceledOnTouchOutside(explicit);
		dialogHolder[0].show();
		return true;
	}

}
