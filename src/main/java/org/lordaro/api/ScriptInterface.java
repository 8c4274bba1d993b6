package org.lordaro.api;

import mmcorej.CMMCore;

// Handed in by the host application.
public interface ScriptInterface {
	CMMCore getMMCore();
	PositionList getPositionList();
	Autofocus getAutofocus();
}
