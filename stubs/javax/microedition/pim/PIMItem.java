/*
 * Stand-in for JSR-75's PIM package (the phone's address book), which no registry serves.
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
