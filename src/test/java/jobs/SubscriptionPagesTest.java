/*
 * Starts from a service answer that opens the first-run welcome 2010. It walks forward through the
 * info, summary and terms pages, checking each page's text. CLEAR then steps back to the welcome
 * one page at a time. Last, it opens the plans, sees the subscribe request refused with error
 * 4020, and leaves the plans back to the welcome.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import java.util.Arrays;
import org.junit.Test;
import unnamed.Animator;
import unnamed.ChatCanvas;
import unnamed.FormScreen;
import unnamed.ScreenStack;

/**
 * Job 3 from the first-run welcome 2010 (the service answers 5010): inquiry 2008 (mode 4), summary 2011 (mode 6),
 * terms 1052 (mode 2), back, plan types 1049 (mode 1) and subscribe (mode 3), which the billing stand-in refuses,
 * and back from the plans.
 */
public class SubscriptionPagesTest {
	/**
	 * Gives the top screen of the existing stack as a FormScreen; the cast fails if the top screen
	 * is anything else.
	 */
	static FormScreen page() {
		return (FormScreen) ScreenStack.getExisting().current;
	}

	/**
	 * Gives the text lines only when the top screen has the expected id. Otherwise it gives a
	 * "screen N" string, so a failing assertEquals names the screen actually shown instead of
	 * failing on the Animator cast.
	 */
	static Object text(int id) {
		return page().screenId == id ? ((Animator) page()).textLines : "screen " + page().screenId;
	}

	@Test
	public void pagesThroughTheService() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger", "src/test/resources/jobs/fp-welcome.txt").start();
		e.waitFor("the welcome 2010", 10000, () -> ScreenStack.getExisting().current instanceof Animator);
		assertEquals(Arrays.asList("Subscribe to use the messenger.", "", ""), text(2010));
		// The app writes the three records itself during this first run, which is what later
		// launches check.
		assertEquals("written by the app: later launches go straight on", 3, e.records("chekFirstTime").size());
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("info 2008", 5000, () -> page().screenId == 2008);
		assertEquals(Arrays.asList("Title: No subscription", "Renews automatically: No", "", "You have no subscription."), text(2008));
		e.key(Emulator.FIRE);
		e.waitFor("summary 2011", 5000, () -> page().screenId == 2011);
		assertEquals(Arrays.asList("You have no subscription.", ""), text(2011));
		e.key(Emulator.SOFT_RIGHT);
		e.waitFor("terms 1052", 5000, () -> page().screenId == 1052);
		assertEquals("Terms of use", page().text);
		// The title height must equal the header image height plus the label font height plus 4.
		assertEquals("the text starts below the header image and the title bar", page().headerImage.getHeight() + FormScreen.labelFontHeight + 4, page().titleHeight);
		assertEquals(Arrays.asList("The service is billed per period until cancelled. Prices include tax."), text(1052));
		// Each CLEAR goes back exactly one page: 1052 to 2011, then 2008, then 2010, checked after
		// every key.
		for (int id : new int[] {2011, 2008, 2010}) {
			e.key(Emulator.CLEAR);
			assertEquals(id, page().screenId);
		}
		e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		e.waitFor("plans 1049", 5000, () -> page().screenId == 1049);
		ChatCanvas plans = (ChatCanvas) page();
		assertEquals("Monthly plan", plans.focusedItem.text);
		e.key(Emulator.FIRE);
		// Prompt 200 carries the refusal text checked below.
		e.waitFor("the refusal", 5000, () -> Account.prompt() == 200);
		assertEquals("Error: Subscription error 4020.", Account.promptText().replaceAll(" +", " "));
		// SOFT_LEFT dismisses the prompt; a single CLEAR then leaves the plans for the welcome.
		e.key(Emulator.SOFT_LEFT);
		e.key(Emulator.CLEAR);
		assertEquals("the plans are left like the other pages", 2010, page().screenId);
	}
}
