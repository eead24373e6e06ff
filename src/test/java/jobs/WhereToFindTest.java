/*
 * Launches with the first-launch records stored and waits for the where-to-find hint 1012. The
 * first left soft key moves it to 1013 and saves nothing. The second closes it and stores
 * WHERE_TO_FIND_CLIENT as "0".
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Emulator;
import org.junit.Test;
import unnamed.ChatClient;
import unnamed.ChatController;
import unnamed.MessageList;

/** Job 4: the "where to find the client" hint (prompts 1012, 1013) shows until answered, then WHERE_TO_FIND_CLIENT is 0. */
public class WhereToFindTest {
	@Test
	public void hintShownOnceAnswered() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] started = "FirstTimeLaunched".getBytes();
		e.store("chekFirstTime", started, started, started).start();
		// The shared MessageList is taken before start-up ends; its textX is what the test reads
		// as the prompt id.
		MessageList prompt = MessageList.getSharedInstance();
		e.waitFor("the end of start-up", 10000, () -> ChatController.getInstance().inPlatform);
		Thread.sleep(300); // its last step shows the hint
		e.waitFor("prompt 1012", 5000, () -> MessageList.isAnimating() && prompt.textX == 1012);
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1013, prompt.textX);
		// The setting stays unset until the second answer.
		assertEquals(null, ChatClient.resources.getSettingByKey("WHERE_TO_FIND_CLIENT"));
		e.key(Emulator.SOFT_LEFT);
		assertFalse(MessageList.isAnimating());
		assertEquals("0", ChatClient.resources.getSettingByKey("WHERE_TO_FIND_CLIENT"));
	}
}
