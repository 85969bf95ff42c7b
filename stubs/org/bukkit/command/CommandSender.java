// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
// A sender prints each message it is sent as "NAME: text"; the console is a sender named console.
package org.bukkit.command;

public class CommandSender {
	private final String name;
	private final boolean op;

	public CommandSender(String name, boolean op) {
		this.name = name;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public void sendMessage(String message) {
		System.out.println(name + ": " + message);
	}
}
