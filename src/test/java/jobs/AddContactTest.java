package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.util.Map;
import org.junit.Test;
import unnamed.DropDownList;
import unnamed.MessengerClient;

/**
 * Job 16: add a contact from the contact list's group menu (form 1004): the typed name with the
 * domain chosen beside it goes to the server (request 1046 op 2) and into the group; adding a
 * contact alice has already, its name typed in front of the domain the field opens with, leaves one
 * entry; a bare name with "Other" as domain, which the server does not know, gives its error code,
 * shown, and the contact is taken out again.
 */
public class AddContactTest {
	@Test
	public void addsTypedIdWithChosenDomain() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/contacts.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "Friends");
		Roster.menu(e, "Contact", "Add contact");
		assertEquals(1004, Account.screen());

		submit(e, "@msn.com", "fred");
		e.waitFor("fred added at the server", 5000, () -> friends(e).containsKey("fred@msn.com"));
		e.waitFor("fred confirmed", 5000, () -> Account.prompt() == 200); // the notice takes the keys while it is up
		MessengerClient lists = Account.roster().conversation;
		e.waitFor("fred in Friends", 5000, () -> lists.findContact("Friends", "fred@msn.com") != null);
		assertEquals(1022, Account.screen());

		Roster.select(e, "Friends");
		Roster.menu(e, "Contact", "Add contact");
		submit(e, null, "gina");
		e.waitFor("gina confirmed", 5000, () -> Account.prompt() == 200);
		assertEquals("gina once at the server", 4, friends(e).size());
		assertEquals("gina once in Friends", 4, lists.findGroup("Friends").getCount());
		assertNotNull(lists.findContact("Friends", "gina@hotmail.com"));

		Roster.select(e, "Work");
		Roster.menu(e, "Contact", "Add contact");
		submit(e, "Other", "hank");
		e.waitFor("the server's error shown", 5000, () -> Account.prompt() == 500);
		assertNull("hank taken out again", lists.findContact("Work", "hank"));
		assertEquals("nothing added at the server", 1, e.servers.contacts("alice").get("Work").size());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	/**
	 * Chooses the domain in the form's list and types the name, or (domain null) types the name in
	 * front of the domain the field opens with, left as it is; then fires the add command.
	 */
	private static void submit(Emulator e, String domain, String name) {
		int at = 0; // after the form's Account field when the settings give no default group
		while (!(Account.form().itemAt(at) instanceof DropDownList))
			at++;
		Account.focus(e, at);
		DropDownList domains = (DropDownList) Account.form().focusedItem;
		for (int i = 0; domain != null && i < 8 && !domain.equals(domains.getSelectedItem()); i++) {
			e.key(Emulator.FIRE);
			e.key(i < 4 ? Emulator.DOWN : Emulator.UP);
			e.key(Emulator.FIRE);
		}
		Account.focus(e, at + 1);
		if (domain == null) {
			Account.press(e, name);
			assertEquals(name + domains.getSelectedItem(), Account.focused());
		} else {
			assertEquals(domain, domains.getSelectedItem());
			Account.type(e, name);
		}
		e.key(Emulator.SOFT_LEFT);
	}

	private static Map<String, String> friends(Emulator e) {
		return e.servers.contacts("alice").get("Friends");
	}
}
