/*
 * Stand-in for JSR-75's PIM package (the phone's address book), which no registry serves.
 * The one contact list is read from the plain UTF-8 file that the system property
 * "pim.contacts" names, one contact a line: uid;family name;given name;number[,number...]
 * (blank lines and lines starting with '#' are skipped). No property, or no file, is an empty
 * address book.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    public String[] listPIMLists(int type) {
        return type == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
    }

    public PIMList openPIMList(int type, int mode, String name) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("no such list: " + name);
        }
        final Vector contacts = new Vector();
        String file = System.getProperty("pim.contacts");
        if (file != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().length() > 0 && !line.startsWith("#")) {
                            contacts.addElement(new FileContact(line.split(";", -1)));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.NAME || field == Contact.TEL || field == Contact.UID;
            }
        };
    }

    /** One line of the address-book file. */
    private static class FileContact implements Contact {
        private final String[] parts;

        FileContact(String[] parts) {
            this.parts = parts;
        }

        private String[] values(int field) {
            if (field == UID || field == NAME) {
                return new String[] {field == UID ? parts[0] : parts[1]};
            }
            if (field == TEL && parts.length > 3 && parts[3].length() > 0) {
                return parts[3].split(",");
            }
            return new String[0];
        }

        public int countValues(int field) {
            return values(field).length;
        }

        public String getString(int field, int index) {
            return values(field)[index];
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index != 0) {
                throw new IndexOutOfBoundsException();
            }
            return new String[] {parts[1], parts.length > 2 ? parts[2] : null};
        }

        public int getAttributes(int field, int index) {
            return 0;
        }
    }
}
