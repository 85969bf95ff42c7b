// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {
	private final PacketType type;
	/**
	 * Empty here until written; ProtocolLib reads the real packet's existing fields.
	 */
	private final StructureModifier<Integer> integers = new StructureModifier<Integer>();
	private final StructureModifier<int[]> integerArrays = new StructureModifier<int[]>();

	public PacketContainer(PacketType type) {
		this.type = type;
	}

	public PacketType getType() {
		return type;
	}

	public StructureModifier<Integer> getIntegers() {
		return integers;
	}

	public StructureModifier<int[]> getIntegerArrays() {
		return integerArrays;
	}
}
