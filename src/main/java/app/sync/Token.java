/*
 * Immutable holder of a key and two long values, filled by its constructor.
 */
package app.sync;

class Token {
	final long id;
	final String key;
	final long timestamp;

	Token(long timestamp, String key, long id) {
		this.id = timestamp;
		this.key = key;
		this.timestamp = id;
	}
}
