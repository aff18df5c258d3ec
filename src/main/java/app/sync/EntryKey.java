package app.sync;

// Make a tuple of stuff associated with a remote entry.
public class EntryKey {

	final long id;
	final String name;
	final long version;

	/**
	 * Holds the three values as given, with no checks.
	 */
	EntryKey(long i, String n, long v) {
		id = i;
		name = n;
		version = v;
	}
		
}
