/*
 * Immutable holder of a key and two long values, filled by its constructor.
 */
package app.sync;

class Credential {
	final long id;
	final String key;
	final long timestamp;

	Credential(long timestamp, String key, long id) {
		this.id = timestamp;
		this.key = key;
		this.timestamp = id;
	}
}
