// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.VmodlMethod;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.impl.InvocationStep;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.impl.SessionManagerImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the managed objects by reference and runs calls on them: each call is checked by the
 * validators, then run by the invocation step, and its future's value or fault is returned.
 * Servlets find the adapter in their servlet context under this class's name.
 */
public class AdapterServer {
   private final Map<ManagedObjectReference, ManagedObjectBase> objects = new ConcurrentHashMap<>();
   private final Map<ManagedObjectReference, Map<String, VmodlMethod>> methods = new ConcurrentHashMap<>();
   private final List<ActivationValidator> validators = new CopyOnWriteArrayList<>();
   private final SessionManagerImpl sessionManager;
   private final InvocationStep invocationStep;

   public AdapterServer() {
      this(new SessionManagerImpl(), new InvocationStep());
   }

   public AdapterServer(SessionManagerImpl sessionManager, InvocationStep invocationStep) {
      this.sessionManager = sessionManager;
      this.invocationStep = invocationStep;
   }

   /**
    * The type of a managed object is the first managed interface it implements; its methods are
    * those of all its managed interfaces.
    */
   ManagedObjectReference register(ManagedObjectBase mo, String moId) {
      Class<?> type = null;
      Map<String, VmodlMethod> byName = new ConcurrentHashMap<>();
      List<Class<?>> managedTypes = new ArrayList<>();
      for (Class<?> c = mo.getClass(); c != null; c = c.getSuperclass()) {
         for (Class<?> i : c.getInterfaces()) {
            boolean isManaged = ManagedObject.class.isAssignableFrom(i) && i != ManagedObject.class;
            if (isManaged && type == null) {
               type = i;
            }
            if (isManaged || i.isAnnotationPresent(managed.class)) {
               managedTypes.add(i);
            }
         }
      }
      if (type == null) {
         type = managedTypes.isEmpty() ? mo.getClass() : managedTypes.get(0);
      }
      wsdlName name = type.getAnnotation(wsdlName.class);
      String typeName = name != null ? name.value() : type.getSimpleName();
      for (Class<?> i : managedTypes) {
         for (Method m : i.getMethods()) {
            if (m.getDeclaringClass() != ManagedObject.class && !Modifier.isStatic(m.getModifiers())) {
               VmodlMethod method = new VmodlMethod(m, typeName);
               byName.put(method.getWsdlName(), method);
               byName.putIfAbsent(m.getName(), method);
            }
         }
      }
      ManagedObjectReference ref = new ManagedObjectReference(typeName, moId);
      objects.put(ref, mo);
      methods.put(ref, byName);
      return ref;
   }

   public ManagedObjectBase getManagedObject(ManagedObjectReference ref) {
      return objects.get(ref);
   }

   public List<ManagedObjectReference> getManagedObjectRefs() {
      return new ArrayList<>(objects.keySet());
   }

   /**
    * The method of a registered object, by WSDL name or Java name; null when there is none.
    */
   public VmodlMethod getMethod(ManagedObjectReference ref, String name) {
      Map<String, VmodlMethod> byName = methods.get(ref);
      return byName == null ? null : byName.get(name);
   }

   public List<VmodlMethod> getMethods(ManagedObjectReference ref) {
      List<VmodlMethod> result = new ArrayList<>();
      methods.getOrDefault(ref, Map.of()).forEach((name, m) -> {
         if (name.equals(m.getWsdlName())) {
            result.add(m);
         }
      });
      return result;
   }

   public SessionManagerImpl getSessionManager() {
      return sessionManager;
   }

   public void addValidator(ActivationValidator validator) {
      validators.add(validator);
   }

   /**
    * Runs one call and returns what the method set on its future, or throws the fault it set,
    * threw, or a validator gave. The arguments are those of the method but its trailing future. A
    * call that names no version class runs in the newest version.
    */
   public Object invoke(Session session, Request request, ManagedObjectReference ref, String methodName,
                        Object[] args, Class<?> versionClass) throws Exception {
      ManagedObjectBase target = objects.get(ref);
      VmodlMethod method = getMethod(ref, methodName);
      if (target == null || method == null) {
         throw new IllegalArgumentException("No method " + methodName + " on managed object " + ref);
      }
      Activation activation = new Activation(target, method, args, session, request,
            new VmodlVersion(versionClass != null ? versionClass : VmodlVersion.class));
      for (ActivationValidator validator : validators) {
         MethodFault[] fault = new MethodFault[1];
         validator.validate(activation, new ActivationValidator.Future() {
            @Override
            public void setValid() {
            }

            @Override
            public void setFault(MethodFault f) {
               fault[0] = f;
            }
         });
         if (fault[0] != null) {
            throw fault[0];
         }
      }
      invocationStep.invoke(activation);
      return activation.getResult();
   }
}
