// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
// Prints each record as "[PluginName] message" on standard output.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
	public PluginLogger(String pluginName) {
		super(pluginName, null);
		setUseParentHandlers(false);
	}

	@Override
	public void log(LogRecord record) {
		System.out.println("[" + getName() + "] " + record.getMessage());
	}
}
