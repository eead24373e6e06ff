package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import unnamed.Component;

/**
 * Job 22 across a restart: the link that an earlier run stored in LinkToPhone0 (owner, then
 * "buddy~#!^$uid~#!^$name") shows on carol's details after sign-in, and Call offers the linked
 * contact's two numbers (list 1045), the chosen one dialled.
 */
public class PhoneLinkRestartTest {
	@Test
	public void keepsLink() throws Exception {
		System.setProperty("pim.contacts", "src/test/resources/jobs/pim.txt");
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.store("LinkToPhone0", utf("alice@hotmail.com"), utf("carol~#!^$2~#!^$Ann Jones"));
		Account.start(e);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "carol");
		Roster.menu(e, "Contact", "Contact details");
		assertEquals("5550203", ((Component) Account.form().items.lastElement()).text);

		Roster.menu(e, "Call", null);
		assertEquals(1034, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1045, Account.screen());
		e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		assertEquals("[tel:5550203]", e.requests.toString());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static byte[] utf(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(text);
		return bytes.toByteArray();
	}
}
