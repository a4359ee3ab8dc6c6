package util;

import android.os.Bundle;

import java.util.TreeSet;

public class BundleFormatter {
    /**
     * Readable text of the Bundle, keys sorted, nested Bundles formatted the same way:
     * "{a=1, b={c=x}}". Null for null.
     */
    public static String format(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            if (buf.length() > 1) {
                buf.append(", ");
            }
            Object value = bundle.get(key);
            buf.append(key).append('=').append(value instanceof Bundle ? format((Bundle) value) : value);
        }
        return buf.append('}').toString();
    }
}
