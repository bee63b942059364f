/* Stand-in for the server that loads the plugin: a permission group from groups.txt. */
public class Group {

	public String Name;
	public String[] Commands = new String[0];
	public String[] InheritedGroups;	//null when the group inherits none
	public boolean Administrator;
	public boolean IgnoreRestrictions;
}
