package hk.com.tellavex.bluepinframework.utility;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * First-in first-out queue that holds at most capacity items; adding to a full queue drops the
 * oldest. The scan callback adds readings while a pass iterates them on another thread, so the
 * iterator never throws ConcurrentModificationException.
 */
public class BoundedQueue<T> implements Iterable<T> {

    private final int capacity;
    private final ConcurrentLinkedDeque<T> items = new ConcurrentLinkedDeque<>();

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(T item) {
        if (isFull()) {
            items.pollFirst();
        }
        items.addLast(item);
    }

    /**
     * Takes the oldest item, or null when the queue is empty.
     */
    public T remove() {
        return items.pollFirst();
    }

    /**
     * The newest item, or null when the queue is empty.
     */
    public T getLast() {
        return items.peekLast();
    }

    public boolean isFull() {
        return items.size() >= capacity;
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
