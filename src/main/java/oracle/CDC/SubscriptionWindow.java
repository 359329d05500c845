/*
 * Moves the bounds of a change-data-capture subscription window by reading and updating the SYS
 * CDC dictionary tables over the default SQLJ connection. extendWindow and purgeWindow each take
 * one handle. They load the subscription and its change set through getSubscription and
 * getChangeSetWindow, check capture state and source type, write LATEST_SCN or EARLIEST_SCN,
 * commit, and then regenerate each subscribed table's view through rewriteViews. extendWindowList
 * checks that every handle in a comma list is for a synchronous change set, then makes one call to
 * DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST, whose three outputs are kept for the getters. Per-call
 * state such as handle, set_name and the SCN bounds lives in instance fields, so each step relies
 * on earlier steps having filled them.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

public class SubscriptionWindow {
		/**
		 * Subscription handle being worked on; every dictionary query builds its WHERE clause from
		 * it, so it must be set before any private helper runs.
		 */
		private NUMBER handle;
		/**
		 * High-water mark computed by extendWindowCommon and written to LATEST_SCN by
		 * extendWindow; it is set to zero for a synchronous change set.
		 */
		private NUMBER hwm;
		/**
		 * Low-water mark written to EARLIEST_SCN by purgeWindow when a lower date is given; zero
		 * otherwise.
		 */
		private NUMBER lwm;
		/**
		 * Set by extendWindowCommon from the source type; extendWindowList rejects any handle for
		 * which it ends up false.
		 */
		private boolean sync;
		/**
		 * Taken from the SQLJ default context when the object is built, so every statement here
		 * runs on that one connection and its transaction.
		 */
		private Connection conn = DefaultContext.getDefaultContext().getConnection();
		/**
		 * Outputs of the last qccsero call, handed out by the three getters.
		 */
		private String timestampSCNList;
		private String tablemodSCNList;
		private NUMBER readConsistentSCN;
		/**
		 * Only extendWindowList sets this, and only after its procedure call returns; until then
		 * each getter throws 31458.
		 */
		private boolean haveOutputParms = false;
		private String set_name;
		/**
		 * Window bounds of the subscription as read by getSubscription.
		 */
		private NUMBER earliest_scn;
		private NUMBER latest_scn;
		/**
		 * When true, extendWindowCommon skips both updateEarliestSCN and updateLastExtended;
		 * extendWindowList sets it for its marker rollback segment value and clears it after its
		 * loop.
		 */
		private boolean bDontSetEarliest = false;
		/**
		 * Filled by findHighestTimestamp; null when the time/SCN table yields a null maximum.
		 */
		private DATE highestTimestamp = null;
		/**
		 * Result of convertTimestamp; null when no commit timestamp lies on the requested side of
		 * the boundary, which callers report as 31474.
		 */
		private NUMBER convertSCN;
		/**
		 * Static, so once getRuntimeOptions turns it on it stays on for later instances; nothing
		 * here sets it back to false.
		 */
		protected static boolean DEBUG = false;

		/**
		 * Change set and change source values loaded by getChangeSetWindow.
		 */
		private NUMBER freshness_scn;
		private NUMBER lowest_scn;
		private String apply_name;
		private int source_type;
		private String publisher, time_scn_name;
		private DATE low_timestamp;

		private static final String SYNC_SET  = "SYNC_SET";
		private static final String COMMA     = ",";
		private static final String BLANK     = " ";
		private static final String DQUOTE    = "\"";
		/**
		 * Appended to the set name to form the CDCLock name that extendWindowCommon and
		 * purgeWindow both lock.
		 */
		private static final String PURGE     = "PURGE";
		/**
		 * Wait value passed to CDCLock.lock for the purge lock.
		 */
		private static final int EXTENDWAIT   = 6;
    private static final boolean RELEASE_ON_COMMIT = true;
    /**
     * Trace event whose level getRuntimeOptions reads; bit CDCTRACEDEBUG of that level turns DEBUG
     * on.
     */
    private static final int CDCTRACE = 10983;
    private static final int CDCTRACEDEBUG = 2;

		/**
		 * Single-bit source type values, compared against the masked type from changeSourceType
		 * and tested as bits in getChangeSetWindow.
		 */
		private static final int MANLOG_SOURCE_TYPE = 1;
		private static final int AUTOLOG_SOURCE_TYPE = 2;
		private static final int HOTLOG_SOURCE_TYPE = 4;
		private static final int SYNC_SOURCE_TYPE = 8;

/**
 * Reads the trace level first, so DEBUG is known before any window work.
 */
public SubscriptionWindow() throws SQLException{
  getRuntimeOptions();
}

// TRUE => change_set.advance_enabled == 'Y' for a non-synchronous
//         change set, or the change set is synchronous
// FALSE otherwise
private boolean changeSetAdvEnabled()throws SQLException{
  OraclePreparedStatement pstmt = null;
  OracleResultSet orset = null;
// get source_type from change_source and advance_enabled from
//   change_set
  String sqltext =
    "SELECT  decode(bitand(source_type, 15),0,0,1,1,2,2,4,4,8,8)" +
    ", advance_enabled " +
    "FROM SYS.CDC_CHANGE_SOURCES$, SYS.CDC_CHANGE_SETS$ " +
    "WHERE source_name = change_source_name " +
    "AND set_name = ? ";
  // Stays 0 only if the query fails; a missing change set throws 31415 with the set name.
  int srctype = 0;

  pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
  String adven;
  try{
    pstmt.setString(1, set_name);
    orset = (OracleResultSet) pstmt.executeQuery();
    if (orset.next()){
      srctype = orset.getInt(1);
      adven = orset.getString(2);
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryPstmtClose(pstmt);
    }else{
      throw new CDCException(31415, set_name);
    }
  }
  catch(SQLException e){
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryPstmtClose(pstmt);
    throw e;
  }

  // Source types 0, 1, 2 and 4 need advance_enabled 'Y', and type 8 passes regardless. For
  // example, srctype 2 with 'N' gives false, and 8 with 'N' gives true.
  if (((srctype <= HOTLOG_SOURCE_TYPE) &&
        adven.equalsIgnoreCase("Y")) ||
       (srctype == SYNC_SOURCE_TYPE))
    return true;
  else
    return false;
}

/* Check whether there are any subscription views with status 'C'
 */
private void checkSubscriptionViews() throws SQLException{
	OracleResultSet orset = null;
	Statement stmt = conn.createStatement();
	String sqltext =
		"SELECT VIEW_NAME "  +
		"FROM SYS.CDC_SUBSCRIBED_TABLES$ " +
    "WHERE HANDLE = " + handle.stringValue() +
		" AND VIEW_STATUS = 'C'" ;

	// Only the first matching row is fetched, and the method returns normally whether or not a
	// view has status 'C'.
	try{
		orset = (OracleResultSet)stmt.executeQuery(sqltext);
		if (orset.next())
			orset.getString("VIEW_NAME");
	}
	finally{
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryStmtClose(stmt);
	}
	return ;
}
/* return number of MV logs on tables in the given
 * subscription
 */
private int countMVLogs()
throws SQLException {
	// Counts this subscription's change tables whose MVL_FLAG is set; COUNT(*) always returns
	// exactly one row, so the result of next() is not checked.
	int count = 0;
	Statement stmt = conn.createStatement();
	OracleResultSet orset = null;
  String sqltext =
    "SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ " +
    "WHERE MVL_FLAG IS NOT NULL " +
    "AND OBJ# IN ( " +
    "  SELECT CHANGE_TABLE_OBJ# " +
    "  FROM SYS.CDC_SUBSCRIBED_TABLES$ " +
    "  WHERE HANDLE = " + handle.stringValue() +
    ")" ;

	// Split into two try blocks: if the query fails, only the statement exists to close; once the
	// result set exists, both are closed.
	try{
		orset = (OracleResultSet)stmt.executeQuery(sqltext);
	}
	catch(SQLException e){
		CDCConnection.tryStmtClose(stmt);
		throw e;
	}
	try{
	  orset.next();
	  count = orset.getInt(1);
	}
	finally{
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryStmtClose(stmt);
	}

	return count;
}

/* return number of DBMS_JOBS calling DBMS_CDC_PUBLISH purge procedure
 */
private int countPurgeJobs()
throws SQLException {
  // Counts only DBA_JOBS rows whose WHAT text matches this purge call exactly; any other spelling
  // of the call is not counted.
  int count = 0;
  Statement stmt = conn.createStatement();
  OracleResultSet orset = null;
  String sqltext =
   "SELECT COUNT(*) FROM SYS.DBA_JOBS WHERE WHAT = 'SYS.DBMS_CDC_PUBLISH.PURGE();'" ;

  try{
    orset = (OracleResultSet)stmt.executeQuery(sqltext);
  }
  catch(SQLException e){
    CDCConnection.tryStmtClose(stmt);
    throw e;
  }
  try{
    orset.next();
    count = orset.getInt(1);
  }
  finally{
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryStmtClose(stmt);
  }
  return count;
}


/**
 * Moves the upper bound of one subscription's window. A synchronous change set takes no date and
 * is extended through qccsero with the subscription's change tables. Other sets write hwm to
 * LATEST_SCN, or the SCN for upper_date when a date is given. Views are rewritten after either
 * path, and the advance-enabled check runs last.
 */
protected void extendWindow(NUMBER subscriptionHandle, DATE upper_date)
	throws SQLException {
		handle = subscriptionHandle;

		extendWindowCommon();

    // set_name was loaded by extendWindowCommon through getSubscription.
    if (changeSourceType(set_name) == SYNC_SOURCE_TYPE){
      if (upper_date != null)
        throw new CDCException(31508);
      // Commits the work of extendWindowCommon before the stored procedure runs.
      conn.commit();
      Statement stmt = conn.createStatement();
      OracleResultSet orset = null;
      String schemaList = "";
      String tableList = "";
      // pass adds the separator before every entry except the first. For example, rows (A,T1) and
      // (B,T2) give schemaList "A,B" and tableList "T1,T2" in matching order.
      boolean pass = false;
      String changeTableSchema = null;
      String changeTableName = null;
      String separator = COMMA;
      String sqltext =
        "SELECT CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME " +
        "FROM SYS.CDC_CHANGE_TABLES$, SYS.CDC_SUBSCRIBED_TABLES$ " +
        "WHERE HANDLE = " + handle.stringValue() +
        " AND OBJ# = CHANGE_TABLE_OBJ#";
      try{
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
        while (orset.next()){
          if (pass){
            schemaList = schemaList + separator;
            tableList = tableList + separator;
          }
          changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
          changeTableName = orset.getString("CHANGE_TABLE_NAME");
          schemaList = schemaList + changeTableSchema;
          tableList = tableList + changeTableName;
          pass = true;
        }
      } // end try
      finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
      }
      try {
        // Passes the subscription's change tables as the source lists, an empty rollback segment
        // list, check source off and read consistency on.
        qccsero(handle.stringValue(), schemaList, tableList, "", false, true);
      } // end try
      catch(SQLException e){
        // Error code 942 from the call is rethrown as 31509; any other error passes through
        // unchanged.
        if (e.getErrorCode() == 942)
          throw new CDCException(31509);
        else
          throw e;
      }
    } // end of IF this is a synchronous change set
    else {
      if (upper_date != null){
        // upper_date must not be later than the newest recorded commit timestamp, and its SCN must
        // not be below earliest_scn. For example, with earliest_scn 100, a conversion to 90 fails
        // with 31474, while a conversion to 150 makes hwm 150.
        findHighestTimestamp();
        if (highestTimestamp == null)
          throw new CDCException(31473);
        if (upper_date.compareTo(highestTimestamp) == 1)
          throw new CDCException(31473);
        // true picks the highest SCN at the latest commit timestamp not after upper_date.
        convertTimestamp(true, upper_date);
        if (convertSCN == null)
          throw new CDCException(31474);
        if (earliest_scn.compareTo(convertSCN) == 1)
          throw new CDCException(31474);
        hwm = convertSCN;
      }

      Statement stmt = conn.createStatement();
      // hwm is freshness_scn, latest_scn when freshness lags behind, or the converted SCN; it is
      // concatenated into the SQL as text.
      String sqltext = "UPDATE SYS.CDC_SUBSCRIBERS$ SET LATEST_SCN = "+
                       hwm.stringValue()+
                       " WHERE HANDLE = "+
                       handle.stringValue();
      try{
        stmt.executeUpdate(sqltext);
      }
      finally{
        CDCConnection.tryStmtClose(stmt);
      }
      conn.commit();
      if (DEBUG)
       System.out.println("CDCdebug:extendWindow: subscription handle " +
      handle.stringValue() + " latest_scn set to " + hwm.stringValue());

    } // end of sync change set ELSE

    // Runs after the commit, so views are regenerated against the new bounds; a 31469 from the
    // advance-enabled check is raised after the LATEST_SCN change has been committed.
    rewriteViews();
		if (!changeSetAdvEnabled())
		   throw new CDCException(31469);
	}

private void extendWindowCommon() throws SQLException{
  // Read the subscription and its change set window and compute
  // the high-water mark. For a synchronous change set the
  // high-water mark is zero. If freshness_scn is lower than
  // latest_scn, print notice and keep latest_scn.

  NUMBER one = new NUMBER(1);
  NUMBER zero = new NUMBER(0);
  // Loads set_name and the current bounds; this must come before every change set query below.
  getSubscription();
  // A change set with a capture error stops here with 31514; a disabled set has already raised
  // 31538 inside changeSetError.
  if (changeSetError())
    throw new CDCException(31514);

  getChangeSetWindow();
  // The purge lock is taken and EARLIEST_SCN recomputed only when earliest_scn is exactly 1 and
  // latest_scn is exactly 0.
  if (earliest_scn.compareTo(one) == 0 &&
        latest_scn.compareTo(zero) == 0){
    CDCLock cdclock = new CDCLock(set_name+PURGE);
    // Uses the same lock name as purgeWindow, so both paths take one lock per change set.
    cdclock.lock(EXTENDWAIT, RELEASE_ON_COMMIT);
    if (!bDontSetEarliest)
      updateEarliestSCN();
  }
  if (!bDontSetEarliest)
    updateLastExtended();

  // For example, freshness 500 and latest 400 give hwm 500, while freshness 300 and latest 400
  // keep hwm at 400, so this path never lowers the bound.
  hwm = freshness_scn;
  sync = false;
  if (changeSourceType(set_name) == SYNC_SOURCE_TYPE){
    sync = true;
    hwm = NUMBER.zero();
  } else if (freshness_scn.compareTo(latest_scn) == -1){
    if (DEBUG)
      System.out.println("CDCdebug:extendWindow: " +
                         "metadata out of sync, window will not be extended");
    hwm = latest_scn;
  }

}

/**
 * Extends several synchronous subscriptions in one procedure call. Each handle in the comma list
 * is checked through extendWindowCommon: a non-numeric token gives 31425, and a non-synchronous
 * handle rolls back and gives 31431. After a commit, one qccsero call receives the whole list, and
 * its outputs become readable through the getters.
 */
protected void extendWindowList(String subscriptionHandleList,
                                String sourceSchemaList,
                                String sourceTableList,
                                String rollbackSegmentList,
                                String checkSource,
                                String readConsistent)
throws SQLException{
  if (subscriptionHandleList == null)
    throw new CDCException(31409);
  // Only isY() decides each flag; the null second argument is passed to YNString unchanged.
  YNString checkSourceyn = new YNString(checkSource, null);
  YNString readConsistentyn = new YNString(readConsistent, null);
  boolean bCheckSource = checkSourceyn.isY();
  boolean bReadConsistent = readConsistentyn.isY();

  // This exact marker value turns off the EARLIEST_SCN and LAST_EXTENDED updates for every handle,
  // and null is passed to the procedure in its place.
  if ((rollbackSegmentList != null) &&
      (rollbackSegmentList.equals("###$$$ALTER-MVL$$$###"))){
    bDontSetEarliest = true;
    rollbackSegmentList = null;
  }

  // For example, "12,15" yields handles 12 and 15; an empty list yields no tokens, so no handle is
  // checked and the procedure still runs.
  StringTokenizer st = new StringTokenizer(subscriptionHandleList, ",");

  // Loop through all handles. same validation as for
  //   extend_window. Don't call qccsero until outside the
  //   loop through all handles in order to get the
  //   earliest/latest SCNS. But make sure each handle is
  //   synchronous
  while(st.hasMoreTokens()){
    try{
      // A SQLException and a NumberFormatException from the NUMBER constructor both become 31425.
      handle = new NUMBER(st.nextToken());
    }
    catch(SQLException e){
      throw new CDCException(31425);
    }
    catch(NumberFormatException e){
      throw new CDCException(31425);
    }

    extendWindowCommon();
    if (!sync){
      // The rollback discards the updates that extendWindowCommon made for this and earlier
      // handles in the loop.
      conn.rollback();
      throw new CDCException(31431);
    }
  }

  // every subscription in the list is for a sync change set
  bDontSetEarliest = false;
  // Commits the per-handle updates before the procedure runs.
  conn.commit();
  qccsero(subscriptionHandleList, sourceSchemaList, sourceTableList,
          rollbackSegmentList, bCheckSource, bReadConsistent);
  // Set only after qccsero returns, so a failed call leaves this flag as it was.
  haveOutputParms = true;

} // end extendWindowList()

/**
 * Loads the change set and change source values for set_name, throwing 31415 when the set does not
 * exist; for log-based sources it then replaces freshness_scn with the apply coordinator's
 * low-water mark.
 */
private void getChangeSetWindow()
throws SQLException{
	Statement stmt = conn.createStatement();
  OraclePreparedStatement pstmt = null;
  OracleResultSet orset = null;
  String sqltext = 
   "SELECT FRESHNESS_SCN, " +
   "LOWEST_SCN, " +
   "APPLY_NAME, SOURCE_TYPE, A.PUBLISHER, TIME_SCN_NAME, LOWEST_TIMESTAMP " +
   "FROM SYS.CDC_CHANGE_SETS$ A, SYS.CDC_CHANGE_SOURCES$ " +
   "WHERE SET_NAME = ? AND SOURCE_NAME=CHANGE_SOURCE_NAME";

	pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

	try{
    pstmt.setString(1, set_name);
		orset = (OracleResultSet)pstmt.executeQuery();
		if (orset.next()){
		  freshness_scn = orset.getNUMBER("FRESHNESS_SCN");
		  lowest_scn = orset.getNUMBER("LOWEST_SCN");
		  apply_name = orset.getString("APPLY_NAME");
		  publisher = orset.getString("PUBLISHER");
		  time_scn_name = orset.getString("TIME_SCN_NAME");
		  low_timestamp = orset.getDATE("LOWEST_TIMESTAMP");
		  source_type = orset.getInt("SOURCE_TYPE");
      if (orset.wasNull())
        freshness_scn =  NUMBER.zero();
			// for log-based sources the freshness SCN is the low-water
			// mark of the apply coordinator
      else if ((source_type & MANLOG_SOURCE_TYPE) != 0 || (source_type & HOTLOG_SOURCE_TYPE) != 0 ||
          (source_type & AUTOLOG_SOURCE_TYPE) != 0) {
  			// The statement created at the top is closed and replaced here, so the finally block
  			// closes this one.
  			CDCConnection.tryStmtClose(stmt);
  			stmt = conn.createStatement();
  			orset = null;
  			// Any of the manual, autolog or hotlog bits (for example source_type 4) triggers this
  			// lookup; gv$ covers every instance, so min gives the lowest coordinator mark, while a
  			// pure type 8 keeps the dictionary value.
  			String sqltext2 = "SELECT min(lwm_message_number) FROM gv$streams_apply_coordinator WHERE apply_name = '"+
  		                          apply_name + "'";
  		  orset = (OracleResultSet)stmt.executeQuery(sqltext2);
  		  // An aggregate query returns a row even when no coordinator matches; its null value is
  		  // 31462 too.
  		  if (orset.next() && orset.getNUMBER(1) != null)
  		    freshness_scn = orset.getNUMBER(1);
  		  else
          throw new CDCException(31462);
      }
		}
		else
			throw new CDCException(31415, set_name);
	}
	finally{
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryPstmtClose(pstmt);
		CDCConnection.tryStmtClose(stmt);
	}
	return;
}

/**
 * Each of the three getters returns the output of the last extendWindowList procedure call on this
 * instance, and throws 31458 if none has completed.
 */
protected String getTablemodSCNList()
throws SQLException{
  if (haveOutputParms)
    return tablemodSCNList;
  else
    throw new CDCException(31458);
}

protected String getTimestampSCNList()
throws SQLException{
  if (haveOutputParms)
    return timestampSCNList;
  else
    throw new CDCException(31458);
}
protected NUMBER getReadConsistentSCN()
throws SQLException{
  if (haveOutputParms)
    return readConsistentSCN;
  else
    throw new CDCException(31458);
}

/**
 * Loads set_name, earliest_scn and latest_scn for handle, and rejects missing or status 'N'
 * subscriptions.
 */
private void getSubscription()
throws SQLException{
	OracleResultSet orset = null;
	OraclePreparedStatement pstmt = null;
	Statement stmt = conn.createStatement();
	String sqltext = "SELECT STATUS, EARLIEST_SCN, LATEST_SCN, SET_NAME " +
	                 "FROM SYS.CDC_SUBSCRIBERS$ " +
	                 "WHERE HANDLE = " + handle.stringValue() +
	                 " AND USERNAME = ?";
	String sqltext2 = "SELECT STATUS, EARLIEST_SCN, LATEST_SCN, SET_NAME " +
	                 "FROM SYS.CDC_SUBSCRIBERS$ " +
	                 "WHERE HANDLE = " + handle.stringValue() +
	                 " AND MVL_INVALID IS NOT NULL";

	try{
    pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
    // The owner name comes from CDCSystem and is bound as a parameter, while the handle is
    // concatenated into the text.
    pstmt.setString(1, CDCSystem.get_subscription_owner());
    orset = (OracleResultSet)pstmt.executeQuery();
    String status;
    // The first query reads the subscription owner's row; another owner's row is found only by
    // the retry, when its MVL_INVALID flag is set. Status 'N' is rejected with 31429, no row
    // with 31425.
    if (orset.next()){ // handle of this owner exists in CDC_SUBSCRIBERS
			status = orset.getString("STATUS");
			if (status.equalsIgnoreCase("N")){
				throw new CDCException(31429);
			}
    } else { // no row of this owner, retry restricted to MVL_INVALID rows
			orset = (OracleResultSet)stmt.executeQuery(sqltext2);
			if (orset.next()){ // MVL_INVALID flag is not null
				status = orset.getString("STATUS");
				if (status.equalsIgnoreCase("N")){
					throw new CDCException(31429);
				}
			}else // MVL_INVALID flag is null
			 throw new CDCException(31425);
		}
		// Reads from whichever query matched, since orset was reassigned to the retry's result in
		// the else branch.
		set_name = orset.getString("SET_NAME");
		earliest_scn = orset.getNUMBER("EARLIEST_SCN");
		latest_scn = orset.getNUMBER("LATEST_SCN");
	}
	finally{
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryPstmtClose(pstmt);
		CDCConnection.tryStmtClose(stmt);
	}
return;
}

/**
 * Moves the lower bound of one subscription's window. Without a date, EARLIEST_SCN becomes
 * LATEST_SCN + 1. With a date, which synchronous sets reject with 31508, the date must not precede
 * the change set's lowest timestamp, and its SCN must not exceed latest_scn. The change is
 * committed, views are rewritten, and the advance-enabled check runs last.
 */
protected void purgeWindow(NUMBER subscriptionHandle, DATE lower_date)
	throws SQLException{
		handle = subscriptionHandle;
		getSubscription();
	  if (changeSetError())
	    throw new CDCException(31514);
		lwm = NUMBER.zero(); // Value used if lower_date is null

	// validate that lower_date is in the change set window
	  if (lower_date != null){
		  if (changeSourceType(set_name) == SYNC_SOURCE_TYPE){
		    throw new CDCException(31508);
		  }
      // Locks under the same name as extendWindowCommon before the change set is read.
      CDCLock cdclock = new CDCLock(set_name+PURGE);
      cdclock.lock(EXTENDWAIT, RELEASE_ON_COMMIT);
		  getChangeSetWindow();
      // When the change set row has no LOWEST_TIMESTAMP, the minimum commit timestamp from the
      // time/SCN table is used instead.
      if (low_timestamp == null)
		    findLowestTimestamp();
      if (low_timestamp == null)
			 throw new CDCException(31473);
			// A lower_date earlier than low_timestamp gives 31473; otherwise the date is converted
			// with false, which picks the lowest SCN at the earliest commit timestamp not before
			// the date.
			if (lower_date.compareTo(low_timestamp) == -1){
		    	throw new CDCException(31473);
			}
	// convert the lower boundary_date to an SCN if a
	  // timestamp value was passed in the call
	    convertTimestamp(false, lower_date);
      if (convertSCN == null)
		  	throw new CDCException(31474);
			// For example, latest_scn 400 with convertSCN 450 fails with 31474, while convertSCN
			// 350 makes lwm 350.
			if (latest_scn.compareTo(convertSCN) == -1){
			   throw new CDCException(31474);
      }
			lwm = convertSCN;
		} // end of IF lower_date is not null

		Statement stmt = conn.createStatement();
		// For example, LATEST_SCN 400 gives EARLIEST_SCN 401; the debug line computes the same
		// value from the latest_scn read by getSubscription.
		String sqltext1 = "UPDATE SYS.CDC_SUBSCRIBERS$ SET EARLIEST_SCN = LATEST_SCN + 1, "+
		                  "  LAST_PURGED = SYSDATE " +
			  			        "WHERE HANDLE = "+handle.stringValue();

    String sqltext2 = "UPDATE SYS.CDC_SUBSCRIBERS$ SET EARLIEST_SCN = "+
		                  lwm.stringValue() + "  ,LAST_PURGED = SYSDATE " +
			  			        "WHERE HANDLE = "+handle.stringValue();
	try{
   	if (lower_date == null)
   	 stmt.executeUpdate(sqltext1);
	  else
		 stmt.executeUpdate(sqltext2);
  }
  catch(SQLException e){
   	     CDCConnection.tryRollback();
	     throw e;
	}
	finally{
		 CDCConnection.tryStmtClose(stmt);
	}
	 // Commits the purge update; the lock, when taken, was requested with RELEASE_ON_COMMIT set to
	 // true.
	 conn.commit();
	 if (DEBUG)
	  	System.out.println("CDCdebug:purgeWindow subscription handle " +
					handle.stringValue() + " earliest_scn set to " +
					(lower_date == null ? latest_scn.add(new NUMBER(1)) : lwm).stringValue());
   rewriteViews();
   if (!changeSetAdvEnabled())
     throw new CDCException(31469);
	}

/**
 * Calls DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST with named arguments and stores its three OUT values
 * in timestampSCNList, tablemodSCNList and readConsistentSCN. The two Java booleans are
 * concatenated into the block as the PL/SQL literals true or false, while the lists are bound as
 * parameters.
 */
private void qccsero(String subscriptionList,
                     String sourceSchemaList,
                     String sourceTableList,
                     String rollbackSegmentList,
                     boolean checkSource,
                     boolean readConsistency)
throws SQLException{
		OracleCallableStatement ocstmt = (OracleCallableStatement)conn.prepareCall(
			"BEGIN SYS.DBMS_CDC_UTILITY.EXTEND_WINDOW_LIST( "+
			" subscription_list     => ?"+
      ", source_schema_list    => ?" +
      ", source_table_list     => ?" +
      ", rollback_segment_list => ?" +
      ", check_source          => "+checkSource+
			", read_consistency      => "+readConsistency+
			", timestamp_scn_list    =>      ?"+
			", tablemod_scn_list     =>      ?"+
			", read_consistent_scn   =>      ?"+
			"); "+
      "END;") ;

    try{
	    ocstmt.setString(1, subscriptionList);

	    // A null list binds the text NULL, and any other list is bound wrapped in single quotes,
	    // so "A,B" arrives as 'A,B' with the quotes; the subscription list is bound as given.
	    if (sourceSchemaList == null)
	      ocstmt.setString(2, "NULL");
	    else
	      ocstmt.setString(2, "\'" + sourceSchemaList + "\'");

	    if (sourceTableList == null)
	      ocstmt.setString(3, "NULL");
	    else
	      ocstmt.setString(3, "\'" + sourceTableList + "\'");

	    if (rollbackSegmentList == null)
	      ocstmt.setString(4, "NULL");
	    else
	      ocstmt.setString(4, "\'" + rollbackSegmentList + "\'");

      // OUT parameters 5 and 6 are VARCHAR lists, and 7 is NUMERIC, read back as an Oracle NUMBER.
      ocstmt.registerOutParameter(5, java.sql.Types.VARCHAR);
      ocstmt.registerOutParameter(6, java.sql.Types.VARCHAR);
			ocstmt.registerOutParameter(7, java.sql.Types.NUMERIC);
			ocstmt.execute();
			timestampSCNList = ocstmt.getString(5);
			tablemodSCNList = ocstmt.getString(6);
			readConsistentSCN = ocstmt.getNUMBER(7);
		}
		finally{
			CDCConnection.tryCallablestmtClose(ocstmt);
		}
	}

    // Sets the start of the window for the given subscription.
    public static void setWindowStart(NUMBER subscriptionHandle)
         throws SQLException{
      // A new instance runs only extendWindowCommon, so it may initialise EARLIEST_SCN and updates
      // LAST_EXTENDED, but it writes no LATEST_SCN, commits nothing and rewrites no views.
      SubscriptionWindow sw = new SubscriptionWindow();
	  sw.handle = subscriptionHandle;
	  sw.extendWindowCommon();
	}

	/**
	 * Writes the subscription's starting SCN without committing it. The value is the larger of
	 * lowest_scn and the newest CREATED_SCN among its subscribed columns, or, when it has no
	 * subscribed columns, the oldest CREATED_SCN of columns in its tables. For a synchronous set,
	 * it is raised further to the highest LOWEST_SCN of its change tables. This depends on
	 * getChangeSetWindow having loaded lowest_scn.
	 */
	private void updateEarliestSCN()
	throws SQLException{
		NUMBER startSCN = earliest_scn;
  // choose the higher of lowest_scn and the highest created scn
  // of the subscribed columns.
    NUMBER maxSCN = NUMBER.zero();
    OracleResultSet orset = null;
		Statement stmt = conn.createStatement();
    String sqltext =
      "SELECT MAX(CREATED_SCN) " +
      "FROM   ( " +
      "SELECT CREATED_SCN " +
      "  FROM SYS.CDC_CHANGE_COLUMNS$ CCC, SYS.CDC_SUBSCRIBED_COLUMNS$ CSC " +
      "  WHERE CCC.CHANGE_TABLE_OBJ# = CSC.CHANGE_TABLE_OBJ# " +
      "  AND CCC.COLUMN_NAME = CSC.COLUMN_NAME " +
      "  AND CSC.HANDLE = " + handle.stringValue() + ")";
    try{
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
      if (orset.next()){ // highest CREATED_SCN of the subscribed columns
        maxSCN = orset.getNUMBER(1);
        if (orset.wasNull()){ // but the subscription has no columns
         // get the first scn of the existing subscribed tables instead
         sqltext =
          "SELECT MIN(CREATED_SCN) " +
          "FROM SYS.CDC_CHANGE_COLUMNS$ CCC, " +
          "      SYS.CDC_SUBSCRIBED_TABLES$ CST " +
          "WHERE CST.CHANGE_TABLE_OBJ# = CCC.CHANGE_TABLE_OBJ# " +
          "     AND CST.HANDLE = " + handle.stringValue();
         orset = (OracleResultSet) stmt.executeQuery(sqltext);
         if (orset.next()){
           maxSCN = orset.getNUMBER(1);
           if (orset.wasNull())
             // Subscription must always have a table or a column
             throw new CDCException(31509);
         }
         else // should always have a row here
           throw new CDCException(31509);
       }
     } else // should always have a row here
       throw new CDCException(31509);
    }
    finally{
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }
    // For example, maxSCN 700 and lowest_scn 500 give 700, and maxSCN 300 gives 500; a synchronous
    // set whose change tables reach LOWEST_SCN 800 then moves it to 800.
    if (maxSCN.compareTo(lowest_scn) == 1)
      startSCN = maxSCN; // choose higher of lowest_scn and maxSCN
    else
      startSCN = lowest_scn;

    if (changeSourceType(set_name) == SYNC_SOURCE_TYPE) {
      OracleResultSet orset2 = null;
		  Statement stmt2 = conn.createStatement();
			String sqltext2 =
			  "SELECT MAX(LOWEST_SCN) FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# IN " +
			  "  ( SELECT CHANGE_TABLE_OBJ# " +
			  "  FROM SYS.CDC_SUBSCRIBED_TABLES$ " +
			  "  WHERE HANDLE = " + handle.stringValue() + ")";
			try{
				orset2 = (OracleResultSet)stmt2.executeQuery(sqltext2);
				if (orset2.next()){
				  NUMBER lowestSCN = orset2.getNUMBER(1);
				  if (orset2.wasNull()) // should always have highest LOWEST_SCN
				    throw new CDCException(31509);
          if (startSCN.compareTo(lowestSCN) == -1)
            startSCN = lowestSCN;
				}
				else // should always have a highest LOWEST_SCN
					throw new CDCException(31509);
			}
			finally{
				CDCConnection.tryOrsetClose(orset2);
				CDCConnection.tryStmtClose(stmt2);
			}
    }
		Statement stmt3 = conn.createStatement();
	String sqltext3 = "UPDATE SYS.CDC_SUBSCRIBERS$ SET EARLIEST_SCN = "+
	                  startSCN.stringValue() +
                     " WHERE HANDLE = "+handle.stringValue();
  try{
    stmt3.executeUpdate(sqltext3);
  }
  finally{
    CDCConnection.tryStmtClose(stmt3);
  }
		return;
	}

  /**
   * Stamps LAST_EXTENDED with the database time and leaves the commit to the caller.
   */
  private void updateLastExtended()
  throws SQLException{
  Statement stmt = conn.createStatement();
  String sqltext = "UPDATE SYS.CDC_SUBSCRIBERS$ SET LAST_EXTENDED = SYSDATE"+
                   " WHERE HANDLE = " + handle.stringValue();
  try{
    stmt.executeUpdate(sqltext);
  }
  finally{
    CDCConnection.tryStmtClose(stmt);
  }
  return;
  }

	/**
	 * For each change table of the subscription, builds a ChangeView from the handle and the
	 * table's OBJ# and calls rewriteView(false); on failure it calls tryRollback and rethrows.
	 */
	protected void rewriteViews() throws SQLException{
		Statement stmt = conn.createStatement();
		OracleResultSet orset = null;
		String sqltext = "SELECT OBJ#,  CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME "+
			  "FROM SYS.CDC_CHANGE_TABLES$, SYS.CDC_SUBSCRIBED_TABLES$ " +
			  "WHERE HANDLE = " + handle.stringValue() +
			  " AND OBJ# = CHANGE_TABLE_OBJ#";
		try{
				orset = (OracleResultSet)stmt.executeQuery(sqltext);
				while (orset.next()){
				  NUMBER pubID = orset.getNUMBER("OBJ#");
					orset.getString("CHANGE_TABLE_SCHEMA");
					orset.getString("CHANGE_TABLE_NAME");
					ChangeView cv = new ChangeView(handle, pubID);
					cv.rewriteView(false);
				}
		}
		catch(SQLException e){
			CDCConnection.tryRollback();
			throw e;
		}
		finally{
			CDCConnection.tryStmtClose(stmt);
		}
		return;
	}// end rewriteViews

/**
 * Clears references before the superclass finalizer runs; the connection is only dereferenced
 * here, not closed.
 */
protected void finalize() throws Throwable{
	handle = null;
	hwm = null;
	conn = null;
	tablemodSCNList = null;
	timestampSCNList = null;
	readConsistentSCN = null;
	set_name = null;
	earliest_scn = null;
	latest_scn = null;
	freshness_scn = null;
	lowest_scn = null;
	super.finalize();
	return;
	}

  /**
   * Returns the source type of the set_name field, masked to its low four bits by bitand. decode
   * keeps only 0, 1, 2, 4 and 8 and returns SQL null for other values, which getInt reads as 0;
   * for example, 17 masks to 1, and 6 gives 0.
   */
  private int changeSourceType(String set_name) throws SQLException{
  OraclePreparedStatement pstmt = null;
  String sqltext =
    "SELECT decode(bitand(source_type, 15),"+
    "0,0,1,1,2,2,4,4,8,8)" +
    "FROM SYS.CDC_CHANGE_SOURCES$ CSRC, " +
    "     SYS.CDC_CHANGE_SETS$ CSET " +
    "WHERE CSRC.SOURCE_NAME = CSET.CHANGE_SOURCE_NAME AND " +
    "      CSET.SET_NAME = ?";
  int srctype = 0;
  OracleResultSet orset = null;

  pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
	try{
    pstmt.setString(1, this.set_name);
    orset = (OracleResultSet) pstmt.executeQuery();
	}
	catch(SQLException e){
		CDCConnection.tryPstmtClose(pstmt);
		throw e;
	}
	try{
    if (orset.next())
      srctype = orset.getInt(1);
    else
      throw new CDCException(31415, set_name);
	}
	finally{
		CDCConnection.tryOrsetClose(orset);
		CDCConnection.tryPstmtClose(pstmt);
	}
	return srctype;
}
  
/**
 * Returns true when CAPTURE_ERROR is 'Y'; otherwise it throws 31538 when CAPTURE_ENABLED is 'N'
 * and returns false. The error flag is tested first, so a set that has an error and is disabled
 * returns true.
 */
private boolean changeSetError() throws SQLException{
  OraclePreparedStatement pstmt = null;
  String sqltext =
    "SELECT CAPTURE_ERROR, CAPTURE_ENABLED " +
    "FROM SYS.CDC_CHANGE_SETS$ CSET " +
    "WHERE CSET.SET_NAME = ?";
  OracleResultSet orset = null;
  boolean retStat = false;

  pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
  try{
    pstmt.setString(1, set_name);
    orset = (OracleResultSet) pstmt.executeQuery();
  }
  catch(SQLException e){
    CDCConnection.tryPstmtClose(pstmt);
    throw e;
  }
  try{
    if (orset.next()){
      String captureError = orset.getString("CAPTURE_ERROR");
      String captureEnabled = orset.getString("CAPTURE_ENABLED");
      if (captureError.equalsIgnoreCase("Y"))
        retStat = true;
      else if (captureEnabled.equalsIgnoreCase("N"))
        throw new CDCException(31538);
    }
    else
      throw new CDCException(31415);
  }
  finally{
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryPstmtClose(pstmt);
  }
  return retStat;
}

/**
 * For example, trace level 2 or 3 has bit 2 set and turns DEBUG on, while level 1 leaves it as it
 * was.
 */
private void getRuntimeOptions() throws SQLException{
      int level = CDCSystem.getTraceLevel(CDCTRACE);
      if ( (level & CDCTRACEDEBUG) != 0)
         DEBUG = true;
}

/**
 * Reads the latest commit timestamp in the publisher's time/SCN table. This needs publisher and
 * time_scn_name from getChangeSetWindow; the double quotes make both names case-sensitive.
 */
private void findHighestTimestamp()
throws SQLException{
		Statement stmt;
		OracleResultSet orset = null;

		stmt = conn.createStatement();
		String sqltext = "SELECT max(commit_timestamp$) FROM "+
		                 DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE;

    if (DEBUG)
      System.out.println("CDCdebug:findHighestTimestamp: sqltext " + sqltext);

		try{
			// Reset first, so a null maximum leaves null rather than the value from an earlier
			// call.
			highestTimestamp = null;
      orset = (OracleResultSet)stmt.executeQuery(sqltext);
      if (orset.next())
        highestTimestamp = orset.getDATE(1);
     }
		catch(SQLException e){
    	CDCConnection.tryRollback();
    	throw e;
    }
    finally{
   	 CDCConnection.tryStmtClose(stmt);
    }
   return;
  } // findHighestTimestamp()


/**
 * Maps boundary_date to an SCN through the time/SCN table. An upper bound takes the latest commit
 * timestamp at or before the date and the highest cscn$ recorded with it; a lower bound takes the
 * earliest timestamp at or after the date and the lowest cscn$. For example, rows (t1,100),
 * (t2,120) and (t2,130) with a date at t2 give 130 as upper and 120 as lower.
 */
private void convertTimestamp(boolean upper, DATE boundary_date)
		throws SQLException{

		OraclePreparedStatement pstmt = null;
		OracleResultSet orset = null;
		String sqltext1 = "SELECT max(cscn$) FROM "+
		                  DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE+
		                  " WHERE commit_timestamp$ = (SELECT max(commit_timestamp$) "+
		                  " FROM "+DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE+
		                  " WHERE  ? >= commit_timestamp$)";
		String sqltext2 = "SELECT min(cscn$) FROM "+
		                  DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE+
		                  " WHERE commit_timestamp$ = (SELECT min(commit_timestamp$) "+
		                  " FROM "+DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE+
		                  " WHERE  ? <= commit_timestamp$)";

		if (upper)
			pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext1);
		else
			pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext2);
		try{
			pstmt.setDATE(1, boundary_date);
			orset = (OracleResultSet)pstmt.executeQuery();
			if (orset.next())
	      convertSCN = orset.getNUMBER(1);
			else
        throw new CDCException(31474);
    }
    catch(SQLException e){
    	CDCConnection.tryRollback();
    	throw e;
    }
    finally{
   	 CDCConnection.tryPstmtClose(pstmt);
    }
   return;
  } // convertTimestamp()

/**
 * Counterpart of findHighestTimestamp that uses the earliest commit timestamp; purgeWindow calls
 * it only when the change set row has no LOWEST_TIMESTAMP.
 */
private void findLowestTimestamp()
throws SQLException{
		Statement stmt;
		OracleResultSet orset = null;

		stmt = conn.createStatement();
		String sqltext = "SELECT min(commit_timestamp$) FROM "+
		                 DQUOTE+publisher+DQUOTE+"."+DQUOTE+time_scn_name+DQUOTE;

    if (DEBUG)
      System.out.println("CDCdebug:findLowstTimestamp: sqltext " + sqltext);

		try{
			low_timestamp = null;
      orset = (OracleResultSet)stmt.executeQuery(sqltext);
      if (orset.next())
        low_timestamp = orset.getDATE(1);
     }
		catch(SQLException e){
    	CDCConnection.tryRollback();
    	throw e;
    }
    finally{
   	 CDCConnection.tryStmtClose(stmt);
    }
   return;
  } // findLowestTimestamp()

} // end SubscriptionWindow
