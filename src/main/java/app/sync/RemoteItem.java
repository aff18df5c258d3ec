/*
 * Loads an item row from a SQLite cursor and merges a JSON item into it. Only setStartTime,
 * setLabel, setEndTime, setNote and setLevel record changes, as bits 0x1 through 0x10 in
 * changeFlags. The other setters (title, description, priority, count, index, score) assign their
 * value silently. getDirtyFlags drops the start-time bit and shifts the remaining four down by one
 * to form a field mask.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.StringUtils;

public class RemoteItem {

	// Keys expected in data
	static String[] fieldNames;
	static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 	// 0
				"u", 	// 1
				"f",	// 2
				"s", 	// 3
				"c",  	// 4
				"t",	// 5
				"n",  	// 6
				"m",  	// 7
				"p",  	// 8
				"w",  	// 9
				"d",	//10
				"e",	//11
				"o"		//12

			};
		return fieldNames;
	}

	/**
	 * The column indexes count down from 12, which gives LEVEL 12, RANK 11, DONE 10, WHEN_DUE 9,
	 * PARENT 8, MASK 7, NAME 6, PRIORITY 5, CONTENT 4, TITLE 3 and START_DATE 2.
	 */
	static final int I_FIELD_LEVEL = 12;
	static final int I_FIELD_RANK = I_FIELD_LEVEL-1;
	static final int I_FIELD_DONE = I_FIELD_RANK-1;
	static final int I_FIELD_WHEN_DUE = I_FIELD_DONE-1;
	static final int I_FIELD_PARENT = I_FIELD_WHEN_DUE-1;
	static final int I_FIELD_MASK = I_FIELD_PARENT-1;
	static final int I_FIELD_NAME = I_FIELD_MASK-1;
	static final int I_FIELD_PRIORITY = I_FIELD_NAME-1;
	static final int I_FIELD_CONTENT = I_FIELD_PRIORITY-1;
	static final int I_FIELD_TITLE = I_FIELD_CONTENT-1;
	static final int I_FIELD_START_DATE = I_FIELD_TITLE-1;
	static final int I_FIELD_UUID = 1;

	final String uuid;
	long id;
	Date startTime;
	String title;
	String description;
	int priority;
	String label;
	int count;
	int index;
	Date endTime;
	String note;
	int level;
	Integer score;

	// To track which of this app's fields have changed from when it was loaded
	//
	int changeFlags;

	// From data in SQLite to a RemoteItem
	//
	RemoteItem (Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		uuid = cursor.getString(I_FIELD_UUID);
		startTime = df.parse(cursor.getString(I_FIELD_START_DATE));
		title = cursor.getString(I_FIELD_TITLE);
		description = cursor.getString(I_FIELD_CONTENT);
		priority = cursor.getInt(I_FIELD_PRIORITY);
		label = cursor.getString(I_FIELD_NAME);
		count = cursor.getInt(I_FIELD_MASK);
		index = cursor.getInt(I_FIELD_PARENT);
		endTime = df.parse(cursor.getString(I_FIELD_WHEN_DUE));
		note = cursor.getString(I_FIELD_DONE);
		level = cursor.getInt(I_FIELD_RANK);
		// Only the column at index 12 is checked for SQL NULL, and a NULL there leaves score as
		// null instead of 0.
		if (cursor.isNull(I_FIELD_LEVEL)) {
			score = null;
		} else {
			score = cursor.getInt(I_FIELD_LEVEL);
		}
	}

	RemoteItem (String uuid, Date startTime, Date endTime) {
		this.uuid = uuid;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	// Determine fields that changed for field mask.
	// A start time change is not reported here.
	//
	int getDirtyFlags() {
		// For example, a label change and a note change set changeFlags to 0xA, which maps to 0x5.
		// A start-time change (0x1) contributes nothing.
		int changes = 0;
		if ( (changeFlags & 0x2) != 0)
			changes |= 0x1;
		if ( (changeFlags & 0x4) != 0)
			changes |= 0x2;
		if ( (changeFlags & 0x8) != 0)
			changes |= 0x4;
		if ( (changeFlags & 0x10) != 0)
			changes |= 0x8;
		return changes;
	}
	
	boolean isDirty() {
		return changeFlags != 0;
	}
	
	boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	/**
	 * An absent key resets its field to null or 0. Through the tracking setters, that reset counts
	 * as a change when the stored value differed.
	 */
	void updateFromJson(JSONObject item, SimpleDateFormat df) throws ParseException, JSONException {
		setTitle(item.has("s")?
				item.getString("s") : null);
		setDescription(item.has("c")?
				item.getString("c") : null);
		setPriority(item.has("t")?
				item.getInt("t") : 0);
		setLabel(item.has("n")?
				item.getString("n") : null);
		setCount(item.has("o")?
				item.getInt("o") : 0);
		setIndex(item.has("p")?
				item.getInt("p") : 0);
		// The key "w" is required. A missing key throws JSONException, and unparseable text throws
		// ParseException.
		setEndTime(df.parse(item.getString("w")));
		setNote(item.has("d")?
				item.getString("d") : null);
		setLevel(item.has("r")?
				item.getInt("r") : 0);
		setScore(item.has("l")?
				item.getInt("l") : null);

	}

	/**
	 * Like setScore, setCount, setIndex, setTitle and setPriority, this setter records no change
	 * bit.
	 */
	void setDescription(String content) {
		description = content;
	}

	void setScore(Integer score) {
		this.score = score;
	}

	void setNote(String done) {
		if (!StringUtils.equalStrings(done, note)) {
			note = done;
			changeFlags |= 0x8;
		}
	}

	void setCount(int mask) {
		count = mask;
	}

	void setStartTime(Date startDate) {
		if (!DateUtils.datesEqual(startDate, startTime)) {
			startTime = startDate;
			changeFlags |= 0x1;
		}
	}

	void setLabel(String name) {
		if (!StringUtils.equalStrings(name, label)) {
			label = name;
			changeFlags |= 0x2;
		}
	}

	void setLevel(int level) {
		if (level != this.level) {
			this.level = level;
			changeFlags |= 0x10;
		}
	}

	void setIndex(int rank) {
		index = rank;
	}
	
	void setTitle(String title) {
		this.title = title;
	}
	
	void setPriority(int pri) {
		priority = pri;
	}

	void setEndTime(Date duedate) {
		if (!DateUtils.datesEqual(duedate, endTime)) {
			endTime = duedate;
			changeFlags |= 0x4;
		}
	}

}
