package org.lordaro.api;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface Autofocus {
	// Focuses and returns the focus-drive position it found.
	double fullFocus() throws Exception;
}
