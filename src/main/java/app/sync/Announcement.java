/*
 * Holds one announcement row that is copied either from explicit values or from a SQLite cursor,
 * with both dates parsed by the caller's date format. Unlike the other sync records, it has no
 * setters and no change tracking, so its fields change only by direct assignment.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Announcement {
	
		// Keys expected in data
		static String[] fieldNames;
		/**
		 * Builds the key array once, on the first call. Later calls return that same array
		 * instance.
		 */
		public static String[] getFieldNames() {
			if (fieldNames == null)
				fieldNames = new String[] {
						"i", 	// 0
						"u", 	// 1
						"t", 	// 2
						"e",	// 3
						"m",	// 4
						"d",	// 5
						"w",	// 6
						"s",	// 7
						"q",	// 8
						"y"		// 9
				};
			return fieldNames;
		}

		static final int I_FIELD_UUID = 1;
		public long id;
		public final String uuid;
		public Date createdAt;

		final long groupId;
		final long ownerId;
		Date expiresAt;

		int kind;
		String title;
		String body;
		int priority;

		public Announcement(long column_id, String record_uuid, long group_id, long owner_id, Date created, int broadcast_type,
				Date expiration, String remote_title, String remote_desc, int remote_priority ) {
			id = column_id;
			uuid = record_uuid;
			groupId = group_id;
			ownerId = owner_id;
			createdAt = created;
			kind = broadcast_type;
			expiresAt = expiration;
			title = remote_title;
			body = remote_desc;
			priority = remote_priority;
		}
		
		// From data in SQLite to an Announcement
		//
		Announcement(Cursor cursor, SimpleDateFormat df) throws ParseException {
			// Reads columns 0 to 9 in a fixed order: id, uuid, group, owner, created, kind,
			// expiry, title, body and priority.
			id = cursor.getLong(0);
			uuid = cursor.getString(I_FIELD_UUID);
			groupId = cursor.getLong(2);
			ownerId = cursor.getLong(3);
			// Both date columns go through df.parse, so a text value the format cannot read aborts
			// construction with ParseException.
			createdAt = df.parse(cursor.getString(4));
			kind = cursor.getInt(5);
			expiresAt = df.parse(cursor.getString(6));
			title = cursor.getString(7);
			body = cursor.getString(8);
			priority = cursor.getInt(9);
		}
	}
