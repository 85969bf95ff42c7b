// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol;

public class PacketType {
	private final String name;

	private PacketType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static class Play {
		public static class Server {
			public static final PacketType MAP_CHUNK_BULK = new PacketType("MAP_CHUNK_BULK");
			public static final PacketType MAP_CHUNK = new PacketType("MAP_CHUNK");
			public static final PacketType UPDATE_SIGN = new PacketType("UPDATE_SIGN");
			public static final PacketType RESPAWN = new PacketType("RESPAWN");
		}
	}
}
