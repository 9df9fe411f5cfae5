// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskmanager;

import com.vmware.vdi.common.taskframework.Progress;
import com.vmware.vdi.common.taskframework.Result;
import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.TaskController;
import com.vmware.vdi.common.taskframework.TaskCreationException;
import com.vmware.vdi.common.taskframework.TaskImpl;
import com.vmware.vdi.common.taskframework.TaskImplException;
import com.vmware.vdi.common.taskframework.TaskImplFactory;
import com.vmware.vdi.common.taskframework.TaskListener;
import com.vmware.vdi.common.taskframework.TaskManager;
import com.vmware.vdi.common.taskframework.TaskNotFoundException;
import com.vmware.vdi.common.taskframework.TaskSpecifier;
import com.vmware.vdi.common.taskframework.TaskValueNotSetException;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a thread pool. A finished task is kept for its specifier's timeout, then dropped.
 */
public class TaskControllerImpl implements TaskController {
   private static final Logger log = Logger.getLogger(TaskControllerImpl.class);
   private static final TaskControllerImpl INSTANCE = new TaskControllerImpl();

   private final Map<String, TaskImplFactory> factories = new ConcurrentHashMap<>();
   private final Map<String, Record> tasks = new ConcurrentHashMap<>();
   private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
      Thread t = new Thread(r, "task-executor");
      t.setDaemon(true);
      return t;
   });

   public static TaskController getInstance() {
      return INSTANCE;
   }

   @Override
   public void registerTaskImplFactory(String factoryName, TaskImplFactory factory) throws TaskImplException {
      if (factories.putIfAbsent(factoryName, factory) != null) {
         throw new TaskImplException("Task factory already registered: " + factoryName);
      }
   }

   @Override
   public Task create(String factoryName, TaskSpecifier specifier, Map<String, String> initialParams)
         throws TaskCreationException {
      TaskImplFactory factory = factories.get(factoryName);
      if (factory == null) {
         throw new TaskCreationException("No task factory registered: " + factoryName);
      }
      String id = UUID.randomUUID().toString();
      TaskImpl impl = factory.createTaskImpl(factoryName, id);
      Record record = new Record(id, impl, specifier, impl.initialize(initialParams));
      impl.setTaskManager(record);
      tasks.put(id, record);
      return record;
   }

   @Override
   public Task lookup(String taskId) throws TaskNotFoundException {
      Record record = tasks.get(taskId);
      if (record == null) {
         throw new TaskNotFoundException("Task not found: " + taskId);
      }
      return record;
   }

   @Override
   public Collection<Task> getTasks() {
      return new ArrayList<>(tasks.values());
   }

   private class Record implements Task, TaskManager {
      private final String id;
      private final TaskImpl impl;
      private final TaskSpecifier specifier;
      private final Map<String, String> vars = new ConcurrentHashMap<>();
      private final List<TaskListener> listeners = new CopyOnWriteArrayList<>();
      private volatile State state = State.OFF_EXECUTOR;
      private volatile Progress progress = new Progress();
      private volatile Result result;

      Record(String id, TaskImpl impl, TaskSpecifier specifier, Map<String, String> params) {
         this.id = id;
         this.impl = impl;
         this.specifier = specifier;
         if (params != null) {
            vars.putAll(params);
         }
      }

      @Override
      public String getId() {
         return id;
      }

      @Override
      public State getState() {
         return state;
      }

      @Override
      public Progress getProgress() {
         return progress;
      }

      /** A task that has not finished has no result yet. */
      @Override
      public Result getResult() throws TaskValueNotSetException {
         if (result == null) {
            throw new TaskValueNotSetException("Task " + id + " has no result yet");
         }
         return result;
      }

      @Override
      public String getPublicVar(String name) {
         return vars.get(name);
      }

      @Override
      public void addPublicVars(Map<String, String> publicVars) {
         vars.putAll(publicVars);
      }

      @Override
      public void addListener(TaskListener listener) {
         listeners.add(listener);
      }

      @Override
      public void removeListener(TaskListener listener) {
         listeners.remove(listener);
      }

      @Override
      public void submit(String schedule) {
         executor.submit(this::execute);
      }

      @Override
      public void cancel() {
         impl.cancel();
         if (!State.isTerminalState(state)) {
            changeState(State.CANCELLED);
         }
      }

      @Override
      public void setProgress(Progress newProgress) {
         progress = newProgress;
      }

      @Override
      public void setResult(Result newResult) {
         result = newResult;
      }

      private void execute() {
         if (state == State.CANCELLED) {
            return;
         }
         changeState(State.ON_EXECUTOR);
         State end = State.FINISHED;
         try {
            impl.run();
         } catch (RuntimeException e) {
            log.error("Task {} failed", id, e);
            end = State.FAILED;
         }
         if (state != State.CANCELLED) {
            changeState(end);
         }
         executor.schedule(() -> tasks.remove(id), specifier.getTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
      }

      private void changeState(State newState) {
         state = newState;
         for (TaskListener listener : listeners) {
            listener.taskStateChanged(this, newState);
         }
      }
   }
}
