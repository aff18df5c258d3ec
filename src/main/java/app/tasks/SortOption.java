/*
 * Immutable holder of one dialog row; its fields are set once in the constructor.
 */
package app.tasks;

/**
 * One row of a sort dialog: its label and the two sort types (0 to 9, even ascending, odd
 * descending) its down and up buttons choose.
 */
public class SortOption {

    public final int label;
    public final int downOption;
    public final int upOption;

    public SortOption(int label, int downOption, int upOption) {
        this.label = label;
        this.downOption = downOption;
        this.upOption = upOption;
    }
}
