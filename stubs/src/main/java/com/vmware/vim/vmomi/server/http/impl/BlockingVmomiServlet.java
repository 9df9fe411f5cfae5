// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.http.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlMethod;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.common.Request;
import com.vmware.vim.vmomi.server.session.impl.SessionImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * The API endpoint: a call is a request to "<servlet>/<type>/<id>/<method>" whose body is the JSON
 * array of the arguments; the answer is {"result": ...} or, with status 500, {"fault": type,
 * "message": text}. The session travels in the "vmomi_session" cookie.
 */
public class BlockingVmomiServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   private static final String SESSION_COOKIE = "vmomi_session";

   /**
    * Adds to the call's request what the transport knows of it.
    */
   public interface RequestCustomizer {
      void customize(HttpServletRequest servletRequest, Request request);
   }

   /**
    * An argument declared as an interface of the bindings is read as its "Impl" class of the
    * bindings' impl package.
    */
   private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
      @Override
      public <T> TypeAdapter<T> create(Gson g, TypeToken<T> type) {
         Class<? super T> raw = type.getRawType();
         Class<?> impl;
         try {
            impl = raw.isInterface() && raw.getName().contains(".binding.")
                  ? Class.forName(raw.getName().replace(".binding.", ".binding.impl.") + "Impl") : null;
         } catch (ClassNotFoundException e) {
            impl = null;
         }
         if (impl == null) {
            return null;
         }
         TypeAdapter<?> implAdapter = g.getAdapter(impl);
         return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
               if (value == null) {
                  out.nullValue();
               } else {
                  g.toJson(value, value.getClass(), out);
               }
            }

            @Override
            @SuppressWarnings("unchecked")
            public T read(JsonReader in) throws IOException {
               return (T) implAdapter.read(in);
            }
         };
      }
   }).create();
   private transient RequestCustomizer requestCustomizer;

   public void setRequestCustomizer(RequestCustomizer requestCustomizer) {
      this.requestCustomizer = requestCustomizer;
   }

   @Override
   protected void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
         throws ServletException, IOException {
      doGet(servletRequest, servletResponse);
   }

   @Override
   public void doGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
         throws ServletException, IOException {
      AdapterServer adapter = (AdapterServer) getServletContext().getAttribute(AdapterServer.class.getName());
      String path = servletRequest.getPathInfo();
      String[] parts = path == null ? new String[0] : path.substring(1).split("/");
      ManagedObjectReference ref = parts.length == 3 ? new ManagedObjectReference(parts[0], parts[1]) : null;
      VmodlMethod method = ref == null ? null : adapter.getMethod(ref, parts[2]);
      if (method == null) {
         servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      SessionImpl session = null;
      if (servletRequest.getCookies() != null) {
         for (Cookie cookie : servletRequest.getCookies()) {
            if (SESSION_COOKIE.equals(cookie.getName()) && session == null) {
               session = adapter.getSessionManager().getSession(cookie.getValue());
            }
         }
      }
      if (session == null) {
         session = adapter.getSessionManager().createSession();
      }
      Cookie cookie = new Cookie(SESSION_COOKIE, session.getId());
      cookie.setHttpOnly(true);
      servletResponse.addCookie(cookie);

      Request request = new Request();
      if (requestCustomizer != null) {
         requestCustomizer.customize(servletRequest, request);
      }
      JsonObject answer = new JsonObject();
      try {
         JsonElement body = JsonParser.parseReader(servletRequest.getReader());
         JsonArray json = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
         Type[] types = method.getMethod().getGenericParameterTypes();
         Object[] args = new Object[types.length - 1];
         for (int i = 0; i < args.length && i < json.size(); i++) {
            args[i] = gson.fromJson(json.get(i), types[i]);
         }
         answer.add("result", gson.toJsonTree(adapter.invoke(session, request, ref, parts[2], args, null)));
      } catch (Exception e) {
         servletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         answer.addProperty("fault", e.getClass().getSimpleName());
         answer.addProperty("message", e.getMessage());
      }
      servletResponse.setContentType("application/json");
      servletResponse.setCharacterEncoding("UTF-8");
      servletResponse.getWriter().write(answer.toString());
   }
}
