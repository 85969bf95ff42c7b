// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
// The settings of one YAML file, read with snakeyaml; a missing key reads as 0, null, false or an empty list.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;

	public FileConfiguration(File file) {
		try (Reader r = Files.newBufferedReader(file.toPath())) {
			Map<String, Object> m = new Yaml().load(r);
			values = m == null ? new HashMap<String, Object>() : m;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getInt(String path) {
		Object v = values.get(path);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public String getString(String path) {
		Object v = values.get(path);
		return v == null ? null : v.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public List<String> getStringList(String path) {
		List<String> l = new ArrayList<String>();
		Object v = values.get(path);
		if (v instanceof List)
			for (Object o : (List<?>) v)
				l.add(String.valueOf(o));
		return l;
	}
}
