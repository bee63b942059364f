/* Stand-in for the server that loads the plugin: its access to the server and the data source. */
public class etc {

	static Server server;
	static DataSource dataSource;

	public static Server getServer() {
		return server;
	}

	public static DataSource getDataSource() {
		return dataSource;
	}
}
