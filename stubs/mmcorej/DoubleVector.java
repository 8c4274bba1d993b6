// Stand-in for MMCoreJ's DoubleVector, backed by a list.
package mmcorej;

public class DoubleVector extends ListVector<Double> {
	public DoubleVector() {
	}

	public DoubleVector(long n) {
		for (long i = 0; i < n; i++)
			items.add(0.0);
	}

	// No native pointers here: an empty vector.
	public DoubleVector(long cPtr, boolean cMemoryOwn) {
	}

	public void add(double value) {
		items.add(value);
	}

	public double get(int index) {
		return items.get(index);
	}

	public void set(int index, double value) {
		items.set(index, value);
	}

	public Object clone() {
		DoubleVector copy = new DoubleVector();
		copy.items.addAll(items);
		return copy;
	}
}
