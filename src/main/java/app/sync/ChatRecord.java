/*
 * Loads a chat row from a SQLite cursor, then merges a JSON item into it through setters. Each
 * setter changes a field only when the new value differs, and it then records the change as a bit
 * in changeFlags, using the I_FIELD positions. getDirtyFlags translates those bits into the I_SYNC
 * layout for a field mask. isDirty and hasFlag answer from the raw bits. A caller typically loads
 * the record, calls updateFromJson, and then checks which fields moved.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.ListOrder;
import app.util2.StringUtils;

// Translate between SQLite representations and JSON representations for merge.
//
public class ChatRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 	// 0
				"u", 	// 1
				"t", 	// 2
				"m", 	// 3
				"s", 	// 4
				"f", 	// 5
				"d", 	// 6
				"e", 	// 7
			};
		return fieldNames;
	}

	/**
	 * Bit positions used in the outgoing field mask returned by getDirtyFlags.
	 */
	static final int I_SYNC_READAT = 0;
	static final int I_SYNC_DELIVEREDAT = 1;
	static final int I_SYNC_REMOTEID = 2;
	static final int I_SYNC_NOTE = 3;

	/**
	 * Bit positions used in changeFlags. Each sits one higher than its I_SYNC counterpart, because
	 * bit 0 is taken by a sent-time change.
	 */
	static final int I_FIELD_READAT = 1;
	static final int I_FIELD_DELIVEREDAT = 2;
	static final int I_FIELD_REMOTEID = 3;
	static final int I_FIELD_NOTE = 4;

	public final String uuid;
	public long id;
	public Date sentAt;

	final long groupId;
	Long remoteId;
	Date deliveredAt;
	Date readAt;

	String note;

	// To track which of this app's fields have changed from when it was loaded
	//
	int changeFlags;

	// From data in SQLite to a ChatRecord
	//
	public ChatRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		// Column order: 0 id, 1 uuid, 2 group, 3 sent, 4 read, 5 delivered, 6 remote id, 7 note.
		// Only columns 5 and 6 are checked for SQL NULL.
		id = cursor.getLong(0);
		uuid = cursor.getString(1);
		groupId = cursor.getLong(2);
		sentAt = df.parse(cursor.getString(3));
		readAt = df.parse(cursor.getString(4));
		deliveredAt = (cursor.isNull(5))? null : df.parse(cursor.getString(5));
		remoteId = (cursor.isNull(6))? null : cursor.getLong(6);
		note = cursor.getString(7);
	}

	public ChatRecord(String uid, long group, Date sent_at) {
		uuid = uid;
		groupId = group;
		sentAt = sent_at;
	}

	// Determine fields that changed for field mask; the sent time is not reported.
	public int getDirtyFlags() {
		// Shifts each tracked bit down by one and drops bit 0. For example, a read-time and note
		// change gives changeFlags 0x12, which maps to 0x9.
		int changes = 0;
		if ( (changeFlags & (1 << I_FIELD_READAT)) != 0)
			changes |= (1 << I_SYNC_READAT);
		if ( (changeFlags & (1 << I_FIELD_DELIVEREDAT)) != 0)
			changes |= (1 << I_SYNC_DELIVEREDAT);
		if ( (changeFlags & (1 << I_FIELD_REMOTEID)) !=0)
			changes |= (1 << I_SYNC_REMOTEID);
		if ( (changeFlags & (1 << I_FIELD_NOTE)) !=0)
			changes |= (1 << I_SYNC_NOTE);
		return changes;
	}

	public boolean isDirty() {
		return changeFlags != 0;
	}

	/**
	 * The flag argument uses the changeFlags layout (1 << I_FIELD_x), not the I_SYNC layout.
	 */
	public boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	/**
	 * The key "s" is required, because getString throws JSONException when it is absent. A missing
	 * "f", "d" or "e" sets that field to null, which counts as a change when the stored value was
	 * not null.
	 */
	public void updateFromJson(JSONObject item, SimpleDateFormat df) throws ParseException, JSONException {
		setReadAt(df.parse(item.getString("s")));
		setDeliveredAt(item.has("f")?
				df.parse(item.getString("f")) : null);
		setRemoteId(item.has("d")?
				item.getLong("d") : null);
		setNote(item.has("e")?
				item.getString("e") : null);
	}

	public void setNote(String note) {
		if (!StringUtils.equalStrings(note, this.note)) {
			this.note = note;
			changeFlags |= 1 << ChatRecord.I_FIELD_NOTE;
		}
	}

	public void setRemoteId(Long remoteId) {
		if (!ListOrder.equal(remoteId, this.remoteId)) {
			this.remoteId = remoteId;
			changeFlags |= 1 << ChatRecord.I_FIELD_REMOTEID;
		}
	}

	public void setDeliveredAt(Date status) {
		if (!DateUtils.datesEqual(status, deliveredAt)) {
			deliveredAt = status;
			changeFlags |= 1 << ChatRecord.I_FIELD_DELIVEREDAT;
		}
	}

	public void setSentAt(Date status) {
		// Compares millisecond values, so both dates must be non-null. A change sets bit 0, which
		// getDirtyFlags does not report.
		if (status.getTime() != sentAt.getTime()) {
			sentAt = status;
			changeFlags |= 1;
		}
	}

	public void setReadAt(Date status) {
		if (!DateUtils.datesEqual(status, readAt)) {
			readAt = status;
			changeFlags |= 1 << ChatRecord.I_FIELD_READAT;
		}
	}

}
