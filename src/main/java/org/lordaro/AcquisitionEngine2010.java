/*
 * Exposes an acquisition engine to Java while all of its behaviour lives in Clojure functions of
 * the org.lordaro.acq-engine namespace, which the static initializer loads once. Each method looks
 * up a private Var for its function, calls it with this instance first and the Java arguments
 * after, and casts the result to the Java return type. The state field is the only per-instance
 * data, and the functions reach it through the instance they receive. The Object methods fall back
 * to the superclass when their function is unbound, but the engine methods throw
 * UnsupportedOperationException instead.
 */
package org.lordaro;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Var;

import java.util.concurrent.BlockingQueue;

import mmcorej.CMMCore;

import org.json.JSONObject;
import org.lordaro.api.Autofocus;
import org.lordaro.api.IAcquisitionEngine2010;
import org.lordaro.api.PositionList;
import org.lordaro.api.ScriptInterface;
import org.lordaro.api.SequenceSettings;

public class AcquisitionEngine2010 implements IAcquisitionEngine2010{
/**
 * Holds the second element of the -init result and is fixed for the object's life; no Java method
 * here reads it.
 */
final public Object state;

static{
// Loads the Clojure source from the classpath root before any Var below is looked up, so the
// functions are bound at class initialization; a load error makes class initialization fail.
RT.var("clojure.core", "load").invoke("/org/lordaro/acq_engine");
}

/**
 * internPrivate creates the Var when it is missing, so this field is never null even if -init is
 * not defined; the binding is checked on each call instead.
 */
final static private Var initVar = Var.internPrivate("org.lordaro.acq-engine", "-init") ;

// -init returns a pair: [superclass constructor args, state]
public AcquisitionEngine2010(ScriptInterface app){
	Var v = initVar;
	// The Var is read again on every construction, so redefining -init at runtime affects later
	// instances.
	Object f = v.isBound() ? v.get() : null;
	if(f == null)
		throw new UnsupportedOperationException("org.lordaro.acq-engine/-init not defined");
	Object obj = (((IFn)(f)).invoke(app) ) ;
	// Only index 1 is kept; index 0 is not used, since the superclass is constructed with no
	// arguments. RT.nth throws if the result has fewer than two elements.
	this.state = RT.nth(obj, 1);
}

/**
 * Works like the ScriptInterface constructor but passes the core, so -init has to handle either
 * argument type.
 */
public AcquisitionEngine2010(CMMCore core){
	Var v = initVar;
	Object f = v.isBound() ? v.get() : null;
	if(f == null)
		throw new UnsupportedOperationException("org.lordaro.acq-engine/-init not defined");
	Object obj = (((IFn)(f)).invoke(core) ) ;
	this.state = RT.nth(obj, 1);
}

final static private Var cloneVar = Var.internPrivate("org.lordaro.acq-engine", "-clone") ;
@Override
public Object clone(){
	Var v = cloneVar;
	Object f = v.isBound() ? v.get() : null;
	// With no -clone function, Object.clone is used, which throws CloneNotSupportedException
	// unless the class is Cloneable; rethrow lets that checked exception escape undeclared.
	if(f != null)
		return (((IFn)(f)).invoke(this) );
	try {
		return super.clone();
	} catch (CloneNotSupportedException e) {
		throw rethrow(e);
	}
}

final static private Var hashCodeVar = Var.internPrivate("org.lordaro.acq-engine", "-hashCode") ;
@Override
public int hashCode(){
	Var v = hashCodeVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Number)(((IFn)(f)).invoke(this) )).intValue();
	return super.hashCode();
}

final static private Var toStringVar = Var.internPrivate("org.lordaro.acq-engine", "-toString") ;
@Override
public String toString(){
	Var v = toStringVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return (String)(((IFn)(f)).invoke(this) );
	return super.toString();
}

final static private Var equalsVar = Var.internPrivate("org.lordaro.acq-engine", "-equals") ;
@Override
public boolean equals(Object o){
	Var v = equalsVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Boolean)(((IFn)(f)).invoke(this,o) )).booleanValue();
	return super.equals(o);
}

/**
 * This is the shared fallback for all three run overloads, each of which first tries its own
 * arity-specific Var.
 */
final static private Var runVar = Var.internPrivate("org.lordaro.acq-engine", "-run") ;
final static private Var runSequenceSettingsBooleanPositionListAutofocusVar = Var.internPrivate("org.lordaro.acq-engine", "-run-SequenceSettings-boolean-PositionList-Autofocus") ;
final static private Var runSequenceSettingsBooleanVar = Var.internPrivate("org.lordaro.acq-engine", "-run-SequenceSettings-boolean") ;
final static private Var runSequenceSettingsVar = Var.internPrivate("org.lordaro.acq-engine", "-run-SequenceSettings") ;
public BlockingQueue run(SequenceSettings settings,boolean firstFrame,PositionList pl,Autofocus af){
	Object f = null;
	// The four-argument Var is tried first; if it is unbound, -run receives the same four
	// arguments, so -run must accept that arity.
	Var v = runSequenceSettingsBooleanPositionListAutofocusVar;
	f = v.isBound() ? v.get() : null;
	if(f == null) {
		v = runVar;
		f = v.isBound() ? v.get() : null;
		if(f == null)
			throw new UnsupportedOperationException("run (org.lordaro.acq-engine/-run not defined?)");
	}
	// firstFrame is boxed to the canonical Boolean constants; a non-null result that is not a
	// BlockingQueue throws ClassCastException.
	return (BlockingQueue)(((IFn)(f)).invoke(this,settings,firstFrame ? Boolean.TRUE : Boolean.FALSE
	,pl
	,af) );
}

/**
 * Falls back to -run with three arguments: this, settings and firstFrame.
 */
public BlockingQueue run(SequenceSettings settings,boolean firstFrame){
	Object f = null;
	Var v = runSequenceSettingsBooleanVar;
	f = v.isBound() ? v.get() : null;
	if(f == null) {
		v = runVar;
		f = v.isBound() ? v.get() : null;
		if(f == null)
			throw new UnsupportedOperationException("run (org.lordaro.acq-engine/-run not defined?)");
	}
	return (BlockingQueue)(((IFn)(f)).invoke(this,settings,firstFrame ? Boolean.TRUE : Boolean.FALSE
	) );
}

/**
 * Falls back to -run with two arguments: this and settings.
 */
public BlockingQueue run(SequenceSettings settings){
	Object f = null;
	Var v = runSequenceSettingsVar;
	f = v.isBound() ? v.get() : null;
	if(f == null) {
		v = runVar;
		f = v.isBound() ? v.get() : null;
		if(f == null)
			throw new UnsupportedOperationException("run (org.lordaro.acq-engine/-run not defined?)");
	}
	return (BlockingQueue)(((IFn)(f)).invoke(this,settings
	) );
}

final static private Var resumeVar = Var.internPrivate("org.lordaro.acq-engine", "-resume") ;
public void resume(){
	Var v = resumeVar;
	Object f = v.isBound() ? v.get() : null;
	// Any return value from the function is discarded.
	if(f != null){
		((IFn)(f)).invoke(this);
		return;
	}
	// Unlike the Object methods, there is no superclass default, so an unbound function is
	// reported as unsupported.
	throw new UnsupportedOperationException("resume (org.lordaro.acq-engine/-resume not defined?)");
}

final static private Var stopVar = Var.internPrivate("org.lordaro.acq-engine", "-stop") ;
public void stop(){
	Var v = stopVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null){
		((IFn)(f)).invoke(this);
		return;
	}
	throw new UnsupportedOperationException("stop (org.lordaro.acq-engine/-stop not defined?)");
}

final static private Var isRunningVar = Var.internPrivate("org.lordaro.acq-engine", "-isRunning") ;
public boolean isRunning(){
	Var v = isRunningVar;
	Object f = v.isBound() ? v.get() : null;
	// Like the other boolean queries, this unboxes the result, so the function must return a
	// Boolean and not nil.
	if(f != null)
		return ((Boolean)(((IFn)(f)).invoke(this) )).booleanValue();
	throw new UnsupportedOperationException("isRunning (org.lordaro.acq-engine/-isRunning not defined?)");
}

final static private Var getSummaryMetadataVar = Var.internPrivate("org.lordaro.acq-engine", "-getSummaryMetadata") ;
public JSONObject getSummaryMetadata(){
	Var v = getSummaryMetadataVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return (JSONObject)(((IFn)(f)).invoke(this) );
	throw new UnsupportedOperationException("getSummaryMetadata (org.lordaro.acq-engine/-getSummaryMetadata not defined?)");
}

final static private Var pauseVar = Var.internPrivate("org.lordaro.acq-engine", "-pause") ;
public void pause(){
	Var v = pauseVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null){
		((IFn)(f)).invoke(this);
		return;
	}
	throw new UnsupportedOperationException("pause (org.lordaro.acq-engine/-pause not defined?)");
}

final static private Var isPausedVar = Var.internPrivate("org.lordaro.acq-engine", "-isPaused") ;
public boolean isPaused(){
	Var v = isPausedVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Boolean)(((IFn)(f)).invoke(this) )).booleanValue();
	throw new UnsupportedOperationException("isPaused (org.lordaro.acq-engine/-isPaused not defined?)");
}

final static private Var isFinishedVar = Var.internPrivate("org.lordaro.acq-engine", "-isFinished") ;
public boolean isFinished(){
	Var v = isFinishedVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Boolean)(((IFn)(f)).invoke(this) )).booleanValue();
	throw new UnsupportedOperationException("isFinished (org.lordaro.acq-engine/-isFinished not defined?)");
}

final static private Var stopHasBeenRequestedVar = Var.internPrivate("org.lordaro.acq-engine", "-stopHasBeenRequested") ;
public boolean stopHasBeenRequested(){
	Var v = stopHasBeenRequestedVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Boolean)(((IFn)(f)).invoke(this) )).booleanValue();
	throw new UnsupportedOperationException("stopHasBeenRequested (org.lordaro.acq-engine/-stopHasBeenRequested not defined?)");
}

final static private Var nextWakeTimeVar = Var.internPrivate("org.lordaro.acq-engine", "-nextWakeTime") ;
public long nextWakeTime(){
	Var v = nextWakeTimeVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null)
		return ((Number)(((IFn)(f)).invoke(this) )).longValue();
	throw new UnsupportedOperationException("nextWakeTime (org.lordaro.acq-engine/-nextWakeTime not defined?)");
}

final static private Var attachRunnableVar = Var.internPrivate("org.lordaro.acq-engine", "-attachRunnable") ;
public void attachRunnable(int frame,int position,int channel,int slice,Runnable runnable){
	Var v = attachRunnableVar;
	Object f = v.isBound() ? v.get() : null;
	// The four ints are boxed through Numbers.num and passed in the order frame, position,
	// channel, slice, followed by the runnable.
	if(f != null){
		((IFn)(f)).invoke(this,Numbers.num(frame),Numbers.num(position),Numbers.num(channel),Numbers.num(slice),runnable);
		return;
	}
	throw new UnsupportedOperationException("attachRunnable (org.lordaro.acq-engine/-attachRunnable not defined?)");
}

final static private Var clearRunnablesVar = Var.internPrivate("org.lordaro.acq-engine", "-clearRunnables") ;
public void clearRunnables(){
	Var v = clearRunnablesVar;
	Object f = v.isBound() ? v.get() : null;
	if(f != null){
		((IFn)(f)).invoke(this);
		return;
	}
	throw new UnsupportedOperationException("clearRunnables (org.lordaro.acq-engine/-clearRunnables not defined?)");
}




final static private Var mainVar = Var.internPrivate("org.lordaro.acq-engine", "-main") ;
public static void main(String[] args){
	Var v = mainVar;
	// Unlike the instance methods, no engine object is passed here.
	Object f = v.isBound() ? v.get() : null;
	if(f != null){
		((IFn)(f)).applyTo(RT.seq(args));
		return;
	}
	throw new UnsupportedOperationException("org.lordaro.acq-engine/-main not defined");
}

// Rethrows a checked exception without declaring it
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
	// RuntimeException return type only lets callers write throw rethrow(e).
	throw (T) thrown;
}

}
