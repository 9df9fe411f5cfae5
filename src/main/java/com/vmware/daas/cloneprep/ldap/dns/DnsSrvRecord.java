/*
 * Immutable holder for one SRV answer, built by DnsLookup and ordered so that a sorted list starts
 * with the most preferred server.
 */
package com.vmware.daas.cloneprep.ldap.dns;

/**
 * One SRV record: a server's address and port, with its priority and weight.
 */
public class DnsSrvRecord implements Comparable<DnsSrvRecord> {
   private final int priority;
   private final int weight;
   private final int port;
   /**
    * Host name, without the trailing dot when built by DnsLookup.
    */
   private final String address;

   public DnsSrvRecord(final int priority, final int weight, final int port, final String address) {
      this.priority = priority;
      this.weight = weight;
      this.port = port;
      this.address = address;
   }

   public String getAddress() {
      return address;
   }

   public int getPort() {
      return port;
   }

   /**
    * Lower priority first; within a priority, higher weight first.
    */
   @Override
   public int compareTo(final DnsSrvRecord o) {
      // Example: (priority 0, weight 100) sorts before (0, 50), which sorts before (1, 100). The
      // order is fixed; weight is never used for random selection.
      return priority != o.priority ? Integer.compare(priority, o.priority) : Integer.compare(o.weight, weight);
   }

   @Override
   public String toString() {
      // Shows only address and port; priority and weight are left out.
      return address + ":" + port;
   }
}
