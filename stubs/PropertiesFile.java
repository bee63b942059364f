import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Properties;

/* Stand-in for the server that loads the plugin: a key=value settings file. */
public class PropertiesFile {

	private final File file;
	private final Properties properties = new Properties();

	public PropertiesFile(String path) {
		file = new File(path);
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/* The saved value, or the default itself when the key is absent */
	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/* Saves the value, keeping the file's other keys */
	public void setString(String key, String value) {
		properties.setProperty(key, value);
		try (Writer out = new FileWriter(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
