package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.EntryTable;
import unnamed.MessengerClient;
import unnamed.OptionList;
import unnamed.ScreenStack;

/**
 * Job 17: with the settings that allow it (MSN_ADD_GROUP_ENABLED, MSNRENAMEGROUPENABLE,
 * MSN_DEL_GROUP_ENABLED, as a settings update stores them), add a group from the group menu
 * (name editor 1034, request 1032), rename it (1046 op 6), move a contact into it (picker 1048:
 * 1046 op 3 from the old group, op 2 into the new one) and delete it (prompt 1006, request 1037);
 * an empty name changes nothing.
 */
public class GroupsTest {
	@Test
	public void addRenameMoveDelete() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.store("updatedSettings", Emulator.setting("MSN_ADD_GROUP_ENABLED", "1"), Emulator.setting("MSNRENAMEGROUPENABLE", "1"),
				Emulator.setting("MSN_DEL_GROUP_ENABLED", "1"));
		Account.start(e);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		MessengerClient lists = Account.roster().conversation;

		int groupCount = lists.getGroupNames().size();
		Roster.select(e, "Friends");
		Roster.menu(e, "Group", "Add group");
		name(e, "");
		assertEquals("an empty name adds no group", groupCount, lists.getGroupNames().size());
		Roster.select(e, "Friends");
		Roster.menu(e, "Group", "Add group");
		name(e, "team");
		e.waitFor("team at the server", 5000, () -> e.servers.contacts("alice").containsKey("team"));
		e.waitFor("team confirmed", 5000, () -> Account.prompt() == 200); // the notice takes the keys while it is up
		assertNotNull(Roster.row("team"));

		Roster.select(e, "team");
		Roster.menu(e, "Group", "Rename group");
		name(e, "crew");
		e.waitFor("team renamed at the server", 5000, () -> e.servers.contacts("alice").containsKey("crew"));
		assertFalse(e.servers.contacts("alice").containsKey("team"));
		e.waitFor("crew on the list", 5000, () -> Roster.row("crew") != null);
		assertEquals("crew", ((EntryTable) Roster.row("crew")).displayName());

		Roster.select(e, "carol");
		Roster.menu(e, "Contacts", "Move to group");
		assertEquals(1048, Account.screen());
		e.key(Emulator.SOFT_RIGHT); // Done: back to the list, carol stays
		assertEquals(1022, Account.screen());
		Roster.menu(e, "Contacts", "Move to group");
		OptionList groups = (OptionList) ScreenStack.getExisting().current;
		for (int i = 0; i < 3 && !"crew".equals(groups.getCurrentKey()); i++)
			e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		e.waitFor("carol moved at the server", 5000, () -> e.servers.contacts("alice").get("crew").containsKey("carol")
				&& !e.servers.contacts("alice").get("Friends").containsKey("carol"));
		e.waitFor("carol's move confirmed", 5000, () -> Account.prompt() == 200);
		assertEquals("crew", lists.findContactByName("carol").parent.name);

		Roster.select(e, "crew");
		Roster.menu(e, "Group", "Delete group");
		assertEquals(1006, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("crew deleted at the server", 5000, () -> !e.servers.contacts("alice").containsKey("crew"));
		e.waitFor("crew off the list", 5000, () -> Roster.row("crew") == null);
		assertNull(lists.findGroup("crew"));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	/** Types a name into the name editor (1034) and fires. */
	private static void name(Emulator e, String name) {
		assertEquals(1034, Account.screen());
		Account.type(e, name);
		e.key(Emulator.FIRE);
	}
}
