/*
 * Parses a servlet request's Content-Type and Accept headers into Spring media types, returning
 * null when a header is missing or empty.
 */
package com.vmware.vdi.vlsi.rest.util;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.MediaType;

public class HttpMediaTypeParser {

	public static MediaType getContentType(HttpServletRequest request) {
        String contentType = request.getContentType();

        MediaType result = null;

        // Malformed values make Spring throw InvalidMediaTypeException rather than return null.
        if( contentType != null && !contentType.isEmpty() ) {
            result = MediaType.parseMediaType(contentType);
        }

        return result;
    }

    public static List<MediaType> getAccept( HttpServletRequest request ) {
        List<MediaType> result = null;

        String accept = request.getHeader("Accept");

        // A comma-separated header such as "text/html, application/json" yields two entries.
        if( accept != null && !accept.isEmpty() ) {
            result = MediaType.parseMediaTypes(accept);
        }

        return result;
    }
    
}
