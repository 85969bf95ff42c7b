// Stand-in for the Minecraft server's Bukkit API: only what ChunkRetard and the stand-in server use.
// Driven by the stand-in server's ticks: a task first runs delay ticks after it is scheduled, then every period ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Map<Integer, Task> tasks = new TreeMap<Integer, Task>();
	private int lastId = 0;
	private long now = 0;

	private static class Task {
		final Runnable runnable;
		final long period;
		long next;

		Task(Runnable runnable, long next, long period) {
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastId, new Task(task, now + delay, period));
		return lastId;
	}

	public void cancelTask(int id) {
		tasks.remove(id);
	}

	public void tick() {
		now++;
		for (Task t : new ArrayList<Task>(tasks.values()))
			if (t.next <= now) {
				t.next = now + t.period;
				t.runnable.run();
			}
	}
}
