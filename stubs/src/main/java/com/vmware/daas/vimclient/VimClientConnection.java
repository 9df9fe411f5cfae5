// Stand-in for the VC client library's session (no registry serves it): written from its callers.
package com.vmware.daas.vimclient;

import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.InMemoryVimPort;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.UserSession;

/**
 * One logged-in session on a VC server: the port to call and the server's manager objects.
 * The server is the in-memory stand-in of the configured service url.
 */
public class VimClientConnection {

   private final VimClientConfig config;
   private InMemoryVimPort port;
   private UserSession session;

   public VimClientConnection(VimClientConfig config) {
      this.config = config;
   }

   public void connect() throws Exception {
      InMemoryVimPort server = InMemoryVimPort.forServer(config.getServiceUrl());
      session = server.login(config.getUsername(), config.getEncryptedPassword());
      port = server;
   }

   public boolean isConnected() {
      return port != null;
   }

   public void disconnect() {
      if (port != null) {
         port.logout(session);
      }
      port = null;
   }

   public InternalVimPortType getService() {
      return port;
   }

   public UserSession getSession() {
      return session;
   }

   public AboutInfo getAbout() {
      return port.getAbout();
   }

   public String getVcApiVersion() {
      return port.getAbout().getApiVersion();
   }

   public ManagedObjectReference getRoot() {
      return port.manager("Folder", "group-d1");
   }

   public ManagedObjectReference getPropCol() {
      return port.manager("PropertyCollector", "propertyCollector");
   }

   public ManagedObjectReference getViewManager() {
      return port.manager("ViewManager", "ViewManager");
   }

   public ManagedObjectReference getFileManager() {
      return port.manager("FileManager", "FileManager");
   }

   public ManagedObjectReference getCustManager() {
      return port.manager("CustomizationSpecManager", "CustomizationSpecManager");
   }

   public ManagedObjectReference getAuthorizationManager() {
      return port.manager("AuthorizationManager", "AuthorizationManager");
   }

   public ManagedObjectReference getNfcService() {
      return port.manager("NfcService", "nfcService");
   }

   public ManagedObjectReference getSearchIndex() {
      return port.manager("SearchIndex", "SearchIndex");
   }

   public ManagedObjectReference getSessionMgr() {
      return port.manager("SessionManager", "SessionManager");
   }

   public ManagedObjectReference getAlarmManager() {
      return port.manager("AlarmManager", "AlarmManager");
   }

   public ManagedObjectReference getCbrcManager() {
      return port.manager("CbrcManager", "CbrcManager");
   }

   public ManagedObjectReference getCryptoManager() {
      return port.manager("CryptoManagerKmip", "CryptoManager");
   }

   public ManagedObjectReference getCustomFieldsManager() {
      return port.manager("CustomFieldsManager", "CustomFieldsManager");
   }

   public ManagedObjectReference getEventManager() {
      return port.manager("EventManager", "EventManager");
   }

   public ManagedObjectReference getGuestOperationsManger() {
      return port.manager("GuestOperationsManager", "guestOperationsManager");
   }
}
