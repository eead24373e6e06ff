package harness;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import unnamed.EntryTable;
import unnamed.FormScreen;
import unnamed.MenuEntry;

/**
 * The steps a user takes on the contact list (1022) and on screens with a menu: the cursor moved
 * to a row by UP and DOWN, and a menu entry chosen by its label with the menu key, DOWN and FIRE.
 */
public final class Roster {
	private Roster() {
	}

	/** The row of the contact list for a contact id, a group name or a note's text, or null. */
	public static Object row(String name) {
		for (Object row : Account.rows())
			if (row instanceof MenuEntry && ((MenuEntry) row).label.equalsIgnoreCase(name)
					|| row instanceof EntryTable && ((EntryTable) row).name.equalsIgnoreCase(name)
					|| row instanceof String && ((String) row).equalsIgnoreCase(name))
				return row;
		return null;
	}

	/**
	 * Moves the cursor of the contact list to the row of a contact id or group name, as painted;
	 * while a notice is up (a reply's, shown for 3 s) the keys wait.
	 */
	public static void select(Emulator e, String name) throws InterruptedException {
		e.waitFor("row " + name, 5000, () -> row(name) != null);
		for (int i = 0; i < 200 && (Account.rows().indexOf(row(name)) != Account.roster().getScrollOffset() || Account.prompt() != 0); i++) {
			if (Account.prompt() != 0 || Account.roster().itemCount != Account.rows().size())
				Thread.sleep(100);
			else
				e.key(Account.rows().indexOf(row(name)) < Account.roster().getScrollOffset() ? Emulator.UP : Emulator.DOWN);
		}
		if (Account.rows().indexOf(row(name)) != Account.roster().getScrollOffset() || Account.prompt() != 0)
			throw new AssertionError("cursor not on " + name + ": at " + Account.roster().getScrollOffset() + " of " + names());
	}

	private static String names() {
		StringBuilder b = new StringBuilder();
		for (Object row : Account.rows())
			b.append(row instanceof MenuEntry ? ((MenuEntry) row).label : row instanceof EntryTable ? "[" + ((EntryTable) row).name + "]" : row).append(' ');
		return b.toString();
	}

	/** Opens the current screen's menu (left soft key) and chooses entry, or sub in entry's submenu. */
	public static void menu(Emulator e, String entry, String sub) throws Exception {
		e.key(Emulator.SOFT_LEFT);
		Vector<?> entries = (Vector<?>) field("commands").get(FormScreen.popupManager);
		int index = indexOf(entries, entry);
		for (int i = 0; i < index; i++)
			e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		if (sub != null) {
			Vector<?> subs = (Vector<?>) ((Hashtable<?, ?>) field("subCommands").get(null)).get(entries.elementAt(index));
			for (int i = indexOf(subs, sub); i > 0; i--)
				e.key(Emulator.DOWN);
			e.key(Emulator.FIRE);
		}
	}

	private static int indexOf(Vector<?> commands, String label) {
		for (int i = 0; commands != null && i < commands.size(); i++)
			if (label.equals(((Command) commands.elementAt(i)).getLabel()))
				return i;
		throw new AssertionError("no menu entry " + label);
	}

	private static Field field(String name) throws Exception {
		Field f = FormScreen.popupManager.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
