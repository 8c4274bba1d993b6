package org.lordaro.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Ordered stage positions: a label and, for each stage device, its coordinates
// (two for an XY stage, one for a focus drive).
public class PositionList {
	private final List<String> labels = new ArrayList<>();
	/**
	 * Kept parallel to labels: index i in both lists describes one position.
	 */
	private final List<Map<String, double[]>> coordinates = new ArrayList<>();

	/**
	 * The map is stored as given, not copied.
	 */
	public void addPosition(String label, Map<String, double[]> coordinates) {
		labels.add(label);
		this.coordinates.add(coordinates);
	}

	public int getNumberOfPositions() {
		return labels.size();
	}

	public String getLabel(int index) {
		return labels.get(index);
	}

	public Map<String, double[]> getCoordinates(int index) {
		return coordinates.get(index);
	}
}
