package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;
import unnamed.ChatController;
import unnamed.ThemeBitmap;

/**
 * Job 36: with the SOUND setting on (its default), sending a message plays the account theme's
 * send sound (msn/imsend) and a message from a contact whose conversation is not on the screen
 * plays its receive sound (msn/imrcv): each a Player that MicroEmulator's Mobile Media API
 * created from that sound and started.
 */
public class ThemeSoundTest {
	@Test
	public void sendAndReceivePlayTheirSounds() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		List<?> players = (List<?>) field(MIDletBridge.class, "players").get(null);
		e.waitFor("carol online", 5000, () -> Roster.row("carol") != null);
		Roster.select(e, "carol");
		e.key(Emulator.FIRE);
		e.waitFor("the chat form", 5000, () -> e.current() instanceof Form);
		((TextField) ((Form) e.current()).get(1)).setString("hi carol");
		e.command(e.command("Send"));
		e.waitFor("the send sound", 5000, () -> players.size() == 1);
		assertSame(player("/imsendmsn"), players.get(0));
		assertEquals(Player.STARTED, ((Player) players.get(0)).getState());

		e.waitFor("the send sound to end", 5000, () -> ThemeBitmap.getInstance().stopped);
		e.servers.send("bob", "alice", "hello alice"); // not the conversation on the screen
		e.waitFor("the receive sound", 15000, () -> players.size() == 2);
		assertSame(player("/imrcvmsn"), players.get(1));
		assertEquals(Player.STARTED, ((Player) players.get(1)).getState());
	}

	/** The Player that ThemeBitmap holds for the theme sound cached under this name. */
	private static Object player(String sound) throws Exception {
		Hashtable<?, ?> byKey = (Hashtable<?, ?>) field(ThemeBitmap.class, "playersByKey").get(ThemeBitmap.getInstance());
		return byKey.get(ChatController.getState().getCachedObject(sound));
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
