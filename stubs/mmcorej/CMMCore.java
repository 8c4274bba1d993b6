// Stand-in for MMCoreJ's CMMCore, Micro-Manager's device layer: a simulated microscope
// with a camera "Camera", a focus drive "Z" and an XY stage "XY". Every state is a device
// property ("Device-Property"); each image's pixels are the focus position, rounded.
package mmcorej;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class CMMCore {
	private final Map<String, String> properties = new TreeMap<>();
	private final Map<String, Map<String, Configuration>> groups = new HashMap<>();
	private final Map<String, String> currentConfigs = new HashMap<>();
	private final Map<List<String>, List<String>> sequences = new HashMap<>();
	private final Set<List<String>> startedSequences = new HashSet<>();
	private final ArrayDeque<TaggedImage> buffer = new ArrayDeque<>();
	private TaggedImage image;

	public CMMCore() {
		setExposure(10);
		setPosition(getFocusDevice(), 0);
		setXYPosition(getXYStageDevice(), 0, 0);
	}

	public String getCameraDevice() {
		return "Camera";
	}

	public String getFocusDevice() {
		return "Z";
	}

	public String getXYStageDevice() {
		return "XY";
	}

	public void setProperty(String device, String property, String value) {
		// Any device and property name is stored as given, with no check, where MMCore throws for
		// an unknown device or property.
		properties.put(device + "-" + property, value);
	}

	public String getProperty(String device, String property) {
		return properties.get(device + "-" + property);
	}

	public void defineConfig(String group, String preset, String device, String property, String value) {
		groups.computeIfAbsent(group, g -> new HashMap<>()).computeIfAbsent(preset, p -> new Configuration())
				.settings.add(new PropertySetting(device, property, value));
	}

	public Configuration getConfigData(String group, String preset) throws Exception {
		Configuration config = groups.getOrDefault(group, Map.of()).get(preset);
		if (config == null)
			throw new Exception("No preset " + preset + " in group " + group);
		return config;
	}

	public void setConfig(String group, String preset) throws Exception {
		for (PropertySetting s : getConfigData(group, preset).settings)
			setProperty(s.getDeviceLabel(), s.getPropertyName(), s.getPropertyValue());
		currentConfigs.put(group, preset);
	}

	public String getCurrentConfig(String group) {
		return currentConfigs.getOrDefault(group, "");
	}

	public void setExposure(double exposureMs) {
		setProperty(getCameraDevice(), "Exposure", String.valueOf(exposureMs));
	}

	public double getExposure() {
		return Double.parseDouble(getProperty(getCameraDevice(), "Exposure"));
	}

	public void setPosition(String stage, double z) {
		setProperty(stage, "Position", String.valueOf(z));
	}

	public double getPosition(String stage) {
		return Double.parseDouble(getProperty(stage, "Position"));
	}

	public void setXYPosition(String stage, double x, double y) {
		setProperty(stage, "X", String.valueOf(x));
		setProperty(stage, "Y", String.valueOf(y));
	}

	public double getXPosition(String stage) {
		return Double.parseDouble(getProperty(stage, "X"));
	}

	public double getYPosition(String stage) {
		return Double.parseDouble(getProperty(stage, "Y"));
	}

	// Simulated devices move at once: nothing to wait for.
	public void waitForSystem() {
	}

	/**
	 * Fixed at 64 by 48 one-byte pixels here; in MMCore these come from the current camera.
	 */
	public long getImageWidth() {
		return 64;
	}

	public long getImageHeight() {
		return 48;
	}

	public long getBytesPerPixel() {
		return 1;
	}

	public void snapImage() {
		byte[] pix = new byte[(int) (getImageWidth() * getImageHeight())];
		Arrays.fill(pix, (byte) Math.round(getPosition(getFocusDevice())));
		image = new TaggedImage(pix, new JSONObject(properties));
	}

	public TaggedImage getTaggedImage() {
		return image;
	}

	public boolean isStageSequenceable(String stage) {
		// Sequencing is switched on by setting the device's UseSequences property to Yes, where
		// MMCore asks the device itself; the property argument below is ignored.
		return "Yes".equals(getProperty(stage, "UseSequences"));
	}

	public boolean isPropertySequenceable(String device, String property) {
		return "Yes".equals(getProperty(device, "UseSequences"));
	}

	public void loadStageSequence(String stage, DoubleVector positions) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < positions.size(); i++)
			values.add(String.valueOf(positions.get(i)));
		sequences.put(List.of(stage, "Position"), values);
	}

	public void loadPropertySequence(String device, String property, StrVector values) {
		sequences.put(List.of(device, property), List.of(values.toArray()));
	}

	public void startStageSequence(String stage) {
		startedSequences.add(List.of(stage, "Position"));
	}

	public void stopStageSequence(String stage) {
		startedSequences.remove(List.of(stage, "Position"));
	}

	public void startPropertySequence(String device, String property) {
		startedSequences.add(List.of(device, property));
	}

	public void stopPropertySequence(String device, String property) {
		startedSequences.remove(List.of(device, property));
	}

	// Takes all n images at once, element i of every started sequence applied before image i.
	public void startSequenceAcquisition(int numImages, double intervalMs, boolean stopOnOverflow) {
		// Runs to completion before returning and ignores intervalMs and stopOnOverflow, where
		// MMCore starts the camera and returns while images arrive.
		for (int i = 0; i < numImages; i++) {
			for (List<String> key : startedSequences)
				setProperty(key.get(0), key.get(1), sequences.get(key).get(i));
			snapImage();
			image.tags.put("ImageNumber", i);
			buffer.add(image);
		}
	}

	public int getRemainingImageCount() {
		return buffer.size();
	}

	public TaggedImage popNextTaggedImage() throws Exception {
		if (buffer.isEmpty())
			throw new Exception("No image in the sequence buffer");
		return buffer.poll();
	}

	// The images are all taken when the sequence starts: nothing is left running.
	public void stopSequenceAcquisition() {
	}
}
