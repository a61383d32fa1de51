/*
 * Null-safe checks and small transforms for strings. Each method treats null as empty rather than
 * throwing.
 */
package calvizo.core.util;

public final class StringUtil {

    private StringUtil() {
        // do nothing.
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * trim removes all characters up to space, so " \t\n" counts as blank while isEmpty reports it
     * as not empty.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String a, String b) {
        // Two nulls are equal, and a null is never equal to a non-null string.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Runs of white space, line breaks included, become one space, and the ends are trimmed.
     */
    public static String squeezeSpace(String str) {
        // For example "  a \n\t b " becomes "a b". Null stays null.
        return str == null ? null : str.replaceAll("\\s+", " ").trim();
    }

    /**
     * A null element is joined as "".
     */
    public static String join(Object[] items, String separator) {
        // The separator goes before every element except the first. {"a", null, "b"} with ","
        // gives "a,,b", and an empty array gives "".
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            if (items[i] != null) {
                buf.append(items[i]);
            }
        }
        return buf.toString();
    }
}
