/*
 * Adds up System.nanoTime spans between start or resume and pause, plus the live span when read.
 * Every method is synchronized, so one watch can be shared between threads.
 */
package com.vmware.daas.cloneprep.common.util;

/**
 * Measures elapsed time. It starts unstarted, runs, may be paused and resumed, and ends stopped.
 * A paused watch still counts as running; only the time spent not paused is counted.
 */
public class StopWatch {
   private enum State { UNSTARTED, RUNNING, PAUSED, STOPPED }

   private State state = State.UNSTARTED;
   private long startNanos;
   private long elapsedNanos;

   public synchronized void start() {
      // start always restarts from zero, even on a running or stopped watch.
      elapsedNanos = 0;
      startNanos = System.nanoTime();
      state = State.RUNNING;
   }

   public synchronized void pause() {
      if (state == State.RUNNING) {
         // Adds the running span to the total; pause on a watch that is not running does nothing.
         elapsedNanos += System.nanoTime() - startNanos;
         state = State.PAUSED;
      }
   }

   public synchronized void resume() {
      if (state == State.PAUSED) {
         startNanos = System.nanoTime();
         state = State.RUNNING;
      }
   }

   public synchronized void stop() {
      if (state == State.RUNNING || state == State.PAUSED) {
         // The lock is reentrant, so calling pause here adds the last span before the state
         // becomes STOPPED.
         pause();
         state = State.STOPPED;
      }
   }

   /**
    * Stops the watch whatever its state, so an unstarted watch also ends stopped.
    */
   public synchronized void forceStop() {
      pause();
      state = State.STOPPED;
   }

   public synchronized void reset() {
      elapsedNanos = 0;
      state = State.UNSTARTED;
   }

   public synchronized boolean unstarted() {
      return state == State.UNSTARTED;
   }

   public synchronized boolean running() {
      return state == State.RUNNING || state == State.PAUSED;
   }

   public synchronized boolean paused() {
      return state == State.PAUSED;
   }

   public synchronized boolean stopped() {
      return state == State.STOPPED;
   }

   public synchronized long getElapsedMillis() {
      // Only a running watch adds the live span, while paused and stopped watches return the saved
      // total; integer division truncates, e.g. 1999999 ns gives 1 ms.
      long total = elapsedNanos + (state == State.RUNNING ? System.nanoTime() - startNanos : 0);
      return total / 1000000L;
   }
}
