package jobs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;

/**
 * Job 31, second half: started again with the stores the app wrote when it was ended signed in
 * (settingsmsn with the session and state 9, msnconversations), the app resumes the account
 * with the chat history shown.
 */
public class HistoryRestoreTest {
	@Test
	public void historyShownAfterRestart() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] launched = "FirstTimeLaunched".getBytes();
		e.store("chekFirstTime", launched, launched, launched).store("settingsmsn", settings())
				.store("msnconversations", conversation()).start();
		e.waitFor("the chat restored", 10000, () -> ChatController.getInstance().activeStore != null
				&& Chat.lines("bob").size() == 2);
		assertEquals(Arrays.asList("<hello bob", ">ok bye"), Chat.lines("bob"));
	}

	private static byte[] settings() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (String s : new String[] {"alice@hotmail.com", "", "", ""})
			d.writeUTF(s);
		d.write(new byte[] {0, 0, 0});
		d.writeUTF("Online");
		d.write(new byte[] {0, 0, 9}); // state 9: signed in
		d.writeInt(4);
		d.write(new byte[] {0, 2, 'S', '1'}); // the session
		d.writeUTF("");
		return b.toByteArray();
	}

	private static byte[] conversation() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (String s : new String[] {"alice@hotmail.com", "@hotmail.com", "bob", "bob"})
			d.writeUTF(s);
		d.writeLong(1000L);
		d.writeLong(1000L);
		d.writeByte(0);
		for (String s : new String[] {"<", "hello bob", ">", "ok bye"})
			d.writeUTF(s);
		return b.toByteArray();
	}
}
