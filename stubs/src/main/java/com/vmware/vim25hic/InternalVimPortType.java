// Stand-in for the VC server's vim API port (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The calls the clone-prep service makes on a VC server. The first argument is always the managed
 * object the call is made on; calls named "...Task" start a task and return its reference.
 */
public interface InternalVimPortType {

   // Service instance, property collector, search index
   XMLGregorianCalendar currentTime(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg;

   List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet)
         throws RuntimeFaultFaultMsg;

   // Property filters whose changes the update tracker follows
   ManagedObjectReference createFilter(ManagedObjectReference propertyCollector, PropertyFilterSpec spec,
         boolean partialUpdates) throws RuntimeFaultFaultMsg;

   void destroyPropertyFilter(ManagedObjectReference filter) throws RuntimeFaultFaultMsg;

   UpdateSet checkForUpdates(ManagedObjectReference propertyCollector, String version) throws RuntimeFaultFaultMsg;

   UpdateSet waitForUpdatesEx(ManagedObjectReference propertyCollector, String version, WaitOptions options)
         throws RuntimeFaultFaultMsg;

   void cancelWaitForUpdates(ManagedObjectReference propertyCollector) throws RuntimeFaultFaultMsg;

   // List views: a "view" property holding the objects a filter follows
   ManagedObjectReference createListView(ManagedObjectReference viewManager, List<ManagedObjectReference> obj)
         throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> modifyListView(ManagedObjectReference listView, List<ManagedObjectReference> add,
         List<ManagedObjectReference> remove) throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> resetListView(ManagedObjectReference listView, List<ManagedObjectReference> obj)
         throws RuntimeFaultFaultMsg;

   void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg;

   ManagedObjectReference findByInventoryPath(ManagedObjectReference searchIndex, String inventoryPath)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference findByUuid(ManagedObjectReference searchIndex, ManagedObjectReference datacenter,
         String uuid, boolean vmSearch, Boolean instanceUuid) throws RuntimeFaultFaultMsg;

   ManagedObjectReference findChild(ManagedObjectReference searchIndex, ManagedObjectReference entity, String name)
         throws RuntimeFaultFaultMsg;

   // Folders and inventory
   ManagedObjectReference createFolder(ManagedObjectReference parent, String name)
         throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg;

   ManagedObjectReference moveIntoFolderTask(ManagedObjectReference folder, List<ManagedObjectReference> list)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference registerVMTask(ManagedObjectReference folder, String path, String name, boolean asTemplate,
         ManagedObjectReference pool, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

   ManagedObjectReference destroyTask(ManagedObjectReference entity) throws RuntimeFaultFaultMsg;

   void reload(ManagedObjectReference entity) throws RuntimeFaultFaultMsg;

   // Virtual machines
   ManagedObjectReference cloneVMTask(ManagedObjectReference vm, ManagedObjectReference folder, String name,
         VirtualMachineCloneSpec spec) throws RuntimeFaultFaultMsg;

   ManagedObjectReference instantCloneTask(ManagedObjectReference vm, VirtualMachineInstantCloneSpec spec)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference createForkChildTask(ManagedObjectReference vm, String name,
         VirtualMachineCreateChildSpec spec) throws RuntimeFaultFaultMsg;

   ManagedObjectReference relocateVMTask(ManagedObjectReference vm, VirtualMachineRelocateSpec spec,
         VirtualMachineMovePriority priority) throws RuntimeFaultFaultMsg;

   ManagedObjectReference reconfigVMTask(ManagedObjectReference vm, VirtualMachineConfigSpec spec)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference customizeVMTask(ManagedObjectReference vm, CustomizationSpec spec)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference upgradeVMTask(ManagedObjectReference vm, String version) throws RuntimeFaultFaultMsg;

   ManagedObjectReference promoteDisksTask(ManagedObjectReference vm, boolean unlink, List<VirtualDisk> disks)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference powerOnVMTask(ManagedObjectReference vm, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference powerOffVMTask(ManagedObjectReference vm) throws RuntimeFaultFaultMsg;

   void shutdownGuest(ManagedObjectReference vm) throws RuntimeFaultFaultMsg;

   void rebootGuest(ManagedObjectReference vm) throws RuntimeFaultFaultMsg;

   ManagedObjectReference createSnapshotTask(ManagedObjectReference vm, String name, String description,
         boolean memory, boolean quiesce) throws RuntimeFaultFaultMsg;

   ManagedObjectReference revertToSnapshotTask(ManagedObjectReference snapshot, ManagedObjectReference host,
         Boolean suppressPowerOn) throws RuntimeFaultFaultMsg;

   ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference vm, ManagedObjectReference host,
         Boolean suppressPowerOn) throws RuntimeFaultFaultMsg;

   ManagedObjectReference removeAllSnapshotsTask(ManagedObjectReference vm, Boolean consolidate)
         throws RuntimeFaultFaultMsg;

   VirtualMachineConfigOption queryConfigOption(ManagedObjectReference environmentBrowser, String key,
         ManagedObjectReference host) throws RuntimeFaultFaultMsg;

   // Clusters, datastores, switches
   ManagedObjectReference reconfigureComputeResourceTask(ManagedObjectReference cluster, ClusterConfigSpecEx spec,
         boolean modify) throws RuntimeFaultFaultMsg;

   void refreshDatastore(ManagedObjectReference datastore) throws RuntimeFaultFaultMsg;

   ManagedObjectReference searchDatastoreTask(ManagedObjectReference browser, String datastorePath,
         HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg;

   List<String> fetchDVPortKeys(ManagedObjectReference dvs, DistributedVirtualSwitchPortCriteria criteria)
         throws RuntimeFaultFaultMsg;

   // File manager
   void makeDirectory(ManagedObjectReference fileManager, String name, ManagedObjectReference datacenter,
         Boolean createParentDirectories) throws RuntimeFaultFaultMsg;

   ManagedObjectReference copyTask(ManagedObjectReference fileManager, ManagedObjectReference sourceDatacenter,
         String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, Boolean force,
         String fileType) throws RuntimeFaultFaultMsg;

   ManagedObjectReference moveTask(ManagedObjectReference fileManager, ManagedObjectReference sourceDatacenter,
         String sourceName, ManagedObjectReference destinationDatacenter, String destinationName, Boolean force,
         String fileType) throws RuntimeFaultFaultMsg;

   // Authorization, alarms, custom fields, events, customization specs
   List<EntityDisabledMethodInfo> enableMethods(ManagedObjectReference authorizationManager,
         List<ManagedObjectReference> entity, List<String> method, String sourceId) throws RuntimeFaultFaultMsg;

   void disableMethods(ManagedObjectReference authorizationManager, List<ManagedObjectReference> entity,
         List<DisabledMethodRequest> method, String sourceId, Boolean scope) throws RuntimeFaultFaultMsg;

   List<ManagedObjectReference> getAlarm(ManagedObjectReference alarmManager, ManagedObjectReference entity)
         throws RuntimeFaultFaultMsg;

   void disableAlarm(ManagedObjectReference alarmManager, ManagedObjectReference alarm,
         ManagedObjectReference entity) throws RuntimeFaultFaultMsg;

   CustomFieldDef addCustomFieldDef(ManagedObjectReference customFieldsManager, String name, String moType,
         Object fieldDefPolicy, Object fieldPolicy)
         throws DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg, RuntimeFaultFaultMsg;

   void setField(ManagedObjectReference customFieldsManager, ManagedObjectReference entity, int key, String value)
         throws RuntimeFaultFaultMsg;

   List<Event> queryEvents(ManagedObjectReference eventManager, EventFilterSpec filter) throws RuntimeFaultFaultMsg;

   CustomizationSpecItem getCustomizationSpec(ManagedObjectReference customizationSpecManager, String name)
         throws RuntimeFaultFaultMsg;

   // Content based read cache and key management
   ManagedObjectReference configureDigestTask(ManagedObjectReference cbrcManager, List<CbrcDeviceSpec> deviceSpec,
         boolean enable, boolean cbrcEnabled, boolean digestEnabled) throws RuntimeFaultFaultMsg;

   ManagedObjectReference recomputeDigestTask(ManagedObjectReference cbrcManager, List<CbrcDeviceSpec> deviceSpec,
         boolean full) throws RuntimeFaultFaultMsg;

   List<CbrcDigestInfoResult> queryDigestInfo(ManagedObjectReference cbrcManager, List<CbrcDeviceSpec> deviceSpec)
         throws RuntimeFaultFaultMsg;

   List<KmipClusterInfo> listKmipServers(ManagedObjectReference cryptoManager, Integer limit)
         throws RuntimeFaultFaultMsg;

   ManagedObjectReference retrieveKmipServersStatusTask(ManagedObjectReference cryptoManager,
         List<KmipClusterInfo> clusters) throws RuntimeFaultFaultMsg;

   // Guest operations
   long startProgramInGuest(ManagedObjectReference processManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, GuestProgramSpec spec) throws RuntimeFaultFaultMsg;

   List<GuestProcessInfo> listProcessesInGuest(ManagedObjectReference processManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, List<Long> pids) throws RuntimeFaultFaultMsg;

   void terminateProcessInGuest(ManagedObjectReference processManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, long pid) throws RuntimeFaultFaultMsg;

   String initiateFileTransferToGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String guestFilePath, GuestFileAttributes fileAttributes, long fileSize,
         boolean overwrite) throws RuntimeFaultFaultMsg;

   GuestListFileInfo listFilesInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String filePath, Integer index, Integer maxResults, String matchPattern)
         throws RuntimeFaultFaultMsg;

   void makeDirectoryInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String directoryPath, boolean createParentDirectories)
         throws RuntimeFaultFaultMsg;

   void deleteFileInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String filePath) throws RuntimeFaultFaultMsg;

   void deleteDirectoryInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String directoryPath, boolean recursive) throws RuntimeFaultFaultMsg;
}
