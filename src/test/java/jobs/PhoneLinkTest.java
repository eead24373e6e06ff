package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import org.junit.Test;
import unnamed.Component;

/**
 * Job 22: on carol's details (1059) the menu's phone book lists the address book (1044, PIM
 * stand-in); the chosen contact is linked to carol once prompt 1036 agrees (store LinkToPhone0),
 * its number shows on the details, and the OK of the Call prompt that follows the link, like the
 * menu's Call, dials it (prompt 1034, platformRequest tel:).
 */
public class PhoneLinkTest {
	@Test
	public void linksAndCalls() throws Exception {
		System.setProperty("pim.contacts", "src/test/resources/jobs/pim.txt");
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "carol");
		Roster.menu(e, "Contact", "Contact details");
		assertEquals(1059, Account.screen());
		Roster.menu(e, "Phone book", null);
		assertEquals(1044, Account.screen());
		e.key(Emulator.FIRE); // Bob Smith
		assertEquals(1036, Account.prompt());
		assertTrue("wrapped by words: " + Account.promptText(), Account.promptText().contains("Bob Smith"));
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1059, Account.screen());
		assertEquals(1034, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals("[tel:5550101]", e.requests.toString());

		List<byte[]> links = e.records("LinkToPhone0");
		assertEquals("alice@hotmail.com", text(links.get(0)));
		assertEquals("carol~#!^$1~#!^$Bob Smith", text(links.get(1)));
		assertEquals("number on the details", "5550101", ((Component) Account.form().items.lastElement()).text);

		Roster.menu(e, "Call", null);
		assertEquals(1034, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals("[tel:5550101, tel:5550101]", e.requests.toString());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static String text(byte[] record) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
	}
}
