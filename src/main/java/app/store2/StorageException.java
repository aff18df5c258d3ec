package app.store2;

/**
 * A failed read or write in the SQL layer. Like app.store.DatabaseException it carries no message
 * or cause of its own.
 */
public class StorageException extends Exception {
}
