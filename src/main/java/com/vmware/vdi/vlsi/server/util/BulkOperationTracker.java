package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Classes that implement some of our APIs that perform some sort of bulk
 * operation that may succeed partially or fully and then throw a bulk fault
 * depending on whether there were failures How to use it:
 *
 * - Change the intializers to return a void type.
 * - There should be only one exit point from the function.
 * - Before entering the loop where you perform a bulk operation on the arrays,
 * create this BulkOperation tracker using the first array's length attribute.
 * - If an exception occurs in processing an element of the array, catch it and
 * call bulk.addException(e) .
 * - If the operation succeeds, Call bulk.addResult(result) where result is the
 * result of the operation. if there is no result, use bulk.addSuccess().
 * - If you are not performing any operations for a particular element, call
 * bulk.skip().
 * - At the end of the function(in the finally block), call
 * bulk.checkForFault(String messageFormat, Object... args) with a format string
 * and arguments. If any of the operations above failed, a bulk fault will be
 * thrown with the message based on the arguments. If the operations were
 * successful , checkForFault will do nothing.
 *
 * If the caller performs a throw in the middle of looping through the elements
 * it should check for the error possibility
 *
 *
 * @param <T> type of result any operation may return
 */
public class BulkOperationTracker<T> {

   private final int size;
   private int successes;
   private int failures;
   /**
    * One slot per input index, holding null, a result or a Throwable. addSuccess leaves the slot
    * null, so once the tracker is complete a null slot also counts as a success.
    */
   private final List<Object> results;
   /**
    * Indices still waiting for an outcome, in ascending order. Reporting an outcome removes the
    * index. skip() leaves it in place so a later pass after reset() can report it.
    */
   private final List<Integer> indices;
   private Iterator<Integer> indexIterator;

   /**
    * @param size number of bulk operations to perform
    */
   @SuppressWarnings("unchecked")
   public BulkOperationTracker(int size) {
      this.size = size;
      // Pre-filled with nulls so that set(index, ...) works for every index from the start. An
      // empty ArrayList would throw IndexOutOfBoundsException.
      this.results = new ArrayList<Object>((List<Object>) Collections.nCopies(
            size, (T) null));
      indices = new ArrayList<Integer>();

      for (int i = 0; i < size; i++) {
         indices.add(i);
      }
      reset();
   }

   /**
    * @param input array of inputs that will be processed
    */
   public BulkOperationTracker(Object[] input) {
      this(input.length);
   }

   /**
    * @param input of inputs that will be processed
    */
   public BulkOperationTracker(Collection<?> input) {
      this(input.size());
   }

   /**
    * Call in the catch block on the current block to track exceptions the input
    * generates
    *
    * @param t a throwable to report as being thrown
    */
   public void addException(Throwable t) {
      failures++;
      // Each report takes the next pending index, so calls must follow input order within the
      // current pass. Reporting more outcomes than there are pending indices throws
      // NoSuchElementException.
      results.set(indexIterator.next(), t);
      // Remove the index from the queue.
      indexIterator.remove();
   }

   /**
    * Call if a success occurs, but no result needs to be reported
    */
   public void addSuccess() {
      successes++;
      // Remove the index from the queue.
      indexIterator.next();
      indexIterator.remove();
   }

   /**
    * Call if a success occurs and a result needs to be reported
    *
    * @param value to report as a success
    */
   public void addResult(T value) {
      successes++;
      results.set(indexIterator.next(), value);
      // Remove the index from the queue.
      indexIterator.remove();
   }

   /**
    * Call for elements of the input array the bulk operation doesn't need to
    * consider anymore
    */
   public void skip() {
      // The index stays pending and must get an outcome after reset(). Otherwise checkForFault and
      // isSuccessAt throw IllegalStateException.
      indexIterator.next();
   }

   /**
    * restart iterating over the indices that have no outcome reported yet.
    * outcomes already reported are kept
    */
   public void reset() {
      // With size 3, the sequence addResult, skip, addException leaves only index 1 pending. After
      // reset() the next report goes to index 1.
      indexIterator = indices.iterator();
   }

   /**
    * @return the size the tracker was created with
    */
   public int size() {
      return size;
   }

   /**
    * @return the number of successful bulk operations that have been reported
    */
   public int successes() {
      return successes;
   }

   /**
    * @return the number of failed operations that have been reported
    */
   public int failures() {
      return failures;
   }

   /**
    * Should be called at the end of the method that does a bulk operation that
    * throws a bulk fault
    *
    * @param messageFormat format of the exception that will be thrown
    * @param args arguments for the message format
    * @throws PartialFailureFault if there any previous failures, throws a bulk
    * fault with message generated from the arguments
    */
   public void checkForFault(String messageFormat, Object... args)
         throws PartialFailureFault {
      // Every index needs a success or failure before this point. A tracker of size 0 passes the
      // check and never throws a fault.
      enforceComplete();
      if (failures > 0) {
         throw FaultUtil.createPartialFailureFault(successes, results,
               messageFormat, args);
      }
   }

   /**
    * If there has been a success or throwable reported for this index
    * @param index index of the input
    * @return true if there has been a success at this index, false otherwise.
    */
   public boolean isSuccessAt(int index) {
      enforceComplete();
      if (results.get(index) instanceof Throwable) {
         return false;
      } else {
         return true;
      }
   }

   /**
    *
    * @return results or the throwables reported for each index
    */
   @SuppressWarnings("unchecked")
   public List<T> getResult() {
      // Returns the internal list itself, not a copy. Slots of failed indices hold Throwables, so
      // reading them as T throws ClassCastException.
      return (List<T>) results;
   }

   /**
    * @param a The array to fill
    * @return an array containing the successful results and throwables reported
    *         for each index.
    */
   public <A> A[] toArray(A[] a) {
      // If any failure was reported, the array's component type must also accept Throwable, or
      // ArrayStoreException is thrown.
      return results.toArray(a);
   }

   private void enforceComplete() {
      if (successes + failures != size) {
         throw new IllegalStateException(
               "BulkOperationTracker: Not all results set");
      }
   }

}
