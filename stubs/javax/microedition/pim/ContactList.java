/*
 * Stand-in for JSR-75's PIM package (the phone's address book), which no registry serves.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
