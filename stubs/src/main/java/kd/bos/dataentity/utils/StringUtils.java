// Stand-in for the host platform (kd.bos): text helpers.
package kd.bos.dataentity.utils;

/**
 * Null-safe equality, a trimming blank check, and joining array items with a separator.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(items[i]);
        }
        return text.toString();
    }
}
