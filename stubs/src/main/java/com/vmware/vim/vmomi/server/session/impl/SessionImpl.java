// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.session.impl;

import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.SessionObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of a session manager. Closing it leaves the manager and tells its login and its
 * objects.
 */
public class SessionImpl implements Session {
   private final SessionManagerImpl sessionManager;
   private final String id;
   private final Map<String, SessionObject> objects = new ConcurrentHashMap<>();
   private volatile SessionAuthData authData;
   private volatile boolean closed;
   volatile long lastUsedMs = System.currentTimeMillis();

   public SessionImpl(SessionManagerImpl sessionManager, String id) {
      this.sessionManager = sessionManager;
      this.id = id;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public SessionAuthData getAuthData() {
      return authData;
   }

   @Override
   public void setAuthData(SessionAuthData authData) {
      this.authData = authData;
   }

   @Override
   public SessionObject getSessionObject(String key) {
      return objects.get(key);
   }

   @Override
   public void putSessionObject(String key, SessionObject value) {
      objects.put(key, value);
   }

   @Override
   public void closeSession() {
      synchronized (this) {
         if (closed) {
            return;
         }
         closed = true;
      }
      sessionManager.remove(this);
      List<SessionObject> closing = new ArrayList<>(objects.values());
      objects.clear();
      if (authData != null) {
         closing.add(authData);
      }
      for (SessionObject o : closing) {
         o.sessionClosed();
      }
   }
}
