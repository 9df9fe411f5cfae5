/*
 * Mutable holder for seven double capacity figures with plain getters and setters. No checks are
 * made on any value, and each field reads 0.0 until it is set.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

/**
 * Object to hold datastore capacity parameters
 */
public class DatastoreRequirement {
   /**
    * Three operating system figures, as a minimum, middle and maximum, are kept separately from
    * the three user figures below.
    */
   private double minOS;
   private double midOS;
   private double maxOS;
   /**
    * The cost of replicas is held as a single figure, apart from both ranges.
    */
   private double costOfReplicas;
   private double minUser;
   private double midUser;
   private double maxUser;
   public double getMinOS() {
      return minOS;
   }

   public void setMinOS(final double minOS) {
      this.minOS = minOS;
   }

   public double getMidOS() {
      return midOS;
   }

   public void setMidOS(final double midOS) {
      this.midOS = midOS;
   }

   public double getMaxOS() {
      return maxOS;
   }

   public void setMaxOS(final double maxOS) {
      this.maxOS = maxOS;
   }

   public double getCostOfReplicas() {
      return costOfReplicas;
   }

   public void setCostOfReplicas(final double costOfReplicas) {
      this.costOfReplicas = costOfReplicas;
   }

   public double getMinUser() {
      return minUser;
   }

   public void setMinUser(final double minUser) {
      this.minUser = minUser;
   }

   public double getMidUser() {
      return midUser;
   }

   public void setMidUser(final double midUser) {
      this.midUser = midUser;
   }

   public double getMaxUser() {
      return maxUser;
   }

   public void setMaxUser(final double maxUser) {
      this.maxUser = maxUser;
   }
}
