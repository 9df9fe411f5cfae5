/*
 * Implements a request whose parameters are read from a JSON body. When the URL carries a query
 * entity type or an entity id, that value replaces the body. The superclass constructor runs the
 * URL and body hooks before the converter field is assigned, so only getParameters relies on the
 * converter.
 */
package com.vmware.vdi.vlsi.rest.service.impl;

import com.google.gson.Gson;
import com.vmware.vdi.vlsi.rest.converter.MessageConverter;
import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

/**
 * JsonHttpServiceRequest parse parameter from request body with Json message converter.
 *
 */
public class JsonHttpServiceRequest extends HttpServiceRequest {

    /**
     * Still null while urlParametersToBody and postParse run from the superclass constructor.
     */
    MessageConverter converter;

    public JsonHttpServiceRequest(HttpServletRequest httpServletRequest,
                                  MessageConverter converter) {
        super(httpServletRequest);
        this.converter = converter;
    }

    /**
     * Get parameters from respective converter.
     *
     * @param paramTypes : Parameter types required to deserialize the parameters.
     * @return parameters
     */
    @Override
    public List<Object> getParameters(List<ParameterWrapper> paramTypes) {
        List<Object> params = converter.fromString(this.body, paramTypes, this.serviceName,
                                                   this.methodName);
        return params;
    }

    @Override
    protected void urlParametersToBody() {

        if (this.urlParameters != null) {
            // The query entity type takes precedence when an entity id is also present. Once the
            // body is non-empty, parseHttpBody skips reading the request stream.
            if (urlParameters.containsKey("queryEntityType")) {
                this.body = "{'queryEntityType':'" + urlParameters.get("queryEntityType") + "'}";
            }
            else if (this.urlParameters.containsKey("entityId")) {

                String id = this.urlParameters.get("entityId");
                // Serializes the id as a JSON string literal, so abc becomes "abc" with its
                // quotes.
                this.body = new Gson().toJson(id);
            }
        }
    }

    @Override
    protected void postParse(HttpServletRequest httpServletRequest) {

      if(this.body == null || this.body.isEmpty()) {
         // An absent or empty body becomes the JSON literal null.
         this.body = "null";
      }
   }
}
