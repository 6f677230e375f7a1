/*
 * An ArrayList used as a stack whose top is the last element. peek and pop return null when empty,
 * and removeBottom discards the oldest entries.
 */
package no.fenreza.lib.util;

import java.util.ArrayList;

public class ResizeableStack<E> extends ArrayList<E>
{
	public void push(E elem) {
		add(elem);
	}
	
	public E peek() {
		return size() == 0 ? null : get(size() - 1);
	}
	
	public E pop() {
		if (size() == 0) { return null; }
		E e = get(size() - 1);
		remove(size() - 1);
		return e;
	}
	
	public void removeBottom(int elements) {
		// Count is clamped to size, so a larger count empties the stack.
		removeRange(0, elements > size() ? size() : elements);
	}
}
