// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

/** A datastore or a folder of one, with the folders and files in it. */
public interface IDatastoreFolderContainer {

   IDatastoreFolderContainer[] getChildFolders();

   String getFolderName();

   String getFullPath();
}
