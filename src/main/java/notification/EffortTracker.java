package notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import app.data.model.AlarmItem;
import app.data.model.DatedRecord;
import app.data.model.ItemSummary;
import app.data.model.Tag;
import app.data.model.Task;
import app.log.ErrorLogger;
import app.settings.SettingsManager;
import app.store2.OrganizerService;
import app.store2.StorageException;

import soltalio.organizer.application.Organizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Keeps the running-effort notifications in line with the tasks whose effort runs: one
 * notification (tag "e", id = the task id) per running task while notifications and effort
 * notifications are both on, none otherwise.
 */
public class EffortTracker {

	static EffortTracker instance;

	public static synchronized EffortTracker getTracker(Context context) {
		if (instance == null) {
			instance = new EffortTracker(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	final Context context;

	/**
	 * The tasks whose effort notification this process posted; below API 23 the posted
	 * notifications cannot be listed.
	 */
	final HashSet<Long> shown = new HashSet<>();

	EffortTracker(Context context) {
		this.context = context;
	}

	/**
	 * Posts or refreshes the notification of every running task and cancels the notifications of
	 * the tasks that no longer run. With notifications or effort notifications off, all are
	 * cancelled.
	 */
	public synchronized void update() {
		final SettingsManager settings = Organizer.getSettings(context);
		final NotificationScheduler scheduler = Organizer.getNotificationController(context);
		final HashSet<Long> running = new HashSet<>();

		if (settings.isNotificationsEnabled() && settings.isAlertsOn()) {
			try {
				final OrganizerService store = Organizer.getDataStore(context);
				for (AlarmItem item : store.listRunningTasks(0)) {
					final Task task = store.loadTask(item.id, false, true);
					if (task == null) {
						continue;
					}
					final DatedRecord effort = findOpenEffort(store.listEfforts(item.id));
					final ItemSummary section = (item.sectionId != 0) ? store.findSection(item.sectionId) : null;
					final Tag tag = findFirstImage(store, task.getImageIds());
					final Date since = (effort != null && effort.getStartTime() != null) ? effort.getStartTime()
							: (item.updated != null ? item.updated : new Date());

					scheduler.showEffortNotification(task, effort, item.sectionId, item.id, item.parentId, task.getName(),
							task.getDescription(), (section != null) ? section.title : null, tag, since);
					running.add(item.id);
				}
			} catch (StorageException e) {
				ErrorLogger.logError(e, 300);
				// The notifications stay as they are until the next update can read the tasks.
				return;
			}
		}

		for (Long id : listShown()) {
			if (!running.contains(id)) {
				scheduler.cancelEffortNotification(id);
				// Its max-duration reminder, posted while it ran, goes with it.
				scheduler.cancelMaxDurationNotification(id);
			}
		}
		shown.clear();
		shown.addAll(running);
	}

	/**
	 * The effort of the task that was started and not finished yet, the latest if several.
	 */
	static DatedRecord findOpenEffort(ArrayList<DatedRecord> efforts) {
		DatedRecord open = null;
		if (efforts != null) {
			for (DatedRecord effort : efforts) {
				if (effort != null && effort.getFinishTime() == null) {
					open = effort;
				}
			}
		}
		return open;
	}

	static Tag findFirstImage(OrganizerService store, long[] imageIds) throws StorageException {
		if (imageIds == null || imageIds.length == 0) {
			return null;
		}
		final ArrayList<Tag> tags = store.listMedia(imageIds);
		return (tags != null && !tags.isEmpty()) ? tags.get(0) : null;
	}

	/**
	 * The ids of the effort notifications shown now: from the notification manager from API 23,
	 * so that the notifications of an earlier process are found too; before that the ones this
	 * process posted.
	 */
	HashSet<Long> listShown() {
		final HashSet<Long> ids = new HashSet<>(shown);
		if (Build.VERSION.SDK_INT >= 23) {
			final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final StatusBarNotification[] active = (manager != null) ? manager.getActiveNotifications() : null;
			if (active != null) {
				for (StatusBarNotification notification : active) {
					if (NotificationScheduler.NOTIFICATION_CHANNEL_NOTIFICATION_TYPE_EFFORTS.equals(notification.getTag())) {
						ids.add((long) notification.getId());
					}
				}
			}
		}
		return ids;
	}
}
