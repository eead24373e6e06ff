package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.OptionList;
import unnamed.ScreenStack;

/**
 * Job 8: the contact list's Accounts lists the configured communities (screen 1001, one in the
 * shipped settings table); the chosen one becomes current and its contact list comes back, as
 * Done does with none chosen.
 */
public class SwitchCommunityTest {
	@Test
	public void choosesCommunity() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.menu(e, "Accounts", null);
		assertEquals(1001, Account.screen());
		e.key(Emulator.SOFT_RIGHT); // Done: back to the list, nothing chosen
		assertEquals(1022, Account.screen());
		Roster.menu(e, "Accounts", null);
		OptionList list = (OptionList) ScreenStack.getExisting().current;
		assertEquals(ChatController.getInstance().getContactAt(0).label, list.getTextAt(0));
		e.key(Emulator.FIRE);
		assertEquals(1022, Account.screen());
		assertSame(ChatController.getInstance().getContactAt(0), Account.roster().account);
		assertTrue(Account.roster().account.state >= 9);
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
