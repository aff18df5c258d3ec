/*
 * A header row of view type 0; title is a string resource id shown in a TextView.
 */
package app.tasks;

public class SectionItem extends ListItem {

    public final int title;

    public SectionItem(int title) {
        super(0);
        this.title = title;
    }
}
