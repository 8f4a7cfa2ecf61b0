/*
 * A growable int array used as a stack: append pushes at index size, pop and peek read the top and
 * return 0 when empty, and removeAt shifts later elements left.
 */
package unnamed;

/** 整数动态栈 */
public final class IntStack {
	private int capacity;
	int size;
	int[] data;

	public IntStack(int capacity) {
		this.capacity = capacity;
		allocate();
	}

	private void allocate() {
		data = new int[capacity];
	}

	/** 追加元素（自动扩容至 3/2+1 倍） */
	public final void append(int value) {
		int requiredSize = size + 1;
		int[] old = data;
		int oldLength = old.length;
		if (requiredSize > oldLength) {
			int newCapacity;
			// Growth example: a full array of length 10 grows to 10 * 3 / 2 + 1 = 16; from length
			// 0 the rule gives 1, and the check against requiredSize keeps it large enough.
			if ((newCapacity = oldLength * 3 / 2 + 1) < requiredSize) {
				newCapacity = requiredSize;
			}
			data = new int[newCapacity];
			System.arraycopy(old, 0, data, 0, old.length);
		}
		data[size++] = value;
	}

	/** 删除指定索引处的元素 */
	public final void removeAt(int index) {
		if (index > size - 1) {
			return;
		}
		if (index < 0) {
			return;
		}
		while (true) {
			if (index >= size - 1) {
				break;
			}
			data[index] = data[index + 1];
			index += 1;
		}
		data[size - 1] = 0;
		size--;
	}

	/** 弹出栈顶元素（空栈返回 0） */
	public final int pop() {
		if (size > 0) {
			size--;
			return data[size];
		}
		return 0;
	}

	/** 查看栈顶元素（不弹出，空栈返回 0） */
	public final int peek() {
		if (size > 0) {
			return data[size - 1];
		}
		return 0;
	}

	/** 清空整个栈 */
	public final void clear() {
		size = 0;
		data = null;
		allocate();
	}
}
