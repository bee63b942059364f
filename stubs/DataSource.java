import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/* Stand-in for the server that loads the plugin: the groups and the known players. */
public class DataSource {

	private final Map<String, Group> groups = new HashMap<String, Group>();
	private final Map<String, String> playerGroups = new HashMap<String, String>();	//player name in lower case -> group

	/* Reads groups.txt (name:commands:inherited groups:admin) and users.txt (name:group) from the folder */
	public DataSource(File folder) throws IOException {
		for (String line : Files.readAllLines(new File(folder, "groups.txt").toPath())) {
			String[] fields = line.split(":", -1);
			if (fields.length == 4) {
				Group group = new Group();
				group.Name = fields[0];
				group.Commands = fields[1].split(",");
				group.InheritedGroups = fields[2].isEmpty() ? null : fields[2].split(",");
				group.Administrator = fields[3].equals("admin");
				groups.put(group.Name, group);
			}
		}
		for (String line : Files.readAllLines(new File(folder, "users.txt").toPath())) {
			String[] fields = line.split(":");
			if (fields.length == 2) {
				playerGroups.put(fields[0].toLowerCase(), fields[1]);
			}
		}
	}

	/* The player as he comes online: his recorded group, admin when that group is */
	public Player loadPlayer(String name) {
		Player player = new Player(name);
		Group group = getGroup(playerGroups.getOrDefault(name.toLowerCase(), ""));
		if (group != null) {
			player.setGroups(new String[] {group.Name});
			player.setAdmin(group.Administrator);
			player.setIgnoreRestrictions(group.IgnoreRestrictions);
		}
		return player;
	}

	public Group getGroup(String name) {
		return groups.get(name);
	}

	public boolean doesPlayerExist(String name) {
		return playerGroups.containsKey(name.toLowerCase());
	}

	public void addPlayer(Player player) {
		playerGroups.put(player.getName().toLowerCase(), player.getGroups()[0]);
	}

	public void modifyPlayer(Player player) {
		addPlayer(player);
	}
}
