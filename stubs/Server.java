import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/* Stand-in for the server that loads the plugin: the online players, and a main that does the server's part. */
public class Server {

	private final List<Player> players = new ArrayList<Player>();

	public List<Player> getPlayerList() {
		return players;
	}

	/* The online player whose name starts with the part, ignoring case, else null */
	public Player matchPlayer(String part) {
		for (Player player : players) {
			if (player.getName().toLowerCase().startsWith(part.toLowerCase())) {
				return player;
			}
		}
		return null;
	}

	/* Reads groups.txt and users.txt from the folder and puts the named players online */
	public static Server start(File folder, String... names) throws IOException {
		etc.dataSource = new DataSource(folder);
		etc.server = new Server();
		for (String name : names) {
			etc.server.players.add(etc.dataSource.loadPlayer(name));
		}
		return etc.server;
	}

	/* Usage: java Server <player>...; then type lines "<player> <command line>" */
	public static void main(String[] args) throws IOException {
		Server server = start(new File("."), args);
		DalaRank plugin = new DalaRank();
		plugin.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" ", 2);
			Player sender = null;
			for (Player player : server.players) {
				if (player.getName().equalsIgnoreCase(words[0])) {
					sender = player;
				}
			}
			if (sender == null || words.length < 2) {
				System.out.println("Type: <online player> <command line>");
			} else if (!plugin.onCommand(sender, words[1].split(" "))) {
				sender.sendMessage("Unknown command");
			}
		}
		plugin.disable();
	}
}
