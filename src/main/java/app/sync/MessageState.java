/*
 * Holds only um's column names, the MessageTable ones first.
 */
package app.sync;

/**
 * Columns of um, the sync state table of the media rows: the MessageTable columns plus p (the
 * file still has to be sent), l and d (the times of the last upload and download).
 */
public abstract class MessageState {

	public static final String[] columnNames = { "u", "o", "s", "m", "p", "l", "d" };
}
