/*
 * Stand-in for JSR-75's PIM package (the phone's address book), which no registry serves.
 * Field ids as in the JSR: NAME 106 (a string array, family name at 0, given name at 1),
 * TEL 115, UID 117.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int NAME = 106;
    int TEL = 115;
    int UID = 117;
}
