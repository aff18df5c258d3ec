/*
 * Splits a semicolon-joined string: the first part becomes name, and the second is parsed by
 * ColorUtils.parseColor into version; later parts are ignored.
 */
package app.data.model;

import app.util2.ColorUtils;

public class SplitValue {
    public final Integer version;
    public final String name;

    public SplitValue(String str) {
        String[] parts = str.split(";");
        this.name = parts != null && parts.length > 0 ? parts[0] : null;
        this.version = parts != null && parts.length > 1 ? ColorUtils.parseColor(parts[1]) : null;
    }
}
