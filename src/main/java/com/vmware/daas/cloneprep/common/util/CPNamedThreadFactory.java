package com.vmware.daas.cloneprep.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that gives new threads the configured name, or a numbered
 * default name when no name is set.
 */
public class CPNamedThreadFactory implements ThreadFactory {
   private String defaultPrefix = "CPThread-";
   private String name = null;
   /**
    * Static, so numbering is shared by every factory instance, not restarted per factory.
    */
   private static AtomicInteger count = new AtomicInteger(1);
   
   public CPNamedThreadFactory(String name) {
      this.name = name;
   }

   public CPNamedThreadFactory setName(String name) {
      this.name = name;
      return this;
   }
   
   
   @Override
   public Thread newThread(Runnable r) {
      // Without a name, threads are numbered CPThread-1, CPThread-2 and so on. With a name, every
      // thread gets that same name.
      if (name == null){
         return new Thread(r, defaultPrefix + count.getAndIncrement());
      }
      return new Thread(r, name);
   }
}
