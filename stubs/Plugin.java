/* Stand-in for the server that loads the plugin: the plugin base class it calls. */
public abstract class Plugin {

	public abstract void enable();

	public abstract void disable();

	public abstract boolean onCommand(Player player, String[] split);
}
