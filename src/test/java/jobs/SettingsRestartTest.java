package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.Contact;
import unnamed.ListItem2;
import unnamed.MessageList;

/**
 * Jobs 11 and 12 across a restart: the account's record in settingsmsn, as an earlier run saved
 * it (ID, remember password, status message), fills the sign-in form at the next start, also for
 * an ID kept without its domain, and the status message form offers the kept message. Sign in
 * automatically, checked with Remember password off, checks both, in the boxes and the account.
 */
public class SettingsRestartTest {
	@Test
	public void readsBackAccountSettings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(bytes);
		for (String s : new String[] {"alice", "", "", ""})
			record.writeUTF(s);
		record.write(new byte[] {1, 0, 0}); // remember password, auto-login, invisible
		record.writeUTF("Online");
		record.write(new byte[] {0, 0, 1});
		record.writeInt(0); // no session payload
		record.writeUTF("fishing");
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger")
				.store("settingsmsn", bytes.toByteArray()));
		assertEquals(1002, Account.screen());
		assertEquals("alice", Account.form().itemAt(1).getText());
		assertTrue("remember password", ((ListItem2) Account.form().itemAt(5)).checked);
		Account.focus(e, 5);
		e.key(Emulator.FIRE); // Remember password off
		Account.focus(e, 6);
		e.key(Emulator.FIRE); // Sign in automatically
		if (MessageList.isAnimating())
			e.key(Emulator.SOFT_LEFT);
		assertTrue(((ListItem2) Account.form().itemAt(5)).checked);
		Contact account = ChatController.getInstance().currentContact;
		assertTrue("remember password", account.rememberPassword && account.autoLogin);

		Account.focus(e, 2);
		Account.type(e, "wonder");
		Account.focus(e, 3);
		e.key(Emulator.FIRE);
		e.waitFor("the contact list", 10000, () -> Account.screen() == 1022 && Account.roster().account.state >= 9);
		Roster.menu(e, "My status", "Status message");
		assertEquals("fishing", Account.focused());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
