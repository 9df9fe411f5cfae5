package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.cname.vdi.users.ADUserOrGroupCName;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.users.ADUserOrGroupUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Services queries for ADUserOrGroups.
 *
 * At a high level, the way ADUserOrGroupQuery works is by immediately
 * fetching the entire result set for the query and storing it locally.
 * Subsequent getNext calls will halt when there is no next result.
 *
 */
public class ADUserOrGroupQuery implements Query
{
   private static final Logger log = Logger.getLogger(ADUserOrGroupQuery.class);
   private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   private static final ADUserOrGroupCName.ADUserOrGroupSummaryViewCName AD_USER_SV_NAME =
         new ADUserOrGroupCName.ADUserOrGroupSummaryViewCName();
   private static final ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil LOCAL_SUMMARY_VIEW_UTIL =
         new ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil();
   
   /**
    * Upper bound on queryDef.limit. The constructor rejects larger limits, and the limit is also
    * passed to the directory query as the cap on returned principals.
    */
   public static final int AD_USER_OR_GROUP_QUERY_MAXIMUM_RESULT = 2000;

   // This object encapsulates the original query definition passed in
   private Definition queryDef;
   
   // Id built from the WSDL name of the ADUserOrGroupSummaryView type.
   private final QueryIdX queryId;

   // The ADUserOrGroupSummaryView query result set
   private List<ADUserOrGroup.ADUserOrGroupSummaryView> resultSet;
      
   // This houses the current offset. Initially 0, requests for the next
   // page start from this offset and increment it by the returned page size.
   private int currentOffset;

   // This is the absolute maximum index offset in the resultSet. For an
   // unlimited query, this is simply the size of the resultSet. For a limited
   // query, it is the smaller of that size and queryDef.limit.
   private int limitOffset;
   
   // Domains listed from AD
   private final List<ADDomain.ADDomainInfo> domains;

   public ADUserOrGroupQuery(Definition def)
   {
      // Must run before generateResultSet, because getDomain resolves domain filters against this
      // list. It runs on every construction, even when the definition is rejected just below.
      domains = ADUtil.listDomainsFromAD();
      
      // Only limits above the maximum are rejected. A limit of 0 or less is accepted and treated
      // as no limit when limitOffset is computed.
      if (def.limit > AD_USER_OR_GROUP_QUERY_MAXIMUM_RESULT)
      {
         throw FaultUtil.createInvalidQuery(
               "ADUserOrGroupQuery has a maximum limit of %d", AD_USER_OR_GROUP_QUERY_MAXIMUM_RESULT);
      }

      // We don't support a starting offset.
      if (def.startingOffset > 0)
      {
         throw FaultUtil.createInvalidQuery(
               "ADUserOrGroupQuery does not support a starting offset");
      }

      // Must be assigned before generateResultSet, which reads filter, limit, sortBy,
      // sortDescending and ctx from it.
      queryDef = def;

      queryId = new QueryIdX(
            TYPE_MAP.getVmodlType(ADUserOrGroup.ADUserOrGroupSummaryView.class).getWsdlName());

      // Fetches and sorts the whole result set now; getNext only pages through this list.
      generateResultSet();

      // As an obvious assertion, the starting offset will be 0 as result set contains
      // entire set of data.
      currentOffset = 0;


      // limitOffset is set to result set size.
      limitOffset = resultSet.size();

      if (log.isDebugEnabled())
      {
         log.debug("ADUserOrGroupSummaryView query result set created, size: "
               + resultSet.size() + ", starting offset: " + def.startingOffset
               + ", limit: " + def.limit + ", maxPageSize: " + def.maxPageSize
               + ", sortBy: " + def.sortBy + ", sortDescending: " + def.sortDescending);
      }

      // When query definition provides a valid limit, re-adjust the limit offset.
      if (def.limit > 0)
      {
         // For example, 150 results with limit 100 gives limitOffset 100, while limit 0 keeps it
         // at 150.
         limitOffset = Math.min(limitOffset, def.limit);
      }
   }

   /**
    * Returns the queryId for this query that was assigned in the constructor.
    */
   @Override
   public QueryIdX getQueryId()
   {
      return queryId;
   }

   /**
    * Uses the next unevaluated entry in the query's pre-generated
    * result set. In the case of a limited query, or some other scenario
    * where there are no more results to return, the empty result set
    * is returned. In all other cases, a single page is returned using
    * the following defInfo attributes: maxPageSize.
    */
   @Override
   public Results getNext()
   {
      // Set before the early return, so an empty page still reports the offset where paging
      // stopped.
      Results qr = new Results();
      qr.startingOffset = currentOffset;

      // the number of entries for this page
      int resultSize = Math.min(queryDef.maxPageSize, limitOffset - currentOffset);
      // For example, maxPageSize 50, limitOffset 120 and currentOffset 100 gives a page of 20. A
      // maxPageSize of 0 or less always yields an empty page, and results and remainingCount are
      // then left unset here.
      if (resultSize <= 0)
      {
         // empty result set is returned in case of limited query or not more data
         return qr;
      }

      qr.results = new ArrayList<>(resultSize);
      
      for (int i = 0; i < resultSize; i++)
      {
         // Advances the cursor item by item, so the next call resumes right after this page.
         qr.results.add(resultSet.get(currentOffset++));
      }

      // Counts only up to limitOffset, so results cut off by the limit are never reported as
      // remaining.
      qr.remainingCount = limitOffset - currentOffset;

      return qr;
   }

   /**
    * Releases the result set explicitly.
    */
   @Override
   public void close()
   {
      // Only the list is dropped. getNext must not be called again while items remain, but
      // getRemainingCount still works because it reads only the offsets.
      resultSet = null;
   }

   public int getRemainingCount()
   {
      return Math.max(0, limitOffset - currentOffset);
   }

   /**
    * Given a member name and an object of an ADUserOrGroupSummaryView, this function
    * returns the value of the view at that member.
    */
   public static Object getADUserOrGroupSummaryViewMember(ADUserOrGroup.ADUserOrGroupSummaryView view, String memberName)
   {
      // The id is read from the view itself; every other member is read from its base. Phone can
      // be filtered on but is not listed here, so sorting by phone fails.
      ADUserOrGroup.ADUserOrGroupBase base = view.getBase();
      
      if (AD_USER_SV_NAME.id.cname().equals(memberName))
      {
         return view.getId();
      }
      else if (AD_USER_SV_NAME.base.group.cname().equals(memberName))
      {
         return base.isGroup();
      }
      else if (AD_USER_SV_NAME.base.domain.cname().equals(memberName))
      {
         return base.getDomain();
      }
      else if (AD_USER_SV_NAME.base.name.cname().equals(memberName))
      {
         return base.getName();
      }
      else if (AD_USER_SV_NAME.base.firstName.cname().equals(memberName))
      {
         return base.getFirstName();
      }
      else if (AD_USER_SV_NAME.base.lastName.cname().equals(memberName))
      {
         return base.getLastName();
      }
      else if (AD_USER_SV_NAME.base.loginName.cname().equals(memberName))
      {
         return base.getLoginName();
      }
      else if (AD_USER_SV_NAME.base.displayName.cname().equals(memberName))
      {
         return base.getDisplayName();
      }
      else if (AD_USER_SV_NAME.base.longDisplayName.cname().equals(memberName))
      {
         return base.getLongDisplayName();
      }
      else if (AD_USER_SV_NAME.base.description.cname().equals(memberName))
      {
         return base.getDescription();
      }
      else if (AD_USER_SV_NAME.base.email.cname().equals(memberName))
      {
         return base.getEmail();
      }
      else if (AD_USER_SV_NAME.base.inFolder.cname().equals(memberName))
      {
         return base.getInFolder();
      }
      // check for guid flags
      else if (AD_USER_SV_NAME.base.guid.cname().equals(memberName))
      {
         return base.getGuid();
      }
      else if (AD_USER_SV_NAME.base.formattedGuid.cname().equals(memberName))
      {
         return base.getFormattedGuid();
      }  

      // The sorter converts this fault into an InvalidQuery that names the sortBy member.
      throw FaultUtil.createInvalidArgument(memberName, "Invalid member in ADUserOrGroupSummaryView", new Object[0]);
   }
   
   /**
    * Comparator class that sorts two ADUserOrGroupSummaryViews by the value that
    * they contain at the member specified by sortBy.
    */
   private class ADUserOrGroupSummaryViewSorter implements Comparator<ADUserOrGroup.ADUserOrGroupSummaryView>
   {
      /** The parameters to ADUserOrGroupSummaryViewSorter. */
      private String      sortBy;
      private boolean sortDescending;

      private ADUserOrGroupSummaryViewSorter(
            final String pSortBy,
            final boolean pSortDescending)
      {
         this.sortBy = pSortBy;
         this.sortDescending = pSortDescending;
      }

      /**
       * Null members always sort first, in both directions. Ascending, [b, null, a] becomes null,
       * a, b; descending, it becomes null, b, a. Java's sort never compares a list of 0 or 1
       * elements, so an invalid sortBy only faults when there are at least two results.
       */
      @SuppressWarnings({ "rawtypes", "unchecked" })
      @Override
      public int compare(ADUserOrGroup.ADUserOrGroupSummaryView view0,
            ADUserOrGroup.ADUserOrGroupSummaryView view1)
      {
         try
         {
            Comparable member0 = (Comparable)getADUserOrGroupSummaryViewMember(view0, sortBy);
            Comparable member1 = (Comparable)getADUserOrGroupSummaryViewMember(view1, sortBy);
            
            if (member0 == null && member1 == null)
            {
               return 0;
            }

            if (sortDescending)
            {
               if (member1 == null)
               {
                  return 1;  
               }
               else if (member0 == null)
               {
                  return -1;
               }
               
               return member1.compareTo(member0);
            }

            if (member0 == null)
            {
               return -1;  
            }
            else if (member1 == null)
            {
               return 1;
            }
            return member0.compareTo(member1);
         }
         catch (Exception e)
         {
            // Covers both an unknown member name and a member value that cannot be cast to
            // Comparable.
            throw FaultUtil.createInvalidQuery(
                  "UserOrGroup member \"%s\" cannot be specified to sort by", sortBy);
         }
      }
   }
   
   /**
    * This method uses the current query definition to do a filtered query for users and groups from Active Directory
    * then it stores the list of ADUserOrGroupSummaryViews in resultSet, sorted when sortBy is given.
    */
   private void generateResultSet()
   {
      DirectoryQueryParams queryParams = null;
      
      // If query shows that there are no results possible, such as a domain
      // that is not known, simply return an empty list of results.
      try
      {
         // NoPossibleResults, raised for example by an unknown domain, yields an empty immutable
         // list with no directory query and no sorting.
         queryParams = buildDirectoryQueryParams();
      }
      catch (DALQueryHandler.NoPossibleResults e)
      {
         resultSet = Collections.emptyList();
         return;
      }
      
      ADUtil adUtil = new ADUtil(queryDef.ctx);

      resultSet = adUtil.queryUserOrGroupSummaryViewsFromAD(queryParams);
      
      if(queryDef.sortBy != null)
      {
         // Sorts in place, so the list returned by queryUserOrGroupSummaryViewsFromAD must be
         // modifiable.
         Collections.sort(resultSet, new ADUserOrGroupSummaryViewSorter(queryDef.sortBy, queryDef.sortDescending));
      }
   }
   
   /**
    * This method creates a DirectoryQueryParams object based on
    * the current queryDef's parameters.
    * @throws DALQueryHandler.NoPossibleResults The query definition shows no possible results can be returned.
    */
   private DirectoryQueryParams buildDirectoryQueryParams() throws DALQueryHandler.NoPossibleResults

   {
      // Defaults match both users and groups with empty Contains patterns. Filters narrow these
      // defaults, and with no filter they are sent unchanged.
      boolean includeUsers = true;
      boolean includeGroups = true;
      String userString = "";
      String domainString = "";
      String descriptionString = "";
      DirectoryQueryParams.MatchType userMatchType = DirectoryQueryParams.MatchType.Contains;
      DirectoryQueryParams.MatchType descriptionMatchType = DirectoryQueryParams.MatchType.Contains;
      
      DirectoryQueryParams queryParams = new DirectoryQueryParams(
            includeUsers, includeGroups, userString, userMatchType,
            descriptionString, descriptionMatchType, domainString);

      // A limit of 0 is passed through as is.
      queryParams.setMaxPrincipalsToReturn(queryDef.limit);
      
      QueryFilter.Filter filter = queryDef.filter;
        
      if (filter != null)
      {
         if (filter instanceof QueryFilter.And)
         {
            QueryFilter.And andFilter = (QueryFilter.And)filter;
            
            // Each child of a top-level And is applied in order to the same params. An Or child is
            // also accepted here.
            for (QueryFilter.Filter childFilter : andFilter.filters)
            {
               applyFilterToQuery(childFilter, queryParams);
            }
         }
         else if ((Object)filter instanceof QueryFilter.Or)
         {
            applyOrFilterToQuery((QueryFilter.Or)(Object)filter, queryParams);
         }
         else if (filter instanceof QueryFilter.Equals || filter instanceof QueryFilter.Contains
               || (Object)filter instanceof QueryFilter.StartsWith)
         {
            applyFilterToQuery(filter, queryParams);
         }
         else
         {
            throw FaultUtil.createInvalidQuery(
                  "Query definition filter type %s not supported by UserOrGroup queries", 
                  ((Object)filter).getClass().getName());  
         }
      }
      
      return queryParams;
   }
   
   /**
    * Returns null for anything except an Equals on the domain member. The value is used verbatim;
    * unlike a single domain filter, it is not resolved through getDomain.
    */
   private String getLocation(QueryFilter.Filter domainFilter)
   {
      String location = null;
      if (domainFilter instanceof QueryFilter.Equals)
      {
         QueryFilter.Equals equalFilter = (QueryFilter.Equals)domainFilter;
         if (AD_USER_SV_NAME.base.domain.cname().equals(equalFilter.getMemberName()))
         {
            location = (String)equalFilter.getValue();
         }
      }
      return location;
   }
   
   /**
    * This method consults the Or type of filter that can be found in a user query definition
    * to determine which combination of filters will succeed at gathering result set.
    */
   private void applyOrFilterToQuery(QueryFilter.Or orFilter, DirectoryQueryParams queryParams)
   {
      String isGroupMemberName = AD_USER_SV_NAME.base.group.cname();
      
      QueryFilter.Filter[] orChildren = orFilter.getFilters();
      
      // Check for an Or on two Equals filters on isGroup where one is true and one is false.
      if (orChildren.length == 2 && orChildren[0] instanceof QueryFilter.Equals
            && orChildren[1] instanceof QueryFilter.Equals)
      {
         QueryFilter.Equals orChild0 = (QueryFilter.Equals)orChildren[0];
         QueryFilter.Equals orChild1 = (QueryFilter.Equals)orChildren[1];
         if (isGroupMemberName.equals(orChild0.getMemberName()) && isGroupMemberName.equals(orChild1.getMemberName()))
         {
            // Run before the Boolean casts below.
            LOCAL_SUMMARY_VIEW_UTIL.checkForQuery(isGroupMemberName, orChild0.getValue());
            LOCAL_SUMMARY_VIEW_UTIL.checkForQuery(isGroupMemberName, orChild1.getValue());
            boolean orChildVal0 = ((Boolean)orChild0.getValue()).booleanValue();
            boolean orChildVal1 = ((Boolean)orChild1.getValue()).booleanValue();
            
            // If the two Equals filters have differing values, then they collectively expand
            // the result set to fit both true and false together, just specify the same settings
            // as if there were no qualifiers on isGroup.
            if ((orChildVal0 && !orChildVal1) || (!orChildVal0 && orChildVal1))
            {
               queryParams.setMatchUsers(true);
               queryParams.setMatchGroups(true);
               return;
            }
         }
      }
      
      // This is not a combined isGroup = true, isGroup = false expression
      // so instead it is inferred to be an exact domain location match where
      // any number of domains may be combined with an Or.
      Set<String> locations = new HashSet<>();
      // Every child must be a domain Equals. An empty Or sets an empty location set without
      // faulting. The HashSet drops exact duplicates but keeps names that differ only in case.
      for (QueryFilter.Filter domainFilter : orChildren)
      {
         String location = getLocation(domainFilter);
         if (location == null)
         {
            throw FaultUtil.createInvalidQuery(
                  "There are two valid uses of an Or filter:\\n\\n" +
                  "1. A user query to specify two Equals filters that both have \\\"isGroup\\\" as a member name. " +
                  "One of these filters must match true and the other false. " +
                  "The only purpose is to specify a search for either users or groups, which is also done by default\\n" +
                  "2. A user query to specify multiple Equals filters with domain information in which search "  +
                  "needs to be performed");
         }
         
         locations.add(location);
      }
      queryParams.setLocations(locations);
   }

   /**
    * This method will attempt to apply the provided filter to the queryParams.
    * 
    * @param filter The filter about to be applied, a Filter object.
    * @param queryParams The DirectoryQueryParams object to be used to do a directory query.
    * @throws DALQueryHandler.NoPossibleResults Cannot get any more information from this filter or the query definition.
    */
   private void applyFilterToQuery(QueryFilter.Filter filter, DirectoryQueryParams queryParams)
         throws DALQueryHandler.NoPossibleResults
   {
      String memberName = null;
      Object memberValue = null;
      DirectoryQueryParams.MatchType matchType = null;
      
      if (filter instanceof QueryFilter.Equals)
      {   
         QueryFilter.Equals equalFilter = (QueryFilter.Equals)filter;
         memberName = equalFilter.getMemberName();
         memberValue = equalFilter.getValue();
         matchType = DirectoryQueryParams.MatchType.Exact;
      }
      else if (filter instanceof QueryFilter.Contains)
      {
         QueryFilter.Contains containsFilter = (QueryFilter.Contains)filter;
         memberName = containsFilter.getMemberName();
         memberValue = containsFilter.getValue();
         matchType = DirectoryQueryParams.MatchType.Contains;
      }
      else if ((Object)filter instanceof QueryFilter.StartsWith)
      {
         QueryFilter.StartsWith startsWithFilter = (QueryFilter.StartsWith)(Object)filter;
         memberName = startsWithFilter.getMemberName();
         memberValue = startsWithFilter.getValue();
         matchType = DirectoryQueryParams.MatchType.AtStart;
      }
      else if ((Object)filter instanceof QueryFilter.Or)
      {
         applyOrFilterToQuery((QueryFilter.Or)(Object)filter, queryParams);
         return;
      }
      else
      {
         throw FaultUtil.createInvalidQuery(
               "UserOrGroup queries cannot contain nested query definition filters other " +
               "than a top level And with Equals, Contains, or StartsWith members");
      }

      // Checks the member and value before any cast below.
      LOCAL_SUMMARY_VIEW_UTIL.checkForQuery(memberName, memberValue);
      
      if (AD_USER_SV_NAME.base.group.cname().equals(memberName))
      {
         // Both flags are set before the match type is checked. A non-Equals filter still fails
         // the whole query, because the fault leaves the constructor.
         queryParams.setMatchGroups(((Boolean)memberValue).booleanValue());
         queryParams.setMatchUsers(!((Boolean)memberValue).booleanValue());

         if (matchType != DirectoryQueryParams.MatchType.Exact)
         {
            throw FaultUtil.createInvalidQuery(
                  "UserOrGroup queries specifying isGroup must use Equals filter");
         }
      }
      else if (AD_USER_SV_NAME.base.domain.cname().equals(memberName))
      {
         // getDomain runs before the match-type check, so any filter on an unknown domain gives an
         // empty result set rather than the Equals fault.
         queryParams.setLocation(getDomain((String)memberValue));
         
         if (matchType != DirectoryQueryParams.MatchType.Exact)
         {
            throw FaultUtil.createInvalidQuery(
                  "UserOrGroup queries specifying domains searches must use Equals filter");
         }
      }
      // Use standard cname matching.
      else if (AD_USER_SV_NAME.base.name.cname().equals(memberName) ||
               AD_USER_SV_NAME.base.loginName.cname().equals(memberName))
      {
         // Name and loginName both feed the single name match, so both in one And target the same
         // setting.
         queryParams.setNameMatch((String)memberValue);
         queryParams.setNameMatchType(matchType);
      }
      else if (AD_USER_SV_NAME.base.description.cname().equals(memberName))
      {
         queryParams.setDescriptionMatch((String)memberValue);
         queryParams.setDescriptionMatchType(matchType);
      }
      else if (AD_USER_SV_NAME.base.phone.cname().equals(memberName))
      {
         queryParams.setPhoneMatch((String)memberValue);
         queryParams.setPhoneMatchType(matchType);
      }
      else if (AD_USER_SV_NAME.base.email.cname().equals(memberName))
      {
         queryParams.setEmailMatch((String)memberValue);
         queryParams.setEmailMatchType(matchType);
      }
      else if (AD_USER_SV_NAME.base.formattedGuid.cname().equals(memberName))  
      {
         if (matchType != DirectoryQueryParams.MatchType.Exact)
         {
            throw FaultUtil.createInvalidQuery(
                  "UserOrGroup queries specifying formattedGuid must use Equals filter");
         }
        
         // Convert the formatted guid to hex form; fall back to the given value
         // when it cannot be converted.
         String guid = Utility.convertGuidToHexForm((String)memberValue);
         // A blank conversion result, such as null, empty or whitespace, falls back to the raw
         // value.
         if (StringUtils.isBlank(guid))
         {
            guid = (String)memberValue;
         }
         
         queryParams.setGuidMatch(guid);
         queryParams.setGuidMatchType(matchType);
      }
      else if (AD_USER_SV_NAME.base.guid.cname().equals(memberName))
      {
         if (matchType != DirectoryQueryParams.MatchType.Exact)
         {
            throw FaultUtil.createInvalidQuery(
                  "UserOrGroup queries specifying GUID must use Equals filter");
         }
         
         // Raw GUIDs are passed through with no conversion.
         queryParams.setGuidMatch((String)memberValue);
         queryParams.setGuidMatchType(matchType);
      }
      else
      {
         throw FaultUtil.createInvalidQuery(
               "Non-queryable member name \"%s\" in filter", memberName);
      }
   }
   
   
   /**
    * Matches DNS or NetBIOS names case-insensitively against the domains captured at construction
    * and always returns the DNS name. No match means no result is possible.
    */
   private String getDomain(String domainInput) throws DALQueryHandler.NoPossibleResults
   {
      for (ADDomain.ADDomainInfo domain : domains)
      {
         if (StringUtils.equalsIgnoreCase(domain.getDnsName(), domainInput) ||
             StringUtils.equalsIgnoreCase(domain.getNetBiosName(), domainInput))
         {
            return domain.getDnsName();
         }
      }
      
      // In case domains information do not contain the item query asks for.
      throw new DALQueryHandler.NoPossibleResults();
   }
}
