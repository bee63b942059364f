/* Stand-in for the server that loads the plugin: an online player. */
public class Player {

	private final String name;
	private String[] groups = new String[1];	//groups[0] is null for a player without a group
	private boolean admin;
	private boolean ignoreRestrictions;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String[] getGroups() {
		return groups;
	}

	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setIgnoreRestrictions(boolean ignoreRestrictions) {
		this.ignoreRestrictions = ignoreRestrictions;
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	/* True when the player is an admin or one of his groups lists the command or * */
	public boolean canUseCommand(String command) {
		if (admin) {
			return true;
		}
		for (String groupName : groups) {
			Group group = groupName == null ? null : etc.getDataSource().getGroup(groupName);
			if (group != null) {
				for (String allowed : group.Commands) {
					if (allowed.equals("*") || allowed.equalsIgnoreCase(command)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
