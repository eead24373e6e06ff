package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One group of the contact list. Its members are MenuEntry items, plus the ids of contacts marked
 * by markUnread, which are kept as plain Strings. mode 1 shows the group expanded, 0 collapsed;
 * active is set while a presence query for the group runs.
 */
public class EntryTable {
    public String name;
    public int mode;
    public boolean active;
    // members whose kind is not 0 (offline)
    public int onlineCount;
    private String label;
    private final Vector entries = new Vector();

    public EntryTable(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    // A copy, so that callers may remove members while they walk the group.
    public Enumeration getEntries() {
        Vector copy = new Vector(entries.size());
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                copy.addElement(entries.elementAt(i));
            }
        }
        return copy.elements();
    }

    public MenuEntry find(String id) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Object item = entries.elementAt(i);
                if (item instanceof MenuEntry && StringUtil.equalsIgnoreCase(((MenuEntry) item).label, id)) {
                    return (MenuEntry) item;
                }
            }
        }
        return null;
    }

    // A member already in the group keeps its presence and only takes the new nickname.
    public void addEntry(String id, String name, int kind) {
        MenuEntry entry = find(id);
        if (entry == null) {
            entry = new MenuEntry(this, id, null, kind);
            entries.addElement(entry);
        }
        if (!StringUtil.isEmpty(name)) {
            entry.summary = name;
        }
        countOnline();
    }

    // Shows an entry of another group here as well; its parent stays that group.
    public void add(MenuEntry entry) {
        if (!entries.contains(entry)) {
            entries.addElement(entry);
            countOnline();
        }
    }

    public void addRecent(String id, String name, int kind, long time) {
        MenuEntry entry = find(id);
        if (entry == null) {
            entries.addElement(new MenuEntry(this, id, name, kind, time));
        } else {
            if (name != null) {
                entry.title = name;
            }
            entry.timestamp = time;
        }
        countOnline();
    }

    public void removeEntry(String id) {
        MenuEntry entry = find(id);
        if (entry != null) {
            entries.removeElement(entry);
            countOnline();
        }
    }

    public void renameEntry(String oldId, String newId) {
        MenuEntry entry = find(oldId);
        if (entry != null) {
            entry.setLabel(newId);
        }
    }

    public void setSummary(String id, String name) {
        MenuEntry entry = find(id);
        if (entry != null) {
            entry.summary = name;
        }
    }

    public void update(String id, int kind, int state, boolean msn, String summary, String description,
            String[] tags, String statusText) {
        MenuEntry entry = find(id);
        if (entry != null) {
            entry.kind = kind;
            entry.state = state;
            if (summary != null) {
                entry.summary = summary;
            }
            if (description != null) {
                entry.description = description;
            }
            if (tags != null) {
                entry.setTags(tags);
            }
            entry.statusText = statusText;
            countOnline();
        }
    }

    public void setBlocked(String id, boolean blocked, boolean msn) {
        MenuEntry entry = find(id);
        if (entry != null) {
            entry.hidden = blocked;
        }
    }

    public void markUnread(String id) {
        if (find(id) == null && !entries.contains(id)) {
            entries.addElement(id);
        }
    }

    public void markRead(String id) {
        entries.removeElement(id);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String displayName() {
        return StringUtil.isEmpty(label) ? name : label;
    }

    public String describe() {
        return "(" + onlineCount + "/" + getCount() + ")";
    }

    // Number of MenuEntry members (the marked ids are not counted).
    public int getCount() {
        int count = 0;
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.elementAt(i) instanceof MenuEntry) {
                    count++;
                }
            }
        }
        return count;
    }

    public int size() {
        return getCount();
    }

    public int getMemberCount() {
        return getCount();
    }

    public void toggle() {
        mode = mode == 1 ? 0 : 1;
    }

    public void clear() {
        entries.removeAllElements();
        onlineCount = 0;
    }

    private void countOnline() {
        int count = 0;
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Object item = entries.elementAt(i);
                if (item instanceof MenuEntry && ((MenuEntry) item).kind != 0) {
                    count++;
                }
            }
        }
        onlineCount = count;
    }
}
