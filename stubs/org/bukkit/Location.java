// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
package org.bukkit;

public class Location {
	private final Chunk chunk;

	public Location(Chunk chunk) {
		this.chunk = chunk;
	}

	public Chunk getChunk() {
		return chunk;
	}
}
