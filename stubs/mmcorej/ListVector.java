// Stand-in for the list part of MMCoreJ's vector wrappers (DoubleVector, StrVector):
// a Java list where the real classes wrap native memory.
package mmcorej;

import java.util.ArrayList;

public abstract class ListVector<T> {
	protected final ArrayList<T> items = new ArrayList<>();
	private long reserved;

	public void reserve(long n) {
		reserved = Math.max(reserved, n);
		items.ensureCapacity((int) n);
	}

	public long capacity() {
		return Math.max(reserved, items.size());
	}

	public long size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void clear() {
		items.clear();
	}

	// No native memory to free.
	public void delete() {
	}
}
