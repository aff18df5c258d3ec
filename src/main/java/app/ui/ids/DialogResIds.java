/*
 * Three int constants fixed once in a static initializer; the abstract class holds no instance
 * state.
 */
package app.ui.ids;

public abstract class DialogResIds {
    public static final int dialogTitleRes;
    public static final int dialogApplyRes;
    public static final int dialogCancelRes;

    static {
        dialogTitleRes = 2131296857;
        dialogApplyRes = 2131297402;
        dialogCancelRes = 2131297469;
    }
}
