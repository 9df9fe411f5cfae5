/*
 * Plain mutable holder of seven double values: minimum, middle and maximum figures for OS and for
 * user, plus a cost of replicas. Each field stays 0.0 until its setter is called, and the setters
 * accept any double, including negative values or NaN, with no checking.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

public class DatastoreRequirement {

   private double minOS;
   private double midOS;
   private double maxOS;
   /**
    * Kept as its own value; nothing in this class adds it to the OS or user figures.
    */
   private double costOfReplicas;
   private double minUser;
   private double midUser;
   private double maxUser;

   public double getMinOS() {
      return this.minOS;
   }

   public void setMinOS(double minOS) {
      this.minOS = minOS;
   }

   public double getMidOS() {
      return this.midOS;
   }

   public void setMidOS(double midOS) {
      this.midOS = midOS;
   }

   public double getMaxOS() {
      return this.maxOS;
   }

   public void setMaxOS(double maxOS) {
      this.maxOS = maxOS;
   }

   public double getCostOfReplicas() {
      return this.costOfReplicas;
   }

   public void setCostOfReplicas(double costOfReplicas) {
      this.costOfReplicas = costOfReplicas;
   }

   public double getMinUser() {
      return this.minUser;
   }

   public void setMinUser(double minUser) {
      this.minUser = minUser;
   }

   public double getMidUser() {
      return this.midUser;
   }

   public void setMidUser(double midUser) {
      this.midUser = midUser;
   }

   public double getMaxUser() {
      return this.maxUser;
   }

   public void setMaxUser(double maxUser) {
      this.maxUser = maxUser;
   }

}
