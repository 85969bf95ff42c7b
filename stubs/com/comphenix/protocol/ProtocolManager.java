// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
// Packets reach players through the network that the stand-in server hands in.
package com.comphenix.protocol;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

public class ProtocolManager {
	private final List<PacketAdapter> listeners = new ArrayList<PacketAdapter>();
	private final BiConsumer<Player, PacketContainer> network;

	public ProtocolManager(BiConsumer<Player, PacketContainer> network) {
		this.network = network;
	}

	// listeners are kept in priority order, LOWEST first
	public void addPacketListener(PacketAdapter listener) {
		listeners.add(listener);
		listeners.sort((a, b) -> a.priority.compareTo(b.priority));
	}

	public void removePacketListeners(Plugin plugin) {
		listeners.removeIf(l -> l.plugin == plugin);
	}

	// with filters the sending listeners of the packet's type see it first, and any of them may cancel it
	public void sendServerPacket(Player player, PacketContainer packet, boolean filters) throws InvocationTargetException {
		if (filters) {
			PacketEvent event = new PacketEvent(player, packet);
			for (PacketAdapter l : new ArrayList<PacketAdapter>(listeners))
				if (l.types.contains(packet.getType()))
					l.onPacketSending(event);
			if (event.isCancelled())
				return;
		}
		network.accept(player, packet);
	}
}
