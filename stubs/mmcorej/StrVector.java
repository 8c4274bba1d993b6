// Stand-in for MMCoreJ's StrVector, backed by a list.
package mmcorej;

import java.util.Iterator;

public class StrVector extends ListVector<String> {
	public StrVector() {
	}

	public StrVector(long n) {
		for (long i = 0; i < n; i++)
			items.add("");
	}

	// No native pointers here: an empty vector.
	public StrVector(long cPtr, boolean cMemoryOwn) {
	}

	public void add(String value) {
		items.add(value);
	}

	public String get(int index) {
		return items.get(index);
	}

	public void set(int index, String value) {
		items.set(index, value);
	}

	public String[] toArray() {
		return items.toArray(new String[0]);
	}

	public Iterator<String> iterator() {
		return items.iterator();
	}

	public Object clone() {
		StrVector copy = new StrVector();
		copy.items.addAll(items);
		return copy;
	}
}
