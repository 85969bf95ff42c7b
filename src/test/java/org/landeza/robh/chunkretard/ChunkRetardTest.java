package org.landeza.robh.chunkretard;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

// Each test starts the plug-in in the stand-in server, as the host does, and reads what the console lines print.
class ChunkRetardTest {
	/**
	 * Bursts every 4 ticks, 2 packets a burst, and a bypass list holding a name, a /24 network and
	 * one address.
	 */
	static final String CONFIG = "BurstFrequency: 4\nPacketsPerBurst: 2\nListenPriority: LOWEST\n"
			+ "BypassList: [bob, 10.1.2.0/24, 127.0.0.5]\nDebug: false\nBypassEnabled: true\n";

	@TempDir
	File dir;
	final PrintStream stdout = System.out;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	// starts the server on dir, with config as config.yml unless it is null, then runs the console lines
	void start(String config, String... lines) throws Exception {
		if (config != null) {
			new File(dir, "plugins/ChunkRetard").mkdirs();
			Files.write(new File(dir, "plugins/ChunkRetard/config.yml").toPath(), config.getBytes());
		}
		// Redirected before the Server exists, since its network and logger print to System.out.
		System.setOut(new PrintStream(out, true));
		server = new Server(dir);
		run(lines);
	}

	// runs console lines and returns the lines they printed
	List<String> run(String... lines) throws Exception {
		out.reset();
		for (String line : lines)
			server.line(line);
		// Splitting an empty string yields one empty element, hence the separate empty case.
		return out.size() == 0 ? Collections.<String>emptyList() : asList(out.toString().split("\\R"));
	}

	@AfterEach
	void restoreOut() {
		System.setOut(stdout);
	}

	@Test
	void enableWritesTheDefaultsAndReadsAnEditedConfig() throws Exception {
		start(null);
		assertTrue(Files.readAllLines(new File(dir, "plugins/ChunkRetard/config.yml").toPath()).contains("BurstFrequency: 6"));
		// The second start overwrites config.yml; the first bulk passes at once, and the three
		// held ones go two at tick 4 and one at tick 8.
		start(CONFIG, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "bulk alice 6,6", "bulk alice 7,7");
		assertEquals(Collections.emptyList(), run("tick 3"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 5,5", "alice <- MAP_CHUNK_BULK 6,6"), run("tick"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 7,7"), run("tick 4"));
	}

	@Test
	void heldPacketsGoOutOneBulkABurstNearestFirst() throws Exception {
		start(null, "join alice 127.0.0.1");
		assertEquals(asList("alice <- MAP_CHUNK_BULK 0,0"), run("bulk alice 0,0", "bulk alice 1,1", "bulk alice 3,3",
				"bulk alice 5,5", "chunk alice 9 9 0", "sign alice 200 64 200", "chunk alice 8 8 5", "move alice 6 6", "tick 5"));
		// The first burst carries the sign, both single chunks and the bulk nearest chunk 6,6; 3,3
		// and 1,1 then follow one per burst.
		assertEquals(asList("alice <- UPDATE_SIGN 200,64,200", "alice <- MAP_CHUNK 8,8 5", "alice <- MAP_CHUNK 9,9 0",
				"alice <- MAP_CHUNK_BULK 5,5"), run("tick"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 3,3"), run("tick 6"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 1,1"), run("tick 6"));
	}

	@Test
	void nearChunksGoOutBeyondPacketsPerBurst() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 2,2", "bulk alice 2,1", "bulk alice 0,1");
		// From chunk 0,0, the bulks 0,1 and 2,1 leave together while 2,2, queued earlier, waits.
		assertEquals(asList("alice <- MAP_CHUNK_BULK 0,1", "alice <- MAP_CHUNK_BULK 2,1"), run("tick 6"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 2,2"), run("tick 6"));
	}

	@Test
	void eachBurstStartsAfterThePlayerServedLast() throws Exception {
		start(null, "join alice 127.0.0.1", "join bob 127.0.0.2", "bulk alice 0,0", "bulk bob 0,0",
				"bulk alice 5,5", "bulk alice 6,6", "bulk alice 7,7", "bulk bob 5,5", "bulk bob 6,6");
		// Five 6-tick bursts, one bulk each, alternate between the players rather than draining
		// alice first.
		assertEquals(asList("alice <- MAP_CHUNK_BULK 5,5", "bob <- MAP_CHUNK_BULK 5,5", "alice <- MAP_CHUNK_BULK 6,6",
				"bob <- MAP_CHUNK_BULK 6,6", "alice <- MAP_CHUNK_BULK 7,7"), run("tick 30"));
	}

	@Test
	void respawnDropsTheQueue() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "sign alice 1 1 1");
		// The respawn passes at once and discards the held bulk and sign, and the next bulk again
		// goes unheld.
		assertEquals(asList("alice <- RESPAWN", "alice <- MAP_CHUNK_BULK 7,7"), run("respawn alice", "bulk alice 7,7"));
		assertEquals(Collections.emptyList(), run("tick 12"));
	}

	@Test
	void bypassListSkipsNamesAndNetworks() throws Exception {
		// bob matches by name, carol by network and ann by address; dave, ben and erin get only
		// their first bulk through.
		start(CONFIG, "join bob 127.0.0.1", "join carol 10.1.2.9", "join dave 10.1.3.9", "join ann 127.0.0.5",
				"join ben 127.0.0.6", "join erin ::1");
		assertEquals(asList("bob <- MAP_CHUNK_BULK 0,0", "bob <- MAP_CHUNK_BULK 5,5", "carol <- MAP_CHUNK_BULK 0,0",
				"carol <- MAP_CHUNK_BULK 5,5", "dave <- MAP_CHUNK_BULK 0,0", "ann <- MAP_CHUNK_BULK 0,0",
				"ann <- MAP_CHUNK_BULK 5,5", "ben <- MAP_CHUNK_BULK 0,0", "erin <- MAP_CHUNK_BULK 0,0"),
				run("bulk bob 0,0", "bulk bob 5,5", "bulk carol 0,0", "bulk carol 5,5", "bulk dave 0,0", "bulk dave 5,5",
						"bulk ann 0,0", "bulk ann 5,5", "bulk ben 0,0", "bulk ben 5,5", "bulk erin 0,0", "bulk erin 5,5"));
		assertEquals(asList("carol <- MAP_CHUNK_BULK 6,6"),
				run("quit carol", "join carol 10.1.3.10", "bulk carol 6,6", "bulk carol 7,7"));
		// Non-operator dave gets no reply and toggles nothing; the console turns the list off, so
		// bob's second bulk is held.
		assertEquals(asList("console: bypass list is ignored", "bob <- MAP_CHUNK_BULK 1,1"),
				run("as dave crbypass", "crbypass", "bulk bob 1,1", "bulk bob 2,2"));
		assertEquals(asList("console: bypass list is observed", "bob <- MAP_CHUNK_BULK 3,3"), run("crbypass", "bulk bob 3,3"));
	}

	@Test
	void crppbSetsPacketsPerBurst() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "bulk alice 6,6", "bulk alice 7,7");
		assertEquals(asList("console: packets per burst is 2", "alice <- MAP_CHUNK_BULK 5,5", "alice <- MAP_CHUNK_BULK 6,6"),
				run("crppb 2", "tick 6"));
		// 0 is raised to 1, and alice, who is no operator, only hears the current value; 8,8 waits
		// behind 7,7.
		assertEquals(asList("console: packets per burst is 1", "alice: packets per burst is 1", "alice <- MAP_CHUNK_BULK 7,7"),
				run("crppb 0", "as alice crppb 5", "bulk alice 8,8", "tick 6"));
	}

	@Test
	void crbfSetsTheBurstFrequency() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "bulk alice 6,6", "bulk alice 7,7");
		assertEquals(asList("console: burst frequency is 10"), run("crbf 10", "tick 9"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 5,5"), run("tick"));
		// 500 is capped at 20, and alice only hears that value; counting restarts at the command,
		// so the next burst lands 20 ticks on.
		assertEquals(asList("console: burst frequency is 20", "alice: burst frequency is 20"),
				run("crbf 500", "as alice crbf 3", "tick 19"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 6,6"), run("tick"));
		// a value that is not a number leaves the bursts running as they were
		assertThrows(NumberFormatException.class, () -> server.line("crbf abc"));
		assertEquals(asList("alice <- MAP_CHUNK_BULK 7,7"), run("tick 20"));
	}

	@Test
	void crdebugLogsTheQueues() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "bulk alice 6,6", "chunk alice 9 9 0");
		// alice's crdebug prints nothing; the first log line reads BBM for the held bulk, bulk and
		// chunk, and subList skips the rest.
		assertEquals(asList("console: debugging is enabled", "[ChunkRetard] alice: BBM"),
				run("as alice crdebug", "crdebug", "tick 6").subList(0, 2));
	}

	@Test
	void queuesEndWhenPlayersLeaveAndListenersWhenDisabled() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "quit alice");
		assertEquals(Collections.emptyList(), run("tick 6"));
		// The queue ended with quit; after rejoining, the first bulk passes again and the second
		// is held.
		assertEquals(asList("alice <- MAP_CHUNK_BULK 1,1"), run("join alice 127.0.0.1", "bulk alice 1,1", "bulk alice 2,2"));
		server.stop();
		// After onDisable nothing is held.
		assertEquals(asList("alice <- MAP_CHUNK_BULK 6,6", "alice <- MAP_CHUNK_BULK 7,7"), run("bulk alice 6,6", "bulk alice 7,7"));
	}

	@Test
	void washAndRinseDropObsoletePackets() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5", "bulk alice 6,6 7,7",
				"chunk alice 5 5 0", "chunk alice 6 6 0", "chunk alice 6 6 0");
		// Bulk 5,5 is dropped for the later chunk 5 5 0, the two equal 6 6 0 packets leave as one,
		// and bulk 6,6 7,7 stays for 7,7.
		assertEquals(asList("alice <- MAP_CHUNK 5,5 0", "alice <- MAP_CHUNK_BULK 6,6 7,7", "alice <- MAP_CHUNK 6,6 0"),
				run("tick 6"));
		// Now 5 5 0 comes before the bulk naming 5,5, so that earlier packet is the one dropped.
		assertEquals(asList("alice <- MAP_CHUNK_BULK 5,5", "alice <- MAP_CHUNK_BULK 6,6 7,7", "alice <- MAP_CHUNK 6,6 0"),
				run("chunk alice 5 5 0", "bulk alice 5,5", "bulk alice 6,6 7,7", "chunk alice 6 6 0", "tick 12"));
	}

	@Test
	void unloadsGoBeforeOrAfterTheBulkPackets() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5 6,6", "chunk alice 9 9 0",
				"chunk alice 5 5 0", "bulk alice 1,1");
		// 9 9 0, which names no held chunk, leaves first; 5 5 0 follows the bulk holding 5,5; and
		// the nearer 1,1 overtakes 5,5 6,6.
		assertEquals(asList("alice <- MAP_CHUNK 9,9 0", "alice <- MAP_CHUNK_BULK 1,1", "alice <- MAP_CHUNK_BULK 5,5 6,6",
				"alice <- MAP_CHUNK 5,5 0"), run("tick 12"));
	}

	@Test
	void signsAndBiomesFollowTheirChunks() throws Exception {
		start(null, "join alice 127.0.0.1", "bulk alice 0,0", "bulk alice 5,5 -1,-1", "sign alice -1 64 -1",
				"chunk alice 5 5 1", "chunk alice 7 7 1", "sign alice -40 64 -40", "chunk alice -3 -3 2", "chunk alice -3 -3 0",
				"chunk alice 0 0 0");
		// Sign -1,64,-1 lies in chunk -1,-1 and chunk 5 5 1 names 5,5, so both follow that bulk;
		// sign -40 lies in chunk -3,-3 (floor of -40/16) and is dropped with chunk -3 -3 2 once -3
		// -3 0 follows.
		assertEquals(asList("alice <- MAP_CHUNK 7,7 1", "alice <- MAP_CHUNK -3,-3 0", "alice <- MAP_CHUNK 0,0 0",
				"alice <- MAP_CHUNK_BULK 5,5 -1,-1",
				"alice <- UPDATE_SIGN -1,64,-1", "alice <- MAP_CHUNK 5,5 1"), run("tick 6"));
	}

	@Test
	void sortqSortsEachRunOfBulkPacketsOnItsOwn() {
		ChunkRetard cr = new ChunkRetard();
		// No Server here; the event has no packet and the player no address, and the player stands
		// at the stub's chunk 0,0.
		ChunkRetard.cq q = cr.new cq(new PacketEvent(new Player("alice", null, false), null));
		for (int[] c : new int[][] { { 5, 5 }, { 1, 1 }, { 9, 9, 0 }, { 6, 6 }, { 2, 2 } }) {
			PacketContainer p = new PacketContainer(c.length == 2 ? PacketType.Play.Server.MAP_CHUNK_BULK : PacketType.Play.Server.MAP_CHUNK);
			if (c.length == 2)
				p.getIntegerArrays().write(0, new int[] { c[0] }).write(1, new int[] { c[1] });
			else
				p.getIntegers().write(0, c[0]).write(1, c[1]).write(2, c[2]);
			q.q.add(cr.new qe(p));
		}
		q.sortq();
		StringBuilder order = new StringBuilder();
		for (ChunkRetard.qe e : q.q)
			order.append(e.t == CR_PType.BULK ? e.p.getIntegerArrays().read(0)[0] : e.p.getIntegers().read(0));
		// The runs 5,1 and 6,2 each sort by distance from chunk 0,0 while chunk 9 keeps its place,
		// giving 1,5,9,2,6.
		assertEquals("15926", order.toString());
	}
}
