// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.PacketType;

public abstract class PacketAdapter {
	public final Plugin plugin;
	public final ListenerPriority priority;
	public final Set<PacketType> types;

	public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
		this.plugin = plugin;
		this.priority = priority;
		this.types = new HashSet<PacketType>(Arrays.asList(types));
	}

	/**
	 * This method is abstract here, whereas ProtocolLib's PacketAdapter gives it an empty body.
	 */
	public abstract void onPacketSending(PacketEvent event);
}
