/*
 * Mutable list or menu entry holding a parent EntryTable, a label, title, tags, images, text
 * fields, a numeric kind and a timestamp. The constructors pass the label through
 * ChatController.stripWvPrefix and set default state and description, which setLabel does not do.
 * The kind field drives both isSpecialKind and getLocalizedText, which maps each known kind to a
 * text id that ChatController resolves.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuEntry {

    public EntryTable parent;
    public String label;
    public int state;
    public String[] tags;
    public int kind;
    public Image icon;
    public Image[] images;
    public String title;
    public String description;
    public String summary;
    public String statusText;
    public long timestamp;

    public boolean hidden;

    public boolean isRoot() {
        return kind == 0x00;
    }

    /**
     * Prefers title, falls back to label, and returns null when StringUtil.isEmpty rejects both.
     */
    public String getDisplayName() {
        return StringUtil.isEmpty(title)
                ? (StringUtil.isEmpty(label) ? null : label)
                : title;
    }

    public String getLabel() {
        return StringUtil.isEmpty(label)
                ? null
                : label;
    }

    /**
     * A null argument is ignored and the old label kept; unlike the constructor, this does not
     * strip the prefix.
     */
    public void setLabel(String str) {
        if (str != null) {
            label = str;
        }
    }

    /**
     * After the call, tags refers to tagArray itself, which may be null.
     */
    public void setTags(String[] tagArray) {
        if (tags == null) {
            tags = new String[0x02];
        }
        tags = tagArray;
    }

    public static boolean isSpecialKind(int kind) {
        switch (kind) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps kind to a text id, for example kind 9 to 36; kinds 7, 8 and any other unlisted value
     * return null without calling getIndexedText.
     */
    public String getLocalizedText(Contact contact) {
        int textId;
        ChatController dispatcher = ChatController.getInstance();
        switch (kind) {
            case 0:
                textId = 32;
                break;
            case 1:
                textId = 31;
                break;
            case 2:
                textId = 38;
                break;
            case 3:
                textId = 34;
                break;
            case 4:
                textId = 33;
                break;
            case 5:
                textId = 37;
                break;
            case 6:
                textId = 35;
                break;
            case 9:
                textId = 36;
                break;
            default:
                return null;
        }
        return dispatcher.getIndexedText(textId, contact);
    }

    public MenuEntry(EntryTable parent, String label, String title, int kind) {
        this(parent, label, title, kind, 0L);
    }

    public MenuEntry(EntryTable parent, String label, String title, int kind, long timestamp) {
        this.parent = parent;
        this.label = ChatController.stripWvPrefix(label);
        this.title = title;
        this.description = "";
        this.kind = kind;
        // New entries start with state 7 and an empty description; the four-argument constructor
        // uses timestamp 0.
        this.state = 7;
        this.timestamp = timestamp;
    }
}
