/*
 * Loads a task row from a SQLite cursor and merges a JSON item into it. Every setter compares the
 * new value with the current one and, on a difference, sets its own bit in changeFlags, from 0x1
 * for remind time to 0x100 for order. getDirtyFlags removes the start-date bit 0x4 and moves each
 * higher bit down one place to form a field mask. updateFromJson touches only title, detail, rank,
 * status, done and order, so remind time, due time and start date change only through their own
 * setters.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

public class RemoteTask {

	// Keys expected in data
	static String[] fieldNames;
	static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 	// 0
				"b", 	// 1
				"p",	// 2
				"j",	// 3
				"m",	// 4
				"n", 	// 5
				"d",  	// 6
				"l",	// 7
				"f",	// 8
				"a",	// 9
				"e"		//10
			};
		return fieldNames;
	}

	/**
	 * The column indexes count down from 10, which gives ORDER 10, DONE 9, STATUS 8, RANK 7,
	 * DETAIL 6, TITLE 5, START_DATE 4, DUE_TIME 3 and REMIND_TIME 2.
	 */
	static final int I_FIELD_ORDER = 10;
	static final int I_FIELD_DONE = I_FIELD_ORDER-1;
	static final int I_FIELD_STATUS = I_FIELD_DONE-1;
	static final int I_FIELD_RANK = I_FIELD_STATUS-1;
	static final int I_FIELD_DETAIL = I_FIELD_RANK-1;
	static final int I_FIELD_TITLE = I_FIELD_DETAIL-1;
	static final int I_FIELD_START_DATE = I_FIELD_TITLE-1;
	static final int I_FIELD_DUE_TIME = I_FIELD_START_DATE-1;
	static final int I_FIELD_REMIND_TIME = I_FIELD_DUE_TIME-1;
	static final int I_FIELD_UUID = 1;

	final String uuid;
	long parentId;
	long reservedValue;
	long id;
	Date startDate;
	String title;
	String detail;
	boolean done;
	Integer rank;
	int order;
	int status;
	long dueTime;
	long remindTime;

	// To track which of this app's fields have changed from when it was loaded
	//
	int changeFlags;

	// From data in SQLite to a RemoteTask
	//
	RemoteTask (Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		uuid = cursor.getString(I_FIELD_UUID);
		// parentId is left holding the due time value
		parentId = cursor.isNull(I_FIELD_REMIND_TIME)?0:cursor.getLong(I_FIELD_REMIND_TIME);
		// The remind time is read through parentId, and a NULL column becomes 0.
		remindTime = parentId;
		// A NULL due-time column also becomes 0.
		dueTime = cursor.isNull(I_FIELD_DUE_TIME)?0:cursor.getLong(I_FIELD_DUE_TIME);
		parentId = dueTime;
		startDate = df.parse(cursor.getString(I_FIELD_START_DATE));
		title = cursor.getString(I_FIELD_TITLE);
		detail = cursor.getString(I_FIELD_DETAIL);
		// Rank keeps SQL NULL as null, whereas status, done and order default to the cursor's int
		// value.
		if (cursor.isNull(I_FIELD_RANK)) {
			rank = null;
		} else {
			rank = cursor.getInt(I_FIELD_RANK);
		}
		status = cursor.getInt(I_FIELD_STATUS);
		done = (cursor.getInt(I_FIELD_DONE) == 0)?false:true;
		order = cursor.getInt(I_FIELD_ORDER);
	}

	RemoteTask (String uid, long remind, long due, Date updated) {
		this.uuid = uid;
		remindTime = remind;
		dueTime = due;
		startDate = updated;
	}

	// Determine fields that changed for field mask.
	// A start date change is not reported here.
	//
	int getDirtyFlags() {
		// Remind (0x1) and due (0x2) keep their bits. Bits from 0x8 upward shift down by one. For
		// example, changeFlags 0x10C (order, title, start) gives 0x84.
		int changes = 0;
		if ( (changeFlags & 0x2) != 0)
			changes |= 0x2;
		if ( (changeFlags & 0x1) != 0)
			changes |= 0x1;
		if ( (changeFlags & 0x8) != 0)
			changes |= 0x4;
		if ( (changeFlags & 0x10) != 0)
			changes |= 0x8;
		if ( (changeFlags & 0x20) != 0)
			changes |= 0x10;
		if ( (changeFlags & 0x40) != 0)
			changes |= 0x20;
		if ( (changeFlags & 0x80) != 0)
			changes |= 0x40;
		if ( (changeFlags & 0x100) != 0)
			changes |= 0x80;
		return changes;
	}
	
	boolean isDirty() {
		return changeFlags != 0;
	}
	
	boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	/**
	 * A missing key resets its field to null, 0 or false. That reset sets the matching change bit
	 * when the stored value differed.
	 */
	void updateFromJson(JSONObject item) throws JSONException {
		setTitle(item.has("n")?
				item.getString("n") : null);
		setDetail(item.has("d")?
				item.getString("d") : null);
		setRank(item.has("c")?
				item.getInt("c") : null);
		setStatus(item.has("f")?
				item.getInt("f") : 0);
		setDone(item.has("a")?
				item.getBoolean("a") : false);
		setOrder(item.has("e")?
				item.getInt("e") : 0);
	}

	void setDetail(String detail) {
		if (!StringUtils.equalStrings(detail, this.detail)) {
			this.detail = detail;
			changeFlags |= 0x10;
		}
	}

	void setDone(boolean done) {
		if (done != this.done) {
			this.done = done;
			changeFlags |= 0x80;
		}
	}

	void setRank(Integer rank) {
		if (!IntegerUtils.integersEqual(rank, this.rank)) {
			this.rank = rank;
			changeFlags |= 0x20;
		}
	}

	void setStatus(int status) {
		if (status != this.status) {
			this.status = status;
			changeFlags |= 0x40;
		}
	}

	/**
	 * This sets bit 0x4, which getDirtyFlags drops, so a start-date change shows only through
	 * isDirty or hasFlag(0x4).
	 */
	void setStartDate(Date due) {
		if (!DateUtils.datesEqual(due, this.startDate)) {
			startDate = due;
			changeFlags |= 0x4;
		}
	}
	
	void setTitle(String title) {
		if (!StringUtils.equalStrings(title,
				this.title)) {
			this.title = title;
			changeFlags |= 0x8;
		}
	}

	void setDueTime(long due) {
		if (due != dueTime) {
			dueTime = due;
			changeFlags |= 0x2;
		}
	}

	void setRemindTime(long remind) {
		if (remind != remindTime) {
			remindTime = remind;
			changeFlags |= 0x1;
		}
	}

	void setOrder(int order) {
		if (order != this.order) {
			this.order = order;
			changeFlags |= 0x100;
		}
	}

}
