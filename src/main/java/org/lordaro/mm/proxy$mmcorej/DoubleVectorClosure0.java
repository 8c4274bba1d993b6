/*
 * Wraps the mmcorej DoubleVector in the same name-keyed dispatch. Each override looks up its
 * method name in fnMap, calls the stored Clojure function with this and the boxed arguments, and
 * otherwise runs the inherited method. Numeric results pass through Number, so size and capacity
 * accept any numeric return and narrow it with longValue.
 */
package org.lordaro.mm.proxy$mmcorej;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import mmcorej.DoubleVector;

public class DoubleVectorClosure0 extends DoubleVector  implements IProxy {
	
	/**
	 * Null until __initClojureFnMappings runs. Lookups on it then find nothing and every call goes
	 * to DoubleVector.
	 */
	private volatile IPersistentMap fnMap;
	
	/**
	 * Both arguments go unchanged to the DoubleVector constructor.
	 */
	public DoubleVectorClosure0(long cPtr, boolean cMemoryOwn) {
		super(cPtr,cMemoryOwn);
	}

	public DoubleVectorClosure0(long n) {
		super(n);
	}
	
	public DoubleVectorClosure0() {
		super();
	}
	
	public void __initClojureFnMappings(IPersistentMap m){
		fnMap = m;
	}
	
	/**
	 * Entries in m override same-named ones. An earlier init is required because cons is called on
	 * the current map.
	 */
	public void __updateClojureFnMappings(IPersistentMap m){
		fnMap = (IPersistentMap)fnMap.cons(m);
	}
	
	public IPersistentMap __getClojureFnMappings(){
		return fnMap;
	}
	
	public void reserve(long n){
		Object invoker = RT.get(fnMap, "reserve");
		 if (invoker != null)
		((IFn)invoker).invoke(this,Numbers.num(n));
	 else super.reserve(n);
		}

	public int hashCode(){
		Object invoker = RT.get(fnMap, "hashCode");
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

	/**
	 * A stored function replaces the inherited delete completely.
	 */
	public void delete(){
		Object invoker = RT.get(fnMap, "delete");
		 if (invoker != null)
		((IFn)invoker).invoke(this);
	 else super.delete();
		}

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

	/**
	 * The double is boxed with Double.valueOf, and whatever the function returns is discarded.
	 */
	public void add(double value){
		Object invoker = RT.get(fnMap, "add");
		 if (invoker != null)
		((IFn)invoker).invoke(this,Double.valueOf(value));
	 else super.add(value);
		}

	public Object clone(){
		Object invoker = RT.get(fnMap, "clone");
		return invoker != null ? ((IFn)invoker).invoke(this) : super.clone();
		}

	public long capacity(){
		Object invoker = RT.get(fnMap, "capacity");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this)).longValue() : super.capacity();
		}

	public long size(){
		Object invoker = RT.get(fnMap, "size");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this)).longValue() : super.size();
		}

	/**
	 * The index is boxed via Numbers.num and the result narrowed with doubleValue, so a function
	 * returning the Long 2 yields 2.0.
	 */
	public double get(int index){
		Object invoker = RT.get(fnMap, "get");
		return invoker != null ? ((Number)((IFn)invoker).invoke(this,Numbers.num(index))).doubleValue() : super.get(index);
		}

	/**
	 * Both index and value are boxed, and the function receives this, index and value in that
	 * order.
	 */
	public void set(int index, double value){
		Object invoker = RT.get(fnMap, "set");
		 if (invoker != null)
		((IFn)invoker).invoke(this,Numbers.num(index),Double.valueOf(value));
	 else super.set(index,value);
		}
}
