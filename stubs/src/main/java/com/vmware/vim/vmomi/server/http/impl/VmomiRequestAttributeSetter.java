// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.common.Request;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

/**
 * Puts every attribute of the servlet request on the call's request, under the same name.
 */
public class VmomiRequestAttributeSetter implements BlockingVmomiServlet.RequestCustomizer {
   @Override
   public void customize(HttpServletRequest servletRequest, Request request) {
      for (String name : Collections.list(servletRequest.getAttributeNames())) {
         request.setRequestObject(name, servletRequest.getAttribute(name));
      }
   }
}
