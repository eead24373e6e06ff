/*
 * Keeps, for each chat slot, a list of links between a parent key and a phone contact, and mirrors
 * it to a record store named "LinkToPhone" plus the slot index. getInstance builds one catalog per
 * slot; its constructor reloads the stored entries and the matching phone contacts. Element 0 of
 * each entry list is the owner's user id, and every later element is a string
 * "key~#!^$uid~#!^$name", which is why most scans start at index 1. addLink and persist write the
 * list back, while the remove methods change only memory until persist runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;

public final class CommunityCatalog {
	/**
	 * Used to step past a separator: in "a~#!^$b~#!^$c" the first one is at 1, so the rest starts
	 * at 1 + 5 = 6, giving "b~#!^$c".
	 */
	public static final int SEPARATOR_LENGTH = "~#!^$".length();
    /**
     * One catalog per slot, indexed by the controller's current contact index and sized on first
     * use in getInstance.
     */
    private static CommunityCatalog[] instances;
    /**
     * Set by getLinkedContacts each time it finds the requested key; true means the cached contact
     * is missing or has a different name.
     */
    public static boolean mismatch = false;
    private ChatController context;
	private String storeNamePrefix = "LinkToPhone";
	/**
	 * Per-slot ByteReader contacts from the phone, filtered to linked uids when loaded by the
	 * constructor.
	 */
	private Vector[] contactCache;
    /**
     * Per-slot lists of strings: owner id at 0, link strings after it, in the same order as the
     * stored records.
     */
    private Vector[] entries;
	/**
	 * Set by getInstance before the first catalog is built; the constructor sizes its arrays from
	 * it, so constructing first would give zero-length arrays.
	 */
	private static int slotCount;

    private CommunityCatalog() {
        this.context = ChatController.getInstance();
        if (contactCache == null) {
			contactCache = new Vector[slotCount];
		}
        if (this.entries == null) {
			this.entries = new Vector[slotCount];

		}
        Constants.extraLima = new MenuCommand(this.context.chatStore.getLocalString(214), 1, 7);
         // Every slot starts with empty lists, so the methods below can index them even if reading
         // the store fails.
         this.entries[this.context.getCurrentContactIndex()] = new Vector();
        contactCache[this.context.getCurrentContactIndex()] = new Vector();
        RecordStore rs;
        try {
            // Passing true creates the store when it does not exist, so a first run lands in the
            // zero-records branch.
            rs = RecordStore.openRecordStore(this.storeNamePrefix + "" + this.context.getCurrentContactIndex(), true);
            int j = rs.getNumRecords();
            if (j > 0) {
                String str = this.context.currentContact.userName;
                ByteReader bbb = new ByteReader(false, false,false,false);
                bbb.load(rs.getRecord(1));
                // The first record holds the owner; a different owner starts the store over
                if (!str.equals(bbb.readString())) {
                    rs.closeRecordStore();
                    this.entries[this.context.getCurrentContactIndex()].removeAllElements();
                    this.entries[this.context.getCurrentContactIndex()].addElement(str);
                    persist();
                    return;
                }
            } else {
                String str1 = this.context.currentContact.userName;
                this.entries[this.context.getCurrentContactIndex()].addElement(str1);
                persist();
            }
            rs.closeRecordStore();
            // Only an existing store whose owner matched reaches this point with j at least 1; it
            // is read again to replace the in-memory list.
            if (j >= 1) {
                Vector stored = new Vector();
                RecordStore readStore = null;
                ByteReader entryReader = new ByteReader(false, false, false, false);
                try {
                    readStore = RecordStore.openRecordStore(this.storeNamePrefix + "" + this.context.getCurrentContactIndex(), true);
                    int count = readStore.getNumRecords();
                    if (count > 0) {
                        // Records are read from id 1 up to the count, so entry order follows
                        // record ids, with the owner first.
                        for (int i = 1; i <= count; i++) {
                            entryReader.load(readStore.getRecord(i));
                            stored.addElement(entryReader.readString());
                        }
                        readStore.closeRecordStore();
                    }
                } catch (Exception e) {
                    try {
                        readStore.closeRecordStore();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                this.entries[this.context.getCurrentContactIndex()] = stored;
                // Passing true keeps only phone contacts whose uid is the middle field of a stored
                // link.
                contactCache[this.context.getCurrentContactIndex()] = loadPhoneContacts(true);
            }
        } catch (Exception e) {
            System.out.println("err in constructor");
        }
    }

    /**
     * Stores the contact under parentName: with parent "g", uid "42" and name "Ann" the entry is
     * "g~#!^$42~#!^$Ann". The contact is also cached so that getLinkedContacts can find it, and
     * the store is rewritten at once.
     */
    public final void addLink(String parentName, ByteReader contact) {
        String where = contact.uid;
        String what = contact.getName();
        String link = parentName + "~#!^$" + where + "~#!^$" + what;
        this.entries[this.context.getCurrentContactIndex()].addElement(link);
        contactCache[this.context.getCurrentContactIndex()].addElement(contact);
        persist();
    }

    /**
     * Reports whether any link after the owner entry has linkName as its middle field, the contact
     * uid.
     */
    public final boolean hasLink(String linkName) {
        int tp = this.entries[this.context.getCurrentContactIndex()].size();
        for (int i = 1; i < tp; i++) {
            String entry = (String) this.entries[this.context.getCurrentContactIndex()].elementAt(i);
            int p = entry.indexOf("~#!^$");
            if (p != -1) {
                String value = entry.substring(p + SEPARATOR_LENGTH);
                String key = value.substring(0, value.indexOf("~#!^$"));
                if (key.equals(linkName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first link whose uid field equals who. The change stays in memory until
     * persist is called.
     */
    public final void removeLink(String who) {
        int tp = this.entries[this.context.getCurrentContactIndex()].size();
        for (int i = 1; i < tp; i++) {
            String entry = (String) this.entries[this.context.getCurrentContactIndex()].elementAt(i);
            int p = entry.indexOf("~#!^$");
            if (p != -1) {
                String value = entry.substring(p + SEPARATOR_LENGTH);
                String key = value.substring(0, value.indexOf("~#!^$"));
                if (key.equals(who)) {
                    this.entries[this.context.getCurrentContactIndex()].removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Like removeLink but matches the first field, the parent key, and also leaves the store
     * unchanged.
     */
    public final void removeByKey(String key) {
        int tp = this.entries[this.context.getCurrentContactIndex()].size();
        for (int i = 1; i < tp; i++) {
            String entry = (String) this.entries[this.context.getCurrentContactIndex()].elementAt(i);
            int p = entry.indexOf("~#!^$");
            if (p != -1) {
                String value = entry.substring(0, p);
                if (value.equals(key)) {
                    this.entries[this.context.getCurrentContactIndex()].removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns the name field of the first entry whose key matches, or "" when none does. It starts
     * at index 0, but the owner entry has no separator and is skipped by the check below.
     */
    public final String getLinkValue(String key) {
        String result = "";
        int count = this.entries[this.context.getCurrentContactIndex()].size();
        for (int i = 0; i < count; i++) {
            String entry = this.entries[this.context.getCurrentContactIndex()].elementAt(i).toString();
            int px = entry.indexOf("~#!^$");
            if (px != -1) {
                String value = entry.substring(0, px);
                if (value.equals(key)) {
                    String value1 = entry.substring(px + SEPARATOR_LENGTH);
                    int py = value1.indexOf("~#!^$");
                    result = value1.substring(py + SEPARATOR_LENGTH);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks up a key by uid and returns a single space, not null, when no link has that uid.
     */
    public final String findLinkKey(String wheer) {
        int tp = this.entries[this.context.getCurrentContactIndex()].size();
        String key = " ";
        for (int i = 1; i < tp; i++) {
            String entry = (String) this.entries[this.context.getCurrentContactIndex()].elementAt(i);
            int p = entry.indexOf("~#!^$");
            if (p != -1) {
                String entkey = entry.substring(0, p);
                String value = entry.substring(p + SEPARATOR_LENGTH);
                String data = value.substring(0, value.indexOf("~#!^$"));
                if (data.equals(wheer)) {
                    key = entkey;
                    break;
                }
            }
        }
        return key;
    }

    /**
     * Drops only the current slot's catalog, so the next getInstance rebuilds it from the store.
     */
    public static void clearInstance() {
		if (instances != null) {
			int idx = ChatController.getInstance().getCurrentContactIndex();
			if (instances[idx] != null) {
                instances[idx] = null;
			}
		}
	}

    public static CommunityCatalog getInstance() {
        int idx = ChatController.getInstance().getCurrentContactIndex();
        if (instances == null) {
			// The slot count is read from the chat store, with 10 as the default. The array is
			// sized once, so a later change to the count has no effect.
			slotCount = ChatController.getInstance().chatStore.getIntValue(122,10);
            instances = new CommunityCatalog[slotCount];
		}
        if (instances[idx] == null) {
			instances[idx] = new CommunityCatalog();
		}
        return instances[idx];
    }

    /**
     * Returns the phone numbers of the contact linked under the given key, or null. Only the first
     * entry with that key is checked. For "g~#!^$42~#!^$Ann", a cached contact with uid "42" named
     * "Ann" gives its numbers; one named "Anne", or no uid "42" at all, sets mismatch and gives
     * null.
     */
    public final Vector getLinkedContacts(String whree) {
        int tp = this.entries[this.context.getCurrentContactIndex()].size();
        String cNme = null;
        for (int i = 1; i < tp; i++) {
            String entry = this.entries[this.context.getCurrentContactIndex()].elementAt(i).toString();
            int p = entry.indexOf("~#!^$");
            // An entry with no separator ends the whole search, not just this entry.
            if (p == -1) break;
            String key = entry.substring(0, p);

            String value = entry.substring(p + SEPARATOR_LENGTH);

            if (whree.equals(key)) {
                int cp = value.indexOf("~#!^$");
                cNme = value.substring(cp + SEPARATOR_LENGTH);
                String mob = value.substring(0, cp);
                // A missing contact or a changed name counts as a mismatch
                boolean changed = true;
                int cs = this.contactCache[this.context.getCurrentContactIndex()].size();
                for (int j = 0; j < cs; j++) {
                    ByteReader cnt = (ByteReader) contactCache[this.context.getCurrentContactIndex()].elementAt(j);
                    if (cnt.uid.equals(mob)) {
                        changed = !cNme.equals(cnt.getName());
                        break;
                    }
                }
                mismatch = changed;
                if (mismatch) {
                    return null;
                }

                for (int q = 0; q < contactCache[this.context.getCurrentContactIndex()].size(); q++) {
                    ByteReader cnts = (ByteReader) contactCache[this.context.getCurrentContactIndex()].elementAt(q);
                    if (cnts.uid.equals(mob)) {
                        return cnts.phoneNumbers;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Deletes the slot's store and writes each entry as one record in list order, so the owner id
     * comes first, where the constructor expects it. Any failure is ignored and can leave the
     * store partly written.
     */
    public final void persist() {
        try {
            ByteReader entryRecord = new ByteReader(false, false,false,false);
            ByteReader.deleteStore(this.storeNamePrefix + "" + this.context.getCurrentContactIndex());

            int counter = 0;
            String store_name = this.storeNamePrefix + "" + this.context.getCurrentContactIndex();
            int jj = this.entries[this.context.getCurrentContactIndex()].size();
            while (counter < jj) {
                entryRecord.reset();
                entryRecord.writeString((String) this.entries[this.context.getCurrentContactIndex()].elementAt(counter));
                counter++;
                int w = entryRecord.getLength();
                ByteReader.writeRecord(store_name, -1, entryRecord.getBuffer(), w);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds ByteReader contacts from the first contact list returned by listPIMLists. The name
     * comes from the structured name, then the nickname, then the formatted name. Contacts without
     * any of these are skipped. With emptyCache true, a contact is kept only if its uid is the
     * middle field of a link entry; with false, every named contact is kept. A contact that throws
     * is skipped; any other exception ends the scan and returns what was collected so far.
     */
    public final Vector loadPhoneContacts(boolean emptyCache) {
        Vector patronRecords = new Vector();
        try {
            PIM pim = PIM.getInstance();
            ContactList cl = (ContactList) pim.openPIMList(1, 1, pim.listPIMLists(1)[0]);
            Enumeration list = cl.items();
            String nm = null;
            boolean hasAttr = false;
            // 115: telephone numbers
            if (!cl.isSupportedField(115)) {
                hasAttr = false;
            } else {
                hasAttr = true;
            }
            while (list.hasMoreElements()) {
                try {
				ByteReader ctb = null;
				Contact contact = (Contact) list.nextElement();
				int flds = 0;

                if (hasAttr) {
                    flds = contact.countValues(115);
                }

                // 106: structured name, 107: nickname, 105: formatted name
                if (cl.isSupportedField(106) && contact.countValues(106) > 0) {
                    String[] fld = contact.getStringArray(106, 0);
                    ctb = new ByteReader(false, false, false);
                    try {
                        // Element 1 of the structured name is used as the first name and element 0
                        // as the last. A short array or a null element leaves the field null.
                        ctb.firstName = fld[1] != null ? fld[1].trim() : null;
                    } catch (Exception e) {
                        ctb.firstName = null;
                    }
                    try {
                        ctb.lastName = fld[0] != null ? fld[0].trim() : null;
                    } catch (Exception e) {
                        ctb.lastName = null;
                    }
                } else if (cl.isSupportedField(107) && contact.countValues(107) > 0) {
                    nm = contact.getString(107, 0);
                    ctb = new ByteReader(false, false, false);
                    ctb.firstName = nm != null ? nm.trim() : null;
                } else if (cl.isSupportedField(105) && contact.countValues(105) > 0) {
                    nm = contact.getString(105, 0);
                    ctb = new ByteReader(false, false, false);
                    ctb.firstName = nm != null ? nm.trim() : null;
                }
                if (ctb != null) {
                    String number = null;
                    // 117: unique id of the contact
                    number = !cl.isSupportedField(117) ? ctb.getName() : contact.getString(117, 0);
                    ctb.uid = number;
                    String mobNumb = ctb.uid;
                    boolean fnd = true;
                    if (emptyCache) {
                        fnd = false;
                        int n1 = 1;
                        int nn = this.entries[this.context.getCurrentContactIndex()].size();
                        while (n1 < nn) {
                            String e = (String) entries[this.context.getCurrentContactIndex()].elementAt(n1);
                            int struts = e.indexOf("~#!^$");
                            String value = e.substring(struts + SEPARATOR_LENGTH);
                            int sepIndex = value.indexOf("~#!^$");
                            String srux = value.substring(0, sepIndex);
                            if (mobNumb.equals(srux)) {
                                fnd = true;
                                break;
                            }
                            n1++;
                        }
                    }
                    // Phone numbers are added only to contacts that are kept. When the number
                    // field is not supported, flds stays 0 and the contact has no numbers.
                    if (fnd) {
                        for (int i = 0; i < flds; i++) {
                            contact.getAttributes(115, i);
							ctb.addPhoneNumber(contact.getString(115, i));
                        }
						patronRecords.addElement(ctb);
                    }
                }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return patronRecords;
    }
}
