/*
 * Fetches one slice of helpdesk activity audit events from the events database. The constructor
 * tags the query with the WSDL name of the HelpdeskActivityView type. generateResultSet reads the
 * events database configuration, opens a VlsiAuditDatabase, returns the requested range and closes
 * the connection whatever the outcome.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.List;

public class HelpdeskActivityViewQuery extends CommonEventViewQuery {


   public HelpdeskActivityViewQuery(Query.Definition def) {
      super(def);
      // The query id is taken from the WSDL name of the HelpdeskActivityView type.
      this.queryId = new QueryIdX(
            TYPE_MAP.getVmodlType(AuditEvent.HelpdeskActivityView.class).getWsdlName());


   }

   @Override
   protected List<AuditEvent.HelpdeskActivityView> generateResultSet(
		   int resultIndex, int resultSize) {
      VlsiAuditDatabase db = null;
      try{
         EventsDatabase dbConfig = getDbConfig();
         db = new VlsiAuditDatabase(dbConfig);
         // A false result from connect raises EVENT_DB_CANNOT_BE_CONTACTED, while a
         // DBConnectionException raises DATABASE_CONNECTION_FAILED; both carry the same message.
         if (db.connect(dbConfig)) {
            // The query definition and the index and size of the slice are passed straight to the
            // database.
            return db.getHelpdeskActivityList(queryDef, resultIndex, resultSize);
         } else {
               throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                  "Unable to connect to events database." +
                  		"Please check the database is up and running.");
         }
         
       } catch (DBConnectionException e) {
    	  throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
			"Unable to connect to events database." +
			"Please check the database is up and running.");
      } catch (ViewRuntimeFault e){
         // ViewRuntimeFault instances are rethrown unchanged.
         throw e;
      } finally {
         // db is still null if reading the configuration or building the database threw; a failed
         // close is only logged, so it cannot hide the result or the original fault.
         if ( null != db ) {
            try{
               db.close();
            } catch (DBConnectionException e) {
              log.error("Unable to close the database connection",e);
            }
         }
      }
   }

}
