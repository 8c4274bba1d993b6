/*
 * Settings of one run: frame count and interval, z slices, channels, loop order, and whether to
 * use the position list and autofocus.
 */
package org.lordaro.api;

import java.util.ArrayList;

public class SequenceSettings {
	public int numFrames = 1;
	public double intervalMs;
	public ArrayList<Double> slices = new ArrayList<>();
	public boolean relativeZSlice;
	public boolean slicesFirst;
	public boolean timeFirst;
	public String channelGroup;
	public ArrayList<ChannelSpec> channels = new ArrayList<>();
	public boolean usePositionList;
	public boolean useAutofocus;
}
