/*
 * A checked exception declared by most Database methods. It declares nothing of its own, so only
 * the implicit no-argument constructor exists.
 */
package app.store;

public class DatabaseException extends Exception {
}
