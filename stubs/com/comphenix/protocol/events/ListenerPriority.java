// Stand-in for ProtocolLib: only what ChunkRetard and the stand-in server use.
package com.comphenix.protocol.events;

public enum ListenerPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
