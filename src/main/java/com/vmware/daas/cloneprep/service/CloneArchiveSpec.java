/*
 * Public fields naming the archive datastore and the user.
 */
package com.vmware.daas.cloneprep.service;

/**
 * Where a resynced clone's old disks are archived: a datastore and the user's folder on it.
 */
public class CloneArchiveSpec {
   public String archiveDS;
   public String userName;
}
