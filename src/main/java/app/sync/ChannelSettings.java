/*
 * Holds a record with many settings fields. It is loaded from a 33-column cursor row or created
 * from a key, timestamp, parent id and date, and is then updated through setters or fromJson. Each
 * setter compares the new value with the current one. Only when they differ does it store the
 * value and OR the field's own bit into dirtyFlags, so writing back an equal value leaves the
 * record unchanged. hasChanges and hasFlag read that bitmask directly, while getChangeMask repacks
 * it into a narrower layout.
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

public class ChannelSettings {

	public final String key;
	public long id;
	public long createdAt;
	public long modifiedAt;
	public long parentId;
	public long ownerId;
	/**
	 * setEventDate dereferences this value, so it must be non-null before that setter is called.
	 */
	public Date eventDate;
	public int kind;
	public Integer weight;
	public String title;
	public int position;
	public int level;
	public String summary;
	public int priority;
	public Integer score;
	public Integer limit;
	public String description;
	public String category;
	public String path;
	public String thumbPath;
	public String footer;
	public int duration;
	public Date expiresAt;
	public int version;
	public String link;
	public String alternateLink;
	public int visibility;
	public Integer color;
	public Integer accent;
	public Integer badge;
	public int status;
	public int state;
	public boolean enabled;
	public int sortOrder;
	/**
	 * Copied from kind at load time, or 0 for the key-based constructor; setKind changes kind but
	 * can never change this final field.
	 */
	public final int type;
	public int sequence;
	/**
	 * One bit per field, from 1 for createdAt up to 1073741824 for visibility; setters only OR
	 * bits in and nothing in this class clears them.
	 */
	int dirtyFlags;

	/**
	 * Starts an unsaved record: id, ownerId and modifiedAt stay 0, every Integer, String and
	 * optional Date field stays null, and type is fixed at 0. The updatedAt argument lands in
	 * createdAt, and no dirty bits are set for the values given here.
	 */
	ChannelSettings(String key, long updatedAt, long parentId,
			Date eventDate) {
		this.key = key;
		this.createdAt = updatedAt;
		this.parentId = parentId;
		this.eventDate = eventDate;
		type = 0;
	}

	/**
	 * Reads columns by fixed position 0 through 32, so the query feeding this cursor must select
	 * them in exactly this order. Columns 4 and 22 are parsed with dateFormat and throw
	 * ParseException on text it cannot read.
	 */
	ChannelSettings(Cursor cursor, SimpleDateFormat dateFormat)
			throws ParseException {
		id = cursor.getLong(0);
		key = cursor.getString(1);
		// A NULL column becomes 0, and modifiedAt starts as a copy of it.
		createdAt = cursor.isNull(2) ? 0 : cursor.getLong(2);
		modifiedAt = createdAt;
		parentId = cursor.getLong(3);
		// ownerId has no column of its own; it copies parentId here and setParentId does not touch
		// it.
		ownerId = parentId;
		eventDate = dateFormat.parse(cursor.getString(4));
		status = cursor.getInt(5);
		// Column 6 fills both kind and the final type, so type keeps the loaded value even after
		// setKind changes kind.
		type = kind = cursor.getInt(6);
		level = cursor.getInt(7);
		title = cursor.getString(8);
		position = cursor.getInt(9);
		sortOrder = cursor.getInt(10);
		summary = cursor.getString(11);
		priority = cursor.getInt(12);
		// Nullable integer columns are checked with isNull first because getInt would turn NULL
		// into 0, which the setters would then treat as a real value.
		score = cursor.isNull(13) ? null : cursor.getInt(13);
		weight = cursor.isNull(14) ? null : cursor.getInt(14);
		description = cursor.getString(15);
		category = cursor.getString(16);
		limit = cursor.isNull(17) ? null : cursor.getInt(17);
		path = cursor.getString(18);
		thumbPath = cursor.getString(19);
		footer = cursor.getString(20);
		duration = cursor.getInt(21);
		expiresAt = cursor.isNull(22) ? null : dateFormat.parse(cursor
				.getString(22));
		version = cursor.getInt(23);
		link = cursor.getString(24);
		alternateLink = cursor.getString(25);
		visibility = cursor.getInt(26);
		color = cursor.isNull(27) ? null : cursor.getInt(27);
		accent = cursor.isNull(28) ? null : cursor.getInt(28);
		badge = cursor.isNull(29) ? null : cursor.getInt(29);
		state = cursor.getInt(30);
		enabled = cursor.getInt(31) != 0;
		sequence = cursor.getInt(32);
	}

	/**
	 * Tests raw dirtyFlags bits, not getChangeMask output; for example hasFlag(8) asks whether
	 * status changed.
	 */
	public boolean hasFlag(int flag) {
		return (dirtyFlags & flag) != 0;
	}

	/**
	 * Treats kind as a bit set: for kind 6 (binary 110), hasKindFlag(2) is true and hasKindFlag(1)
	 * is false. hasLevelFlag does the same with level.
	 */
	public boolean hasKindFlag(int flag) {
		return (kind & flag) != 0;
	}

	public boolean hasLevelFlag(int flag) {
		return (level & flag) != 0;
	}

	public boolean hasChanges() {
		return dirtyFlags != 0;
	}

	// Compacts the dirty flags into the change mask; the event date flag (4) is not part of it.
	public int getChangeMask() {
		// Bits 1 and 2 keep their position and every bit from 8 upward moves down one; for example
		// dirtyFlags 72 (status 8 plus title 64) gives 4 + 32 = 36.
		int mask = 0;

		if ((dirtyFlags & 1) != 0) {
			mask |= 1;
		}

		if ((dirtyFlags & 2) != 0) {
			mask |= 2;
		}

		if ((dirtyFlags & 8) != 0) {
			mask |= 4;
		}

		if ((dirtyFlags & 16) != 0) {
			mask |= 8;
		}

		if ((dirtyFlags & 32) != 0) {
			mask |= 16;
		}

		if ((dirtyFlags & 64) != 0) {
			mask |= 32;
		}

		if ((dirtyFlags & 128) != 0) {
			mask |= 64;
		}

		if ((dirtyFlags & 256) != 0) {
			mask |= 128;
		}

		if ((dirtyFlags & 512) != 0) {
			mask |= 256;
		}

		if ((dirtyFlags & 1024) != 0) {
			mask |= 512;
		}

		if ((dirtyFlags & 2048) != 0) {
			mask |= 1024;
		}

		if ((dirtyFlags & 4096) != 0) {
			mask |= 2048;
		}

		if ((dirtyFlags & 8192) != 0) {
			mask |= 4096;
		}

		if ((dirtyFlags & 16384) != 0) {
			mask |= 8192;
		}

		if ((dirtyFlags & 32768) != 0) {
			mask |= 16384;
		}

		if ((dirtyFlags & 65536) != 0) {
			mask |= 32768;
		}

		if ((dirtyFlags & 131072) != 0) {
			mask |= 65536;
		}

		if ((dirtyFlags & 262144) != 0) {
			mask |= 131072;
		}

		if ((dirtyFlags & 524288) != 0) {
			mask |= 262144;
		}

		if ((dirtyFlags & 1048576) != 0) {
			mask |= 524288;
		}

		if ((dirtyFlags & 2097152) != 0) {
			mask |= 1048576;
		}

		if ((dirtyFlags & 4194304) != 0) {
			mask |= 2097152;
		}

		if ((dirtyFlags & 8388608) != 0) {
			mask |= 4194304;
		}

		// This check sits out of numeric order, which does not affect the result because each
		// check only ORs in one bit; visibility's bit 1073741824 still moves down to 536870912.
		if ((dirtyFlags & 1073741824) != 0) {
			mask |= 536870912;
		}

		if ((dirtyFlags & 16777216) != 0) {
			mask |= 8388608;
		}

		if ((dirtyFlags & 33554432) != 0) {
			mask |= 16777216;
		}

		if ((dirtyFlags & 67108864) != 0) {
			mask |= 33554432;
		}

		if ((dirtyFlags & 134217728) != 0) {
			mask |= 67108864;
		}

		if ((dirtyFlags & 268435456) != 0) {
			mask |= 134217728;
		}

		if ((dirtyFlags & 536870912) != 0) {
			mask |= 268435456;
		}

		return mask;
	}

	static String[] flagKeys;

	/**
	 * Returns the same array object each time, created on the first call, so a caller that writes
	 * into it changes what every later caller sees.
	 */
	public static String[] getFlagKeys() {
		if (flagKeys == null) {
			flagKeys = new String[] { "i", "ui", "p", "j", "mo", "q", "c",
					"s", "n", "im", "r", "d", "x", "cd", "ct", "qu", "qt", "h",
					"m", "pr", "t", "cs", "v", "z", "y", "nd", "md", "l", "b",
					"o", "f", "k", "e" };
		}

		return flagKeys;
	}

	/**
	 * Every setter follows this pattern: an equal value leaves dirtyFlags as is, while a different
	 * one is stored and sets the field's bit, here 8.
	 */
	public void setStatus(int status) {
		if (status != this.status) {
			this.status = status;
			dirtyFlags |= 8;
		}
	}

	public void setLevel(int level) {
		if (level != this.level) {
			this.level = level;
			dirtyFlags |= 32;
		}
	}

	public void setEnabled(boolean enabled) {
		if (enabled != this.enabled) {
			this.enabled = enabled;
			dirtyFlags |= 268435456;
		}
	}

	public void setKind(int kind) {
		if (kind != this.kind) {
			this.kind = kind;
			dirtyFlags |= 16;
		}
	}

	/**
	 * Integer values go through IntegerUtils.integersEqual because != on two Integer objects would
	 * compare references, not values.
	 */
	public void setWeight(Integer weight) {
		if (!IntegerUtils.integersEqual(weight, this.weight)) {
			this.weight = weight;
			dirtyFlags |= 4096;
		}
	}

	public void setColor(Integer color) {
		if (!IntegerUtils.integersEqual(color, this.color)) {
			this.color = color;
			dirtyFlags |= 16777216;
		}
	}

	public void setAccent(Integer accent) {
		if (!IntegerUtils.integersEqual(accent, this.accent)) {
			this.accent = accent;
			dirtyFlags |= 33554432;
		}
	}

	public void setPosition(int position) {
		if (position != this.position) {
			this.position = position;
			dirtyFlags |= 128;
		}
	}

	public void setSequence(int sequence) {
		if (sequence != this.sequence) {
			this.sequence = sequence;
			dirtyFlags |= 536870912;
		}
	}

	public void setTitle(String title) {
		if (!StringUtils.equalStrings(title,
				this.title)) {
			this.title = title;
			dirtyFlags |= 64;
		}
	}

	/**
	 * The argument named updatedAt is written to createdAt and sets bit 1.
	 */
	public void setCreatedAt(long updatedAt) {
		if (updatedAt != this.createdAt) {
			this.createdAt = updatedAt;
			dirtyFlags |= 1;
		}
	}

	public void setSummary(String summary) {
		if (!StringUtils.equalStrings(summary, this.summary)) {
			this.summary = summary;
			dirtyFlags |= 512;
		}
	}

	public void setScore(Integer score) {
		if (!IntegerUtils.integersEqual(score, this.score)) {
			this.score = score;
			dirtyFlags |= 2048;
		}
	}

	public void setDescription(String description) {
		if (!StringUtils.equalStrings(description,
				this.description)) {
			this.description = description;
			dirtyFlags |= 8192;
		}
	}

	public void setCategory(String category) {
		if (!StringUtils.equalStrings(category,
				this.category)) {
			this.category = category;
			dirtyFlags |= 16384;
		}
	}

	public void setPath(String path) {
		if (!StringUtils.equalStrings(path, this.path)) {
			this.path = path;
			dirtyFlags |= 65536;
		}
	}

	public void setExpiresAt(Date expiresAt) {
		if (!DateUtils.datesEqual(expiresAt, this.expiresAt)) {
			this.expiresAt = expiresAt;
			dirtyFlags |= 1048576;
		}
	}

	public void setDuration(int duration) {
		if (duration != this.duration) {
			this.duration = duration;
			dirtyFlags |= 524288;
		}
	}

	public void setLink(String link) {
		if (!StringUtils.equalStrings(link, this.link)) {
			this.link = link;
			dirtyFlags |= 4194304;
		}
	}

	public void setAlternate(String alternate) {
		if (!StringUtils.equalStrings(alternate, this.alternateLink)) {
			this.alternateLink = alternate;
			dirtyFlags |= 8388608;
		}
	}

	public void setVersion(int version) {
		if (version != this.version) {
			this.version = version;
			dirtyFlags |= 2097152;
		}
	}

	public void setPriority(int transferPriority) {
		if (transferPriority != this.priority) {
			this.priority = transferPriority;
			dirtyFlags |= 1024;
		}
	}

	public void setState(int state) {
		if (state != this.state) {
			this.state = state;
			dirtyFlags |= 134217728;
		}
	}

	public void setFooter(String footer) {
		if (!StringUtils.equalStrings(footer, this.footer)) {
			this.footer = footer;
			dirtyFlags |= 262144;
		}
	}

	public void setBadge(Integer badge) {
		if (!IntegerUtils.integersEqual(badge, this.badge)) {
			this.badge = badge;
			dirtyFlags |= 67108864;
		}
	}

	public void setVisibility(int visibility) {
		if (visibility != this.visibility) {
			this.visibility = visibility;
			dirtyFlags |= 1073741824;
		}
	}

	/**
	 * Compares millisecond values through getTime, so passing null or calling this while eventDate
	 * is null throws NullPointerException; a different Date object holding the same instant sets
	 * nothing.
	 */
	public void setEventDate(Date eventDate) {
		if (eventDate.getTime() != this.eventDate.getTime()) {
			this.eventDate = eventDate;
			dirtyFlags |= 4;
		}
	}

	/**
	 * Keys missing from the object reset their field to a default (0, null or false) rather than
	 * leaving it as is, so a partial object clears those fields and flags them. createdAt,
	 * parentId, eventDate, id and ownerId are never taken from JSON here. A JSONException or a
	 * ParseException from the h value stops the method partway, with earlier fields already set
	 * and flagged.
	 */
	public void fromJson(JSONObject object, SimpleDateFormat dateFormat)
			throws ParseException, JSONException {
		setStatus(object.has("t") ? object.getInt("t") : 0);

		setKind(object.has("c") ? object.getInt("c") : 0);

		setLevel(object.has("C") ? object.getInt("C") : 0);

		setTitle(object.has("n") ? object.getString("n")
				: null);

		setPosition(object.has("a") ? object.getInt("a") : 0);

		setSortOrder(object.has("R") ? object.getInt("R") : 0);

		setSummary(object.has("d") ? object.getString("d")
				: null);

		setPriority(object.has("b") ? object.getInt("b") : 0);

		setScore(object.has("f") ? object.getInt("f") : null);

		setWeight(object.has("g") ? object.getInt("g") : null);

		setDescription(object.has("Q") ? object.getString("Q")
				: null);

		setCategory(object.has("T") ? object.getString("T")
				: null);

		setLimit(object.has("j") ? object.getInt("j") : null);

		setPath(object.has("k") ? object.getString("k") : null);

		setThumbPath(object.has("l") ? object.getString("l")
				: null);

		setFooter(object.has("q") ? object.getString("q") : null);

		setDuration(object.has("r") ? object.getInt("r") : 0);

		setExpiresAt(object.has("h") ? dateFormat.parse(object
				.getString("h")) : null);

		// A missing v gives -1, not 0, so a record holding version 0 becomes dirty when v is
		// absent.
		setVersion(object.has("v") ? object.getInt("v") : -1);

		setLink(object.has("w") ? object.getString("w") : null);

		setAlternate(object.has("x") ? object.getString("x")
				: null);

		setVisibility(object.has("D") ? object.getInt("D") : 0);

		setColor(object.has("o") ? object.getInt("o") : null);

		setAccent(object.has("B") ? object.getInt("B") : null);

		setBadge(object.has("N") ? object.getInt("N") : null);

		setState(object.has("F") ? object.getInt("F") : 0);

		// A missing y and a y of 0 both give false.
		setEnabled(object.has("y") && object.getInt("y") != 0);

		setSequence(object.has("e") ? object.getInt("e") : 0);
	}

	public void setLimit(Integer limit) {
		if (!IntegerUtils.integersEqual(limit, this.limit)) {
			this.limit = limit;
			dirtyFlags |= 32768;
		}
	}

	/**
	 * Only parentId changes; ownerId, copied from it at load, keeps its old value.
	 */
	public void setParentId(long noteId) {
		if (noteId != this.parentId) {
			this.parentId = noteId;
			dirtyFlags |= 2;
		}
	}

	public void setSortOrder(int sortOrder) {
		if (sortOrder != this.sortOrder) {
			this.sortOrder = sortOrder;
			dirtyFlags |= 256;
		}
	}

	public void setThumbPath(String thumbPath) {
		if (!StringUtils.equalStrings(thumbPath,
				this.thumbPath)) {
			this.thumbPath = thumbPath;
			dirtyFlags |= 131072;
		}
	}
}
