/*
 * Stand-in for JSR-75's PIM package (the phone's address book), which no registry serves.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);
}
