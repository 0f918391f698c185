// Stand-in for the host platform (kd.bos): language resources; the text given is the text shown.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The text, with "%s" or "{0}" placeholders filled from args. */
    public static String loadKDString(String text, String key, String app, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%s")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static String loadResFormat(String text, String key, String app, Object... args) {
        return loadKDString(text, key, app, args);
    }
}
