package app.store;

import AppSettings.DocumentSource;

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
import app.data.model.ListItem;
import app.data.model.RangeGroup;
import app.data.model.Tag;
import app.data.model.Trackable;
import app.data.model.ValueHolder;
import app.data.model.ViewOptions;
import app.server.AuthorizedRequest;
import app.util2.IntPair;

/**
 * Most lookups and writes declare DatabaseException. Count, openCursor, submitRequest, putLeaf and
 * the lifecycle calls close, flush, isClosed and getFlags do not, so callers get no checked
 * failure from them.
 */
public interface Database {
	boolean hasSource(Trackable source) throws DatabaseException;

	ArrayList listByRoot(long rootId) throws DatabaseException;

	int count();

	ArrayList findAllByIds(long[] ids) throws DatabaseException;

	ItemEditor2 insertRecord(long parentId, String name, String title, Integer rank, int kind) throws DatabaseException;

	boolean saveItem(ItemRow item) throws DatabaseException;

	boolean deleteSource(ItemSummary source) throws DatabaseException;

	float getRatio(long id) throws DatabaseException;

	ItemView queryByKey(long key, int mode, Integer limit);

	Durations findByName(String name) throws DatabaseException;

	int countAll() throws DatabaseException;

	ArrayList listChildren(long parentId) throws DatabaseException;

	ColorValue loadRow(long id, int flags) throws DatabaseException;

	boolean updateHandle(ItemRecord handle) throws DatabaseException;

	ItemRecord getHandle(long id) throws DatabaseException;

	ViewOptions queryRange(long start, long end, int limit) throws DatabaseException;

	ArrayList listSince(long time) throws DatabaseException;

	IntPair getOwnerSummary(long id) throws DatabaseException;

	ArrayList listBetween(long from, long to, int limit) throws DatabaseException;

	ItemSummary getSource(long id) throws DatabaseException;

	ArrayList listAll() throws DatabaseException;

	Iteration getSummary(long id) throws DatabaseException;

	boolean existsById(long id) throws DatabaseException;

	boolean removeHandle(ItemRecord handle) throws DatabaseException;

	ArrayList listFor(long id) throws DatabaseException;

	ArrayList listFiltered(long id, boolean includeHidden, boolean onlyVisible) throws DatabaseException;

	boolean hasRecord(long id) throws DatabaseException;

	int countTotal();

	/**
	 * The arguments are positional and many share a type: several longs, ints, Integers and
	 * booleans sit next to each other. Swapping two neighbors still compiles, so check the order
	 * against the declaration when calling.
	 */
	ItemState insertFull(long parentId, long sourceId, int kind, int level, String title, String note, Integer color,
	                     Integer priority, long[] items, Integer minCount, Integer maxCount, boolean flagged, int order,
	                     Integer rank, String label, Integer begin, Integer end, boolean closed, boolean hidden,
	                     int group, long[] extra, boolean locked) throws DatabaseException;

	long computeSum(long first, long second, long third, int mode, boolean strict) throws DatabaseException;

	boolean setFlag(long id, long flag, int bit, boolean value) throws DatabaseException;

	boolean clearFlag(long id, long flag, int bit) throws DatabaseException;

	IntPair getSnapshot(long id, Integer version) throws DatabaseException;

	ItemState openCursor();

	int sizeOf(long id) throws DatabaseException;

	ArrayList listPairs(long id, long otherId) throws DatabaseException;

	Tag findOrCreate(String name, boolean create, boolean force) throws DatabaseException;

	ItemEditor2 getLatest(long id) throws DatabaseException;

	ItemRecord getRecordHandle(long id) throws DatabaseException;

	boolean updateRecord(Tag record) throws DatabaseException;

	boolean deleteNode(Durations node) throws DatabaseException;

	int diffCount(long a, long b) throws DatabaseException;

	int sizeValue() throws DatabaseException;

	int countChildren(long id) throws DatabaseException;

	Tag fetchRoot(long id) throws DatabaseException;

	boolean updateNode(Durations node) throws DatabaseException;

	void close();

	void insertEvent(long sourceId, long targetId, int kind, int code, Integer rank, Date when, String note)
			throws DatabaseException;

	ItemRow getOwner(long id) throws DatabaseException;

	int getFlags();

	int getIndex() throws DatabaseException;

	ItemState openView(long id, boolean includeHidden, boolean onlyVisible) throws DatabaseException;

	/**
	 * Results come back through the callbacks rather than a return value, so callers must not
	 * expect them before this method returns.
	 */
	void submitRequest(String url, String payload, ResultCallback resultCallback, ValueCallback valueCallback);

	boolean removeLink(ItemModel link) throws DatabaseException;

	boolean renameSource(Trackable source) throws DatabaseException;

	boolean isReady() throws DatabaseException;

	ArrayList listWithFilter(long id, Integer filter, boolean flag) throws DatabaseException;

	ItemRecord insertRange(long id, Date from, Date to, String label) throws DatabaseException;

	int getTotal() throws DatabaseException;

	ItemModel newLink(long sourceId, long targetId, String title, String note, Integer rank, int kind)
			throws DatabaseException;

	boolean isValidCode(int code) throws DatabaseException;

	boolean deleteAll(ArrayList items) throws DatabaseException;

	ArrayList listHistory(long id) throws DatabaseException;

	boolean isOpen() throws DatabaseException;

	boolean removeNode(ItemModel node) throws DatabaseException;

	boolean storeRecord(ItemState record) throws DatabaseException;

	int resolveCount(Integer value) throws DatabaseException;

	Durations findBy(String name, long first, long second, long third) throws DatabaseException;

	ItemEditor2 getDefault() throws DatabaseException;

	void insertTrace(long sourceId, long targetId, String label, int kind, int code, int level, Date when,
	                 String host, String user, int count) throws DatabaseException;

	boolean exists(long id) throws DatabaseException;

	ItemEditor getStats(long id) throws DatabaseException;

	int countByKey(long key) throws DatabaseException;

	boolean saveAll(ArrayList items) throws DatabaseException;

	ArrayList listLinks(long id) throws DatabaseException;

	boolean saveRef(AlarmItem ref) throws DatabaseException;

	boolean putLeaf(DocumentSource source);

	int lookupIndex(long id) throws DatabaseException;

	ArrayList listKeys(long id) throws DatabaseException;

	ArrayList listAncestors(long id) throws DatabaseException;

	Observable getObservers();

	boolean isNamed(String name);

	ArrayList listGap(long from, long to) throws DatabaseException;

	boolean updateBatch(long id, ArrayList items, ItemState state) throws DatabaseException;

	ArrayList listItems(long id) throws DatabaseException;

	AlarmItem getRef(long id) throws DatabaseException;

	ValueHolder getCursor(long id, int position) throws DatabaseException;

	boolean isClosed();

	Trackable createSource(long parentId, Integer rank, String name, String title, String note, Date date)
			throws DatabaseException;

	ItemEditor createRecord(String name, Date date, String note, int kind) throws DatabaseException;

	int countRecords() throws DatabaseException;

	int countNamed(String name, boolean exact) throws DatabaseException;

	boolean saveConfig(ListItem config) throws DatabaseException;

	boolean dumpTo(OutputStream out);

	ItemModel getNode(long id) throws DatabaseException;

	ArrayList listRange(long from, long to, int kind, int limit, long offset, Date date, Integer rank, boolean flag)
			throws DatabaseException;

	boolean setOptions(boolean first, boolean second, boolean third) throws DatabaseException;

	int countFor(long id) throws DatabaseException;

	boolean isPresent(long id) throws DatabaseException;

	boolean deleteChild(Iteration child) throws DatabaseException;

	int countRows() throws DatabaseException;

	RangeGroup queryReport(int kind, long a, long b, long c, Date from, Date to) throws DatabaseException;

	int countIn(long id) throws DatabaseException;

	boolean deleteLink(ItemEditor2 link) throws DatabaseException;

	/**
	 * begin is declared to throw, while flush and close are not, so only starting a batch reports
	 * a checked failure here.
	 */
	void begin() throws DatabaseException;

	void flush();

	CategoryNode[] findMany(long[] ids) throws DatabaseException;

	ArrayList listBySource(long sourceId) throws DatabaseException;

	ArrayList listByDate(Date from, Date to, int limit) throws DatabaseException;

	int countBetween(long from, long to) throws DatabaseException;

	ArrayList listReport(int kind, long a, long b, long c, Date from, Date to) throws DatabaseException;

	ArrayList listDated(long id, Date from, Date to) throws DatabaseException;

	boolean deleteEntry(ItemEditor2 entry) throws DatabaseException;

	int getFlagCount() throws DatabaseException;

	int countLinks() throws DatabaseException;

	int countOf(long id) throws DatabaseException;

	Date getDate(long id) throws DatabaseException;

	boolean updateView(ItemState view) throws DatabaseException;

	boolean updateAll(ArrayList items) throws DatabaseException;

	int countDepth(long id) throws DatabaseException;

	String buildKey(ArrayList parts, String prefix, int size) throws DatabaseException;

	Date getClock() throws DatabaseException;

	ArrayList listOf(long id) throws DatabaseException;

	void setLimit(int limit) throws DatabaseException;

	Trackable getEntry(long id) throws DatabaseException;

	boolean deleteHandle(ItemEditor handle) throws DatabaseException;

	/**
	 * Receives a result code together with the request it belongs to.
	 */
	interface ResultCallback {
		void onResult(int code, AuthorizedRequest request);
	}

	/**
	 * Every argument is a boxed type, so any of them may be null and receivers should check before
	 * unboxing.
	 */
	interface ValueCallback {
		void onValue(Integer value, Long count, String label);
	}
}
