/*
 * Subclasses LinkedBlockingQueue so that any overridden method can be replaced at run time by a
 * Clojure function stored in fnMap under the method's name. Each override looks up its name, then
 * calls the function with this followed by the arguments, boxing primitives. It converts the
 * result to the declared return type, and falls back to the inherited queue behaviour when no
 * function is stored. Overloads share one key, so a single function must accept each arity it can
 * be called with.
 */
package org.lordaro.acq_engine.proxy$java.util.concurrent;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LinkedBlockingQueueClosure0 extends LinkedBlockingQueue  implements IProxy {
	
	/**
	 * Maps method-name strings to IFn values. It is volatile so a map swapped in on one thread is
	 * seen by later calls on another. Each call reads it once. Until __initClojureFnMappings runs
	 * it is null, the lookups find nothing, and every method uses the superclass.
	 */
	private volatile IPersistentMap fnMap;
	
	public LinkedBlockingQueueClosure0(int capacity) {
		super(capacity);
	}

	public LinkedBlockingQueueClosure0() {
		super();
	}

	public LinkedBlockingQueueClosure0(Collection collection) {
		super(collection);
	}
	
	public void __initClojureFnMappings(IPersistentMap m){
		fnMap = m;
	}
	
	/**
	 * cons merges m into the current map, so entries in m replace those with the same name and the
	 * rest stay. The map must have been set first, because cons is called on it.
	 */
	public void __updateClojureFnMappings(IPersistentMap m){
		fnMap = (IPersistentMap)fnMap.cons(m);
	}
	
	public IPersistentMap __getClojureFnMappings(){
		return fnMap;
	}
	
	/**
	 * The timeout is boxed with Numbers.num before the call. The inherited method declares
	 * InterruptedException, which this signature omits, so any throwable, checked or not, is
	 * passed through rethrow unchanged.
	 */
	public boolean offer(Object element, long timeout, TimeUnit unit){
		try{
			Object invoker = RT.get(fnMap, "offer");
			// The result is cast to Boolean and unboxed, so the function must return a Boolean.
			return invoker != null ? (Boolean)((IFn)invoker).invoke(this,element,Numbers.num(timeout),unit) : super.offer(element,timeout,unit);
		} catch (Throwable t){ throw rethrow(t); }
		}

	public int hashCode(){
		Object invoker = RT.get(fnMap, "hashCode");
		// Any Number is accepted and narrowed with intValue; for example, a function returning the
		// Long 7 yields 7.
		return invoker != null ? ((Number)((IFn)invoker).invoke(this)).intValue() : super.hashCode();
		}

	public boolean isEmpty(){
		Object invoker = RT.get(fnMap, "isEmpty");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this) : super.isEmpty();
		}

	public String toString(){
		Object invoker = RT.get(fnMap, "toString");
		return invoker != null ? (String)((IFn)invoker).invoke(this) : super.toString();
		}

	public Object [] toArray(){
		Object invoker = RT.get(fnMap, "toArray");
		return invoker != null ? (Object [])((IFn)invoker).invoke(this) : super.toArray();
		}

	/**
	 * Shares the key "offer" with the timed overload, so the same function is called with two
	 * arguments here and four there.
	 */
	public boolean offer(Object element){
		Object invoker = RT.get(fnMap, "offer");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,element) : super.offer(element);
		}

	/**
	 * Shares the key "poll" with the no-argument poll, so one function serves both arities.
	 */
	public Object poll(long timeout, TimeUnit unit){
		try{
			Object invoker = RT.get(fnMap, "poll");
			return invoker != null ? ((IFn)invoker).invoke(this,Numbers.num(timeout),unit) : super.poll(timeout,unit);
		} catch (Throwable t){ throw rethrow(t); }
		}

	public int size(){
		Object invoker = RT.get(fnMap, "size");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this)).intValue() : super.size();
		}

	/**
	 * A stored function replaces the inherited clear entirely, and nothing is cleared unless the
	 * function does it itself.
	 */
	public void clear(){
		Object invoker = RT.get(fnMap, "clear");
		 if (invoker != null)
		((IFn)invoker).invoke(this);
	 else super.clear();
		}

	public boolean equals(Object other){
		Object invoker = RT.get(fnMap, "equals");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,other) : super.equals(other);
		}

	public Object peek(){
		Object invoker = RT.get(fnMap, "peek");
		return invoker != null ? ((IFn)invoker).invoke(this) : super.peek();
		}

	public boolean contains(Object element){
		Object invoker = RT.get(fnMap, "contains");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,element) : super.contains(element);
		}

	public Object element(){
		Object invoker = RT.get(fnMap, "element");
		return invoker != null ? ((IFn)invoker).invoke(this) : super.element();
		}

	public boolean add(Object element){
		Object invoker = RT.get(fnMap, "add");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,element) : super.add(element);
		}

	/**
	 * The try and rethrow are needed because the inherited clone declares a checked exception that
	 * this signature leaves out.
	 */
	public Object clone(){
		try{
			Object invoker = RT.get(fnMap, "clone");
			return invoker != null ? ((IFn)invoker).invoke(this) : super.clone();
		} catch (Throwable t){ throw rethrow(t); }
		}

	public int drainTo(Collection target){
		Object invoker = RT.get(fnMap, "drainTo");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this,target)).intValue() : super.drainTo(target);
		}

	public Object poll(){
		Object invoker = RT.get(fnMap, "poll");
		return invoker != null ? ((IFn)invoker).invoke(this) : super.poll();
		}

	public boolean retainAll(Collection collection){
		Object invoker = RT.get(fnMap, "retainAll");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,collection) : super.retainAll(collection);
		}

	/**
	 * Shares the key "remove" with remove(), which expects the removed element back rather than a
	 * Boolean.
	 */
	public boolean remove(Object element){
		Object invoker = RT.get(fnMap, "remove");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,element) : super.remove(element);
		}

	public boolean removeAll(Collection collection){
		Object invoker = RT.get(fnMap, "removeAll");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,collection) : super.removeAll(collection);
		}

	public boolean addAll(Collection collection){
		Object invoker = RT.get(fnMap, "addAll");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,collection) : super.addAll(collection);
		}

	public Object remove(){
		Object invoker = RT.get(fnMap, "remove");
		return invoker != null ? ((IFn)invoker).invoke(this) : super.remove();
		}

	public boolean containsAll(Collection collection){
		Object invoker = RT.get(fnMap, "containsAll");
		return invoker != null ? (Boolean)((IFn)invoker).invoke(this,collection) : super.containsAll(collection);
		}

	public Iterator iterator(){
		Object invoker = RT.get(fnMap, "iterator");
		return invoker != null ? (Iterator)((IFn)invoker).invoke(this) : super.iterator();
		}

	/**
	 * Any value returned by the function is ignored. The checked InterruptedException of the
	 * inherited put leaves through rethrow.
	 */
	public void put(Object element){
		try{
			Object invoker = RT.get(fnMap, "put");
			 if (invoker != null)
		((IFn)invoker).invoke(this,element);
	 else super.put(element);
		} catch (Throwable t){ throw rethrow(t); }
		}

	/**
	 * The element comes back from the function uncast, as Object.
	 */
	public Object take(){
		try{
			Object invoker = RT.get(fnMap, "take");
			return invoker != null ? ((IFn)invoker).invoke(this) : super.take();
		} catch (Throwable t){ throw rethrow(t); }
		}

	public int remainingCapacity(){
		Object invoker = RT.get(fnMap, "remainingCapacity");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this)).intValue() : super.remainingCapacity();
		}

	public Object [] toArray(Object [] array){
		Object invoker = RT.get(fnMap, "toArray");
		return invoker != null ? (Object [])((IFn)invoker).invoke(this,array) : super.toArray(array);
		}

	/**
	 * maxElements is boxed via Numbers.num and shares the key "drainTo" with the one-argument
	 * form.
	 */
	public int drainTo(Collection target, int maxElements){
		Object invoker = RT.get(fnMap, "drainTo");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this,target,Numbers.num(maxElements))).intValue() : super.drainTo(target,maxElements);
		}

// Rethrows any throwable, checked ones included, without declaring it
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
{
// The unchecked cast lets T be inferred as RuntimeException at each call site, so callers need no
// throws clause. The declared RuntimeException return is never produced. It only lets callers
// write throw rethrow(t), which tells the compiler the path ends there.
throw (T) e;
}
}
