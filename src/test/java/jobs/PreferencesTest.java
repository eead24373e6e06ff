package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.util.Arrays;
import org.junit.Test;
import unnamed.ByteReader;
import unnamed.ListItem2;

/**
 * Job 11: Remember password on the sign-in form and the new-version preference (1047) are kept:
 * the account's flags in settingsmsn, the preference in updatedSettings; after Sign out the form
 * shows the remembered account.
 */
public class PreferencesTest {
	@Test
	public void settingsAreKept() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInRemembered(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contact list", 10000, () -> Account.screen() == 1022 && Account.roster().account.state >= 9);
		e.waitFor("the contacts' presence", 10000, () -> Roster.row("carol") != null);

		Roster.menu(e, "Preferences", null);
		assertEquals(1047, Account.screen());
		e.key(Emulator.FIRE); // "Do not notify me of new versions"
		e.key(Emulator.SOFT_RIGHT); // Close
		assertEquals(1022, Account.screen());

		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		assertEquals("wonder", Account.form().itemAt(2).getText());
		assertTrue("remember password", ((ListItem2) Account.form().itemAt(5)).checked);
		e.key(Emulator.SOFT_RIGHT); // Exit
		e.waitFor("the exit", 5000, e::closed);

		byte[] off = Emulator.setting("NOTIFY_NEW_VERSION", "0");
		assertTrue(e.records("updatedSettings").stream().anyMatch(r -> Arrays.equals(off, r)));
		ByteReader account = new ByteReader(false, false, false, false);
		account.unpack(e.records("settingsmsn").get(0));
		assertEquals("alice@hotmail.com", account.readString());
		account.readString(); // the password, kept encrypted
		account.readString();
		account.readString();
		assertEquals("remember password", 1, account.readByte());
	}
}
