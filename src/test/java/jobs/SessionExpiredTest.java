package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import unnamed.AppController;
import unnamed.ChatController;
import unnamed.FormScreen;

/**
 * Job 9, a session the server no longer knows (604), as the app kept it from its last run (met
 * while the first-launch offer is still up) and while signed in: the account is signed out, back
 * at the form; signed in again, the contact list is drawn.
 */
public class SessionExpiredTest {
	@Test
	public void expiredSessionSignsOut() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.store("settingsmsn", keptSession()).store("updatedSettings", Emulator.setting("WHERE_TO_FIND_CLIENT", "0")).start();
		e.waitFor("the signed-out notice", 15000, () -> Account.prompt() == 600);
		assertEquals("Error: You are signed out of Messenger. Please sign in again.", Account.promptText().replaceAll(" +", " "));
		e.key(Emulator.SOFT_LEFT);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		assertTrue("the contact list drawn", drawnRows() > 0);

		e.servers.endSessions("alice");
		e.waitFor("the signed-out notice", 15000, () -> Account.prompt() == 600);
		assertEquals(1002, Account.screen());
		assertEquals(1, ChatController.getInstance().currentContact.state);
	}

	/** The account record of settingsmsn with a session (S1) and state 9 (signed in). */
	private static byte[] keptSession() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (String s : new String[] {"alice@hotmail.com", "", "", ""})
			d.writeUTF(s);
		d.write(new byte[] {0, 0, 0});
		d.writeUTF("Online");
		d.write(new byte[] {0, 0, 9});
		d.writeInt(4);
		d.write(new byte[] {0, 2, 'S', '1'});
		d.writeUTF("");
		return b.toByteArray();
	}

	/** Paints the screen as the display does and counts the pixel rows with text in its middle half. */
	private static int drawnRows() {
		int w = FormScreen.screenWidth, h = FormScreen.screenHeight;
		Image shot = Image.createImage(w, h);
		((AppController) ChatController.getInstance().navigator.display.getCurrent()).paint(shot.getGraphics());
		int[] row = new int[w];
		int rows = 0;
		for (int y = h / 4; y < h * 3 / 4; y++) {
			shot.getRGB(row, 0, w, 0, y, w, 1);
			for (int rgb : row)
				if ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) < 200) {
					rows++;
					break;
				}
		}
		return rows;
	}
}
