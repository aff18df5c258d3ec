/*
 * Maps integer codes to short string codes, throwing StorageException for any code a switch
 * doesn't list. getCategory groups codes 0 to 4 as 0, 5 to 7 as 1 and 9 to 10 as 2.
 * getPrimaryCode, getCode and getSecondaryCode route through it, so they reject 8 as well.
 */
package app.sync;

import app.store2.StorageException;

public abstract class CodeMapper {

	/**
	 * Returns the same string for every group; the switch only serves to reject the codes
	 * getCategory rejects.
	 */
	public static String getPrimaryCode(int category) throws StorageException {
		switch (getCategory(category)) {
		case 0:
			return "i";
		case 2:
			return "i";
		case 1:
			return "i";
		default:
			throw new StorageException();
		}
	}

	/**
	 * Picks a record class's own name mapping by group but passes it the original code, not the
	 * group number.
	 */
	public static String getCode(int category) throws StorageException {
		switch (getCategory(category)) {
		case 0:
			return NoteRecord.codeToName(category);
		case 2:
			return PhotoRecord.mapStatusToName(category);
		case 1:
			return ReminderRecord.mapKindToName(category);
		default:
			throw new StorageException();
		}
	}

	public static String getSecondaryCode(int category) throws StorageException {
		switch (getCategory(category)) {
		case 0:
			return "u";
		case 2:
			return "u";
		case 1:
			return "u";
		default:
			throw new StorageException();
		}
	}

	/**
	 * Code 8 belongs to no group and throws here, though getLabel accepts it.
	 */
	public static int getCategory(int category) throws StorageException {
		switch (category) {
		case 3:
		case 0:
		case 4:
		case 1:
		case 2:
			return 0;
		case 6:
		case 5:
		case 7:
			return 1;
		case 9:
		case 10:
			return 2;
		default:
			throw new StorageException();
		}
	}

	/**
	 * Accepts exactly the codes getCategory accepts and returns one string for all of them.
	 */
	public static String getTertiaryCode(int category) throws StorageException {
		switch (category) {
		case 3:
		case 0:
		case 4:
		case 1:
		case 2:
		case 9:
		case 6:
		case 5:
		case 10:
		case 7:
			return "i";
		default:
			throw new StorageException();
		}
	}

	public static String getSuffix(int code) throws StorageException {
		switch (code) {
		case 3:
			return "f";
		case 0:
		case 4:
		case 1:
		case 5:
		case 6:
		case 9:
			return "m";
		case 2:
			return "mo";
		case 10:
			return "o";
		case 7:
			return "d";
		default:
			throw new StorageException();
		}
	}

	public static String getLabel(int category) throws StorageException {
		switch (category) {
		case 3:
			return "h";
		case 0:
			return "s";
		case 4:
			return "m";
		case 1:
			return "c";
		case 2:
			return "t";
		case 9:
			return "r";
		case 6:
			return "e";
		case 5:
			return "p";
		case 8:
			return "ct";
		case 10:
			return "mt";
		case 7:
			return "i";
		default:
			throw new StorageException();
		}
	}

	/**
	 * Splits differently from getCategory: 0 and 1 give b, 2 gives ui, and every other listed code
	 * gives u; 8 throws.
	 */
	public static String getGroupCode(int category) throws StorageException {
		switch (category) {
		case 0:
		case 1:
			return "b";
		case 2:
			return "ui";
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
		case 7:
		case 10:
			return "u";
		default:
			throw new StorageException();
		}
	}
}
