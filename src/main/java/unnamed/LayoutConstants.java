package unnamed;

/**
 * The table of localized strings, shaped like ConfigData.entries: element 0 is the colon-separated
 * key list (key p names line p of the language file), the others are the defaults that the file
 * overwrites line by line. Lines 1-345 are read by index; their key is the line number, so a line
 * set by index (setLocalString) is saved under its key and read back into the same line at the
 * next start. The status labels after them are also read by key.
 */
public class LayoutConstants {
    public static String[] defaultValues;

    static {
        String[] named = {"MSNSTATUS0", "MSNSTATUS1", "MSNSTATUS2", "MSNSTATUS3",
                "MSN_COMMUNITY_STATUS_ONLINE", "MSN_COMMUNITY_STATUS_OFFLINE", "MSN_COMMUNITY_STATUS_INVISIBLE",
                "MSN_COMMUNITY_STATUS_IDLE", "MSN_COMMUNITY_STATUS_BUSY", "MSN_COMMUNITY_STATUS_BLOCKED",
                "MSN_COMMUNITY_STATUS_AWAY"};
        StringBuffer keys = new StringBuffer();
        for (int i = 1; i < 346; i++) {
            keys.append(i).append(':');
        }
        for (int i = 0; i < named.length; i++) {
            keys.append(i == 0 ? "" : ":").append(named[i]);
        }
        defaultValues = new String[346 + named.length];
        defaultValues[0] = keys.toString();
        for (int i = 1; i < defaultValues.length; i++) {
            defaultValues[i] = "";
        }
    }
}
