/*
 * Checks the acquisition engine end to end against the simulated core, whose image pixels equal
 * the rounded focus position. Each test builds settings with settings, runs the engine, and drains
 * the returned queue with images. images stops at the image whose pixels are null and checks every
 * image's ZPositionUm tag against its pixels. indices turns the tags into a string of loop indices
 * to compare with an expected order. JUnit makes a new instance for each test, so each test starts
 * with a fresh core.
 */
package org.lordaro;

import static org.junit.Assert.*;

import clojure.lang.RT;
import clojure.lang.Var;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mmcorej.CMMCore;
import mmcorej.TaggedImage;

import org.json.JSONObject;
import org.junit.Test;
import org.lordaro.api.Autofocus;
import org.lordaro.api.ChannelSpec;
import org.lordaro.api.PositionList;
import org.lordaro.api.ScriptInterface;
import org.lordaro.api.SequenceSettings;

public class AcquisitionEngine2010Test {
	private final CMMCore core = new CMMCore();

	/**
	 * Each channel is written name:exposure, such as "FITC:7", which defines a Channel preset FITC
	 * setting Filter-Label to FITC and adds a spec with 7 ms; a name without a colon throws at the
	 * index 1 lookup.
	 */
	private SequenceSettings settings(int frames, double[] slices, String... channels) throws Exception {
		SequenceSettings s = new SequenceSettings();
		s.numFrames = frames;
		for (double z : slices)
			s.slices.add(z);
		s.channelGroup = "Channel";
		for (String name : channels) {
			String[] nameAndExposure = name.split(":");
			core.defineConfig("Channel", nameAndExposure[0], "Filter", "Label", nameAndExposure[0]);
			ChannelSpec spec = new ChannelSpec();
			spec.config = nameAndExposure[0];
			spec.exposure = Double.parseDouble(nameAndExposure[1]);
			s.channels.add(spec);
		}
		return s;
	}

	// The images up to the end marker.
	private static List<JSONObject> images(BlockingQueue queue) throws Exception {
		List<JSONObject> tags = new ArrayList<>();
		// take blocks until the engine queues something; the end marker ends the loop and is not
		// kept.
		for (TaggedImage image; (image = (TaggedImage) queue.take()).pix != null;) {
			// The stub fills the pixels with the focus position rounded at the snap, so this
			// proves the tag records where the focus really was.
			assertEquals(Math.round(image.tags.getDouble("ZPositionUm")), ((byte[]) image.pix)[0]);
			tags.add(image.tags);
		}
		return tags;
	}

	/**
	 * Four digits per image, frame, position, slice and channel, so "1011" is frame 1, position 0,
	 * slice 1, channel 1; an index above 9 would not fit one digit.
	 */
	private static String indices(List<JSONObject> images) {
		StringBuilder b = new StringBuilder();
		for (JSONObject t : images)
			b.append(" ").append(t.getInt("FrameIndex")).append(t.getInt("PositionIndex"))
					.append(t.getInt("SliceIndex")).append(t.getInt("ChannelIndex"));
		return b.toString().trim();
	}

	private static PositionList twoPositions() {
		PositionList pl = new PositionList();
		pl.addPosition("A", Map.of("XY", new double[] { 10, 20 }, "Z", new double[] { 3 }));
		pl.addPosition("B", Map.of("XY", new double[] { 30, 40 }, "Z", new double[] { 6 }));
		return pl;
	}

	@Test
	public void eventsComeInOrderWithTheirTags() throws Exception {
		SequenceSettings s = settings(2, new double[] { 1, 2 }, "DAPI:5", "FITC:7");
		List<JSONObject> images = images(new AcquisitionEngine2010(core).run(s));
		// With no order flags the frame loop is outermost, then slice, with channel changing
		// fastest.
		assertEquals("0000 0001 0010 0011 1000 1001 1010 1011", indices(images));
		// Index 3 is "0011": slice 1 at z 2 with channel FITC, so both the preset's Filter-Label
		// and the channel's 7 ms exposure show in the tags.
		JSONObject third = images.get(3);
		assertEquals("FITC", third.getString("Channel"));
		assertEquals("FITC", third.getString("Filter-Label"));
		assertEquals(7, third.getDouble("Exposure-ms"), 0);
		assertEquals(2, third.getDouble("ZPositionUm"), 0);

		s.timeFirst = s.slicesFirst = s.usePositionList = true;
		images = images(new AcquisitionEngine2010(core).run(s, true, twoPositions(), null));
		// Now position is outermost, so the first eight images are at position 0, then frame, then
		// channel, with slice changing fastest; image 8 is "0100", the first at B.
		assertEquals("0000 0010 0001 0011 1000 1010 1001 1011 0100 0110 0101 0111 1100 1110 1101 1111",
				indices(images));
		assertEquals("B", images.get(8).getString("PositionName"));
	}

	@Test
	public void engineOfTheApplicationUsesItsPositionsAndAutofocus() throws Exception {
		PositionList pl = twoPositions();
		// Raises the focus by 1 and reports the new position, so the z values show where autofocus
		// ran.
		Autofocus af = () -> {
			core.setPosition("Z", core.getPosition("Z") + 1);
			return core.getPosition("Z");
		};
		ScriptInterface app = new ScriptInterface() {
			public CMMCore getMMCore() { return core; }
			public PositionList getPositionList() { return pl; }
			public Autofocus getAutofocus() { return af; }
		};
		SequenceSettings s = settings(1, new double[] { -1, 1 });
		s.relativeZSlice = s.usePositionList = s.useAutofocus = true;
		List<JSONObject> images = images(new AcquisitionEngine2010(app).run(s));
		assertEquals(4, images.size());
		// Position A starts at Z 3, autofocus raises it to 4, and the relative slices -1 and 1
		// give 3 and 5; B goes 6, then 7, then 6 and 8. X and Y come from each position.
		double[][] expected = { { 10, 20, 3 }, { 10, 20, 5 }, { 30, 40, 6 }, { 30, 40, 8 } };
		for (int i = 0; i < 4; i++) {
			JSONObject t = images.get(i);
			assertArrayEquals(expected[i], new double[] { t.getDouble("XPositionUm"), t.getDouble("YPositionUm"),
					t.getDouble("ZPositionUm") }, 0);
			assertEquals(i < 2 ? "A" : "B", t.getString("PositionName"));
		}
	}

	@Test
	public void cleanupRestoresTheHardwareOnlyWhenAsked() throws Exception {
		// Both presets are defined, then DAPI is dropped, so only FITC at 7 ms and z 2 is imaged
		// while DAPI can still be set below.
		SequenceSettings s = settings(1, new double[] { 2 }, "DAPI:5", "FITC:7");
		s.channels.remove(0);
		core.setConfig("Channel", "DAPI");
		AcquisitionEngine2010 engine = new AcquisitionEngine2010(core);
		images(engine.run(s, true));
		// With cleanup the preset, the core's starting 10 ms exposure and Z 0 come back after the
		// run.
		assertEquals("DAPI", core.getCurrentConfig("Channel"));
		assertEquals(10, core.getExposure(), 0);
		assertEquals(0, core.getPosition("Z"), 0);
		images(engine.run(s, false));
		// Without cleanup the core keeps the state of the last image.
		assertEquals("FITC", core.getCurrentConfig("Channel"));
		assertEquals(7, core.getExposure(), 0);
		assertEquals(2, core.getPosition("Z"), 0);
	}

	@Test
	public void summaryDescribesTheRun() throws Exception {
		// Slices 0, 0.5 and 1 give the 0.5 step; with no channels the summary names one Default
		// channel, and with no position list one position.
		SequenceSettings s = settings(3, new double[] { 0, 0.5, 1 });
		s.intervalMs = 1;
		AcquisitionEngine2010 engine = new AcquisitionEngine2010(core);
		images(engine.run(s));
		JSONObject summary = engine.getSummaryMetadata();
		assertEquals(3, summary.getInt("Frames"));
		assertEquals(1, summary.getInt("Positions"));
		assertEquals(3, summary.getInt("Slices"));
		assertEquals("[\"Default\"]", summary.getJSONArray("ChNames").toString());
		assertEquals(0.5, summary.getDouble("z-step_um"), 0);
		// Only the pixel count is compared: 64 by 48 in the stub.
		assertEquals(core.getImageWidth() * core.getImageHeight(), summary.getLong("Width") * summary.getLong("Height"));
	}

	@Test
	public void anUnknownPresetIsThrownByTakeThenTheQueueEnds() throws Exception {
		// The core has no Cy5 preset, so the engine's attempt to use it fails; the exposure stays
		// at 0.
		SequenceSettings s = settings(1, new double[0]);
		ChannelSpec spec = new ChannelSpec();
		spec.config = "Cy5";
		s.channels.add(spec);
		BlockingQueue queue = new AcquisitionEngine2010(core).run(s);
		// The run's error comes out of take carrying the preset name, and the next take gives the
		// end marker.
		Exception e = assertThrows(Exception.class, queue::take);
		assertTrue(e.getMessage().contains("Cy5"));
		assertNull(((TaggedImage) queue.take()).pix);
	}

	@Test
	public void pauseHoldsTheImagesUntilResume() throws Exception {
		AcquisitionEngine2010 engine = new AcquisitionEngine2010(core);
		// Paused before run, so the 200 ms poll finds nothing queued; two frames with no slices or
		// channels give two images after resume.
		engine.pause();
		BlockingQueue queue = engine.run(settings(2, new double[0]));
		assertNull(queue.poll(200, TimeUnit.MILLISECONDS));
		assertTrue(engine.isPaused());
		engine.resume();
		assertEquals(2, images(queue).size());
	}

	@Test
	public void stopEndsAnIntervalWaitAtOnce() throws Exception {
		SequenceSettings s = settings(2, new double[0]);
		s.intervalMs = 60000;
		AcquisitionEngine2010 engine = new AcquisitionEngine2010(core);
		BlockingQueue queue = engine.run(s);
		assertNotNull(((TaggedImage) queue.take()).pix);
		// Waits up to about one second for the wake time to stop being negative.
		for (int i = 0; engine.nextWakeTime() < 0 && i < 200; i++)
			Thread.sleep(5);
		// The next frame is 60 s after the first, so the wake time lies more than 50 s ahead.
		assertTrue(engine.nextWakeTime() > System.currentTimeMillis() + 50000);
		engine.stop();
		// Stop must end the wait: the end marker arrives within 2 s instead of a second image.
		assertNull(((TaggedImage) queue.poll(2, TimeUnit.SECONDS)).pix);
		assertTrue(engine.stopHasBeenRequested());
		assertTrue(engine.isFinished());
		// isRunning is polled for up to about half a second before it must be false.
		for (int i = 0; engine.isRunning() && i < 100; i++)
			Thread.sleep(5);
		assertFalse(engine.isRunning());
	}

	@Test
	public void attachedRunnablesRunAtTheirEventsUntilCleared() throws Exception {
		SequenceSettings s = settings(2, new double[] { 0, 1 });
		AcquisitionEngine2010 engine = new AcquisitionEngine2010(core);
		AtomicInteger everyEvent = new AtomicInteger();
		// The argument order is frame, position, channel, slice, so this runs only at frame 1,
		// slice 1, storing the Z it sees as Lamp-SeenZ; -1 in every place matches every event.
		engine.attachRunnable(1, 0, 0, 1, () -> core.setProperty("Lamp", "SeenZ", "" + core.getPosition("Z")));
		engine.attachRunnable(-1, -1, -1, -1, everyEvent::incrementAndGet);
		List<JSONObject> images = images(engine.run(s));
		// Two frames by two slices make four events.
		assertEquals(4, everyEvent.get());
		assertFalse(images.get(2).has("Lamp-SeenZ"));
		// Image 2 is frame 1 slice 0, before the runnable ever ran; image 3 carries "1.0", so it
		// ran after Z moved to slice 1 and before the snap copied the properties.
		assertEquals("1.0", images.get(3).getString("Lamp-SeenZ"));
		engine.clearRunnables();
		images(engine.run(s));
		// After clearRunnables the second run leaves the count at 4.
		assertEquals(4, everyEvent.get());
	}

	@Test
	public void aZStackRunsAsAStageSequence() throws Exception {
		core.setProperty("Z", "UseSequences", "Yes");
		core.setPosition("Z", 5);
		SequenceSettings s = settings(1, new double[] { -1, 0, 1 });
		s.relativeZSlice = true;
		List<JSONObject> images = images(new AcquisitionEngine2010(core).run(s));
		for (int i = 0; i < 3; i++) {
			// The stub adds ImageNumber only to images of a sequence acquisition, so its presence
			// shows the stack ran as one; relative slices around Z 5 give 4, 5 and 6.
			assertEquals(i, images.get(i).getInt("ImageNumber"));
			assertEquals(4 + i, images.get(i).getDouble("ZPositionUm"), 0);
		}
	}

	@Test
	public void channelsRunAsPropertySequencesOnlyWithOneExposure() throws Exception {
		core.setProperty("Filter", "UseSequences", "Yes");
		// With equal exposures both channels run as one Filter property sequence and carry
		// ImageNumber; with 5 and 7 ms they are snapped one at a time and FITC keeps its 7 ms.
		for (String[] exposures : new String[][] { { "DAPI:5", "FITC:5" }, { "DAPI:5", "FITC:7" } }) {
			List<JSONObject> images = images(new AcquisitionEngine2010(core).run(settings(1, new double[0], exposures)));
			assertEquals("DAPI", images.get(0).getString("Filter-Label"));
			assertEquals("FITC", images.get(1).getString("Filter-Label"));
			assertEquals(exposures[1].endsWith("5"), images.get(1).has("ImageNumber"));
			assertEquals(exposures[1].endsWith("5") ? 5 : 7, images.get(1).getDouble("Exposure-ms"), 0);
		}
	}

	@Test
	public void mainPrintsALinePerImageThenTheSummary() {
		StringWriter out = new StringWriter();
		// Binds Clojure's *out* to the writer for this thread so what main prints is captured; the
		// binding is popped in finally.
		Var.pushThreadBindings(RT.map(RT.OUT, out));
		try {
			AcquisitionEngine2010.main(new String[] { "2", "0", "-1,1", "DAPI" });
		} finally {
			Var.popThreadBindings();
		}
		String[] lines = out.toString().split("\n");
		// Entries 0 to 3 are the image lines, the last being frame 1, slice 1 at z 1.0, and entry
		// 4 opens the summary JSON.
		assertEquals("frame 1 position 0 slice 1 channel 0 DAPI z 1.0", lines[3]);
		assertTrue(lines[4].startsWith("{"));
	}
}
