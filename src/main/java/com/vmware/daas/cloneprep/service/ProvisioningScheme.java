/*
 * The clone scheme chosen in SmartSpec: instant, linked or smart.
 */
package com.vmware.daas.cloneprep.service;

public enum ProvisioningScheme {
   INSTANT,
   LINKED,
   SMART
}
