// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
// The fields of one kind in a packet, by index.
package com.comphenix.protocol.reflect;

import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {
	private final List<T> values = new ArrayList<T>();

	public T read(int index) {
		return values.get(index);
	}

	public StructureModifier<T> write(int index, T value) {
		while (values.size() <= index)
			values.add(null);
		values.set(index, value);
		return this;
	}
}
