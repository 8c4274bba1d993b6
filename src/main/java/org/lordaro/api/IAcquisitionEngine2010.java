/*
 * Controls for an acquisition engine. Each run overload starts a run from settings and returns a
 * queue of images. The other methods pause, resume or stop that run, report its state and summary,
 * or attach callbacks to events.
 */
package org.lordaro.api;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

public interface IAcquisitionEngine2010 {
	BlockingQueue run(SequenceSettings settings, boolean cleanup, PositionList positionList, Autofocus autofocus);
	BlockingQueue run(SequenceSettings settings, boolean cleanup);
	BlockingQueue run(SequenceSettings settings);
	JSONObject getSummaryMetadata();
	void pause();
	void resume();
	void stop();
	boolean isRunning();
	boolean isPaused();
	boolean isFinished();
	boolean stopHasBeenRequested();
	long nextWakeTime();
	void attachRunnable(int frame, int position, int channel, int slice, Runnable runnable);
	void clearRunnables();
}
