/*
 * Signs alice in to the roster, opens the menu and walks down to the Subscription entry. It checks
 * that the description screen 1053 shows its one line of text, and that Open leads to the plan
 * list with the monthly plan focused.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import unnamed.Animator;
import unnamed.ChatCanvas;
import unnamed.Constants;
import unnamed.MessageList;
import unnamed.ScreenStack;

/** Job 3 signed in: the roster menu's Subscription shows the plans' description 1053 (mode 7); its Open lists the plans 1049 (mode 1). */
public class SubscriptionMenuTest {
	@Test
	public void subscriptionFromTheRoster() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.key(Emulator.SOFT_LEFT); // Menu
		// The entry's index is looked up by reflection in MessageList's commands vector, so the
		// test follows the menu's actual order.
		Field commands = MessageList.class.getDeclaredField("commands");
		commands.setAccessible(true);
		int entry = ((Vector<?>) commands.get(MessageList.getListInstance())).indexOf(Constants.extraJuliett);
		// Presses DOWN until the selection sits on that index, which relies on DOWN eventually
		// reaching it.
		while (MessageList.selectedIndex != entry)
			e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		e.waitFor("description 1053", 5000, () -> Account.screen() == 1053);
		assertEquals(Arrays.asList("Plans renew each period until cancelled."), ((Animator) ScreenStack.getExisting().current).textLines);
		e.key(Emulator.FIRE); // Open
		e.waitFor("plans 1049", 5000, () -> Account.screen() == 1049);
		assertEquals("Monthly plan", ((ChatCanvas) Account.form()).focusedItem.text);
	}
}
