/*
 * Holds a tag's id, title and subtitle, each fixed at construction.
 */
package app.data.model;

public class Tag {
    public final long id;
    public final String subtitle;
    public final String title;

    public Tag(long id, String title, String subtitle) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }
}
