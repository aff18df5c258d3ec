/*
 * Wraps another Number and remembers its double, float and int conversions after the first call to
 * each, so repeated reads skip the wrapped object's conversion. Each of these three values has its
 * own flag, which is set only after the value is stored. Equality, hash code and the long
 * conversion go straight to the wrapped number, and the text form is built from the cached double.
 */
package app.plot.support;

public class CachedNumber extends Number {

    final Number source;

    boolean doubleComputed;
    double cachedDouble;

    boolean floatComputed;
    float cachedFloat;

    boolean intComputed;
    int cachedInt;

    CachedNumber(Number number) {
        if (number == null) {
            throw new IllegalArgumentException("number parameter cannot be null");
        }
        // Wrapping a CachedNumber takes over its source and any values it has already cached, so
        // wrappers never nest.
        if (number instanceof CachedNumber) {
            CachedNumber cn = (CachedNumber) number;
            source = cn.source;

            // copy the source's cached values and their computed flags:
            doubleComputed = cn.doubleComputed;
            floatComputed = cn.floatComputed;
            intComputed = cn.intComputed;

            cachedDouble = cn.cachedDouble;
            cachedFloat = cn.cachedFloat;
            cachedInt = cn.cachedInt;
        } else {
            source = number;
        }
    }

    @Override
    public double doubleValue() {
        if (!doubleComputed) {
            cachedDouble = source.doubleValue();
            doubleComputed = true;
        }
        return cachedDouble;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a CachedNumber never equals the plain Number it wraps.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CachedNumber that = (CachedNumber) o;

        return source.equals(that.source);
    }

    @Override
    public float floatValue() {
        if (!floatComputed) {
            cachedFloat = source.floatValue();
            floatComputed = true;
        }
        return cachedFloat;
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int intValue() {
        if (!intComputed) {
            cachedInt = source.intValue();
            intComputed = true;
        }
        return cachedInt;
    }

    @Override
    public long longValue() {
        return source.longValue();
    }

    @Override
    public String toString() {
        return String.valueOf(doubleValue());
    }

    /**
     * The constructor throws on null, but this factory returns null instead.
     */
    public static CachedNumber of(Number number) {
        if (number == null) {
            return null;
        } else {
            return new CachedNumber(number);
        }
    }
}
