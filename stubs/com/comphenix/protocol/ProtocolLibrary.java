// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol;

public class ProtocolLibrary {
	private static ProtocolManager manager;

	public static ProtocolManager getProtocolManager() {
		return manager;
	}

	public static void setProtocolManager(ProtocolManager m) {
		manager = m;
	}
}
