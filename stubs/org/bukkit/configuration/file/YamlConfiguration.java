/* Stand-in for Bukkit's YamlConfiguration: a YAML file read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

	private Object values;

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try (FileReader reader = new FileReader(file)) {
			config.values = new Yaml().load(reader);
		} catch (IOException e) {
			// This throws on an unreadable file, unlike Bukkit, which logs the error and returns
			// an empty configuration.
			throw new UncheckedIOException(e);
		}
		return config;
	}

	public Object get(String path) {
		Object value = values;
		for (String key : path.split("\\.")) {
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}
}
