// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol.events;

import org.bukkit.entity.Player;

import com.comphenix.protocol.PacketType;

public class PacketEvent {
	private final Player player;
	private final PacketContainer packet;
	private boolean cancelled = false;

	public PacketEvent(Player player, PacketContainer packet) {
		this.player = player;
		this.packet = packet;
	}

	public Player getPlayer() {
		return player;
	}

	public PacketContainer getPacket() {
		return packet;
	}

	public PacketType getPacketType() {
		return packet.getType();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Any listener may cancel here, unlike ProtocolLib, which throws for read-only events.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
