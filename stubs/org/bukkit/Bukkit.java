// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
package org.bukkit;

public class Bukkit {
	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server s) {
		server = s;
	}
}
