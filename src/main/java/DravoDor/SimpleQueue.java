package DravoDor;

import java.util.LinkedList;
import java.util.Queue;

/**
 * LinkedList-backed queue exposing only size and poll; poll gives null when empty.
 */
class SimpleQueue<T> {
	private Queue<T> queue;

	public SimpleQueue(){
		queue = new LinkedList<T>();
	}

	public int size(){
		return queue.size();
	}

	public T poll(){
		return queue.poll();
	}
}
