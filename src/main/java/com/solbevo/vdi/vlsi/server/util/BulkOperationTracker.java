/*
 * Tracks per-item outcomes of a bulk operation by position: one iterator walks the pending
 * positions, and each success, result or exception settles the next one and removes it, while skip
 * passes over it. After reset, only the skipped positions are walked again, in their original
 * order. Fault and per-item queries require every position to be settled first.
 */
package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BulkOperationTracker<T> {
    private final int size;
    private int successes;
    private int failures;
    private final List<Object> results;
    /**
     * Pending positions, 0 to size-1 at first; settled ones are removed, so for size 3 with a skip
     * then two results, only 0 remains for the next pass.
     */
    private final List<Integer> indices;
    private Iterator<Integer> indexIterator;

    public BulkOperationTracker(int size) {
        this.size = size;
        // Slots start null; addSuccess leaves its slot null, and isSuccessAt still reports that as
        // a success.
        this.results = new ArrayList<>(Collections.nCopies(size, null));
        this.indices = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            indices.add(i);
        }
        reset();
    }

    public BulkOperationTracker(Object[] input) {
        this(input.length);
    }

    public BulkOperationTracker(Collection<?> input) {
        this(input.size());
    }

    public void addException(Throwable t) {
        this.failures++;
        int index = indexIterator.next();
        this.results.set(index, t);
        indexIterator.remove();
    }

    public void addSuccess() {
        this.successes++;
        indexIterator.next();
        indexIterator.remove();
    }

    public void addResult(T value) {
        this.successes++;
        int index = indexIterator.next();
        this.results.set(index, value);
        indexIterator.remove();
    }

    public void skip() {
        indexIterator.next();
    }

    public void reset() {
        indexIterator = indices.iterator();
    }

    public int size() {
        return this.size;
    }

    public int successes() {
        return this.successes;
    }

    public int failures() {
        return this.failures;
    }

    public void checkForFault(String messageFormat, Object... args) throws PartialFailureFault {
        enforceComplete();
        if (failures > 0) {
            throw FaultUtil.createPartialFailureFault(successes, results, messageFormat, args);
        }
    }

    public boolean isSuccessAt(int index) {
        enforceComplete();
        if (results.get(index) instanceof Throwable) {
            return false;
        }
        return true;
    }

    public List<T> getResult(){
        return (List<T>) results;
    }

    public <A> A[] toArray(A[] a){
        return results.toArray(a);
    }

    private void enforceComplete() {
        // Each settle call adds one to successes or failures, so the sum equals size only when all
        // positions are settled; querying before that throws.
        if (successes + failures != size) {
            throw new IllegalStateException("BulkOperationTracker: Not all results set");
        }
    }
}
