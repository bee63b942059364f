/*
 * Exercises the rank plugin end to end: each test builds groups and players in a temporary folder,
 * starts the server objects with five players online, then types command lines through onCommand
 * and reads back what players were told and what ranks they hold. Messages to players go through
 * Player.sendMessage to System.out, so setup captures that stream, and the plugin's log is
 * captured the same way. The highest rank is saved to a properties file in the same folder, which
 * lets a test restart the plugin and see it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The jobs typed at the stand-in server, through DalaRank.onCommand after enable() */
public class DalaRankTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream told = new ByteArrayOutputStream();
	private final List<String> logged = new ArrayList<String>();
	/**
	 * Keeps only the message text of each log record, in order, so a test can compare the whole
	 * log as one list string.
	 */
	private final Handler logHandler = new Handler() {
		public void publish(LogRecord record) { logged.add(record.getMessage()); }
		public void flush() {}
		public void close() {}
	};
	private DalaRank plugin;

	@Before
	public void start() throws Exception {
		for (String file : new String[] {"groups.txt", "users.txt"}) {
			Files.copy(Paths.get("stubs", file), folder.getRoot().toPath().resolve(file));
		}
		/* erin's group and the two that inherit each other stand outside the sample ladder */
		Files.writeString(folder.getRoot().toPath().resolve("groups.txt"), "helper:/setrank,/getrank::\nleft:/getrank:right:\nright:/getrank:left:\n", StandardOpenOption.APPEND);
		Files.writeString(folder.getRoot().toPath().resolve("users.txt"), "erin:helper\n", StandardOpenOption.APPEND);
		// Must run before enable(), which works against the data source and online players this
		// sets up; dave has no recorded group, so loadPlayer leaves his groups[0] null.
		Server.start(folder.getRoot(), "alice", "bob", "carol", "dave", "erin");
		// Autoflush writes each sendMessage line into told at once, so type() sees it without a
		// flush.
		System.setOut(new PrintStream(told, true, "UTF-8"));
		DalaRank.log.addHandler(logHandler);
		enable();
	}

	@After
	public void stop() {
		System.setOut(stdout);
		// DalaRank.log is static, so without removal each test's handler would keep collecting the
		// next tests' messages.
		DalaRank.log.removeHandler(logHandler);
	}

	private void enable() {
		plugin = new DalaRank();
		// PropertiesFile reads the file only if it exists, so each test starts with no highest
		// rank and never touches the working directory.
		plugin.propertiesFile = new File(folder.getRoot(), "server.properties").getPath();
		plugin.enable();
	}

	/* What the players are told when the player types the line */
	private String type(String player, String line) {
		// Clears earlier output so the result holds only this line's messages.
		told.reset();
		// Splitting on spaces gives the command word first, as Server.main does; assertTrue
		// requires the command to be handled.
		assertTrue(plugin.onCommand(plugin.getPlayerByName(player), line.split(" ")));
		return told.toString(StandardCharsets.UTF_8);
	}

	private String rank(String player) {
		return plugin.getPlayerRank(player);
	}

	@Test
	public void restartKeepsTheRankList() {
		type("alice", "/sethighestrank admin");
		plugin.disable();
		enable();
		// The log proves the first instance was disabled and a new one enabled.
		assertEquals("[DalaRank v.0.2A [113b] Enabled., DalaRank v.0.2A [113b] Disabled., DalaRank v.0.2A [113b] Enabled.]", logged.toString());
		// The new instance can promote at once, so the highest rank set before the restart still
		// holds.
		assertTrue(type("alice", "/promote carol").contains("is promoted to §fvip"));
	}

	/**
	 * The left/right cycle is walked here, so the timeout fails the test instead of letting it
	 * hang.
	 */
	@Test(timeout = 10000)
	public void setHighestRankSavesTheRankList() throws Exception {
		assertTrue(type("alice", "/gethighestrank").contains("§6No highest rank set."));
		String out = type("alice", "/sethighestrank admin");
		// The list runs from the chosen group down its inherited groups to default.
		assertTrue(out.contains("[alice] §6Highest rank set to: §fadmin\n[alice] §6Ranklist: §f[admin, mod, vip, default]"));
		// setString writes the file immediately, so the value is on disk before any restart.
		assertTrue(Files.readString(Paths.get(plugin.propertiesFile)).contains("HighestRank=admin"));
		assertTrue(type("bob", "/gethighestrank").contains("§6Highest rank is: §fadmin"));
		// The list stops after left and right even though right inherits left again.
		assertTrue(type("alice", "/sethighestrank left").contains("Ranklist: §f[left, right]"));
	}

	@Test
	public void setHighestRankRefusesBadGroups() {
		// default inherits nothing, so it cannot head a rank list.
		assertTrue(type("alice", "/sethighestrank default").contains("No Inherited Group Found"));
		assertTrue(type("alice", "/sethighestrank king").contains("Couldn't find the group: §fking"));
		assertTrue(type("alice", "/sethighestrank").contains("Correct Usage: §f/sethighestrank [group]."));
		// None of the refused attempts above set a highest rank.
		assertTrue(type("alice", "/gethighestrank").contains("No highest rank set."));
	}

	@Test
	public void promoteMovesOneStepUp() {
		type("alice", "/sethighestrank admin");
		String out = type("bob", "/promote carol");
		// Both the sender and the target get a message, each prefixed with their own name.
		assertTrue(out.contains("[bob] §fcarol§6 is promoted to §fvip\n[carol] §6You got promoted to §fvip§6 by bob"));
		// matchPlayer takes the first online name starting with the part, ignoring case, so "car"
		// finds carol and moves her from vip to mod.
		type("alice", "/promote car");
		assertEquals("mod", rank("carol"));
	}

	@Test
	public void promoteGivesAPlayerWithoutGroupTheLowestRank() {
		type("alice", "/sethighestrank admin");
		// dave is online but unrecorded; the promotion both gives him default and adds him to the
		// data source.
		assertFalse(etc.getDataSource().doesPlayerExist("dave"));
		type("alice", "/promote dave");
		assertEquals("default", rank("dave"));
		assertTrue(etc.getDataSource().doesPlayerExist("dave"));
	}

	@Test
	public void promoteAndDemoteRefuse() {
		assertTrue(type("alice", "/promote carol").contains("No Ranklist is created."));
		assertTrue(type("alice", "/demote carol").contains("No Ranklist is created."));
		type("alice", "/sethighestrank admin");
		assertTrue(type("alice", "/promote alice").contains("does already have the highest rank."));
		assertTrue(type("alice", "/demote carol").contains("does already have the lowest rank."));
		// erin's helper group is outside the ladder, and demoting her is refused as if she were at
		// the bottom.
		assertTrue(type("alice", "/demote erin").contains("does already have the lowest rank."));
		assertTrue(type("bob", "/promote bob").contains("You can't set a rank higher than your own."));
		assertTrue(type("bob", "/demote alice").contains("You can't change the rank for a user with an higher rank."));
		// zed is not online, so matchPlayer finds no one.
		assertTrue(type("alice", "/promote zed").contains("Couldn't find a player named: §fzed"));
		assertTrue(type("alice", "/demote").contains("Correct Usage: §f/demote [player]."));
		assertEquals("admin", rank("alice"));
		assertEquals("mod", rank("bob"));
		assertEquals("default", rank("carol"));
		// Every refusal above left all ranks unchanged.
		assertEquals("helper", rank("erin"));
	}

	@Test
	public void promotePlayerByName() {
		assertFalse(plugin.promotePlayer("carol"));
		type("alice", "/sethighestrank admin");
		told.reset();
		assertTrue(plugin.promotePlayer("carol"));
		assertEquals("vip", rank("carol"));
		assertFalse(plugin.promotePlayer("alice"));
		assertFalse(plugin.promotePlayer("zed"));
		assertEquals("admin", rank("alice"));
		// Promoting by name tells no player anything, unlike /promote.
		assertEquals("", told.toString());
	}

	@Test
	public void demotePlayerByName() {
		type("alice", "/sethighestrank admin");
		assertTrue(plugin.demotePlayer("bob"));
		assertEquals("vip", rank("bob"));
		assertFalse(plugin.demotePlayer("carol"));
		// demotePlayer refuses both the lowest rank and a group outside the ladder.
		assertFalse(plugin.demotePlayer("erin"));
		assertEquals("default", rank("carol"));
	}

	@Test
	public void demoteMovesOneStepDown() {
		type("alice", "/sethighestrank admin");
		String out = type("alice", "/demote bob");
		assertTrue(out.contains("[alice] §fbob§6 is demoted to §fvip\n[bob] §6You got demoted to §fvip§6 by alice"));
		assertEquals("vip", rank("bob"));
	}

	@Test
	public void setRankByAnAdmin() {
		assertTrue(type("alice", "/setrank carol mod").contains("No Ranklist is created."));
		type("alice", "/sethighestrank admin");
		String out = type("alice", "/setrank carol mod");
		assertTrue(out.contains("[alice] §fcarol§6 rank is set to §fmod\n[carol] §6Your rank is set to §fmod§6 by alice"));
		assertEquals("mod", rank("carol"));
	}

	@Test
	public void setRankKeepsToTheSettersOwnRank() {
		type("alice", "/sethighestrank admin");
		assertTrue(type("bob", "/setrank alice vip").contains("You can't change the rank for a user with an higher rank."));
		assertTrue(type("bob", "/setrank carol admin").contains("You can't set a rank higher than your own."));
		// Though helper lists /setrank, erin's group is outside the ladder, so the change is
		// refused.
		assertTrue(type("erin", "/setrank carol admin").contains("You can't change the rank for a user with an higher rank."));
		assertEquals("admin", rank("alice"));
		assertEquals("default", rank("carol"));
		// vip is below bob's own mod, so this change is allowed.
		type("bob", "/setrank carol vip");
		assertEquals("vip", rank("carol"));
		assertTrue(type("bob", "/setrank carol king").contains("Couldn't find a group named: §fking"));
		assertTrue(type("bob", "/setrank carol").contains("Correct Usage: §f/setrank [player] [group]."));
	}

	@Test
	public void getRank() {
		assertTrue(type("carol", "/getrank").contains("[carol] §6Your rank is: §fdefault"));
		assertTrue(type("carol", "/getrank bob").contains("[carol] §6bob rank is: §fmod"));
		// A player with no group shows None.
		assertTrue(type("alice", "/getrank dave").contains("dave rank is: §fNone"));
	}

	@Test
	public void aCommandNoGroupListsIsNotHandled() {
		type("alice", "/sethighestrank admin");
		// carol's group does not allow /promote, so onCommand reports the line unhandled and her
		// rank stays default.
		assertFalse(plugin.onCommand(plugin.getPlayerByName("carol"), new String[] {"/promote", "carol"}));
		assertEquals("default", rank("carol"));
	}
}
