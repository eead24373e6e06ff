/*
 * Starts the app on empty stores and waits until an Animator is the current screen. It then checks
 * that screen's id, title, text lines and middle command. It also checks that the app has not
 * ended and that nothing was written to chekFirstTime.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Emulator;
import java.util.Arrays;
import org.junit.Test;
import unnamed.Animator;
import unnamed.ScreenStack;

/** Job 2: a first launch asks the billing service for the FP bundle (unpaid) and offers it on screen 2009. */
public class FirstLaunchTest {
	@Test
	public void offersTheFreePeriod() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger").start();
		e.waitFor("the offer 2009", 10000, () -> ScreenStack.getExisting().current instanceof Animator);
		Animator offer = (Animator) ScreenStack.getExisting().current;
		assertEquals(2009, offer.screenId);
		assertEquals("Information", offer.text);
		assertEquals(Arrays.asList("Try the messenger free for 7 days, then 3.00 a month. Choose a plan in Subscription."), offer.textLines);
		assertEquals("OK", offer.middleCommand.getLabel());
		// With no record kept in chekFirstTime, nothing marks this launch as done.
		assertEquals("the check stays for the next launch", 0, e.records("chekFirstTime").size());
		assertFalse(e.closed());
	}
}
