/*
 * Static constants only: three mode values, two row-type values and several int arrays of
 * attribute ids. The class is abstract and has no members besides these fields.
 */
package app.ui.ids;

public abstract class StyleableAttrs {
    public static final int MODE_COLLAPSED = 2;
    public static final int MODE_EXPANDED = 1;
    public static final int MODE_NONE = 0;
    /**
     * These match the Branch.type values the adapter switches on: 0 draws a category row and 1 a
     * section header.
     */
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_SECTION = 1;
    public static final int[] checkableAttrs = {16843173, 16843551, 16844359, 2130968618, 2130968960};
    public static final int[] expandableAttrs = {2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890};
    public static final int[] categoryRowAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968882, 2130968891, 2130968892, 2130968893, 2130969276};
    public static final int[] sectionAttrs = {16842755, 16842960, 16842961};
    public static final int[] compoundButtonAttrs = {16842755, 16842961};
    public static final int[] textAppearanceAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] dividerAttrs = {16843173, 16844052};
}
