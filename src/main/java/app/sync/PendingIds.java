/*
 * Collects ids into four sets and tracks two flags set by markComplete and markFinished. Each set
 * stays null until its first add, so its getter returns null rather than an empty set when nothing
 * was added.
 */
package app.sync;

import java.util.HashSet;
import java.util.Set;

public class PendingIds {

	Set<Long> secondIds;
	boolean finished;
	boolean complete;
	Set<Long> extraIds;
	Set<Long> primaryIds;
	Set<Long> firstIds;

	public Set getFirstIds() {
		return firstIds;
	}

	public Set getExtraIds() {
		return extraIds;
	}

	public Set getPrimaryIds() {
		return primaryIds;
	}

	public Set getSecondIds() {
		return secondIds;
	}

	public void markComplete() {
		complete = true;
	}

	// Non-positive values are stored as the negated key.
	void addFirstId(long value, long key) {
		if (firstIds == null) {
			firstIds = new HashSet<Long>();
		}

		// For example value 0 with key 7 adds -7, while value 12 adds 12; repeats are dropped by
		// the set.
		firstIds.add(value > 0 ? value : -key);
	}

	public void markFinished() {
		finished = true;
	}

	void addPrimaryId(long id) {
		if (primaryIds == null) {
			primaryIds = new HashSet<Long>();
		}

		primaryIds.add(id);
	}

	void addExtraId(long id) {
		if (extraIds == null) {
			extraIds = new HashSet<Long>();
		}

		extraIds.add(id);
	}

	// Non-positive values are stored as the negated key.
	void addSecondId(long value, long key) {
		if (secondIds == null) {
			secondIds = new HashSet<Long>();
		}

		secondIds.add(value > 0 ? value : -key);
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isFinished() {
		return finished;
	}
}
