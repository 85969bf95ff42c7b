/*
 * Intercepts outgoing chunk-bulk, single-chunk, sign-update and respawn packets, cancels most of
 * them and holds them in a per-player queue, then resends them a few at a time from a repeating
 * server-thread task. The ProtocolLib listener creates each player's cq on that player's first
 * packet, registers it in both c2p and eit under c2plock, and appends packets to it under the
 * queue's qlock. On each run, mycallback walks eit round-robin and, once per run for each player,
 * drops and reorders that player's queue and sorts runs of bulk packets by distance. It then
 * resends the packets without passing them through listeners again. When bypass is on, players
 * whose name or IP matches the bypass list skip the queue entirely, and op commands change burst
 * size and period at runtime.
 */
package org.landeza.robh.chunkretard;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.PacketType.Play.Server;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.reflect.StructureModifier;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class ChunkRetard extends JavaPlugin {
	private PluginLogger log;
	private ProtocolManager protocolManager;
	
	/**
	 * Holds one intercepted packet, its kind t, and for BULK packets the smallest chunk distance d
	 * to the player, which stays at positive infinity until setDistance runs.
	 */
	public class qe implements Comparable<qe> {
		public double d = Double.POSITIVE_INFINITY;
		PacketContainer p;
		CR_PType t;
		
		// invokes methods on the PacketContainer object
		public qe(PacketContainer p_ ) {
			p = p_;
			// A MAP_CHUNK whose third integer is 0 is classed as UNLOAD and any other MAP_CHUNK as
			// BIOME; an unexpected type is still queued, as UNKNOWN, after being logged.
			if (p.getType()==Server.MAP_CHUNK_BULK)
				t = CR_PType.BULK;
			else 
				if (p.getType()==Server.UPDATE_SIGN)
					t  = CR_PType.SIGN;
				else 
					if (p.getType()==Server.MAP_CHUNK) {
						StructureModifier<Integer> ints = p.getIntegers();
						if (ints.read(2) == 0)
							t = CR_PType.UNLOAD;
						else
							t = CR_PType.BIOME;
					} else {
						t = CR_PType.UNKNOWN;
						log.info("ERROR: unknown packet queued "+p.getType().toString());
					}
		}
		
		// invokes methods on the PacketContainer object
		public boolean obsolete(Set<Coord> hs) {
			if (t==CR_PType.BULK) {
				StructureModifier<int[]> arrays = p.getIntegerArrays();
				int len = arrays.read(0).length;
				for (int i=0; i<len; i++) {
					// Integer array 0 holds the column x values and array 1 the matching z values
					// at the same index.
					if (!hs.contains(new Coord(arrays.read(0)[i], arrays.read(1)[i])))
						return false;
				}
				return true;
			}
			
			if (t==CR_PType.UNLOAD) {
				StructureModifier<Integer> ints = p.getIntegers();
				if (hs.contains(new Coord(ints.read(0), ints.read(1))))
					return true;
			}
				
			return false;
		}

		// only meaningful between two BULK entries
		@Override
		public int compareTo(qe compareqe) {
			// Orders BULK entries by ascending d, so sorting puts the nearest first; for example d
			// 1.0 against 3.2 returns -1, while any pair involving another kind compares equal.
			if (compareqe.t==CR_PType.BULK && t==CR_PType.BULK ) {
				if (compareqe.d==d)
					return 0;
				else
					return compareqe.d>d? -1 : 1;
			} else {
				log.info("compareTo: wrong types for comparison");
				return 0;
			}
		}

		// invokes methods on the PacketContainer object
		// only valid for BULK packets
		public double setDistance(int px, int pz) {
			if (t != CR_PType.BULK) {
				log.info("setDistance: wrong packet type for operation");
				return 0;
			}
			StructureModifier<int[]> arrays = p.getIntegerArrays();
			// Keeps the smallest straight-line distance in chunk units over all columns; for a
			// player at (0,0) with columns (3,4) and (1,1) the result is min(5, 1.414) = 1.414,
			// and an empty packet leaves Double.MAX_VALUE.
			d = Double.MAX_VALUE;
			int len = arrays.read(0).length;
			for (int i=0; i<len; i++) {
				int clx = arrays.read(0)[i];
				int clz = arrays.read(1)[i];
				double dd = Math.sqrt((px - clx)*(px - clx) + (pz - clz)*(pz - clz));
				if (dd < d)
					d = dd;
			}
			return d;
		}
		
		// called as needed to use distance elsewhere, does not return the correct values if setDistance was
		// not called or sortq was not called (which calls setDistance for this entry)
		public double getDistance() {
			return d;
		}
	}
	
	/**
	 * Fills per-player queues; it touches c2p, eit and each queue only under their locks because
	 * the scheduled task reads the same structures.
	 */
	private final class Mylistener extends PacketAdapter {
		private Mylistener(Plugin p, ListenerPriority l, PacketType...e) {
			super(p, l, e);
		}

		// called for every single outgoing packet of the listened types
		public void onPacketSending(PacketEvent event) {
			String name = event.getPlayer().getName();
			
			// skipplayers is a synchronized set, so it can be read here while join and quit events
			// change it.
			if (bypass && skipplayers.contains(name))
				return;
			
			cq ccq;
			synchronized (c2plock) {
				ccq = c2p.get(name);
				// The first packet seen for a name creates its queue, and the queue keeps the
				// Player from that event for later sends and distance checks.
				if (ccq==null) {
					c2p.put(name, ccq = new cq(event));
					eit.add(ccq);
					if (debug)
						log.info("creating queue for "+name);
				}
			}
			
			// A RESPAWN is never cancelled or queued; instead it empties the queue and resets the
			// flags, so the next bulk heard and the next bulk released both bypass throttling.
			if (event.getPacketType()==Server.RESPAWN) {
				// oops zapped the queue for the unlucky guy
				synchronized (ccq.qlock) {
					if (debug&&ccq.q.size()>0)
						log.info("clearing queue for "+name+" containing "+ccq.q.size()+" packets");
					ccq.q.clear();
				}
				ccq.bulkqueued = false;
				ccq.unloadqueued = false;
				ccq.nextdeqisfree = true;
				ccq.nextheardisfree = true;
			} else {
				qe e = new qe(event.getPacket());

				if (e.t == CR_PType.BULK) {
					// The first bulk after queue creation or a respawn returns without cancelling,
					// so it goes straight to the client.
					if (ccq.nextheardisfree) {
						ccq.nextheardisfree = false;
						if (debug)
							log.info(name+": freebie packet");
						return;
					}
					// These flags let washq and rinseq return at once when nothing of their kind
					// has arrived since they last ran.
					ccq.bulkqueued = true;
				} else
					if (e.t == CR_PType.UNLOAD) {
						ccq.unloadqueued = true;
					}
				
				// stuff into the queue 
				synchronized (ccq.qlock) {
					ccq.q.add(e);
				}
				// Cancelling stops the original send; the queued copy is resent later by
				// mycallback.
				event.setCancelled(true);
			}
		}
	}

	/**
	 * Per-player queue state, where q is guarded by qlock; the flags are set by the listener and
	 * cleared by the task, and loopserial records the last callback run that cleaned this queue.
	 */
	public class cq {
		Player p;
		LinkedList<qe> q;
		Object qlock = new Object();
		boolean unloadqueued = false;
		boolean bulkqueued = false;
		boolean nextheardisfree = true;
		boolean nextdeqisfree = true;
		int loopserial = 0;
		
		public cq(PacketEvent e) {
			q = new LinkedList<qe>();
			p = e.getPlayer();
		}
		
		// called on server thread only
		public int washq() {
			if (!unloadqueued)
				return 0;
			
			int r = 0;
			Set<Coord> u = new HashSet<Coord>();

			synchronized (qlock) {
				for (Iterator<qe> i=q.descendingIterator(); i.hasNext();) {
					qe e = i.next();
					if (e.obsolete(u)) {
						i.remove();
						r++;
					} else 
						if (e.t == CR_PType.UNLOAD) {
							StructureModifier<Integer> ints = e.p.getIntegers();
							u.add(new Coord(ints.read(0), ints.read(1)));
						}
				}
			}
			if (!unloadqueued && r!=0)
				log.info("ERROR: washq() found stuff to remove");
			unloadqueued = false;
			return r;
		}
		
		// called on server thread only
		public int rinseq() {
			if (!bulkqueued)
				return 0;

			int r = 0;
			Set<Coord> u = new HashSet<Coord>();
			synchronized (qlock) {
				for (Iterator<qe> i=q.descendingIterator(); i.hasNext();) {
					qe e = i.next();
					if (e.t == CR_PType.BULK) {
						StructureModifier<int[]> arrays = e.p.getIntegerArrays();
						int len = arrays.read(0).length;
						for (int ii=0; ii<len; ii++) {
							u.add(new Coord(arrays.read(0)[ii], arrays.read(1)[ii]));
						}
					} else
						if (e.t == CR_PType.UNLOAD) {
							StructureModifier<Integer> ints = e.p.getIntegers();
							if (u.contains(new Coord(ints.read(0), ints.read(1)))) {
								i.remove();
								r++;
							}
						}
				}
			}
			if (!bulkqueued && r!=0)
				log.info("ERROR: rinseq() found stuff to remove");
			bulkqueued = false;
			return r;
		}
		
		// called on server thread only
		public int hurryunloads() {
			int r = 0;
			Set<Coord> u = new HashSet<Coord>();
			List<qe> pullthese = new LinkedList<qe>();
			
			synchronized (qlock) {
				for (Iterator<qe> i=q.iterator(); i.hasNext();) {
					qe e = i.next();
					if (e.t == CR_PType.BULK) {
						StructureModifier<int[]> arrays = e.p.getIntegerArrays();
						int len = arrays.read(0).length;
						for (int ii=0; ii<len; ii++) {
							u.add(new Coord(arrays.read(0)[ii], arrays.read(1)[ii]));
						}
					} else
						if (e.t == CR_PType.UNLOAD) {
							StructureModifier<Integer> ints = e.p.getIntegers();
							if (!u.contains(new Coord(ints.read(0), ints.read(1)))) {
								pullthese.add(e);
								i.remove();
							}
						}
				}
			}
			forcebackunloads();
			synchronized (qlock) {
				q.addAll(0, pullthese);
			}
			return pullthese.size();
		}
		
		// and the reverse
		public int forcebackunloads() {
			int r = 0;
			Set<Coord> u = new HashSet<Coord>();
			List<qe> pushthese = new LinkedList<qe>();
			
			synchronized (qlock) {
				for (Iterator<qe> i=q.descendingIterator(); i.hasNext();) {
					qe e = i.next();
					if (e.t == CR_PType.BULK) {
						StructureModifier<int[]> arrays = e.p.getIntegerArrays();
						int len = arrays.read(0).length;
						for (int ii=0; ii<len; ii++) {
							u.add(new Coord(arrays.read(0)[ii], arrays.read(1)[ii]));
						}
					} else
						if (e.t == CR_PType.UNLOAD) {
							StructureModifier<Integer> ints = e.p.getIntegers();
							if (!u.contains(new Coord(ints.read(0), ints.read(1)))) {
								pushthese.add(e);
								i.remove();
								r++;
							}
						}
				}
				q.addAll(pushthese);
			}
			return r;
		}

		// jugglesignsandbiomes mutates the queue by inserting later stuff, and even sometimes moving it FORWARD.
		// should be okay, we'll be having a sort after this anyway
		// called on server thread only
		public int jugglesignsandbiomes() {
			int r = 0;
			Set<Coord> upc = new HashSet<Coord>();
			Set<Coord> bpc = new HashSet<Coord>();
			LinkedList<qe> pushthese = new LinkedList<qe>();
			LinkedList<qe> pullthese = new LinkedList<qe>();
			synchronized (qlock) {
				for (Iterator<qe> i=q.iterator(); i.hasNext();) {
					qe e = i.next();
					if (e.t == CR_PType.BULK) {
						StructureModifier<int[]> arrays = e.p.getIntegerArrays();
						int len = arrays.read(0).length;
						for (int ii=0; ii<len; ii++) {
							bpc.add(new Coord(arrays.read(0)[ii], arrays.read(1)[ii]));
						}
					} else
						if (e.t == CR_PType.SIGN) {
							StructureModifier<Integer> ints = e.p.getIntegers();
							// Shifting right by 4 floor-divides by 16, so 31 maps to 1 and -17
							// maps to -2.
							if (bpc.contains(new Coord(ints.read(0)>>4, ints.read(2)>>4))) {
								pushthese.add(e);
							} else {
								pullthese.add(e);
							}
							i.remove();
						} else
							if (e.t == CR_PType.BIOME) {
								StructureModifier<Integer> ints = e.p.getIntegers();
								if (bpc.contains(new Coord(ints.read(0), ints.read(1)))) {
									pushthese.add(e);
								} else {
									pullthese.add(e);
								}
								i.remove();
							} else
								if (e.t == CR_PType.UNLOAD) {
									StructureModifier<Integer> ints = e.p.getIntegers();
									upc.add(new Coord(ints.read(0), ints.read(1)));
								}
				}
				for (Iterator<qe> i=pullthese.iterator(); i.hasNext();) {
					qe usp = i.next();
					StructureModifier<Integer> ints = usp.p.getIntegers();
					if (upc.contains(usp.t == CR_PType.SIGN ? new Coord(ints.read(0)>>4, ints.read(2)>>4) : new Coord(ints.read(0), ints.read(1)))) {
						i.remove();
						r++;
					}
				}
				q.addAll(pushthese);
				// Front-bound entries go ahead of everything, including unloads moved forward by
				// hurryunloads.
				q.addAll(0, pullthese);
			}
			return r;
		}
		
		// called on server thread only
		// sorts each run of consecutive BULK entries by distance to the player
		public int sortq() {
			// Each non-bulk entry ends a run [fromi, toi), which is sorted in place through a
			// subList view only when it holds two or more entries; the return value is always 0.
			int px = p.getLocation().getChunk().getX();
			int pz = p.getLocation().getChunk().getZ();
			int fromi=0;
			int toi;
			synchronized (qlock) {
				int index = 0;
				for (Iterator<qe> i=q.iterator(); i.hasNext(); index++) {
					qe e = i.next();
					if (e.t != CR_PType.BULK) {
						toi = index;
						if ((toi-1)>fromi)
							Collections.sort(q.subList(fromi, toi));
						fromi = index+1;
					} else
						e.setDistance(px, pz);
				}
				toi = index;
				if ((toi-1)>fromi)
					Collections.sort(q.subList(fromi, toi));
				return 0;
			}
		}
		
		// called on server thread only
		public String stringq() {
			synchronized (qlock) {
				int s = q.size();
				char x[] = new char[s];
				int i = 0;
				for (qe e : q) {
					if (e.t == CR_PType.BULK)
						x[i++] = 'B';
					else 
						if (e.t == CR_PType.UNLOAD)
							x[i++] = 'M';
						else 
							if (e.t == CR_PType.SIGN)
								x[i++] = 'U';
							else 
								if (e.t == CR_PType.BIOME)
									x[i++] = 'X';
								else
									x[i++] = '?';
				}
				return new String(x);
			}
		}
	}
	/**
	 * c2p maps a player name to its queue, and eit holds the same queues in creation order for
	 * round-robin release; both change only under c2plock, and eit_lb is where the next run
	 * resumes, just after the last player that received a bulk.
	 */
	Map<String, cq> c2p = new HashMap<String, cq>();
	Object c2plock = new Object();
	List<cq> eit = new ArrayList<cq>();
	int eit_lb = 0;
	
	class InetAddressMask {
		InetAddress addr;
		int mask;

		public InetAddressMask(InetAddress a, int m) {
			addr = a;
			mask = m;
		}
		
		public boolean within(InetAddress a) {
			byte[] b1 = addr.getAddress();
			byte[] b2 = a.getAddress();
			
			int l1 = b1.length;
			int l2 = b2.length;
			
			if ((l1==4) && (l2==4)) {
				int ip1 = ((b1[0]&0xff)<<24) | ((b1[1]&0xff)<<16) | ((b1[2]&0xff)<<8) | (b1[3]&0xff);
				int ip2 = ((b2[0]&0xff)<<24) | ((b2[1]&0xff)<<16) | ((b2[2]&0xff)<<8) | (b2[3]&0xff);
				
				// Keeps the top mask bits; mask 24 gives 0xffffff00, so two addresses sharing
				// their first three bytes match, while mask 32 requires an exact match; non-IPv4
				// addresses never match.
				int bitmask = 0xffffffff<<(32-mask);
				
				if ((ip1&bitmask) == (ip2&bitmask))
					return true;
				else 
					return false;
			} else {
				log.info("not quite ready for ipv6");
				return false;
			}
		}
	}
	
	/**
	 * bypasslist holds names only once onEnable has moved dotted entries into skipnets;
	 * skipplayers holds the names of online players that skip queueing.
	 */
	Set<String> bypasslist = new HashSet<String>();
	Set<String> skipplayers = Collections.synchronizedSet(new HashSet<String>());
	List<InetAddressMask> skipnets = new LinkedList<InetAddressMask>();
	
	/**
	 * Chunk x,z pair used as a hash-set key; equal pairs give equal hashes, and equality also
	 * requires the same enclosing plugin instance.
	 */
	class Coord {
		int x;
		int y;
		public Coord(int newx, int newy) {
			x = newx;
			y = newy;
		}
		public int hashCode() {
			return (x<<16)+y;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Coord other = (Coord) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (x != other.x)
				return false;
			if (y != other.y)
				return false;
			return true;
		}
		private ChunkRetard getOuterType() {
			return ChunkRetard.this;
		}
	}
	
	/**
	 * ppb is how many bulk packets a run releases before the distance limit applies, bf is the run
	 * period in ticks, and stask is the scheduled task id kept for cancelling.
	 */
	int ppb = 1;
	int bf = 6;
	BukkitScheduler scheduler;
	int stask = -1;
	ListenerPriority listenpri = ListenerPriority.LOWEST;

	Boolean debug = false;
	Boolean bypass = true;

	/**
	 * The protocol manager and scheduler are fetched here so onEnable can register the listener
	 * and the task.
	 */
	public void onLoad() {
		protocolManager = ProtocolLibrary.getProtocolManager();
		scheduler = Bukkit.getServer().getScheduler();
	}

	public final class MyPlayerListener implements Listener {
		@EventHandler 
		public void onLogin(PlayerJoinEvent e) {
			String n = e.getPlayer().getName();
			if (!bypasslist.contains(n)) {
				for (InetAddressMask ipam : skipnets) {
					if (ipam.within(e.getPlayer().getAddress().getAddress())) {
						log.info("adding "+n+" to skipped, IP within "+ipam.addr.toString()+"/"+ipam.mask);
						skipplayers.add(n);
						break;
					}
				}
			} else {
				log.info("adding "+n+" to skipped, name in BypassList");
				skipplayers.add(n);
			}
		}
		@EventHandler 
		public void onQuit(PlayerQuitEvent e) {
			skipplayers.remove(e.getPlayer().getName());
		}
	}
	
	public void onEnable() {
		log = (PluginLogger) getLogger();
		getServer().getPluginManager().registerEvents(new MyPlayerListener(), this);

		saveDefaultConfig();

		bf = getConfig().getInt("BurstFrequency");
		ppb = getConfig().getInt("PacketsPerBurst");
		listenpri = ListenerPriority.valueOf(getConfig().getString("ListenPriority"));
		bypasslist.addAll(getConfig().getStringList("BypassList"));
		debug = getConfig().getBoolean("Debug");
		bypass = getConfig().getBoolean("BypassEnabled");

		// An entry containing a dot is read as an address with an optional /mask, defaulting to
		// 32. It is resolved, moved to skipnets and removed from the name list; an entry that
		// fails to resolve stays in the name list.
		for (Iterator<String> i = bypasslist.iterator(); i.hasNext(); ) {
			String s = i.next();
			if (s.contains(".")) {
				int slash = s.indexOf('/');
				int mask = 32;
				if ((slash >= 0) && (slash + 1 < s.length()))
					mask = Integer.parseInt(s.substring(slash+1));
				s = slash < 0 ? s : s.substring(0, slash);			
				try {
					InetAddress a = InetAddress.getByName(s);
					skipnets.add(new InetAddressMask(a, mask));
					i.remove();
				} 
				catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}

		protocolManager.addPacketListener(new Mylistener(this, listenpri, Server.MAP_CHUNK_BULK, Server.MAP_CHUNK, Server.UPDATE_SIGN, Server.RESPAWN));
		// The first run comes after bf ticks and then every bf ticks on the server thread, which
		// is why the cq methods are marked server-thread only.
		stask = scheduler.scheduleSyncRepeatingTask(this, new mycallback(), bf, bf);
	}

	public void onDisable() {
		protocolManager.removePacketListeners(this);
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// An op can set ppb, clamped to at least 1; a non-numeric argument makes parseInt throw
		// out of the handler.
		if (commandLabel.equalsIgnoreCase("crppb")) {
			if (args.length == 1 && sender.isOp())
				ppb = Integer.parseInt(args[0]);
			
			if (ppb < 1)
				ppb = 1;

			sender.sendMessage("packets per burst is " + ppb);

		} else {
			if (commandLabel.equalsIgnoreCase("crbf")) {
				if (args.length == 1 && sender.isOp()) {
					bf = Integer.parseInt(args[0]);

					scheduler.cancelTask(stask);

					// parseInt runs before the cancel, so a bad number leaves the old task
					// running; a value outside 2..200 is reset to 20 before rescheduling.
					if (bf < 2 || bf > 200)
						bf = 20;
					
					stask = scheduler.scheduleSyncRepeatingTask(this, new mycallback(), bf, bf);
				}
				sender.sendMessage("burst frequency is " + bf);
				
			} else {
				if (commandLabel.equalsIgnoreCase("crdebug")) {
					if (sender.isOp())
						sender.sendMessage("debugging is " + ((debug = !debug)? "enabled" : "disabled"));

				} else {
					if (commandLabel.equalsIgnoreCase("crbypass")) {
						if (sender.isOp())
							sender.sendMessage("bypass list is " + ((bypass = !bypass)? "observed" : "ignored"));
					} else {
						// Returning false for any other label lets Bukkit report the command's
						// usage.
						return false;
					}
				}
			}
		}
		return true;
	}

	public class mycallback implements Runnable {
		private int alreadyincallback = 0;
		private int loopserial = 0;

		@Override
		public void run() {
			// Logs if the previous run never reached its end and reset the marker.
			if (alreadyincallback!=0) {
				log.info("WHOOPS");
			}
			alreadyincallback = 1;
			loopserial++;

			int bpsent = 0;
			int apsent = 0;
			int loopsent = 0;
			int chunkssent = 0;
			boolean fullloop = false;
			
			// can't have the eit list changing while we iterate here, so lock it
			synchronized (c2plock) {
				// The first pass starts at eit_lb and runs to the end of eit; later passes start
				// from 0 and repeat until a full pass sends nothing.
				int eit_step = eit_lb;
				while (true) {
					while (eit_step<eit.size()) {
						cq ccq = eit.get(eit_step++);
						Player p = ccq.p;
		
						// end of line, zap the queue for the unlucky guy
						if (!p.isOnline()) {
							// Decrementing keeps eit_step on the entry that slid into the removed
							// slot.
							eit.remove(--eit_step);
							c2p.remove(p.getName());
							if (debug)
								log.info("removing queue for "+p.getName());
							continue;
						}
		
						// check the head-of-line packet, if it's there at all 
						// there's something to send all right.
						qe ss;
						synchronized (ccq.qlock) {
							ss = ccq.q.peekFirst();
						}
						if (ss==null)
							continue;
						
						// this is a side effect thing only performed once per loop for each player
						if (loopserial!=ccq.loopserial) {
							ccq.loopserial = loopserial;
		
							// debugging
							if (debug)
								log.info(p.getName()+": "+ccq.stringq());
		
							int r_wash  = ccq.washq();
							int r_rinse = ccq.rinseq();
							int r_hurry = ccq.hurryunloads();
							int r_sign = ccq.jugglesignsandbiomes();

							if (debug && (r_wash|r_rinse|r_hurry|r_sign)!=0)
								log.info(p.getName()+": "
									+(r_wash>0 ? "washed "+r_wash+", " : "")
									+(r_rinse>0 ? "rinsed "+r_rinse+", " : "")
									+(r_hurry>0 ? "sped "+r_hurry+", " : "")
									+(r_sign>0 ? "faded "+r_sign : "")
									);
							
							ccq.sortq();
						}
		
						// since wash may have changed our element, peek and return it again
						synchronized (ccq.qlock) {
							ss = ccq.q.peekFirst();
						}
						if (ss==null)
							continue;
						
						PacketContainer s = ss.p;
						
						// since packets are sorted first, if we see a packet that's too far 
						// away, we move on, everything else on the list will be just as far
						// or further away.  (this will not be true for ppb>1, though)
						if (ss.t == CR_PType.BULK) {
							// Once ppb bulk packets have gone out this run, a bulk is held unless
							// the free flag is set or its nearest column is within 2.5 chunks;
							// with ppb 1, a second bulk at d 2.0 still goes while one at 3.0
							// waits, and non-bulk heads are never held.
							if ((bpsent >= ppb) && !(ccq.nextdeqisfree) && (ss.d > 2.5)) {
								continue;
							}
		
							ccq.nextdeqisfree = false;
							// The next run resumes just after this player.
							eit_lb = eit_step;
							bpsent += 1;
							chunkssent += s.getIntegerArrays().read(0).length;
						}
		
						// if we make it here, there's really something to send, so go grab it
						synchronized (ccq.qlock) {
							// The entry may be gone if a RESPAWN cleared the queue after the peek,
							// in which case nothing is sent.
							if (!ccq.q.remove(ss))
								continue;
						}
						
						try {
							// Passing false for filters sends the packet without running
							// listeners, so this plugin does not intercept it again; a send
							// failure is printed and still counted.
							protocolManager.sendServerPacket(p, s, false);
						} 
						catch (InvocationTargetException e) {
							e.printStackTrace();
						}
						
						loopsent += 1;
						apsent += 1;
		
						// a bulk packet just went out, so reorder unloads, signs and biomes again
						if (ss.t == CR_PType.BULK) {
							// Sending a bulk changes which chunks earlier bulks cover, so unloads,
							// signs and biomes are reordered again.
							int r_hurry = ccq.hurryunloads();
							int r_sign = ccq.jugglesignsandbiomes();
		
							if (debug && (r_hurry|r_sign)!=0)
								log.info(p.getName()+":  "
										+(r_hurry>0 ? "sped "+r_hurry+", " : "")
										+(r_sign>0 ? "faded "+r_sign : "")
										);
						}
					}
					// The loop ends only when a full pass from index 0 sends nothing, so even when
					// the first pass starts partway through eit, at least one full pass follows.
					if (fullloop && loopsent==0) {
		
						// a full pass sent nothing, done for this tick
						if (debug && apsent>0)
							log.info("released pkts: "+bpsent+" bulk ("+chunkssent+" chunks), "+(apsent-bpsent)+" other");
						
						// finished with main loop
						break;
					}
		
					// start another full pass from the beginning of the list
					eit_step = 0;
					loopsent = 0;
					fullloop = true;
				}
			}
			alreadyincallback = 0;
		}
	}
}
