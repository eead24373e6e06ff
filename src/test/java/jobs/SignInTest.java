package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.junit.Test;
import unnamed.EntryTable;
import unnamed.MenuEntry;

/**
 * Job 9: sign in through the login form 1002 (the name typed in front of the domain the ID field
 * opens with, password, Sign in)
 * and the login chain 285, 268, 302, 1040, 1046, 1547, 1042 to the contact list 1022 with the
 * groups, contacts and presence the server holds for alice.
 */
public class SignInTest {
	@Test
	public void signInShowsContactList() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.focus(e, 1);
		assertEquals("@hotmail.com", Account.focused());
		Account.press(e, "alice"); // the listed domain left as it is
		assertEquals("alice@hotmail.com", Account.focused());
		Account.focus(e, 2);
		Account.type(e, "wonder");
		Account.focus(e, 3);
		e.key(Emulator.FIRE);
		e.waitFor("contact list", 10000, () -> Account.screen() == 1022 && Account.roster().account.state >= 9);
		assertTrue(e.servers.signedIn("alice"));
		assertEquals("alice@hotmail.com", Account.roster().account.userName);
		e.waitFor("carol's presence", 10000, () -> Roster.row("carol") != null);
		MenuEntry carol = (MenuEntry) Roster.row("carol");
		List<String> groups = new ArrayList<>();
		for (Object row : Account.rows())
			if (row instanceof EntryTable)
				groups.add(((EntryTable) row).name + members((EntryTable) row));
		assertTrue(groups.toString(), groups.contains("Friends[bob, carol]"));
		assertTrue(groups.toString(), groups.contains("Work[dave]"));
		assertEquals("carol is busy", "Busy", carol.getLocalizedText(Account.roster().account));
		assertEquals("In a meeting", carol.statusText);
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static List<String> members(EntryTable group) {
		List<String> ids = new ArrayList<>();
		for (Enumeration<?> en = group.getEntries(); en.hasMoreElements(); )
			ids.add(((MenuEntry) en.nextElement()).label);
		return ids;
	}
}
