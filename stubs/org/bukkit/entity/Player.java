// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final InetSocketAddress address;
	private Location location = new Location(new Chunk(0, 0));
	private boolean online = true;

	public Player(String name, InetSocketAddress address, boolean op) {
		super(name, op);
		this.address = address;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location l) {
		location = l;
	}

	public boolean isOnline() {
		return online;
	}

	public void quit() {
		online = false;
	}
}
