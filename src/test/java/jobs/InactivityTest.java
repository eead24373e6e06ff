/*
 * Starts the app as a later launch with a one-minute idle limit and a three-second warning. It
 * then times the warning and the exit that follows. At the end it checks the settings store kept
 * after the exit.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import org.junit.Test;
import unnamed.MessageList;

/** Job 7: no key for AUTO_EXIT_TIME minutes shows the warning 1046 for AUTO_EXIT_WARNING_TIME seconds, then the app ends. */
public class InactivityTest {
	@Test
	public void idleWarnsThenExits() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] started = "FirstTimeLaunched".getBytes();
		// These pre-filled chekFirstTime records make this start a later launch rather than the
		// first one.
		e.store("chekFirstTime", started, started, started);
		e.store("updatedSettings", Emulator.setting("AUTO_EXIT_TIME", "1"), Emulator.setting("AUTO_EXIT_WARNING_TIME", "3"));
		long start = System.currentTimeMillis();
		e.start();
		// The 70 s wait covers the 60 s of AUTO_EXIT_TIME "1" plus start-up time.
		e.waitFor("the idle warning", 70000, () -> MessageList.isAnimating() && MessageList.getSharedInstance().textX == 1046);
		assertTrue("warned after a minute", System.currentTimeMillis() - start >= 60000);
		assertTrue(!e.closed());
		// Six seconds leaves room past the three-second warning.
		e.waitFor("the exit", 6000, e::closed);
		assertEquals(1, e.records("updatedSettings").stream().filter(r -> new String(r).contains("LAST_COMMUNITY_INDEX")).count());
	}
}
