/*
 * Builds and posts the app's Android notifications and keeps one exact alarm aimed at the next
 * reminder. checkReminders asks the store for reminders due within 14 days. It posts those already
 * due through processDueReminders, processDueItem and handleReminder, then arms the alarm for the
 * next one with scheduleAlarm. Reminder, running-effort and max-duration notifications are each
 * posted under a fixed tag plus an int id, and the cancel methods rebuild that pair to remove
 * them. Settings changes arrive through onSettingsChanged, which may cancel notifications or force
 * a new check, and the alarm handle and last check time are state shared by these calls.
 */
package notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.data.model.AlarmItem;
import app.data.model.Category;
import app.data.model.DatedRecord;
import app.data.model.Tag;
import app.data.model.Task;
import app.log.ErrorLogger;
import app.settings.SettingsManager;
import app.store2.OrganizerService;
import app.store2.StorageException;
import app.thumbnail.ThumbnailCache;
import app.util.DisplayUtils;
import app.util2.BitmapUtils;
import app.util2.NotificationPermissions;
import app.util2.ContextUtils;
import app.util2.StringUtils;

import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.activity.task.TaskActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.manager.notification.NotificationActionReceiver;
import soltalio.organizer.manager.notification.NotificationAlarmReceiver;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import dialog.DialogHelper;
import app.base.BaseActivity;
import app.util2.DateUtils;

/**
 * Inherits context, nextRequestCode and the beginNotification/endNotification pair that brackets
 * every notification build below.
 */
public class NotificationScheduler extends NotificationBase implements SettingsManager.SettingsListener {

	/**
	 * Every show, check and cancel method reads the settings manager, the store and the system
	 * services set here, so construction must finish before any other call.
	 */
	public NotificationScheduler(Context context, SettingsManager settingsManager, OrganizerService organizer) {
		super(context);
		this.eventSource = settingsManager;
		this.eventSource.addListener(this);

		this.database = organizer;

		// getSystemService may return null; scheduleAlarm, cancelAlarm and
		// needsExactAlarmPermission check for that and do nothing instead of failing.
		alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		
		// Channels exist only from API 26; below that the manager is fetched by name and the
		// channel ids given to the builders are ignored. Creating a channel whose id already
		// exists keeps the user's changes to it, so running this on each construction does not
		// reset them.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager = this.context.getSystemService(NotificationManager.class);

			// Each channel is also placed in a group; task and iteration reminders use high
			// importance, efforts the default one.
			createNotificationChannel(NOTIFICATION_CHANNEL_TASKS, this.context.getString(R.string.title_tasks), NotificationManager.IMPORTANCE_HIGH, "t", this.context.getString(R.string.title_tasks));
			createNotificationChannel(NOTIFICATION_CHANNEL_ITERATIONS, this.context.getString(R.string.title_iterations), NotificationManager.IMPORTANCE_HIGH, "i", this.context.getString(R.string.title_iterations));
			createNotificationChannel(NOTIFICATION_CHANNEL_EFFORTS, this.context.getString(R.string.action_efforts), NotificationManager.IMPORTANCE_DEFAULT, "e", this.context.getString(R.string.action_efforts));
			// The max-duration channel has its own id and name but joins group "e" under the
			// efforts title, so it is listed beside the efforts channel.
			createNotificationChannel(NOTIFICATION_CHANNEL_MAX_DURATION, this.context.getString(R.string.title_max_duration), NotificationManager.IMPORTANCE_HIGH, "e", this.context.getString(R.string.action_efforts));
		}
		else {
			notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * Shows the prompt only on API 31+ while exact alarms are not allowed; without that permission
	 * scheduleAlarm arms nothing.
	 */
	public void showExactAlarmDialog(final BaseActivity activity) {
		if ((needsExactAlarmPermission() == false) || (Build.VERSION.SDK_INT < 31)) {
			return;
		}

		DialogHelper.createDialog(114, activity, R.string.text_app_uses_system_alarm, R.string.action_cancel, null, 0, null, R.string.action_activate,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When requestExactAlarmPermission reports false the request could not be
						// started, and the user sees error code 2-109 instead.
						if (Organizer.requestExactAlarmPermission(activity) == false) {
							DialogHelper.showErrorCode("2-109", activity);
						}
					}
				}).show();
	}

	/**
	 * Shows nothing while notifications are allowed; otherwise the OK button opens the
	 * notification settings through Organizer.
	 */
	public void showNotificationsDisabledDialog(BaseActivity activity) {
		if (areNotificationsEnabled()) {
			return;
		}

		// The final copy is what the anonymous listener captures.
		final BaseActivity finalActivity = activity;

		DialogHelper.createMessageDialog(14, activity, R.string.alert_message_you_need_to_enable_notifications, R.string.action_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Organizer.openNotificationSettings(finalActivity);
			}
		}).show();
	}

	/**
	 * Posts an ongoing notification for a running effort, with a chronometer counting up from
	 * engagedSince and a stop button. Two versions are built: a public one for the lock screen
	 * that shows only a hidden-content text, and a private one with the summary, optional
	 * thumbnail and description. engagedSince must not be null. The result goes out under tag "e"
	 * and id (int) effortId, the pair cancelEffortNotification rebuilds.
	 */
	public void showEffortNotification(Task dummyTask, DatedRecord record, long taskId, long effortId, long itemId, String summary, String description, String priceString, Tag tag, Date engagedSince) {
		if (notificationManager == null) {
			return;
		}

		RemoteViews compactContentView;
		RemoteViews boringLockScreenView;
		RemoteViews expandedLockedView;
		RemoteViews expandedView;
		Notification notification;
		Bitmap largeIcon = null;

		// The tag thumbnail is shown only in dark mode; the rounding argument is 10 times the
		// screen density, e.g. 30.0 at density 3.
		if (eventSource.isDarkMode() && (tag != null)) {
			Bitmap tmpBitmap = ThumbnailCache.loadThumbnail(context, tag);

			if (tmpBitmap != null) {
				largeIcon = BitmapUtils.toRoundedBitmap(tmpBitmap, 10.0f * ContextUtils.getDensity(context));
			}
		}

		// Paired with endNotification, which runs after the last PendingIntent of this
		// notification is made.
		beginNotification();

		// The int cast keeps the low 32 bits, so 4294967297 becomes 1. The same cast feeds the
		// notification id and cancelEffortNotification, so all three name the same notification.
		int effortId2 = (int)(effortId);
		// The stop button broadcasts action "j" with the effort id in "b", and in "e" and "f" the
		// tag and int id under which this notification is posted.
		Intent intent3 = new Intent(context, NotificationActionReceiver.class);
		intent3.putExtra("a", "j");
		intent3.putExtra("b", effortId);
		intent3.putExtra("e", "e");
		intent3.putExtra("f", effortId2);
		// Extras do not count when the system compares PendingIntents, so only the request code
		// taken from nextRequestCode tells this one apart from other broadcasts to the same
		// receiver. FLAG_IMMUTABLE keeps the extras fixed once handed over.
		PendingIntent actionStop = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);

		// Both views of the public version show only the hidden-content text but keep the stop
		// button working.
		compactContentView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		compactContentView.setTextViewText(R.id.nes_name_text_view, context.getText(R.string.text_content_hidden));
		compactContentView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		boringLockScreenView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		boringLockScreenView.setTextViewText(R.id.nes_name_text_view, context.getText(R.string.text_content_hidden));
		boringLockScreenView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		// The public version uses the current time, not engagedSince, and passes the summary
		// through shortenLabel.
		NotificationCompat.Builder lockScreenBuilder = createEffortBuilder(DisplayUtils.shortenLabel(summary), null, null, System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= 21) {
			lockScreenBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		lockScreenBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setCustomContentView(compactContentView)
				.setCustomBigContentView(boringLockScreenView);

		// The private views show the summary, and the image when a thumbnail was loaded; otherwise
		// GONE removes the image view from the layout.
		expandedLockedView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		expandedLockedView.setTextViewText(R.id.nes_name_text_view, summary);
		if (largeIcon != null) {
			expandedLockedView.setImageViewBitmap(R.id.nes_image_view, largeIcon);
			expandedLockedView.setViewVisibility(R.id.nes_image_view, View.VISIBLE);
		}
		else {
			expandedLockedView.setViewVisibility(R.id.nes_image_view, View.GONE);
		}
		expandedLockedView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		expandedView.setTextViewText(R.id.nes_name_text_view, summary);
		if (largeIcon != null) {
			expandedView.setImageViewBitmap(R.id.nes_image_view, largeIcon);
			expandedView.setViewVisibility(R.id.nes_image_view, View.VISIBLE);
		}
		else {
			expandedView.setViewVisibility(R.id.nes_image_view, View.GONE);
		}
		expandedView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		// Only the big view gets the description, and only when it is non-empty; otherwise the
		// view keeps the visibility its layout gives it.
		if ((description != null) && (description.length() > 0)) {
			expandedView.setTextViewText(R.id.nes_description_text_view, description);
			expandedView.setViewVisibility(R.id.nes_description_text_view, View.VISIBLE);
		}

		// With setUsesChronometer below and when set to engagedSince, the timer shows time elapsed
		// since the effort began, e.g. 00:05:00 five minutes in.
		NotificationCompat.Builder contentBuilder = createEffortBuilder(summary, description, priceString, engagedSince.getTime());
		if (Build.VERSION.SDK_INT >= 21) {
			contentBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
		}
		contentBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setCustomContentView(expandedLockedView)
				.setCustomBigContentView(expandedView);

		// The public version replaces this one on a locked screen. Ongoing keeps the user from
		// swiping it away, and setOnlyAlertOnce keeps reposts under the same tag and id from
		// alerting again.
		contentBuilder.setPublicVersion(lockScreenBuilder.build());
		contentBuilder.setOngoing(true);
		contentBuilder.setUsesChronometer(true);
		contentBuilder.setOnlyAlertOnce(true);

		// Tapping opens TaskActivity for the task, effort and item, with MainActivity under it in
		// the back stack so Back returns to the main screen.
		Intent resultIntent = TaskActivity.createIntent(context, taskId, effortId, itemId, false, false);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
		stackBuilder.addNextIntent(resultIntent);
		contentBuilder.setContentIntent(stackBuilder.getPendingIntent(nextRequestCode(), PendingIntent.FLAG_IMMUTABLE));

		// Comes after the last nextRequestCode call and before build and notify.
		endNotification();

		notification = contentBuilder.build();

		notificationManager.notify(NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS, effortId2, notification);
	}

	/**
	 * Posts an ongoing countdown notification for a category, built the same way as the effort
	 * notification but from category fields. category.alarmDate must be set: its time is the
	 * chronometer base, and countdown mode makes the timer run down to it, e.g. 00:10:00 ten
	 * minutes before. The notification goes out under tag "md" and id (int) category.taskId, which
	 * cancelMaxDurationNotification rebuilds.
	 */
	public void showMaxDurationNotification(Category category, AlarmItem alarm) {
		// Read before the null check, so a null category fails here even when no manager exists.
		long taskId = category.taskId;

		if (notificationManager == null) {
			return;
		}

		RemoteViews compactContentView;
		RemoteViews boringLockScreenView;
		RemoteViews expandedLockedView;
		RemoteViews expandedView;

		Notification notification;
		Bitmap largeIcon = null;

		if (eventSource.isDarkMode() && (category.tag != null)) {
			Bitmap tmpBitmap = ThumbnailCache.loadThumbnail(context, category.tag);

			if (tmpBitmap != null) {
				largeIcon = BitmapUtils.toRoundedBitmap(tmpBitmap, 10.0f * ContextUtils.getDensity(context));
			}
		}

		beginNotification();

		int taskId2 = (int)(taskId);
		Intent intent3 = new Intent(context, NotificationActionReceiver.class);
		intent3.putExtra("a", "j");
		intent3.putExtra("b", taskId);
		// Same stop action "j" as the effort notification, but the tag "md" and task id name this
		// notification instead.
		intent3.putExtra("e", NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION);
		intent3.putExtra("f", taskId2);
		PendingIntent actionStop = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);

		compactContentView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		compactContentView.setTextViewText(R.id.nes_name_text_view, context.getText(R.string.text_content_hidden));
		compactContentView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		boringLockScreenView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		boringLockScreenView.setTextViewText(R.id.nes_name_text_view, context.getText(R.string.text_content_hidden));
		boringLockScreenView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		// The public title is the shortened category title, and its when is the current time
		// rather than alarmDate.
		NotificationCompat.Builder lockScreenBuilder = createMaxDurationBuilder(DisplayUtils.shortenLabel(category.title), null, null, System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= 21) {
			lockScreenBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
		lockScreenBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setCustomContentView(compactContentView)
				.setCustomBigContentView(boringLockScreenView);

		expandedLockedView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		expandedLockedView.setTextViewText(R.id.nes_name_text_view, category.title);
		if (largeIcon != null) {
			expandedLockedView.setImageViewBitmap(R.id.nes_image_view, largeIcon);
			expandedLockedView.setViewVisibility(R.id.nes_image_view, View.VISIBLE);
		}
		else {
			expandedLockedView.setViewVisibility(R.id.nes_image_view, View.GONE);
		}
		expandedLockedView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_effort);
		expandedView.setTextViewText(R.id.nes_name_text_view, category.title);
		if (largeIcon != null) {
			expandedView.setImageViewBitmap(R.id.nes_image_view, largeIcon);
			expandedView.setViewVisibility(R.id.nes_image_view, View.VISIBLE);
		}
		else {
			expandedView.setViewVisibility(R.id.nes_image_view, View.GONE);
		}
		expandedView.setOnClickPendingIntent(R.id.nes_stop_button, actionStop);

		if ((category.description != null) && (category.description.length() > 0)) {
			expandedView.setTextViewText(R.id.nes_description_text_view, category.description);
			expandedView.setViewVisibility(R.id.nes_description_text_view, View.VISIBLE);
		}

		NotificationCompat.Builder contentBuilder = createMaxDurationBuilder(category.title, category.description, category.subText, category.alarmDate.getTime());
		if (Build.VERSION.SDK_INT >= 21) {
			contentBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
		}
		contentBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
				.setCustomContentView(expandedLockedView)
				.setCustomBigContentView(expandedView);

		contentBuilder.setPublicVersion(lockScreenBuilder.build());
		contentBuilder.setOngoing(true);
		contentBuilder.setUsesChronometer(true);
		contentBuilder.setOnlyAlertOnce(true);

		// Countdown mode needs API 24; it is set only when the builder also returns an extras
		// bundle.
		if ((Build.VERSION.SDK_INT >= 24) && (contentBuilder.getExtras() != null)) {
			contentBuilder.setChronometerCountDown(true);
		}

		// The tap target opens the category's task in its section, under its parent task, as the
		// task row of the alarm gives them.
		Intent resultIntent = TaskActivity.createIntent(context, alarm.sectionId, taskId, alarm.parentId, false, false);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, MainActivity.class));
		stackBuilder.addNextIntent(resultIntent);
		contentBuilder.setContentIntent(stackBuilder.getPendingIntent(nextRequestCode(),	PendingIntent.FLAG_IMMUTABLE));

		endNotification();

		notification = contentBuilder.build();

		notificationManager.notify(NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION, taskId2, notification);
	}

	/**
	 * Routes a due category by type: 0 and 2 go to showReminderNotification, and 1 loads its
	 * AlarmItem and shows the max-duration notification. Other types show nothing. A missing
	 * AlarmItem shows nothing, and a storage error is logged with code 664.
	 */
	void handleReminder(Category category) {
		switch (category.type) {
			case 0:
			case 2: {
				showReminderNotification(category);
				break;
			}
			case 1: {
				try {
					AlarmItem alarm = database.getNote(category.taskId);

					if (alarm != null) {
						showMaxDurationNotification(category, alarm);
					}
				} catch (StorageException e) {
					ErrorLogger.logError(e, 664);
				}
				break;
			}
			default: {
			}
		}
	}

	/**
	 * LENGTH_INDEFINITE keeps the snackbar up until it is dismissed or its action is used. It is
	 * shown whatever needsExactAlarmPermission returns, and the result of the request is not
	 * inspected.
	 */
	public void showExactAlarmSnackbar(final BaseActivity activity, View anchorView) {
		Snackbar snackbar = Snackbar.make(anchorView, R.string.text_app_uses_system_alarm, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.action_activate, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Organizer.requestExactAlarmPermission(activity);
					}
				});

		snackbar.show();
	}

	/**
	 * Posts the reminder for a task (type 0) or iteration (type 2); category.dueDate must be set.
	 * The channel chosen first decides sound and importance. The variable is then reused for the
	 * tag "t" or "i", with the int task or iteration id as id. Buttons are added by type and
	 * actionType, and the notify call replaces any earlier notification with the same tag and id.
	 */
	void showReminderNotification(Category category) {
		if (notificationManager == null) {
			return;
		}

		// Stays 0, and the variable stays a channel id, for types other than 0 and 2;
		// handleReminder sends only those two here.
		int notificationType = 0;

		String notificationChannelId = null;

		switch (category.type) {
			case 0: {
				notificationChannelId = NOTIFICATION_CHANNEL_TASKS;
				break;
			}
			case 2: {
				notificationChannelId = NOTIFICATION_CHANNEL_ITERATIONS;
				break;
			}
			default: {
				break;
			}
		}

		// The public version's title is the hidden-content text, with no text or subtext, so a
		// locked screen shows that a reminder is due but not its content.
		NotificationCompat.Builder lockScreenBuilder = createReminderBuilder(notificationChannelId, context.getString(R.string.text_content_hidden), null,
				null, category.dueDate.getTime());
		if (Build.VERSION.SDK_INT >= 21) {
			lockScreenBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}

		NotificationCompat.Builder contentBuilder = createReminderBuilder(notificationChannelId, category.title,
				category.description, category.subText, category.dueDate.getTime());
		if (Build.VERSION.SDK_INT >= 21) {
			contentBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
		}
		contentBuilder.setPublicVersion(lockScreenBuilder.build());

		// In dark mode the tag thumbnail, rounded as in the effort path, becomes the private
		// version's large icon.
		if (eventSource.isDarkMode()) {
			if (category.tag != null) {
				Bitmap tmpBitmap = ThumbnailCache.loadThumbnail(context, category.tag);

				if (tmpBitmap != null) {
					contentBuilder.setLargeIcon(BitmapUtils.toRoundedBitmap(tmpBitmap, 10.0f * ContextUtils.getDensity(context)));
					lockScreenBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app));
				}
			}
		}

		// from here on the variable holds the notification tag instead of the channel
		switch (category.type) {
			case 0: {
				notificationType = (int)(category.taskId);
				notificationChannelId = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_TASKS;
				break;
			}
			case 2: {
				notificationType = (int)(category.iterationId);
				notificationChannelId = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_ITERATIONS;
				break;
			}
			default: {
				break;
			}
		}
		// From here every PendingIntent takes a request code; endNotification follows the last
		// one.
		beginNotification();

		PendingIntent actionComplete = null;
		PendingIntent actionPlusOne = null;
		PendingIntent actionContact = null;
		String email;
		String url;
		String phone;
		Intent intent3;

		switch (category.type) {
			// Tasks always get a Complete button (action "a"). actionType may add one more: 0 adds
			// +1 when the category has a counter, 1 to 3 add call, phone and SMS buttons for a
			// phone number, 4 adds a web button for a URL and 5 an e-mail button. Each search
			// tries the title first and falls back to the description, and with no match no extra
			// button appears.
			case 0: {
				intent3 = new Intent(context, NotificationActionReceiver.class);
				intent3.putExtra("a", "a");
				intent3.putExtra("b", category.taskId);
				intent3.putExtra("e", notificationChannelId);
				intent3.putExtra("f", notificationType);
				actionComplete = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
				contentBuilder.addAction(R.drawable.ic_action_complete, context.getString(R.string.action_complete), actionComplete);

				switch (category.actionType) {
					case 0: {
						if (category.hasCounter()) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "i");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							actionPlusOne = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_plus_one, " + 1 ", actionPlusOne);
						}
						break;
					}
					case 1: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "d");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							// The number found goes to the receiver in extra "g"; the URL and
							// e-mail cases use the same key.
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_call, context.getString(R.string.text_action_call),
									actionContact);
						}
						break;
					}
					case 2: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "e");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_phone, context.getString(R.string.text_action_phone),
									actionContact);
						}
						break;
					}
					case 3: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "f");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_sms, context.getString(R.string.text_action_sms),
									actionContact);
						}
						break;
					}
					case 4: {
						url = StringUtils.findUrl(category.title);
						if (url == null) {
							url = StringUtils.findUrl(category.description);
						}

						if (url != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "g");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", url);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_web, context.getString(R.string.text_action_www),
									actionContact);
						}
						break;
					}
					case 5: {
						email = StringUtils.findEmail(category.title);
						if (email == null) {
							email = StringUtils.findEmail(category.description);
						}

						if (email != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "h");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", email);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_email, context.getString(R.string.text_action_email),
									actionContact);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			// Iterations get Skip (action "c") and Done (action "b") plus the same actionType
			// buttons as tasks. Each of these intents also carries the iteration id in "c" and the
			// clock's int for the due date in "d".
			case 2: {
				// Computed once and put into every button intent of this branch.
				int iterationIndex = Organizer.getClock(context).dateOf(category.dueDate);

				intent3 = new Intent(context, NotificationActionReceiver.class);
				intent3.putExtra("a", "c");
				intent3.putExtra("b", category.taskId);
				intent3.putExtra("c", category.iterationId);
				intent3.putExtra("d", iterationIndex);
				intent3.putExtra("e", notificationChannelId);
				intent3.putExtra("f", notificationType);
				actionComplete = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
				contentBuilder.addAction(R.drawable.ic_action_iteration, context.getString(R.string.action_skip), actionComplete);

				intent3 = new Intent(context, NotificationActionReceiver.class);
				intent3.putExtra("a", "b");
				intent3.putExtra("b", category.taskId);
				intent3.putExtra("c", category.iterationId);
				intent3.putExtra("d", iterationIndex);
				intent3.putExtra("e", notificationChannelId);
				intent3.putExtra("f", notificationType);
				actionComplete = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
				contentBuilder.addAction(R.drawable.ic_action_iteration, context.getString(R.string.action_done), actionComplete);

				switch (category.actionType) {
					case 0: {
						if (category.hasCounter()) {
							Intent plusOneIntent = new Intent(context, NotificationActionReceiver.class);
							plusOneIntent.putExtra("a", "i");
							plusOneIntent.putExtra("b", category.taskId);
							plusOneIntent.putExtra("c", category.iterationId);
							plusOneIntent.putExtra("d", iterationIndex);
							plusOneIntent.putExtra("e", notificationChannelId);
							plusOneIntent.putExtra("f", notificationType);
							actionPlusOne = PendingIntent.getBroadcast(context, nextRequestCode(), plusOneIntent, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_plus_one, " + 1 ", actionPlusOne);
						}
						break;
					}
					case 1: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "d");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("c", category.iterationId);
							intent3.putExtra("d", iterationIndex);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_call, context.getString(R.string.text_action_call),
									actionContact);
						}
						break;
					}
					case 2: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "e");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("c", category.iterationId);
							intent3.putExtra("d", iterationIndex);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_phone, context.getString(R.string.text_action_phone),
									actionContact);
						}
						break;
					}
					case 3: {
						phone = StringUtils.findPhoneNumber(category.title);
						if (phone == null) {
							phone = StringUtils.findPhoneNumber(category.description);
						}

						if (phone != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "f");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("c", category.iterationId);
							intent3.putExtra("d", iterationIndex);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", phone);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_sms, context.getString(R.string.text_action_sms),
									actionContact);
						}
						break;
					}
					case 4: {
						url = StringUtils.findUrl(category.title);
						if (url == null) {
							url = StringUtils.findUrl(category.description);
						}

						if (url != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "g");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("c", category.iterationId);
							intent3.putExtra("d", iterationIndex);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", url);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_web, context.getString(R.string.text_action_www),
									actionContact);
						}
						break;
					}
					case 5: {
						email = StringUtils.findEmail(category.title);
						if (email == null) {
							email = StringUtils.findEmail(category.description);
						}

						if (email != null) {
							intent3 = new Intent(context, NotificationActionReceiver.class);
							intent3.putExtra("a", "h");
							intent3.putExtra("b", category.taskId);
							intent3.putExtra("c", category.iterationId);
							intent3.putExtra("d", iterationIndex);
							intent3.putExtra("e", notificationChannelId);
							intent3.putExtra("f", notificationType);
							intent3.putExtra("g", email);
							actionContact = PendingIntent.getBroadcast(context, nextRequestCode(), intent3, PendingIntent.FLAG_IMMUTABLE);
							contentBuilder.addAction(R.drawable.ic_action_email, context.getString(R.string.text_action_email),
									actionContact);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			default: {
				break;
			}
		}

		// Tapping opens MainActivity with the due date's clock int in "c" and this notification's
		// tag and id in "d" and "e".
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.putExtra("c", Organizer.getClock(context).dateOf(category.dueDate));
		// Action "a" opens the day view on the day given in "c".
		resultIntent.putExtra("a", "a");
		resultIntent.putExtra("d", notificationChannelId);
		resultIntent.putExtra("e", notificationType);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// addParentStack places the manifest-declared parents of MainActivity under it in the back
		// stack.
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		contentBuilder.setContentIntent(stackBuilder.getPendingIntent(nextRequestCode(),	PendingIntent.FLAG_IMMUTABLE));

		endNotification();

		Notification notification = contentBuilder.build();

		// cancelTaskNotification and cancelIterationNotification rebuild this tag and id from the
		// task or iteration id.
		notificationManager.notify(notificationChannelId, notificationType, notification);
	}

	/**
	 * Replaces the single reminder alarm with one firing delay ms from now; e.g. a delay of 90000
	 * fires in 90 s. The old alarm is cancelled first. So when no manager exists, or exact alarms
	 * are not allowed on API 31+, the method returns with no alarm armed.
	 */
	void scheduleAlarm(long delay) {
		cancelAlarm();

		if (alarmManager == null) {
			return;
		}

		if ((Build.VERSION.SDK_INT >= 31) && (alarmManager.canScheduleExactAlarms() == false)) {
			return;
		}

		Intent checkAlarmIntent = new Intent(context, NotificationAlarmReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// cancelling the stored handle removes whichever alarm was set through it.
		PendingIntent ourPendingIntent = PendingIntent.getBroadcast(context, 0, checkAlarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerTimeMillis = System.currentTimeMillis() + delay;

		// RTC_WAKEUP uses wall-clock ms and wakes the device; setExact asks the system not to
		// defer the alarm.
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTimeMillis, ourPendingIntent);
		// Kept so cancelAlarm can remove this alarm later.
		pendingAlarmIntent = ourPendingIntent;
	}

	/**
	 * Reacts by change type. Type 4 ends in a forced checkReminders when notifications are
	 * enabled. Type 8 also does, after updating the store. Type 9 reaches the check only when
	 * isWifiOnly is true. Type 10 and any other type return without a check.
	 */
	@Override
	public void onSettingsChanged(SettingsManager settingsOut, int uiMode, int type) {
		switch (type) {
			case 4: {
				if (settingsOut.isNotificationsEnabled() == false) {
					return;
				}
				break;
			}
			// When notifications were turned off the alarm is cancelled. Otherwise reminders up to
			// now are marked as reminded first, so the forced check that follows does not post the
			// ones that fell due meanwhile. A storage error is logged with code 296 and the check
			// still runs.
			case 8: {
				if (settingsOut.isNotificationsEnabled() == false) {
					cancelAlarm();
					return;
				}
				try {
					database.updateRemindersUntil(new Date());
				} catch (StorageException e) {
					ErrorLogger.logError(e, 296);
				}
				break;
			}
			// With isWifiOnly false, iteration notifications are cancelled on API 23+ and no check
			// follows.
			case 9: {
				if (settingsOut.isWifiOnly() == false) {
					if (Build.VERSION.SDK_INT >= 23) {
						cancelActiveNotifications(false, true, false, false);
					}
					return;
				}
				break;
			}
			// With alerts off and notifications on, effort and max-duration notifications are
			// cancelled on API 23+, and below that EffortTracker.update runs instead. No reminder
			// check follows either way.
			case 10: {
				if ((settingsOut.isAlertsOn() == false) && settingsOut.isNotificationsEnabled()) {
					if (Build.VERSION.SDK_INT >= 23) {
						cancelActiveNotifications(false, false, true, true);
					} else {
						EffortTracker
								.getTracker(context)
								.update();
					}
				}
				return;
			}
			default: {
				return;
			}
		}

		checkReminders(true);
	}

	public boolean areNotificationsEnabled() {
		return NotificationPermissions.isNotificationAllowed(context);
	}

	/**
	 * Returns false for id 0 or a completed task. Otherwise it returns true when the task is
	 * active: components bit 0x10, component 4 and isRunning all hold, or component 1024 is
	 * present. An inactive task needs bit 0x40 and pending actions in the store; e.g. 0x40 with
	 * pending actions gives true, without them false. A storage error is logged with code 294 and
	 * the task counts as notifiable.
	 */
	public boolean shouldNotify(Task task) {
		boolean result = false;

		if ((task.getId() != 0) && (task.isCompleted() == false)) {
			// The non-short-circuit | evaluates hasComponent(1024) even when the left side is
			// already true.
			boolean active = (((task.getComponents() & 0x10) != 0) && task.hasComponent(4) && task.isRunning())
					| task.hasComponent(1024);

			if (active == false) {
				try {
					if ((task.getComponents() & 0x40) == 0) {
						return false;
					}
					if (database.hasPendingActions(task.getId()) == false) {
						return false;
					}
				} catch (StorageException e) {
					ErrorLogger.logError(e, 294);
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Uses tag "e" and the same int cast as showEffortNotification, so the ids line up.
	 */
	public void cancelEffortNotification(long itemId) {
		cancelNotification(NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS, (int)itemId);
	}

	/**
	 * Does nothing below API 26 or without a manager; the constructor creates the channel again on
	 * the next construction.
	 */
	public void deleteEffortChannel() {
		if (Build.VERSION.SDK_INT >= 26) {
			if (notificationManager != null) {
				notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_EFFORTS);
			}
		}
	}

	public void cancelMaxDurationNotification(long itemId) {
		cancelNotification(NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION, (int)itemId);
	}

	/**
	 * Tag and id must match the pair passed to notify; cancelling a pair with no posted
	 * notification has no effect.
	 */
	public void cancelNotification(String type, int id) {
		if (notificationManager != null) {
			notificationManager.cancel(type, id);
		}
	}

	/**
	 * The literal "i" equals the iterations tag that showReminderNotification posts under.
	 */
	public void cancelIterationNotification(long itemId) {
		cancelNotification("i", (int)itemId);
	}

	public void cancelTaskNotification(long itemId) {
		cancelNotification(NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_TASKS, (int)itemId);
	}

	/**
	 * Cancels posted notifications whose tag matches a flagged kind, read with
	 * getActiveNotifications, which needs API 23. When tasks, iterations and activeTask are all
	 * false it returns before reading anything, whatever maxDuration is. Each call in
	 * onSettingsChanged sets at least one of the first three.
	 */
	public void cancelActiveNotifications(boolean tasks, boolean iterations, boolean activeTask, boolean maxDuration) {
		if ((Build.VERSION.SDK_INT < 23) || (notificationManager == null) ||
				((tasks == false) && (iterations == false) && (activeTask == false))) {

			return;
		}

		StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

		if (activeNotifications != null) {
			String type;

			// Each notification matches at most one branch, tested in the order tasks, iterations,
			// efforts, max duration; other tags and kinds that are not flagged are skipped.
			for (StatusBarNotification notification : activeNotifications) {
				if (tasks && NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_TASKS.equals(notification.getTag())) {
					type = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_TASKS;
				} else if (iterations && NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_ITERATIONS.equals(notification.getTag())) {
					type = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_ITERATIONS;
				} else if (activeTask && NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS.equals(notification.getTag())) {
					type = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS;
				} else if (maxDuration && NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION.equals(notification.getTag())) {
					type = NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION;
				} else {
					continue;
				}
				cancelNotification(type, notification.getId());
			}
		}
	}

	/**
	 * Removes the alarm set by scheduleAlarm and clears the handle, so a second call does nothing.
	 * Any exception from the manager is swallowed.
	 */
	void cancelAlarm() {
		if (alarmManager != null) {
			try {
				if (pendingAlarmIntent != null) {
					alarmManager.cancel(pendingAlarmIntent);
					pendingAlarmIntent = null;
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Posts due reminders and arms the alarm for the next one. Without force, a call within 30 s
	 * of the last run returns at once: after a run at 12:00:00, a call at 12:00:20 is skipped and
	 * one at 12:00:31 runs. While notifications are off nothing runs and lastCheckTime is left as
	 * it was.
	 */
	public void checkReminders(boolean force) {
		if (eventSource.isNotificationsEnabled() == false) {
			return;
		}

		Date dateNow = DateUtils.normalize(new Date());

		if (force == false) {
			if ((lastCheckTime != null) && (lastCheckTime.getTime() + TimeUnit.SECONDS.toMillis(30) >= dateNow.getTime())) {
				return;
			}
		}

		lastCheckTime = dateNow;

		// The running-effort notifications follow the same changes as the reminders.
		EffortTracker.getTracker(context).update();

		try {
			// 14 days (1,209,600 s) is both the query's look-ahead and the alarm delay kept when
			// no reminder falls within it.
			long nextReminderAlarmTriggerMillis = TimeUnit.SECONDS.toMillis((14 * 24 * 60 * 60));

			ArrayList<Category> reminders = database.getReminders(new Date(dateNow.getTime() +
							TimeUnit.SECONDS.toMillis((14 * 24 * 60 * 60))), true);

			// The earlier alarm is dropped before the new delay is chosen, and scheduleAlarm
			// cancels again, so no earlier alarm survives the check.
			cancelAlarm();

			if ((reminders != null) && (reminders.size() > 0)) {
				// The first entry is taken as the next reminder, so the query's order decides
				// which one drives the alarm.
				Category top = reminders.get(0);

				Date reminderDate = top.alarmDate;

				// Already due: post them now. If every due item was posted, the next check comes
				// in 1 s, otherwise in 60 s. A future reminder gets the ms until it, at least 1 s;
				// e.g. one 90 s ahead gives 90000.
				if (reminderDate.compareTo(dateNow) <= 0) {
					if (processDueReminders(dateNow) == false) {
						nextReminderAlarmTriggerMillis = TimeUnit.SECONDS.toMillis(60);
					} else {
						nextReminderAlarmTriggerMillis = TimeUnit.SECONDS.toMillis(1);
					}
				} else {
					nextReminderAlarmTriggerMillis = Math.max(reminderDate.getTime() - System.currentTimeMillis(),
							TimeUnit.SECONDS.toMillis(1));
				}
			}

			scheduleAlarm(nextReminderAlarmTriggerMillis);
		} catch (StorageException e) {
			// Code 295; a storage error still arms a retry 60 s later.
			ErrorLogger.logError(e, 295);
			scheduleAlarm(TimeUnit.SECONDS.toMillis(60));
		}
	}

	/**
	 * Creates the group first, then the channel inside it; both steps are skipped below API 26 or
	 * without a manager.
	 */
	void createNotificationChannel(String channelId, String channelName, int importance, String groupId, String groupName) {
		if (Build.VERSION.SDK_INT >= 26) {
			if (notificationManager != null) {
				NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(groupId, groupName);
				notificationManager.createNotificationChannelGroup(notificationChannelGroup);

				NotificationChannel notificationChannel = new android.app.NotificationChannel(channelId, channelName, importance);
				notificationChannel.setGroup(groupId);

				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Shared base for effort notifications on the efforts channel: title, text, subtext and when
	 * as given, the reminder category from API 23, and the theme's accent colour. Null text or
	 * subtext leave those lines out.
	 */
	NotificationCompat.Builder createEffortBuilder(String contentTitle, String contentText, String subText, long when) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				NOTIFICATION_CHANNEL_EFFORTS);

		builder.setSmallIcon(R.drawable.ic_action_active_task)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSubText(subText)
				.setWhen(when);
		
		if (Build.VERSION.SDK_INT >= 23) {
			builder.setCategory(Notification.CATEGORY_REMINDER);
		}

		int colorAccent = Organizer.getColors(context).getTheme().accentColor;

		builder
				.setColorized(true)
				.setColor(colorAccent);
		
		return builder;
	}

	/**
	 * Differs from createEffortBuilder only in the channel, so max-duration notifications have
	 * their own entry in system settings.
	 */
	NotificationCompat.Builder createMaxDurationBuilder(String contentTitle, String contentText, String subText, long when) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				NOTIFICATION_CHANNEL_MAX_DURATION);

		builder.setSmallIcon(R.drawable.ic_action_active_task)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSubText(subText)
				.setWhen(when);

		if (Build.VERSION.SDK_INT >= 23) {
			builder.setCategory(Notification.CATEGORY_REMINDER);
		}

		int colorAccent = Organizer.getColors(context).getTheme().accentColor;

		builder
				.setColorized(true)
				.setColor(colorAccent);

		return builder;
	}

	/**
	 * Uses the given channel, the app icon, default sound and lights, and a vibration pattern that
	 * waits 1 s, then vibrates three times for 1 s with 1 s pauses. From API 26 the channel's own
	 * sound and vibration settings apply.
	 */
	NotificationCompat.Builder createReminderBuilder(String channelId, String contentTitle, String contentText, String subText, long when) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				channelId);
		builder.setSmallIcon(R.drawable.ic_app)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSubText(subText)
				.setWhen(when)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000, 1000})
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if (Build.VERSION.SDK_INT >= 23) {
			builder.setCategory(Notification.CATEGORY_REMINDER);
		}

		int colorAccent = Organizer.getColors(context).getTheme().accentColor;

		builder
				.setColorized(true)
				.setColor(colorAccent);

		return builder;
	}

	/**
	 * Fetches reminders due by atDate, marks them as reminded and passes each to processDueItem.
	 * Returns true once the fetch succeeded and every item was posted; an empty or null list
	 * counts as success. A storage error in the fetch returns false, which makes checkReminders
	 * retry in 60 s.
	 */
	boolean processDueReminders(Date atDate) {
		boolean result = false;

		try {
			ArrayList<Category> reminders = database.getReminders(atDate, false);
			result = true;
			// The due reminders were fetched: they count as reminded, so the next check starts
			// after atDate and does not post them again.
			database.updateRemindersUntil(atDate);

			if ((reminders != null) && (reminders.size() > 0)) {
				Category category;
				Iterator<Category> iterator = reminders.iterator();

				// Each item is processed even after one fails; a failure only clears the result.
				while (iterator.hasNext()) {
					category = iterator.next();
					if (processDueItem(category, atDate) == false) {
						result = false;
					}
				}
			}
		} catch (StorageException e) {
			ErrorLogger.logError(e, 297);
		}

		return result;
	}

	/**
	 * Asks the store whether the reminder still applies: isNewerThan for tasks (0) and
	 * max-duration categories (1), isIterationDue for iterations (2). Only then is it shown
	 * through handleReminder and reported as processed. Other types, a false answer or a storage
	 * error (code 298) return false.
	 */
	boolean processDueItem(Category category, Date atDate) {
		boolean processed = false;
		boolean fixAlarm = false;

		try {
			switch (category.type) {
				case 0: {
					fixAlarm = database.isNewerThan(category.taskId, atDate);
					break;
				}
				case 2: {
					fixAlarm = database.isIterationDue(category.iterationId, atDate);
					break;
				}
				case 1: {
					fixAlarm = database.isNewerThan(category.taskId, atDate);
					break;
				}
				default: {
				}
			}

			if (fixAlarm) {
				handleReminder(category);
				processed = true;
			}
		}
		catch (StorageException e) {
			ErrorLogger.logError(e, 298);
		}

		return processed;
	}

	/**
	 * True only on API 31+ with a manager that does not allow exact alarms; scheduleAlarm arms
	 * nothing in that case.
	 */
	public boolean needsExactAlarmPermission() {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= 31) {
			if (alarmManager != null) {
				result = (alarmManager.canScheduleExactAlarms() == false);
			}
		}

		return result;
	}

	/**
	 * Android identifies a channel by its id, so a changed id becomes a new channel and the user's
	 * settings for the old one do not carry over.
	 */
	static final String NOTIFICATION_CHANNEL_TASKS = "soltalio.organizer.notifications.tasks";
	static final String NOTIFICATION_CHANNEL_ITERATIONS = "soltalio.organizer.notifications.iterations";
	static final String NOTIFICATION_CHANNEL_EFFORTS = "soltalio.organizer.notifications.efforts";
	static final String NOTIFICATION_CHANNEL_MAX_DURATION = "soltalio.organizer.notifications.max-duration";

	// notification tags
	static final String NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_TASKS = "t";
	/**
	 * "i" and "e" are also written as literals in cancelIterationNotification and in the effort
	 * stop intent, so those must change together with these constants.
	 */
	static final String NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_ITERATIONS = "i";
	static final String NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS = "e";
	static final String NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_MAX_DURATION = "md";

	/**
	 * Store behind the reminder queries and the checks in shouldNotify and processDueItem.
	 */
	final OrganizerService database;
	/**
	 * Source of the dark-mode and notification settings; the constructor registers this object as
	 * its listener.
	 */
	final SettingsManager eventSource;
	final AlarmManager alarmManager;

	/**
	 * Null when the system service is unavailable; the show and cancel methods then do nothing.
	 */
	NotificationManager notificationManager;

	/**
	 * Time of the last check that ran, used by the 30 s limit in checkReminders.
	 */
	Date lastCheckTime;

	/**
	 * Handle of the armed alarm, or null when none was set or it was cancelled.
	 */
	PendingIntent pendingAlarmIntent;

	/**
	 * Set by the task editor before a save; no check reads it.
	 */
	boolean suppressed;

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}
}
