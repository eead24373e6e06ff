package jobs;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.Animator;
import unnamed.ScreenStack;

/**
 * Job 33: the contact list's About page (the application's name and version), and Help, whose
 * prompt 1049 opens the account's help page (indexed text 11) through platformRequest.
 */
public class HelpTest {
	@Test
	public void aboutAndHelpLink() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.menu(e, "About", null);
		assertEquals(1050, Account.screen());
		Field text = Animator.class.getDeclaredField("textLines");
		text.setAccessible(true);
		assertEquals(Arrays.asList("Messenger", "1.0.0"), text.get(ScreenStack.getExisting().current));
		e.key(Emulator.FIRE); // Back
		assertEquals(1022, Account.screen());
		Roster.menu(e, "Help", "Help");
		assertEquals(1049, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals(0, Account.prompt());
		assertEquals(Arrays.asList("http://127.0.0.1:8080/"), e.requests);
	}
}
