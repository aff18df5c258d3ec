/*
 * Implements Database by passing each call to OrganizerService, turning its StorageException into
 * a DatabaseException without a cause. Writes that can move a reminder call remindersChanged
 * afterwards. It also reads and writes the sync accounts of table u directly. It runs one sync at
 * a time as a SyncRun, a chain of store tasks and server requests in which each step starts the
 * next. The field current names the live run, and callbacks from any other run are ignored.
 * SyncState publishes the run's progress to observers.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.LocalBroadcast;
import app.data.model.AlarmItem;
import app.data.model.CategoryNode;
import app.data.model.ColorValue;
import app.data.model.DataItem;
import app.data.model.DatedRecord;
import app.data.model.Durations;
import app.data.model.EditableItem;
import app.data.model.ItemEditor;
import app.data.model.ItemEditor2;
import app.data.model.ItemModel;
import app.data.model.ItemRecord;
import app.data.model.ItemRow;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.ItemView;
import app.data.model.Iteration;
import app.data.model.JsonRecord;
import app.data.model.MutableTimedItem;
import app.data.model.SyncedRecord;
import app.data.model.Tag;
import app.data.model.Task;
import app.data.model.ValueHolder;
import app.data.model.ViewOptions;
import app.dispatch.TaskDispatcher;
import app.document.DocumentSource;
import app.log.ErrorLogger;
import app.net.task.JsonFetchTask;
import app.net.task.JsonRequestTask;
import app.net.task.LoadTask;
import app.net.task.ResultTask;
import app.net.task.TypeLookupTask;
import app.server.AuthorizedRequest;
import app.server.CommitDataRequest;
import app.server.CommitMediaRequest;
import app.server.DownloadMediaRequest;
import app.server.NetworkTask;
import app.server.UpdateDataRequest;
import app.settings.SettingsManager;
import app.store2.OrganizerService;
import app.util2.IntPair;
import app.store2.StorageException;
import app.store2.TaskDatabase;
import app.thumbnail.ThumbnailCache;
import notification.NotificationScheduler;
import util.OversizedField;
import soltalio.organizer.application.Organizer;

/**
 * The Database the screens use. Every call goes to the OrganizerService, which runs it against
 * the SQL schema; its StorageException reaches the screens as DatabaseException. After a write
 * that changes what reminders show, the notification scheduler checks them again. It also keeps
 * the state of the sync with the web account that the main screen watches, and runs that sync.
 */
public class SyncManager implements Database {

	final Context context;
	final OrganizerService service;
	final SettingsManager settings;
	/**
	 * May be null; remindersChanged then does nothing.
	 */
	final NotificationScheduler scheduler;

	/**
	 * Handed out by getSyncObservable; only startSync and SyncRun change it.
	 */
	final SyncState syncState = new SyncState();

	public SyncManager(Context context, OrganizerService service, SettingsManager settings,
					   NotificationScheduler scheduler) {
		this.context = context;
		this.service = service;
		this.settings = settings;
		this.scheduler = scheduler;
	}

	/**
	 * Observers hear of every change of the sync state (start, progress, end).
	 */
	static class SyncState extends Observable {
		boolean running;
		/**
		 * -1 means no sync is running.
		 */
		int progress = -1;

		/**
		 * The fields change under the object's lock, the same one that isSyncRunning and
		 * getSyncProgress take. Observers are called after it is released, on the calling thread.
		 * setChanged is needed first, or notifyObservers skips the observers.
		 */
		void update(boolean running, int progress) {
			synchronized (this) {
				this.running = running;
				this.progress = progress;
			}
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Gives the open SQLite database to the methods that query it directly. A StorageException
	 * becomes a DatabaseException without a cause.
	 */
	SQLiteDatabase db() throws DatabaseException {
		try {
			return service.getDatabase();
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	void remindersChanged() {
		// Called after the write, so a write that threw never reaches it.
		if (scheduler != null) scheduler.checkReminders(true);
	}

	// Versions

	/** The data's version: any change of tasks, results, sections or categories moves it (the widgets refresh on it). */
	@Override
	public int count() {
		// Returns the same value as getVersion.
		return service.getVersion();
	}

	@Override
	public int getVersion() {
		return service.getVersion();
	}

	@Override
	public int getDataVersion() {
		return service.getTaskVersion();
	}

	@Override
	public int getSectionsVersion() {
		return service.getSectionVersion();
	}

	// Sections

	@Override
	public ArrayList getChildSections(long parentId) throws DatabaseException {
		try {
			return service.listSections(parentId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemSummary getSection(long id) throws DatabaseException {
		try {
			return service.findSection(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemEditor2 openEditor(long id) throws DatabaseException {
		try {
			return service.openSection(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemEditor2 insertSection(long parentId, String name, String description, Integer color, int position)
			throws DatabaseException {
		try {
			return service.insertSection(parentId, name, description, color, position);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Saves the edits of a section editor from openEditor and takes them as its new state.
	 */
	@Override
	public boolean save(ItemEditor2 entry) throws DatabaseException {
		// The cast fails for an editor not made by openEditor. clear runs only after a save, so a
		// failed save keeps the edits for another try.
		final EditableItem section = (EditableItem) entry;
		try {
			final boolean saved = service.saveSection(section.getId(), section.getParentId(), section.getPosition(),
					section.getName(), section.getDescription(), section.getColor(), section.getFlags());
			if (saved) section.clear();
			return saved;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean deleteSection(ItemSummary source) throws DatabaseException {
		try {
			final boolean deleted = service.deleteSection(source.id);
			// Runs after every delete that did not throw, even when nothing was found.
			remindersChanged();
			return deleted;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getMaxPosition(long parentId) throws DatabaseException {
		try {
			return service.getMaxSectionPosition(parentId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList getSubsectionIds(long id) throws DatabaseException {
		try {
			return service.listSubsectionIds(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * The color the section shows (its own or its nearest ancestor's) and how many levels above
	 * level it was found.
	 */
	@Override
	public ColorValue getGroupColor(long id, int level) throws DatabaseException {
		try {
			// The service takes the table name, s for sections and c for categories. found[0] is
			// the color, and found[1] goes to count.
			final Integer[] found = service.findInheritedColor("s", id, level);
			final ColorValue ret = new ColorValue();
			ret.color = found[0];
			ret.count = found[1];
			return ret;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Categories

	@Override
	public ArrayList listGap(long sectionId, long parentId) throws DatabaseException {
		try {
			return service.listCategories(sectionId, parentId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemRow getItemRow(long id) throws DatabaseException {
		try {
			return service.findCategoryRow(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemModel getCategory(long id) throws DatabaseException {
		try {
			return service.openCategory(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int countBetween(long sectionId, long parentId) throws DatabaseException {
		try {
			// The service takes parentId before sectionId, the reverse of this method's arguments.
			return service.getMaxCategoryPosition(parentId, sectionId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemModel addCategory(long sectionId, long parentId, String title, String description, Integer color,
								 int position) throws DatabaseException {
		try {
			// The new id from insertCategory is opened again, so the caller gets the category as
			// it was stored.
			return service.openCategory(service.insertCategory(parentId, sectionId, title, description, color, position));
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean updateCategory(ItemModel node) throws DatabaseException {
		// The node must come from openCategory or addCategory, or the cast fails.
		final SyncedRecord category = (SyncedRecord) node;
		try {
			return service.saveCategory(category.getId(), category.getParentId(), category.getSectionId(),
					category.getOrder(), category.getName(), category.getDescription(), category.getColor(),
					category.getFlags());
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean deleteCategory(ItemRow item) throws DatabaseException {
		try {
			return service.deleteCategory(item.id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList loadSectionCategoryIds(long sectionId) throws DatabaseException {
		try {
			return service.listSectionCategoryIds(sectionId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public CategoryNode[] loadCategories(long[] ids) throws DatabaseException {
		try {
			return service.listCategoryNodes(ids).toArray(new CategoryNode[0]);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ValueHolder getCategoryColor(long id, int level) throws DatabaseException {
		try {
			final Integer[] found = service.findInheritedColor("c", id, level);
			final ValueHolder ret = new ValueHolder();
			ret.value = found[0];
			ret.count = found[1];
			return ret;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Tasks

	@Override
	public ItemState createTask() {
		// A new task that is not stored yet; storeRecord writes it.
		return new Task();
	}

	@Override
	public ItemState getTask(long id, boolean links, boolean images) throws DatabaseException {
		try {
			return service.loadTask(id, links, images);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean storeRecord(ItemState record) throws DatabaseException {
		try {
			final boolean stored = service.storeTask((Task) record);
			remindersChanged();
			return stored;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Stores several tasks; false as soon as one of them could not be stored.
	 */
	@Override
	public boolean deleteAll(ArrayList items) throws DatabaseException {
		try {
			for (Object item : items) {
				// Stops at the first task not stored. The tasks after it are not tried, and the
				// ones before it stay stored.
				if (!service.storeTask((Task) item)) return false;
			}
			return true;
		} catch (StorageException e) {
			throw new DatabaseException();
		} finally {
			// In finally, so reminders are checked again even after a failure, since the tasks
			// stored before it may have moved them.
			remindersChanged();
		}
	}

	@Override
	public boolean deleteTask(ItemState view) throws DatabaseException {
		try {
			final boolean deleted = service.deleteTask(view.getId());
			remindersChanged();
			return deleted;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public float computeProgress(long id) throws DatabaseException {
		try {
			return service.computeProgress(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public long findAdjacentTaskId(long sectionId, long parentId, long id, int position, boolean next)
			throws DatabaseException {
		try {
			return service.findAdjacentTask(sectionId, parentId, id, position, next);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getMaxTaskOrder(long sectionId, long parentId) throws DatabaseException {
		try {
			return service.getMaxTaskPosition(sectionId, parentId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getMaxBookmark() throws DatabaseException {
		try {
			return service.getMaxRank("b");
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getMaxStarOrder() throws DatabaseException {
		try {
			return service.getMaxRank("o");
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList loadParentChain(long id) throws DatabaseException {
		try {
			return service.listTaskChain(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * What a task takes from above: with FLAG_ONE the color of its nearest colored ancestor task,
	 * or else of its section (count is the color, level how far up it was found); with FLAG_TWO
	 * the nearest ancestor's maximum duration (limit); with FLAG_FOUR the nearest ancestor's date.
	 */
	@Override
	public ViewOptions loadParentColorInfo(long parentId, long sectionId, int flags) throws DatabaseException {
		// db() is outside the try, so its DatabaseException reaches the caller directly.
		final SQLiteDatabase db = db();
		final ViewOptions ret = new ViewOptions();
		try {
			long current = parentId;
			int level = 0;
			boolean colorFound = false;
			// Walks up table t through column p, one row per level. It stops at a task without a
			// parent (0 or null), at a missing row, or after 1000 levels, so a parent chain that
			// loops cannot run forever.
			while (current != 0 && level < 1000) {
				// The columns are read by index: 0 is l, 1 is md, 2 is v and 3 is p. The "1"
				// limits the query to one row.
				final Cursor cursor = db.query("t", new String[] { "l", "md", "v", "p" }, "i=?",
						new String[] { String.valueOf(current) }, null, null, null, "1");
				if (cursor == null) throw new DatabaseException();
				try {
					if (!cursor.moveToNext()) break;
					// Only the nearest ancestor with each value counts; once a value is found,
					// higher levels do not replace it. If parentId's row has no l and its parent
					// has l = 5, then count = 5 and level = 1.
					if ((flags & ViewOptions.FLAG_ONE) != 0 && !colorFound && !cursor.isNull(0)) {
						ret.count = cursor.getInt(0);
						ret.level = level;
						colorFound = true;
					}
					if ((flags & ViewOptions.FLAG_TWO) != 0 && ret.limit == null && cursor.getInt(1) != 0)
						ret.limit = cursor.getInt(1);
					if ((flags & ViewOptions.FLAG_FOUR) != 0 && ret.date == null && !cursor.isNull(2))
						ret.date = service.getDateFormat().parse(cursor.getString(2));
					current = cursor.isNull(3) ? 0 : cursor.getLong(3);
				} finally {
					cursor.close();
				}
				level++;
			}
			// With no colored ancestor task, the section's inherited color is looked up. The call
			// passes the number of task levels already walked.
			if ((flags & ViewOptions.FLAG_ONE) != 0 && !colorFound && sectionId != 0) {
				final Integer[] found = service.findInheritedColor("s", sectionId, level);
				ret.count = found[0];
				ret.level = found[1];
			}
			return ret;
		} catch (StorageException | java.text.ParseException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public AlarmItem getRef(long id) throws DatabaseException {
		try {
			return service.getNote(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * The tasks with a running effort, except id.
	 */
	@Override
	public ArrayList listAncestors(long id) throws DatabaseException {
		try {
			return service.listRunningTasks(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * count: what is still to do for the day (open tasks due then and iterations starting then
	 * without a result) in the section, 0 for all sections; AwardItem awards a day that has none.
	 */
	@Override
	public ColorValue getSnapshot(long sectionId, Integer day) throws DatabaseException {
		try {
			final ColorValue ret = new ColorValue();
			// day is passed on as it is, null included.
			ret.count = service.countOpenOnDay(sectionId, day);
			return ret;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Efforts

	@Override
	public ItemRecord getEffort(long id) throws DatabaseException {
		try {
			return service.findEffort(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemRecord getItemRecord(long id) throws DatabaseException {
		return getEffort(id);
	}

	@Override
	public ItemRecord addEffort(long taskId, Date start, Date finish, String description) throws DatabaseException {
		try {
			// A running effort (finish null) gets no duration. A finished one stores the seconds
			// between start and finish.
			return service.findEffort(service.insertEffort(taskId, start, finish,
					finish != null ? app.util.TimeUtil.secondsBetween(start, finish) : null, description));
		} catch (StorageException e) {
			throw new DatabaseException();
		} finally {
			// A timer's start or stop moves its task's max-duration reminder.
			remindersChanged();
		}
	}

	@Override
	public boolean updateEffort(ItemRecord effort) throws DatabaseException {
		try {
			// With a finish time, the duration is computed again from start and finish; without
			// one, the effort's own duration is kept.
			final boolean updated = service.updateEffort(effort.getId(), effort.getStartTime(), effort.getFinishTime(),
					effort.getFinishTime() != null ? (Long) app.util.TimeUtil.secondsBetween(effort.getStartTime(), effort.getFinishTime())
							: effort.getDuration(), effort.getDescription());
			// forceCommit runs only after a successful update, and only for DatedRecord efforts.
			if (updated && effort instanceof DatedRecord) ((DatedRecord) effort).forceCommit();
			return updated;
		} catch (StorageException e) {
			throw new DatabaseException();
		} finally {
			remindersChanged();
		}
	}

	@Override
	public boolean deleteEffort(ItemRecord effort) throws DatabaseException {
		try {
			return service.deleteEffort(effort.getId());
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public Date getMaxFinishTime() throws DatabaseException {
		try {
			return service.getMaxFinishTime();
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Iterations and their results

	/**
	 * A new iteration of the task starting on startDay (at time, minutes, or null); it is stored
	 * with the task.
	 */
	@Override
	public ItemView createIteration(long taskId, int startDay, Integer time) {
		// Nothing is written here.
		return new JsonRecord(taskId, startDay, time);
	}

	@Override
	public boolean existsById(long iterationId) throws DatabaseException {
		try {
			// Table i, column i: true when the iteration row exists.
			return TaskDatabase.existsRow(db(), "i", "i=?", new String[] { String.valueOf(iterationId) });
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Whether the occurrence of the iteration on the day already has a result.
	 */
	@Override
	public boolean clearFlag(long taskId, long iterationId, int dayCode) throws DatabaseException {
		try {
			return service.hasResult(taskId, iterationId, dayCode);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Records the result of the iteration's occurrence on dayCode: marked at when, with the value
	 * and note entered, and status (0 done, 1 rescheduled, 2 cancelled). The task's name, hour and
	 * minute are what the caller showed and are not stored again.
	 */
	@Override
	public void insertTrace(long taskId, long iterationId, String name, int hour, int minute, int dayCode, Date when,
							String value, String note, int status) throws DatabaseException {
		try {
			// name, hour and minute are not passed on.
			service.insertResult(taskId, iterationId, dayCode, when, value, note, status);
			remindersChanged();
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList loadIterations(long taskId, Date from, Date to) throws DatabaseException {
		try {
			return service.listResults(taskId, from, to);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public Iteration getIteration(long id) throws DatabaseException {
		try {
			return service.findResult(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean deleteIteration(Iteration child) throws DatabaseException {
		try {
			final boolean deleted = service.deleteResult(child.resultId);
			remindersChanged();
			return deleted;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean deleteIterations(ArrayList items) throws DatabaseException {
		try {
			boolean all = true;
			// &= does not short-circuit, so every result is deleted even after one fails, and the
			// return is false if any one failed. remindersChanged runs once, after the loop.
			for (Object item : items) all &= service.deleteResult(((Iteration) item).resultId);
			remindersChanged();
			return all;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Media

	@Override
	public ArrayList loadImages(long[] ids) throws DatabaseException {
		try {
			return service.listMedia(ids);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public long[] loadImageIds() throws DatabaseException {
		try {
			return service.listMediaIds();
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList loadProgressHistory(long taskId) throws DatabaseException {
		try {
			return service.listProgress(taskId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public Tag findOrCreate(String file, boolean rotated, boolean create) throws DatabaseException {
		try {
			return service.findMedia(file, rotated, create);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean hasImages() throws DatabaseException {
		try {
			return service.countRows("m") > 0;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Counts for the usage limits

	@Override
	public int getSectionCount() throws DatabaseException {
		return countRows("s");
	}

	@Override
	public int getCategoryCount() throws DatabaseException {
		return countRows("c");
	}

	@Override
	public int getTaskCount(long sectionId) throws DatabaseException {
		try {
			return service.countTasks(sectionId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getImageCount() throws DatabaseException {
		return countRows("m");
	}

	@Override
	public int getEffortCount() throws DatabaseException {
		return countRows("e");
	}

	@Override
	public int getIterationCount() throws DatabaseException {
		return countRows("i");
	}

	@Override
	public int getProgressCount() throws DatabaseException {
		return countRows("p");
	}

	/**
	 * Media rows; with rotated given, only those with (true) or without (false) a rotation to
	 * apply.
	 */
	@Override
	public int getPhotoCount(Integer rotated) throws DatabaseException {
		try {
			// rotated is matched against column t as text, so 1 becomes "1". A null rotated counts
			// every media row.
			return rotated == null ? service.countRows("m") :
					TaskDatabase.queryCount(db(), "m", "t=?", new String[] { String.valueOf(rotated) });
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getCompletedTaskCount(long sectionId) throws DatabaseException {
		return countTasks("k!=0", sectionId);
	}

	/**
	 * Open tasks with a priority set.
	 */
	@Override
	public int getPriorityTaskCount(long sectionId) throws DatabaseException {
		return countTasks("k=0 AND r>0", sectionId);
	}

	/**
	 * Open tasks with a bookmark.
	 */
	@Override
	public int getBookmarkCount(long sectionId) throws DatabaseException {
		return countTasks("k=0 AND b IS NOT NULL", sectionId);
	}

	/**
	 * Tasks whose effort is running.
	 */
	@Override
	public int getActiveTaskCount(long sectionId) throws DatabaseException {
		return countTasks("k=0 AND a!=0", sectionId);
	}

	/**
	 * Open tasks with a star order (nonstop).
	 */
	@Override
	public int getNonstopTaskCount(long sectionId) throws DatabaseException {
		return countTasks("k=0 AND o IS NOT NULL", sectionId);
	}

	/**
	 * The day's open tasks and iterations as the calendars count them (first), which the drawer's
	 * urgent row shows and the day's award waits for, and the highest priority among them (second).
	 */
	@Override
	public IntPair getOverdueTasks(long sectionId, int today) throws DatabaseException {
		try {
			// Stats for the single day today. Its entry is an int[] in which index 0 plus index 6
			// is the total, and index p plus index p + 6 is the count for priority p from 1 to 5.
			final int[] counts = (int[]) service.getDailyStats(sectionId, today, today, null).get(today);
			int top = 5;
			while (counts != null && top > 0 && counts[top] + counts[top + 6] == 0) top--;
			// A day missing from the map gives (0, 0).
			return counts == null ? new IntPair(0, 0) : new IntPair(counts[0] + counts[6], top);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Open dated tasks, the list the drawer's urgent item opens (first), and the highest priority
	 * among them (second).
	 */
	@Override
	public IntPair getUrgentTasks(long sectionId) throws DatabaseException {
		try {
			// found[0] is the count and found[1] the highest priority, both passed on unchanged.
			final int[] found = service.countTasksWithPriority("k=0 AND v IS NOT NULL", sectionId);
			return new IntPair(found[0], found[1]);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public int getAchievementCount(int dayCode) throws DatabaseException {
		try {
			return service.countAchievementsOnDay(dayCode);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ArrayList getAncestorIds(long sectionId) throws DatabaseException {
		try {
			return service.listSectionAncestors(sectionId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * where is a fixed condition from the count methods above, combined with sectionId by the
	 * service.
	 */
	int countTasks(String where, long sectionId) throws DatabaseException {
		try {
			return service.countTasksWhere(where, sectionId);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	int countRows(String table) throws DatabaseException {
		try {
			return service.countRows(table);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Sync accounts (table u)

	@Override
	public Durations findByName(String name) throws DatabaseException {
		try {
			return service.findTaskByCode(name);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	/**
	 * The account with the login name, added when missing with the server's user id, data revision
	 * and version as its server status (a, b, c): this install has not synced it yet (r, g, v 0).
	 * The rows already here are marked unsent for a new account, as its first sync will send them.
	 */
	@Override
	public Durations findBy(String name, long userId, long revision, long version) throws DatabaseException {
		final SQLiteDatabase db = db();
		final android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("e", name);
		cv.put("a", userId);
		cv.put("b", revision);
		cv.put("c", version);
		// With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the row conflicts, and the
		// existing account keeps its values. Only a real insert marks rows unsent. Either way, the
		// account is read back by name.
		final long added = db.insertWithOnConflict("u", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		try {
			if (added != -1) service.updateAlarmState(added, false, null);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
		return findByName(name);
	}

	/**
	 * Saves the account's values. The names of this pair are swapped in Database: TaskDispatcher
	 * calls deleteNode to keep an account whose server status it has just taken (accumulate),
	 * and updateNode when the user was deleted on the server.
	 */
	@Override
	public boolean deleteNode(Durations node) throws DatabaseException {
		final android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("r", node.getCount());
		cv.put("g", node.getRemaining());
		cv.put("v", node.getTotal());
		cv.put("a", node.getElapsed());
		cv.put("b", node.getPaused());
		cv.put("c", node.getEnd());
		// The row is picked by getStart, the account's id. r, g and v take count, remaining and
		// total; a, b and c take elapsed, paused and end. The result is true only when exactly one
		// row changed.
		return db().update("u", cv, "i=?", new String[] { String.valueOf(node.getStart()) }) == 1;
	}

	/**
	 * Drops the account with its sync state (see deleteNode).
	 */
	@Override
	public boolean updateNode(Durations node) throws DatabaseException {
		// True only when exactly one row was deleted.
		return db().delete("u", "i=?", new String[] { String.valueOf(node.getStart()) }) == 1;
	}

	/**
	 * Whether the server holds data not yet fetched: the data revision and version of the
	 * server's last status (columns b, c) differ from those of the last sync (g, v). The user id
	 * (a, r) is no data: a new account's status has it before any sync.
	 */
	@Override
	public boolean hasDownloads(String name) {
		try {
			// Any failure reads as nothing to download.
			return TaskDatabase.queryCount(db(), "u", "e=? AND (b!=g OR c!=v)", new String[] { name }) != 0;
		} catch (DatabaseException | StorageException e) {
			return false;
		}
	}

	/**
	 * The rows with local changes not yet sent for the account; with exact only rows already on
	 * the server count.
	 */
	@Override
	public int countUploads(String name, boolean exact) throws DatabaseException {
		final SQLiteDatabase db = db();
		try {
			final long account = TaskDatabase.queryLongOrZero(db, "u", "i", "e=?", new String[] { name });
			// No account for the name gives 0 without counting anything.
			if (account == 0) return 0;
			int total = 0;
			// Kinds 0 to 10, except 8, each have a message table and a join table. m!=0 selects
			// unsent changes, and exact adds s!=0 to the message tables only.
			for (int kind = 0; kind <= 10; kind++) {
				if (kind == 8) continue;
				total += TaskDatabase.queryCount(db, app.sync.MessageTable.tableName(kind),
						"u=? AND m!=0" + (exact ? " AND s!=0" : ""), new String[] { String.valueOf(account) });
				total += TaskDatabase.queryCount(db, app.sync.JoinTables.tableName(kind), "u=? AND m!=0",
						new String[] { String.valueOf(account) });
			}
			return total;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Sync state

	@Override
	public Observable getSyncObservable() {
		return syncState;
	}

	@Override
	public boolean isSyncRunning() {
		synchronized (syncState) {
			return syncState.running;
		}
	}

	/**
	 * Percent done of the running sync; -1 when none runs (the main screen then hides its bar).
	 */
	@Override
	public int getSyncProgress() {
		synchronized (syncState) {
			return syncState.progress;
		}
	}

	/**
	 * Stops the running sync: its store task aborts (SyncAbortException, its transaction rolled
	 * back), a request still on its way is ignored when it ends, and the result callback hears
	 * code 1 (not exchanged).
	 */
	@Override
	public void cancelSync() {
		// current is read once, because finish clears it. A run that has already finished ignores
		// the call.
		final SyncRun run = current;
		if (run != null) run.finish(1, null);
	}

	/**
	 * Syncs the account (login and password hashes) with its server; see SyncRun. The result
	 * callback hears 0 when done, 2 with the failed request (null when the store failed) on an
	 * error. Each step that writes data runs in one transaction, and the first request comes
	 * before any, so a server out of reach leaves the data as it was.
	 */
	@Override
	public void startSync(String name, String token, ResultCallback resultCallback, ValueCallback valueCallback) {
		// A call made while a sync runs is dropped, and its callback is never called.
		if (isSyncRunning()) return;
		final SyncRun run = new SyncRun(name, token, resultCallback);
		run.valueCallback = valueCallback;
		// current and the running state are set before the account is read, so the failure path
		// below can report through finish.
		current = run;
		syncState.update(true, 0);
		try {
			// Adds the account if it is missing, with zeros as its server status. The run starts
			// from its synced item, revision and version (count, remaining, total).
			final Durations account = findBy(name, 0, 0, 0);
			run.accountId = account.getStart();
			run.itemId = account.getCount();
			run.revision = account.getRemaining();
			run.version = account.getTotal();
		} catch (DatabaseException | RuntimeException e) {
			run.finish(2, null);
			return;
		}
		// The first step; every later step starts from onLoaded or onTaskFinished.
		run.load(new ResultTask());
	}

	@Override
	public void requestSync() {
		// settings.getLocale() gives the login and getTheme() the token. No callbacks are passed,
		// so the outcome shows only through the sync observable.
		final String name = settings.getLocale();
		if (name != null) startSync(name, settings.getTheme(), null, null);
	}

	/**
	 * The live run, or null. Callbacks from a run that is no longer current are ignored, and this
	 * is how cancelSync and finish cut a run short.
	 */
	SyncRun current;

	/**
	 * One sync, step by step on the main thread, each step started when the one before ended:
	 * the texts it would send are checked (ResultTask), and one too long for the server ends it
	 * with code 1 and goes to the value callback; the account's rows get their sync state
	 * (TypeLookupTask); the server's data is fetched
	 * (updateData) and taken (JsonRequestTask); what changed here is collected (JsonFetchTask),
	 * sent (commitData) and marked sent (JsonRequestTask), and each changed photo uploaded
	 * (commitMedia); last the photos whose file is missing here are downloaded (downloadMedia).
	 */
	class SyncRun implements NetworkTask.TaskListener, LoadTask.LoadListener {
		final String login;
		final String password;
		final ResultCallback callback;
		ValueCallback valueCallback;
		long accountId;
		long itemId;
		long revision;
		long version;
		/**
		 * The last store task started; finish cancels it.
		 */
		LoadTask task;
		/**
		 * The server data request. Its item, revision and version are kept only after its data has
		 * been stored.
		 */
		AuthorizedRequest fetched;
		/**
		 * The result of JsonFetchTask. Its rows and gone go up in commitData, its media pairs to
		 * the photo uploads, and the whole object to the task that marks the rows sent.
		 */
		JSONObject sent;
		final ArrayList<String[]> files = new ArrayList<>();
		/**
		 * Null until download runs for the first time and fills it, once.
		 */
		ArrayList<String[]> downloads;

		SyncRun(String login, String password, ResultCallback callback) {
			this.login = login;
			this.password = password;
			this.callback = callback;
		}

		TaskDispatcher dispatcher() {
			return Organizer.getExportManager(context);
		}

		void load(LoadTask next) {
			task = next;
			// secondaryCallback makes the task report to this run's onLoaded when it ends.
			next.secondaryCallback = this;
			service.registerTask(next);
		}

		@Override
		public void onLoaded(LoadTask done) {
			if (current != this) return;
			// A store task that failed or did not finish ends the run with code 2 and no request.
			if (done.hasError() || !done.isDone()) {
				finish(2, null);
				return;
			}
			try {
				if (done instanceof ResultTask) {
					final OversizedField field = ((ResultTask) done).result;
					if (field == null) {
						load(new TypeLookupTask(login, false));
						return;
					}
					// A text the server would refuse: nothing is sent, the screen offers to edit it.
					finish(1, null);
					if (valueCallback != null) valueCallback.onValue(field.type, field.id, field.text);
				} else if (done instanceof TypeLookupTask) {
					syncState.update(true, 10);
					// Asks the server for its data starting from the synced item, revision and
					// version. The answer comes to onTaskFinished as an UpdateDataRequest.
					dispatcher().queueLongRequest(login, password, itemId, revision, version, this);
				} else if (done instanceof JsonFetchTask) {
					sent = ((JsonFetchTask) done).result;
					// With nothing to send, photos are not uploaded and the run goes straight to
					// the downloads.
					if (sent == null) {
						download();
						return;
					}
					syncState.update(true, 50);
					// Only rows and gone go in this request; media is handled after the rows are
					// marked sent.
					final JSONObject data = new JSONObject().put("rows", sent.get("rows")).put("gone", sent.get("gone"));
					dispatcher().queueTimedRequest(login, password, itemId, revision, version, 0, null, data, this);
				} else if (((JsonRequestTask) done).options == null) {
					keep(fetched);
					syncState.update(true, 40);
					load(new JsonFetchTask(accountId));
				} else {
					// The JsonRequestTask given sent has marked the rows sent. Each media pair
					// (sync key, file name) is now queued for upload.
					syncState.update(true, 70);
					final JSONArray media = sent.getJSONArray("media");
					for (int i = 0; i < media.length(); i++) {
						files.add(new String[] { media.getJSONArray(i).getString(0), media.getJSONArray(i).getString(1) });
					}
					upload();
				}
			} catch (JSONException e) {
				// Malformed JSON in any step ends the run with code 2.
				finish(2, null);
			}
		}

		@Override
		public void onTaskStarted(NetworkTask started) {
		}

		@Override
		public void onTaskFinished(NetworkTask done) {
			if (current != this) return;
			if (!done.isFinished()) {
				// The failed request goes to the callback.
				finish(2, (AuthorizedRequest) done);
				return;
			}
			if (done instanceof UpdateDataRequest) {
				fetched = (AuthorizedRequest) done;
				syncState.update(true, 25);
				try {
					// getServerData throws JSONException for an answer it cannot read, and the run
					// then ends with that request.
					load(new JsonRequestTask(accountId, ((UpdateDataRequest) done).getServerData(), null));
				} catch (JSONException e) {
					finish(2, (AuthorizedRequest) done);
				}
			} else if (done instanceof CommitDataRequest) {
				// The commit's answer is kept at once, and then the sent rows are marked.
				keep((AuthorizedRequest) done);
				syncState.update(true, 60);
				load(new JsonRequestTask(accountId, null, sent));
			} else if (done instanceof CommitMediaRequest) {
				upload();
			} else if (done instanceof DownloadMediaRequest) {
				final File file = ((DownloadMediaRequest) done).getTempFile();
				// The downloaded temp file moves into the thumbnail cache under the photo's file
				// name, the second value. The head of downloads is removed whether or not the
				// rename works, and a failed rename ends the run.
				if (!file.renameTo(ThumbnailCache.getCachedFile(context, downloads.remove(0)[1]))) {
					finish(2, null);
					return;
				}
				download();
			}
		}

		/**
		 * The account's item, revision and version as the server last answered them, both as
		 * synced and as the server's status.
		 */
		void keep(AuthorizedRequest request) {
			// An answer without data leaves both the account and the fields as they were.
			if (!request.hasData()) return;
			itemId = request.getItemId();
			revision = request.getRevision();
			version = request.getVersion();
			final ContentValues cv = new ContentValues();
			cv.put("r", itemId);
			cv.put("g", revision);
			cv.put("v", version);
			// The same values go to the synced columns (r, g, v) and to the server status (a, b,
			// c), so hasDownloads reads false until a later status differs.
			cv.put("a", itemId);
			cv.put("b", revision);
			cv.put("c", version);
			try {
				db().update("u", cv, "i=?", new String[] { String.valueOf(accountId) });
			} catch (DatabaseException e) {
				// A failed write is logged, and the sync goes on with the new values in memory.
				ErrorLogger.logError(e, 655);
			}
		}

		/**
		 * The next changed photo goes up under its sync key; then the downloads.
		 */
		void upload() {
			// One upload at a time: the first photo with a file and a valid key is queued, and the
			// method returns. Its CommitMediaRequest calls upload again for the next one.
			while (!files.isEmpty()) {
				final String[] media = files.remove(0);
				final File file = ThumbnailCache.getCachedFile(context, media[1]);
				// Photos whose file is gone here are skipped.
				if (file == null || !file.isFile()) continue;
				try {
					dispatcher().queueFileRequest(login, password, Long.parseLong(media[0]), 0, version, 0,
							new JSONObject().put("u", media[0]).put("f", media[1]), file, this);
					return;
				} catch (JSONException | NumberFormatException e) {
					// A bad key or bad JSON is logged, and that photo is skipped.
					ErrorLogger.logError(e, 588);
				}
			}
			download();
		}

		/**
		 * The next photo on the server whose file is missing here comes down; then the sync is
		 * done.
		 */
		void download() {
			if (downloads == null) {
				downloads = new ArrayList<>();
				syncState.update(true, 90);
				try {
					// Photos linked to the account with s!=0 whose cached file does not exist. The
					// list is built once, at 90 percent.
					final Cursor cursor = db().rawQuery("SELECT m.u, m.f FROM m JOIN um x ON x.o=m.i WHERE x.u=? AND x.s!=0",
							new String[] { String.valueOf(accountId) });
					try {
						while (cursor.moveToNext()) {
							final File file = ThumbnailCache.getCachedFile(context, cursor.getString(1));
							if (file != null && !file.exists()) downloads.add(new String[] { cursor.getString(0), cursor.getString(1) });
						}
					} finally {
						cursor.close();
					}
				} catch (DatabaseException e) {
					finish(2, null);
					return;
				}
			}
			// When nothing is left to download, the run ends with code 0.
			if (downloads.isEmpty()) {
				finish(0, null);
				return;
			}
			final String[] media = downloads.get(0);
			try {
				dispatcher().queueContextRequest(context, login, password, Long.parseLong(media[0]), 0, version,
						new Tag(0, media[0], media[1]), 0, this);
			} catch (NumberFormatException e) {
				// An entry with an unreadable key is dropped and the next one tried. The recursion
				// goes no deeper than the list is long.
				downloads.remove(0);
				download();
			}
		}

		void finish(int code, AuthorizedRequest request) {
			// Only the first finish of a run counts. current is cleared before the callback, so a
			// startSync made from the callback is not refused.
			if (current != this) return;
			current = null;
			// Cancels the last store task, which may already have ended.
			if (task != null) task.cancel();
			syncState.update(false, -1);
			if (code == 0) {
				remindersChanged();
				// The shown lists and calendars reload the synced data, as after a notification's action.
				LocalBroadcast.getInstance(context).sendBroadcast(new Intent("2p3o4i5u932"));
			}
			// The callback is told last, after the sync state and the reminders are updated.
			if (callback != null) callback.onResult(code, request);
		}
	}

	// Achievements

	@Override
	public ArrayList getAchievements(Date from, Date to, int minLevel) throws DatabaseException {
		try {
			return service.listAchievements(from, to, minLevel);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public ItemEditor getAchievementEditor(long id) throws DatabaseException {
		try {
			return service.openAchievement(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean saveAchievement(ItemEditor editor) throws DatabaseException {
		try {
			final boolean saved = service.saveAchievement((DataItem) editor);
			// commit runs only after a successful save, so a failed save keeps the edits.
			if (saved) editor.commit();
			return saved;
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	@Override
	public boolean deleteAchievement(long id) throws DatabaseException {
		try {
			return service.deleteAchievement(id);
		} catch (StorageException e) {
			throw new DatabaseException();
		}
	}

	// Backup

	@Override
	public boolean writeBackup(OutputStream out) {
		return service.writeBackup(out);
	}

	@Override
	public boolean restoreDocument(DocumentSource source) {
		final boolean restored = service.restoreDocument(source);
		// Reminders are checked again only when the restore succeeded.
		if (restored) remindersChanged();
		return restored;
	}
}
