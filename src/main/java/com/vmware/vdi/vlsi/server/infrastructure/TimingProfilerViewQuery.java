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

// This class extends CommonEventViewQuery to get the timing profiler information from the event database.
public class TimingProfilerViewQuery extends CommonEventViewQuery {


   /**
    * The query id comes from the WSDL name of the TimingProfilerView type, the same type the
    * handler reports.
    */
   public TimingProfilerViewQuery(Query.Definition queryDef) {
      super(queryDef);
      this.queryId = new QueryIdX(TYPE_MAP.getVmodlType(AuditEvent.TimingProfilerView.class).getWsdlName());
   }

   /**
    * Gets the timing profiler entries from the events database
    * @param startIndex The start index value of the query results
    * @param maxCount The total number of query results to be returned for this query
    */
   @Override
   protected List<AuditEvent.TimingProfilerView> generateResultSet(int startIndex, int maxCount) {
      // Stays null until the database wrapper is built, so the finally block closes only a wrapper
      // that exists.
      VlsiAuditDatabase db = null;
      try {
         EventsDatabase edb = getDbConfig();
         db = new VlsiAuditDatabase(edb);
         // A false return from connect gets a different error code than a thrown
         // DBConnectionException, though both give the same message.
         if (!db.connect(edb)) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                  "Unable to connect to events database. Please check the database is up and running.");
         }

         return db.getTimingProfilerList(queryDef, startIndex, maxCount);

      } catch(DBConnectionException ex) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
               "Unable to connect to events database. Please check the database is up and running.");
      } catch (ViewRuntimeFault fault) {
         throw fault;
      } finally {
         if (db != null) {
            try {
               // A close failure is only logged, so it never replaces the returned list or a fault
               // already being thrown.
               db.close();
            } catch (DBConnectionException e) {
               log.error("Unable to close the database connection", e);
            }
         }
      }
   }
}
