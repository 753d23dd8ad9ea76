package kd.bos.pigeon.core.sch;

import java.util.PriorityQueue;
import java.util.function.Predicate;

/**
 * Thread-safe min-heap: the top is the least element by compareTo.
 */
public class ComparableStack<E extends Comparable<E>> {

    private final PriorityQueue<E> heap = new PriorityQueue<>();

    public synchronized void push(E e) {
        heap.add(e);
    }

    public synchronized E top() {
        return heap.peek();
    }

    /**
     * Pops the top only while it is still e, so two workers never take the same element.
     */
    public synchronized E cmpAndPop(E e) {
        return heap.peek() == e ? heap.poll() : null;
    }

    public synchronized boolean removeIf(Predicate<? super E> filter) {
        return heap.removeIf(filter);
    }

    public synchronized int size() {
        return heap.size();
    }

    public synchronized boolean isEmpty() {
        return heap.isEmpty();
    }

    public synchronized <T> T[] toArray(T[] a) {
        return heap.toArray(a);
    }
}
