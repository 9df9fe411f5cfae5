/*
 * Answers every lookup with the single shared JSON converter or with null. The Content-Type check
 * and the Accept selection both test compatibility against application/json, but only the
 * Content-Type check refuses wildcards.
 */
package com.vmware.vdi.vlsi.rest.converter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.http.MediaType;

/**
 * Knows the media types the REST front reads and writes, and their converters. Only JSON is
 * served.
 */
public class MessageConverterManager {

   private static final MediaType JSON = MediaType.APPLICATION_JSON;
   private static final MessageConverter JSON_CONVERTER = new MessageConverter();

   /**
    * @return the converter for the media type, or null when it is not served
    */
   public static MessageConverter getConverter(MediaType mediaType) {
      return isContentTypeSupported(mediaType) ? JSON_CONVERTER : null;
   }

   /**
    * A concrete JSON type, with or without parameters such as a charset, is served.
    */
   public static boolean isContentTypeSupported(MediaType mediaType) {
      return mediaType != null && !mediaType.isWildcardType() && !mediaType.isWildcardSubtype()
             && JSON.isCompatibleWith(mediaType);
   }

   /**
    * Picks the response type for an Accept list: the served type of the highest quality the
    * client accepts, or null when it accepts none.
    */
   public static MediaType selectPreferContentType(List<MediaType> acceptTypes) {
      // Sorts a copy, so the caller's list keeps its order.
      List<MediaType> sorted = new ArrayList<MediaType>(acceptTypes);
      // List.sort is stable, so types of equal quality keep the client's order.
      sorted.sort(Comparator.comparingDouble(MediaType::getQualityValue).reversed());
      for (MediaType type : sorted) {
         if (type.getQualityValue() > 0 && JSON.isCompatibleWith(type)) {
            return JSON;
         }
      }
      return null;
   }
}
