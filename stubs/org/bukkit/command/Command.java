// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
package org.bukkit.command;

public class Command {
}
