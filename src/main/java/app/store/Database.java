/*
 * Storage contract that looks up sections, categories, tasks, iterations, efforts, achievements
 * and images by long id and hands back model objects. Writes mostly pass a record back through an
 * update, save or store method that returns a boolean, and most deletes take the record or a list
 * of them. Sync begins with startSync, which takes credentials and two callbacks. Its state can
 * then be read through isSyncRunning, getSyncProgress or getSyncObservable, and cancelSync stops
 * it.
 */
package app.store;

import app.document.DocumentSource;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import app.data.model.AlarmItem;
import app.data.model.CategoryNode;
import app.data.model.ColorValue;
import app.data.model.Durations;
import app.data.model.ItemEditor;
import app.data.model.ItemEditor2;
import app.data.model.ItemModel;
import app.data.model.ItemRecord;
import app.data.model.ItemRow;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.ItemView;
import app.data.model.Iteration;
import app.data.model.Tag;
import app.data.model.ValueHolder;
import app.data.model.ViewOptions;
import app.server.AuthorizedRequest;
import app.util2.IntPair;

/**
 * Most lookups and writes declare DatabaseException. count, getVersion, getDataVersion,
 * getSectionsVersion, createTask, createIteration, startSync, writeBackup, restoreDocument and the
 * sync calls requestSync, cancelSync, isSyncRunning and getSyncProgress do not, so callers get no
 * checked failure from them.
 */
public interface Database {

	int count();

	/**
	 * The raw ArrayList gives its elements back as Object, so code that reads them needs a cast;
	 * the other raw-list methods below work the same way.
	 */
	ArrayList loadImages(long[] ids) throws DatabaseException;

	/**
	 * color is a boxed Integer, so null can be passed when the section has no color of its own.
	 */
	ItemEditor2 insertSection(long parentId, String name, String description, Integer color, int position) throws DatabaseException;

	boolean deleteCategory(ItemRow item) throws DatabaseException;

	boolean deleteSection(ItemSummary source) throws DatabaseException;

	float computeProgress(long id) throws DatabaseException;

	/**
	 * time is boxed and may be null. The method declares no checked exception, unlike the task
	 * lookups around it.
	 */
	ItemView createIteration(long taskId, int startDay, Integer time);

	Durations findByName(String name) throws DatabaseException;

	int getSectionCount() throws DatabaseException;

	ArrayList getChildSections(long parentId) throws DatabaseException;

	ColorValue getGroupColor(long sectionId, int level) throws DatabaseException;

	boolean updateEffort(ItemRecord effort) throws DatabaseException;

	ItemRecord getEffort(long id) throws DatabaseException;

	ViewOptions loadParentColorInfo(long parentId, long sectionId, int flags) throws DatabaseException;

	ItemSummary getSection(long id) throws DatabaseException;

	Iteration getIteration(long id) throws DatabaseException;

	boolean existsById(long id) throws DatabaseException;

	boolean deleteEffort(ItemRecord effort) throws DatabaseException;

	ArrayList loadSectionCategoryIds(long id) throws DatabaseException;

	boolean deleteAchievement(long id) throws DatabaseException;

	int getVersion();

	/**
	 * The result is a plain long id rather than an object or null, so the implementation has to
	 * pick its own value for the case where no neighbor exists.
	 */
	long findAdjacentTaskId(long sectionId, long parentId, long id, int position, boolean next) throws DatabaseException;

	boolean clearFlag(long taskId, long iterationId, int dayCode) throws DatabaseException;

	/**
	 * day is boxed, so callers can pass null instead of a day.
	 */
	ColorValue getSnapshot(long id, Integer day) throws DatabaseException;

	ItemState createTask();

	Tag findOrCreate(String file, boolean rotated, boolean create) throws DatabaseException;

	ItemEditor2 openEditor(long id) throws DatabaseException;

	ItemRecord getItemRecord(long id) throws DatabaseException;

	boolean deleteNode(Durations node) throws DatabaseException;

	int getMaxTaskOrder(long sectionId, long parentId) throws DatabaseException;

	int getMaxStarOrder() throws DatabaseException;

	int getMaxPosition(long id) throws DatabaseException;

	boolean updateNode(Durations node) throws DatabaseException;

	void requestSync();

	ItemRow getItemRow(long id) throws DatabaseException;

	int getSyncProgress();

	int getMaxBookmark() throws DatabaseException;

	ItemState getTask(long id, boolean links, boolean images) throws DatabaseException;

	/**
	 * The method returns void and declares no checked exception, so results reach the caller only
	 * through resultCallback and valueCallback, or through an unchecked exception.
	 */
	void startSync(String user, String token, ResultCallback resultCallback, ValueCallback valueCallback);

	boolean hasImages() throws DatabaseException;

	ItemRecord addEffort(long taskId, Date start, Date finish, String description) throws DatabaseException;

	int getEffortCount() throws DatabaseException;

	ItemModel addCategory(long sectionId, long parentId, String title, String description, Integer color, int position)
			throws DatabaseException;

	/**
	 * Takes a raw list, so the compiler checks nothing about what kind of items are passed in.
	 */
	boolean deleteAll(ArrayList items) throws DatabaseException;

	boolean updateCategory(ItemModel node) throws DatabaseException;

	boolean storeRecord(ItemState record) throws DatabaseException;

	/**
	 * rotated is boxed, so null is a legal argument alongside explicit values.
	 */
	int getPhotoCount(Integer rotated) throws DatabaseException;

	Durations findBy(String name, long userId, long revision, long version) throws DatabaseException;

	/**
	 * The method returns void, so the caller's only sign of failure is a thrown DatabaseException.
	 */
	void insertTrace(long taskId, long iterationId, String name, int hour, int minute, int dayCode, Date when,
	                 String value, String note, int status) throws DatabaseException;

	ItemEditor getAchievementEditor(long id) throws DatabaseException;

	/**
	 * The method declares no checked exception, so the returned boolean is the caller's only
	 * declared signal of whether the restore worked.
	 */
	boolean restoreDocument(DocumentSource source);

	ArrayList getSubsectionIds(long id) throws DatabaseException;

	ArrayList listAncestors(long id) throws DatabaseException;

	/**
	 * The result is a java.util.Observable, so listeners attach with addObserver and are told of
	 * changes through update.
	 */
	Observable getSyncObservable();

	boolean hasDownloads(String name);

	ArrayList listGap(long sectionId, long parentId) throws DatabaseException;

	AlarmItem getRef(long id) throws DatabaseException;

	ValueHolder getCategoryColor(long categoryId, int level) throws DatabaseException;

	boolean isSyncRunning();

	int getImageCount() throws DatabaseException;

	int countUploads(String user, boolean exact) throws DatabaseException;

	/**
	 * Like restoreDocument, this reports its outcome only as a boolean, with no checked exception.
	 * The caller owns the stream passed in.
	 */
	boolean writeBackup(OutputStream out);

	ItemModel getCategory(long id) throws DatabaseException;

	int getTaskCount(long id) throws DatabaseException;

	boolean deleteIteration(Iteration result) throws DatabaseException;

	int getCategoryCount() throws DatabaseException;

	void cancelSync();

	CategoryNode[] loadCategories(long[] ids) throws DatabaseException;

	/**
	 * The result covers achievements between from and to that meet minLevel. It comes back as a
	 * raw list.
	 */
	ArrayList getAchievements(Date from, Date to, int minLevel) throws DatabaseException;

	int countBetween(long sectionId, long parentId) throws DatabaseException;

	ArrayList loadIterations(long taskId, Date from, Date to) throws DatabaseException;

	boolean save(ItemEditor2 entry) throws DatabaseException;

	int getProgressCount() throws DatabaseException;

	int getIterationCount() throws DatabaseException;

	boolean deleteTask(ItemState view) throws DatabaseException;

	boolean deleteIterations(ArrayList items) throws DatabaseException;

	Date getMaxFinishTime() throws DatabaseException;

	ArrayList loadParentChain(long id) throws DatabaseException;

	boolean saveAchievement(ItemEditor editor) throws DatabaseException;

	int getCompletedTaskCount(long sectionId) throws DatabaseException;

	int getPriorityTaskCount(long sectionId) throws DatabaseException;

	int getBookmarkCount(long sectionId) throws DatabaseException;

	int getActiveTaskCount(long sectionId) throws DatabaseException;

	int getNonstopTaskCount(long sectionId) throws DatabaseException;

	/**
	 * Both counts arrive together in one IntPair. today is an int day code, the same form as
	 * dayCode elsewhere in this interface.
	 */
	IntPair getOverdueTasks(long sectionId, int today) throws DatabaseException;

	IntPair getUrgentTasks(long sectionId) throws DatabaseException;

	int getAchievementCount(int dayCode) throws DatabaseException;

	ArrayList getAncestorIds(long sectionId) throws DatabaseException;

	long[] loadImageIds() throws DatabaseException;

	ArrayList loadProgressHistory(long taskId) throws DatabaseException;

	int getDataVersion();

	int getSectionsVersion();

	/**
	 * Receives an int result code together with an AuthorizedRequest. startSync is the only method
	 * here that takes this callback.
	 */
	interface ResultCallback {
		void onResult(int code, AuthorizedRequest request);
	}

	/**
	 * All three arguments are reference types, Integer, Long and String, so any of them may be
	 * null.
	 */
	interface ValueCallback {
		void onValue(Integer value, Long count, String label);
	}
}
