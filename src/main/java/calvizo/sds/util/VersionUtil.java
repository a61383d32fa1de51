/*
 * Orders dotted version names such as "1.10.2" by comparing their numeric parts in turn.
 */
package calvizo.sds.util;

public final class VersionUtil {

    private VersionUtil() {
        // do nothing.
    }

    /**
     * Compares dotted version names number by number, a missing number counting as 0.
     *
     * @return a positive value when {@code newVersion} is newer than {@code baseVersion}, a negative
     *         one when it is older, 0 when they are the same
     */
    public static int compareVersion(String baseVersion, String newVersion) {
        final String[] base = baseVersion.trim().split("\\.");
        final String[] other = newVersion.trim().split("\\.");
        // Runs to the longer length, so "1.2" and "1.2.0" compare equal (0).
        for (int i = 0; i < Math.max(base.length, other.length); i++) {
            // Numeric, not textual: ("1.2", "1.10") gives 10 - 2 = 8, so 1.10 is newer.
            final int diff = number(other, i) - number(base, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Cuts each part at its first non-digit, so "0b3" counts as 0 and "beta" as 0 through the
        // empty-digits check.
        final String digits = parts[index].replaceAll("[^0-9].*$", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }
}
