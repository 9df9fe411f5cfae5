// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.mob.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlMethod;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;
import com.vmware.vim.vmomi.server.mob.Authenticator;
import com.vmware.vim.vmomi.server.mob.Response;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionAuthData;
import com.vmware.vim.vmomi.server.session.impl.SessionImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The managed object browser: after a basic-auth login through the adapter's authenticator (the
 * registered object that is one), it lists the managed objects, and for "?moid=<type>:<id>" the
 * methods of that object.
 */
public class BlockingMobServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;

   private static final String SESSION_COOKIE = "vmomi_session";

   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      doGetOrPost(request, response);
   }

   @Override
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      doGetOrPost(request, response);
   }

   protected void doGetOrPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      AdapterServer adapter = (AdapterServer) getServletContext().getAttribute(AdapterServer.class.getName());
      SessionImpl session = null;
      if (request.getCookies() != null) {
         for (Cookie cookie : request.getCookies()) {
            if (SESSION_COOKIE.equals(cookie.getName()) && session == null) {
               session = adapter.getSessionManager().getSession(cookie.getValue());
            }
         }
      }
      if (session == null) {
         session = adapter.getSessionManager().createSession();
      }
      String header = request.getHeader("Authorization");
      if (session.getAuthData() == null && header != null && header.startsWith("Basic ")) {
         String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
         int colon = credentials.indexOf(':');
         final Session loginSession = session;
         for (ManagedObjectReference ref : adapter.getManagedObjectRefs()) {
            if (colon >= 0 && adapter.getManagedObject(ref) instanceof Authenticator) {
               ((Authenticator) adapter.getManagedObject(ref)).authenticate(credentials.substring(0, colon),
                     credentials.substring(colon + 1), new Authenticator.Future() {
                        @Override
                        public void setSessionAuthData(SessionAuthData authData) {
                           loginSession.setAuthData(authData);
                        }

                        @Override
                        public Session getSession() {
                           return loginSession;
                        }
                     });
               break;
            }
         }
      }
      if (session.getAuthData() == null) {
         completeRequest(request, response, new Response(true, session.getId(), null));
         return;
      }
      StringBuilder page = new StringBuilder("<html><body>");
      ManagedObjectBase mo = null;
      for (ManagedObjectReference ref : adapter.getManagedObjectRefs()) {
         if (ref.toString().equals(request.getParameter("moid"))) {
            mo = adapter.getManagedObject(ref);
            page.append("<h1>").append(ref).append("</h1><ul>");
            for (VmodlMethod method : adapter.getMethods(ref)) {
               page.append("<li>").append(method.getWsdlName()).append("</li>");
            }
         }
      }
      if (mo == null) {
         page.append("<h1>Managed objects</h1><ul>");
         for (ManagedObjectReference ref : adapter.getManagedObjectRefs()) {
            page.append("<li><a href=\"?moid=").append(ref).append("\">").append(ref).append("</a></li>");
         }
      }
      completeRequest(request, response, new Response(false, session.getId(), page.append("</ul></body></html>").toString()));
   }

   protected void completeRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                  Response response) throws IOException, ServletException {
      Cookie cookie = new Cookie(SESSION_COOKIE, response.getSessionCookie());
      cookie.setHttpOnly(true);
      servletResponse.addCookie(cookie);
      if (response.isAuthChallenge()) {
         servletResponse.setHeader("WWW-Authenticate", "Basic realm=\"mob\"");
         servletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
         return;
      }
      servletResponse.setContentType("text/html");
      servletResponse.setCharacterEncoding("UTF-8");
      servletResponse.getWriter().write(response.getPage());
   }
}
