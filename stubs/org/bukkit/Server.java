// Stand-in for the Minecraft server with ProtocolLib, not the real one: it loads the plug-in that
// plugin.yml names, as a server does, and plays the host's part from console lines (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.PacketType.Play;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

public class Server {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final ProtocolManager protocolManager = new ProtocolManager(Server::deliver);
	private final CommandSender console = new CommandSender("console", true);
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Set<String> commands;
	private final JavaPlugin plugin;

	// starts the plug-in that plugin.yml names, with its own folder plugins/NAME under folder
	@SuppressWarnings("unchecked")
	public Server(File folder) throws ReflectiveOperationException {
		Bukkit.setServer(this);
		ProtocolLibrary.setProtocolManager(protocolManager);
		Map<String, Object> yml = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
		commands = ((Map<String, Object>) yml.get("commands")).keySet();
		String name = (String) yml.get("name");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + name), name);
		plugin.onLoad();
		plugin.onEnable();
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public void join(String name, String ip, boolean op) throws Exception {
		Player p = new Player(name, new InetSocketAddress(InetAddress.getByName(ip), 0), op);
		players.put(name, p);
		pluginManager.callEvent(new PlayerJoinEvent(p));
	}

	public void quit(String name) throws ReflectiveOperationException {
		Player p = players.remove(name);
		p.quit();
		pluginManager.callEvent(new PlayerQuitEvent(p));
	}

	public void move(String name, int cx, int cz) {
		players.get(name).teleport(new Location(new Chunk(cx, cz)));
	}

	// the server sends a packet to a player, through the packet listeners
	public void send(String name, PacketContainer packet) throws InvocationTargetException {
		protocolManager.sendServerPacket(players.get(name), packet, true);
	}

	public void tick(int n) {
		for (int i = 0; i < n; i++)
			scheduler.tick();
	}

	// a command line typed by a sender; its first word is the label
	public void command(CommandSender sender, String line) {
		String[] w = line.trim().split("\\s+");
		if (commands.contains(w[0].toLowerCase()))
			plugin.onCommand(sender, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length));
		else
			sender.sendMessage("Unknown command");
	}

	public void stop() {
		plugin.onDisable();
	}

	// one console line, as README.md lists them; a comma parts numbers as a space does
	public void line(String line) throws Exception {
		String[] w = line.trim().split("[\\s,]+");
		switch (w[0]) {
		case "join":
			join(w[1], w[2], w.length > 3 && w[3].equals("op"));
			break;
		case "quit":
			quit(w[1]);
			break;
		case "move":
			move(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]));
			break;
		case "bulk":
			int[] xs = new int[(w.length - 2) / 2], zs = new int[xs.length];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = Integer.parseInt(w[2 + 2 * i]);
				zs[i] = Integer.parseInt(w[3 + 2 * i]);
			}
			PacketContainer bulk = new PacketContainer(Play.Server.MAP_CHUNK_BULK);
			bulk.getIntegerArrays().write(0, xs).write(1, zs);
			send(w[1], bulk);
			break;
		case "chunk":
			send(w[1], withIntegers(Play.Server.MAP_CHUNK, w));
			break;
		case "sign":
			send(w[1], withIntegers(Play.Server.UPDATE_SIGN, w));
			break;
		case "respawn":
			send(w[1], new PacketContainer(Play.Server.RESPAWN));
			break;
		case "tick":
			tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
			break;
		case "as":
			command(players.get(w[1]), line.trim().split("\\s+", 3)[2]);
			break;
		default:
			command(console, line);
		}
	}

	// a packet whose integer fields are the words after the player's name
	private static PacketContainer withIntegers(PacketType type, String[] w) {
		PacketContainer p = new PacketContainer(type);
		for (int i = 2; i < w.length; i++)
			p.getIntegers().write(i - 2, Integer.parseInt(w[i]));
		return p;
	}

	// the network: prints each packet that reaches a player
	private static void deliver(Player player, PacketContainer packet) {
		StringBuilder s = new StringBuilder(player.getName() + " <- " + packet.getType());
		StructureModifier<Integer> ints = packet.getIntegers();
		if (packet.getType() == Play.Server.MAP_CHUNK_BULK) {
			int[] xs = packet.getIntegerArrays().read(0), zs = packet.getIntegerArrays().read(1);
			for (int i = 0; i < xs.length; i++)
				s.append(" " + xs[i] + "," + zs[i]);
		} else if (packet.getType() == Play.Server.MAP_CHUNK)
			s.append(" " + ints.read(0) + "," + ints.read(1) + " " + ints.read(2));
		else if (packet.getType() == Play.Server.UPDATE_SIGN)
			s.append(" " + ints.read(0) + "," + ints.read(1) + "," + ints.read(2));
		System.out.println(s);
	}

	// the console: reads lines from standard input until stop or the end of input
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.line(line);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		server.stop();
	}
}
