package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import unnamed.ByteReader;
import unnamed.ListItem2;
import unnamed.MessageList;

/**
 * Job 11: Remember password and Sign in automatically on the sign-in form and the new-version
 * preference (1047) are kept: the account's flags in settingsmsn, the preference in
 * updatedSettings; after Sign out the form shows the remembered account. Started again, the app
 * signs in by itself (through prompt 1018 where it asks), receives what is sent to alice, and the
 * preference shows as it was left.
 */
public class PreferencesTest {
	@Test
	public void settingsAreKept() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		Map<String, List<byte[]>> kept = e.earlierRun(PreferencesTest.class, "chooseAndExit");
		byte[] off = Emulator.setting("NOTIFY_NEW_VERSION", "0");
		assertTrue(kept.get("updatedSettings").stream().anyMatch(r -> Arrays.equals(off, r)));
		ByteReader account = new ByteReader(false, false, false, false);
		account.unpack(kept.get("settingsmsn").get(0));
		assertEquals("alice@hotmail.com", account.readString());
		account.readString(); // the password, kept encrypted
		account.readString();
		account.readString();
		assertEquals("remember password", 1, account.readByte());
		assertEquals("sign in automatically", 1, account.readByte());

		e.start();
		e.waitFor("the automatic sign-in", 30000, () -> {
			if (Account.prompt() == 1018)
				e.key(Emulator.SOFT_LEFT); // Yes
			return Account.screen() == 1022 && Account.roster().account.state >= 9;
		});
		Chat.receive(e, "bob", "still there?");
		Roster.menu(e, "Preferences", null);
		assertEquals(1047, Account.screen());
		assertTrue("do not notify", ((ListItem2) Account.form().itemAt(1)).checked);
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	/** The run before: the choices made, signed out, Sign in automatically ticked, Exit. */
	static Emulator chooseAndExit() throws Exception {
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
		Account.focus(e, 6); // Sign in automatically
		e.key(Emulator.FIRE);
		if (MessageList.isAnimating())
			e.key(Emulator.SOFT_LEFT);
		e.key(Emulator.SOFT_RIGHT); // Exit
		e.waitFor("the exit", 5000, e::closed);
		return e;
	}
}
