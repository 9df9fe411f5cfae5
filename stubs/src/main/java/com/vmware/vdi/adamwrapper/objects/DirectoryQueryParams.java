// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a directory search for users and groups matches: kinds, locations (domains), and name,
 * description, phone, email and GUID patterns.
 */
public class DirectoryQueryParams {
   public enum MatchType {
      Exact, AtStart, Contains
   }

   private boolean matchUsers;
   private boolean matchGroups;
   private final Set<String> locations = new LinkedHashSet<String>();
   private String nameMatch;
   private MatchType nameMatchType = MatchType.Exact;
   private String descriptionMatch;
   private MatchType descriptionMatchType = MatchType.Exact;
   private String phoneMatch;
   private MatchType phoneMatchType = MatchType.Exact;
   private String emailMatch;
   private MatchType emailMatchType = MatchType.Exact;
   private String guidMatch;
   private MatchType guidMatchType = MatchType.Exact;
   private String upnMatch;
   private MatchType upnMatchType = MatchType.Exact;
   private boolean searchEntireForest;
   private int maxPrincipalsToReturn;

   public DirectoryQueryParams() {
   }

   public DirectoryQueryParams(boolean matchUsers, boolean matchGroups, String nameMatch, MatchType nameMatchType,
                               String descriptionMatch, MatchType descriptionMatchType, String location) {
      this.matchUsers = matchUsers;
      this.matchGroups = matchGroups;
      this.nameMatch = nameMatch;
      this.nameMatchType = nameMatchType;
      this.descriptionMatch = descriptionMatch;
      this.descriptionMatchType = descriptionMatchType;
      setLocation(location);
   }

   /**
    * As above, also matching the user principal name and the email, and (searchEntireForest) all
    * domains rather than the location alone.
    */
   public DirectoryQueryParams(boolean matchUsers, boolean matchGroups, String nameMatch, MatchType nameMatchType,
                               String descriptionMatch, MatchType descriptionMatchType, String location,
                               String upnMatch, MatchType upnMatchType, String emailMatch, MatchType emailMatchType,
                               boolean searchEntireForest) {
      this(matchUsers, matchGroups, nameMatch, nameMatchType, descriptionMatch, descriptionMatchType, location);
      this.upnMatch = upnMatch;
      this.upnMatchType = upnMatchType;
      this.emailMatch = emailMatch;
      this.emailMatchType = emailMatchType;
      this.searchEntireForest = searchEntireForest;
   }

   /** Whether a value meets a pattern (no pattern: always), compared without case. */
   public static boolean matches(String pattern, MatchType type, String value) {
      if (pattern == null || pattern.isEmpty()) {
         return true;
      }
      if (value == null) {
         return false;
      }
      String p = pattern.toLowerCase();
      String v = value.toLowerCase();
      switch (type == null ? MatchType.Exact : type) {
      case AtStart:
         return v.startsWith(p);
      case Contains:
         return v.contains(p);
      default:
         return v.equals(p);
      }
   }

   public boolean matches(SecurityPrincipal p) {
      if (p.isGroup() ? !matchGroups : !matchUsers) {
         return false;
      }
      if (!searchEntireForest && !locations.isEmpty() && !(locations.contains(String.valueOf(p.getDomain()).toLowerCase())
            || locations.contains(String.valueOf(p.getNbDomain()).toLowerCase()))) {
         return false;
      }
      return (matches(nameMatch, nameMatchType, p.getLoginName()) || matches(nameMatch, nameMatchType, p.getCn()))
         && matches(descriptionMatch, descriptionMatchType, p.getDescription())
         && matches(phoneMatch, phoneMatchType, p.getTelephoneNumber())
         && matchesUpnOrEmail(p)
         && matches(guidMatch, guidMatchType, p.getObjectGuid());
   }

   /** The user principal name or the email must match (either one when both are given). */
   private boolean matchesUpnOrEmail(SecurityPrincipal p) {
      boolean upn = matches(upnMatch, upnMatchType, p.getUserPrincipalName());
      boolean email = matches(emailMatch, emailMatchType, p.getEmail());
      if (upnMatch != null && !upnMatch.isEmpty() && emailMatch != null && !emailMatch.isEmpty()) {
         return (upn && p.getUserPrincipalName() != null) || (email && p.getEmail() != null);
      }
      return upn && email;
   }

   public int getMaxPrincipalsToReturn() {
      return maxPrincipalsToReturn;
   }

   public void setMaxPrincipalsToReturn(int maxPrincipalsToReturn) {
      this.maxPrincipalsToReturn = maxPrincipalsToReturn;
   }

   public void setMatchUsers(boolean matchUsers) {
      this.matchUsers = matchUsers;
   }

   public void setMatchGroups(boolean matchGroups) {
      this.matchGroups = matchGroups;
   }

   public void setLocations(Set<String> locations) {
      this.locations.clear();
      for (String l : locations) {
         setLocation(l);
      }
   }

   public void setLocation(String location) {
      if (location != null && !location.isEmpty()) {
         locations.add(location.toLowerCase());
      }
   }

   public void setNameMatch(String nameMatch) {
      this.nameMatch = nameMatch;
   }

   public void setNameMatchType(MatchType nameMatchType) {
      this.nameMatchType = nameMatchType;
   }

   public void setDescriptionMatch(String descriptionMatch) {
      this.descriptionMatch = descriptionMatch;
   }

   public void setDescriptionMatchType(MatchType descriptionMatchType) {
      this.descriptionMatchType = descriptionMatchType;
   }

   public void setPhoneMatch(String phoneMatch) {
      this.phoneMatch = phoneMatch;
   }

   public void setPhoneMatchType(MatchType phoneMatchType) {
      this.phoneMatchType = phoneMatchType;
   }

   public void setEmailMatch(String emailMatch) {
      this.emailMatch = emailMatch;
   }

   public void setEmailMatchType(MatchType emailMatchType) {
      this.emailMatchType = emailMatchType;
   }

   public void setGuidMatch(String guidMatch) {
      this.guidMatch = guidMatch;
   }

   public void setGuidMatchType(MatchType guidMatchType) {
      this.guidMatchType = guidMatchType;
   }
}
