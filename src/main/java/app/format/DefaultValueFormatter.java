/*
 * Builds a DecimalFormat pattern with exactly digits decimals, and every format call goes through
 * it.
 */
package app.format;

import java.text.DecimalFormat;

/**
 * Formats a value with a fixed number of decimals, grouping thousands: with 1 digit, 1234.56
 * gives "1,234.6".
 */
public class DefaultValueFormatter implements ValueFormatter {
    final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        StringBuilder b = new StringBuilder("###,###,###,##0");
        for (int i = 0; i < digits; i++) {
            // digits 0 gives "###,###,###,##0", so 1234.56 becomes "1,235". digits 2 appends
            // ".00", so 1234.56 becomes "1,234.56".
            b.append(i == 0 ? ".0" : "0");
        }
        format = new DecimalFormat(b.toString());
    }

    @Override
    public String format(float value) {
        return format.format(value);
    }
}
