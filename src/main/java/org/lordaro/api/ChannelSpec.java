/*
 * One channel to image: a preset name in the channel group and its exposure.
 */
package org.lordaro.api;

public class ChannelSpec {
	public String config;
	public double exposure;
}
