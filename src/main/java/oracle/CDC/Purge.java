/*
 * Garbage-collects change data by raising low-water marks (LOWEST_SCN) in the SYS change set and
 * change table dictionaries, then deleting rows through PurgeTable objects. purgeAll takes each
 * change set whose freshness SCN is above its lowest SCN, plus SYNC_SET, and locks it under its
 * name plus PURGE. It then runs purgeSet, which feeds purgeSetTables and purgeTable. Those push
 * PurgeTable entries onto one shared stack, which is drained only after every set has been
 * committed. purgeMVLogLogical and purgeMVLogPhysical narrow the work to one subscription or one
 * physical MVLog source table. All work uses the SQLJ default connection, and counts accumulate in
 * rowsPurged.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Stack;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/*
** class    - Purge
**
** abstract - class to implement garbage collection of change tables
**            There are three flavors of purge:  purge all, purge logical MVLog, and purge physical MVLog
**
*/
class Purge
{
    /**
     * Taken from the SQLJ default context once, so every query, update, commit and lock in this
     * object shares one session and transaction.
     */
    private Connection conn;
    /**
     * Running total returned by getRowsPurged; purgeAll and purgeMVLogLogical add to it, while
     * purgeMVLogPhysical overwrites it.
     */
    private NUMBER     rowsPurged;

    private static final String DOT             = ".";
    private static final String SYNC_SET        = "SYNC_SET";
    private static final String PURGE           = "PURGE";
    private static final String SCHEMAPARM      = "SCHEMA";
    private static final String TABLEPARM       = "TABLE";
    private static final int    PURGEMVWAIT     = 1800;
    private static final int    PURGEWAIT       = 3600;
    private static final boolean RELEASE_ON_COMMIT = true;
    /**
     * Null sentinel meaning no active subscriber bounds the purge; it is tested with == and must
     * never reach stringValue().
     */
    private static final NUMBER ALLROWS         = null;
    private static final NUMBER ONE             = new NUMBER(1);
    private static final NUMBER ZERO            = NUMBER.zero();

    /**
     * Static, so a trace level read by any instance turns on debug output for all instances;
     * getRuntimeOptions only ever sets these to true.
     */
    private static boolean DEBUG                = false;
    private static boolean ECHO                 = false;

    /**
     * Event number passed to CDCSystem.getTraceLevel to read the trace level.
     */
    private static final int    CDCDEBUG        = 10983;

    /* handle passed for a dropped logical MVLog */
    private static final NUMBER DHDL            = new NUMBER(-799);

    /* quote character of quoted schema and table names */
    private static final String DQUOTE          = "\"";

    /*
    ** constructor
    */
    protected Purge()
        throws SQLException
    {
        // Runs before any method, so every later statement is created on this connection.
        conn = DefaultContext.getDefaultContext().getConnection();
        rowsPurged = NUMBER.zero();
    } /* Purge constructor */

    /*
    ** method   - checkHandle
    **
    */
    private void checkHandle(NUMBER sub_id)
        throws SQLException
    {
        // Throws CDCException 31425 when no subscriber row has this handle and 31429 when its
        // STATUS is N; otherwise returns normally.
        String status = null;
        Statement stmt = this.conn.createStatement();
        OracleResultSet orset = null;
        // The handle's numeric string is concatenated into the SQL instead of being bound.
        String sqltext = "SELECT STATUS FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = " + sub_id.stringValue();

        try {
            orset    = (OracleResultSet) stmt.executeQuery(sqltext);
        } catch (SQLException se) {
            // The result set is not yet open, so only the statement needs closing before
            // rethrowing.
            CDCConnection.tryStmtClose(stmt);
            throw se;
        }
        try {
            if (orset.next())
            {
                status   = orset.getString("STATUS");
                /* disallow a dropped handle */
                if (status.equalsIgnoreCase("N"))
                {
                    throw new CDCException(31429);
                }
            } else
            {
                throw new CDCException(31425);
            }
        } finally {
            // Closes the cursor and statement on the normal path and on both error paths.
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }
        if (status == null)
        {
            throw new CDCException(31425);
        }
        return;

    } /* checkHandle */

    /*
    ** method - checkSubscriptionViews
    **
    */
    private void checkSubscriptionViews(NUMBER handle)
        throws SQLException
    {
        // Throws CDCException 31430 if the subscription has at least one view with VIEW_STATUS C;
        // the view name that is read is not used.
        OracleResultSet oprset = null;
        Statement stmt = conn.createStatement();
        String sqltext = "SELECT " +
                         "VIEW_NAME FROM " +
                         "SYS.CDC_SUBSCRIBED_TABLES$ " +
                         "WHERE HANDLE = " + handle.stringValue() +
                         " AND VIEW_STATUS = 'C'";

        try {
            oprset = (OracleResultSet) stmt.executeQuery(sqltext);
            if (oprset.next())
            {
                oprset.getString("VIEW_NAME");
                throw new CDCException(31430);
            }
        } finally {
            CDCConnection.tryOrsetClose(oprset);
            CDCConnection.tryStmtClose(stmt);
        }
    } /* checkSubscriptionViews */


    /*
    ** method   - getRowsPurged
    **
    */
    protected NUMBER getRowsPurged()
    {
        // Sum of rows or table counts gathered by the purge calls made so far on this instance.
        return (rowsPurged);
    } /* getRowsPurged */

    /*
    ** method   - getRuntimeOptions
    **
    */
    private void getRuntimeOptions()
        throws SQLException
    {
        // Level 1 or more enables progress messages (ECHO); level 2 or more also enables SQL and
        // LWM tracing (DEBUG).
        int level = CDCSystem.getTraceLevel(CDCDEBUG);
        if (level > 0) ECHO = true;
        if (level > 1) DEBUG = true;
        return;

    } /* getRuntimeOptions */

    /*
    ** method   - getSubTableLWM
    **
    */
    private NUMBER getSubTableLWM(NUMBER ct_obj, NUMBER subscription)
        throws SQLException
    {
        // Returns the smallest EARLIEST_SCN among active subscribers (STATUS A) of one change
        // table. Subscribers that have never advanced (EARLIEST_SCN at most 1 and LATEST_SCN at
        // most 0) are skipped. Returns ALLROWS when none qualify.
        Statement stmt = this.conn.createStatement();
        OracleResultSet orset = null;
        NUMBER lwm = ALLROWS;

        String sqltext = "SELECT MIN(EARLIEST_SCN) FROM " +
                         "SYS.CDC_SUBSCRIBERS$ WHERE HANDLE IN " +
                            "(SELECT HANDLE FROM " +
                            "SYS.CDC_SUBSCRIBED_TABLES$ WHERE " +
                             "CHANGE_TABLE_OBJ# = " + ct_obj.stringValue() + ") " +
                             "AND (EARLIEST_SCN > 1 OR LATEST_SCN > 0) AND STATUS = 'A'";

        // A non-null subscription is excluded from the minimum, so that subscriber's position no
        // longer holds rows back.
        if (subscription != null)
        {
            sqltext = sqltext + "AND HANDLE <> " + subscription.stringValue();
        }
        try {
            orset = (OracleResultSet) stmt.executeQuery(sqltext);
        } catch (SQLException se) {
            CDCConnection.tryStmtClose(stmt);
            throw se;
        }
        try {
            if (orset.next()) {
                lwm = orset.getNUMBER(1);
                // MIN over zero rows yields one row holding SQL NULL, so wasNull rather than
                // next() detects that no subscriber qualified.
                if (orset.wasNull()) {
                    lwm = ALLROWS;
                }
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }
        return lwm;
    } /* getSubTableLWM */

    /*
    ** method   - getSubSetName
    **
    */
  /* returns the change set name of a subscription */
  private String getSubSetName(NUMBER subscription)
    throws SQLException
    {
    // Returns null when no subscriber row has the handle.
    String setName = null;
    Statement stmt = this.conn.createStatement();
    OracleResultSet orset = null;
    String sqltext = "SELECT SET_NAME FROM " +
      "SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = " + subscription.stringValue();

    try {
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
      } catch (SQLException se) {
	CDCConnection.tryStmtClose(stmt);
	throw se;
    }
    try {
      if (orset.next()) {
	setName = orset.getString("SET_NAME");
      }
    } finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryStmtClose(stmt);
    }

    return (setName);
  }  /* getSubSetName */


    /*
    ** method   - purgeAll
    **
    */
    protected void purgeAll()
        throws SQLException
    {
        // Commits once per change set while raising LWMs, then commits once per table while
        // deleting rows. A failure in a later set rolls back only that set and leaves the stack
        // undrained, so no rows are deleted in that call.
        Statement stmt = this.conn.createStatement();
        OracleResultSet orset = null;
        // SYNC_SET is always selected even when its freshness does not exceed its lowest SCN,
        // because purgeSet treats it specially.
        String sqltext = "SELECT SET_NAME, FRESHNESS_SCN, LOWEST_SCN " +
            "FROM SYS.CDC_CHANGE_SETS$ WHERE FRESHNESS_SCN > LOWEST_SCN OR SET_NAME = '"+ SYNC_SET +"'";
        String set  = null;

        NUMBER freshness = ZERO;
        NUMBER lowest = ZERO;

        // Shared by purgeSet, purgeSetTables and purgeTable across every set, which defers all row
        // deletion until the LWM updates have been committed.
        Stack stack = new Stack();
        getRuntimeOptions();
        if (ECHO) System.out.println("CDC: garbage collection running");
        try {
            orset = (OracleResultSet) stmt.executeQuery(sqltext);
        } catch (SQLException se) {
            CDCConnection.tryStmtClose(stmt);
            throw se;
        }

        try {
            while (orset.next())
            {
                set        = orset.getString("SET_NAME");
                freshness  = orset.getNUMBER("FRESHNESS_SCN");
                lowest     = orset.getNUMBER("LOWEST_SCN");
                // The lock name is the set name plus PURGE, the same name purgeMVLogLogical and
                // purgeMVLogPhysical use, so purges of one set exclude each other; the lock is
                // released by the commit below.
                CDCLock cdclock = new CDCLock(set + PURGE);
                cdclock.lock(PURGEWAIT, RELEASE_ON_COMMIT);
                try {
                    purgeSet(set, lowest, stack, freshness);
                    conn.commit();
                } catch (SQLException se1) {
                    CDCConnection.tryRollback();
                    throw se1;
                }
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }

        /* delete the rows of the collected tables, one commit per table */
        while (!stack.isEmpty())
        {
          // Entries pop in reverse push order, so the last table pushed is deleted first.
          PurgeTable thisTable = (PurgeTable)stack.pop();
          NUMBER nRows = thisTable.purgeTableRows();
          rowsPurged = rowsPurged.add(nRows);
          conn.commit();
        }
        if (ECHO) System.out.println("CDC: garbage collection complete");
        return;

    } /* purgeAll */

    /*
    ** method   - purgeMVLogLogical
    **
    */
    protected void purgeMVLogLogical(NUMBER subscription_handle, String including_subscription)
        throws SQLException
    {
        // A Y value for including_subscription makes the LWM ignore this subscription, letting
        // rows that only it still needed be purged.
        YNString killingsubyn = new YNString(including_subscription, "");
        OracleResultSet orset = null;
        NUMBER ct_obj = ZERO;
        NUMBER slwm;
        // Filled by purgeTable with MVLog true. Here rowsPurged counts the tables whose LOWEST_SCN
        // was raised, not deleted rows.
        Stack stack = new Stack();
        String setName = null;

        String sqltext = "SELECT CHANGE_TABLE_OBJ# FROM " +
        "SYS.CDC_SUBSCRIBED_TABLES$ WHERE HANDLE = " +
            subscription_handle.stringValue();

        getRuntimeOptions();

        /* a dropped logical MVLog handle counts as one purge */
        if (subscription_handle.compareTo(DHDL) == 0)
          {
            rowsPurged = rowsPurged.add(ONE);
            return;
          }
        // A dropped subscription (error 31429) ends the call quietly, but an unknown handle
        // (31425) still propagates.
        try {
	  checkHandle(subscription_handle);
        } catch (SQLException sqle) {
	  if (sqle.getErrorCode() == 31429)
	    {
	      /* subscription already dropped: nothing to purge */
	      return;
	    }
	  throw sqle;

	}

        // Runs before the lock is taken; a subscription with a C view raises 31430 and nothing is
        // changed.
        checkSubscriptionViews(subscription_handle);

	/* get and lock the set name */
	setName = getSubSetName(subscription_handle);
	CDCLock cdclock = new CDCLock(setName + PURGE);
	// Passes PURGEMVWAIT rather than the PURGEWAIT that purgeAll uses.
	cdclock.lock(PURGEMVWAIT, RELEASE_ON_COMMIT);

        Statement stmt = this.conn.createStatement();

        try {
            orset = (OracleResultSet) stmt.executeQuery(sqltext);
        } catch (SQLException se) {
            // Rolls back so the lock, which is released on commit, is not left held by a failed
            // call.
            CDCConnection.tryRollback();
            CDCConnection.tryStmtClose(stmt);
            throw se;
        }
        try {
            while (orset.next()) {
                ct_obj = orset.getNUMBER("CHANGE_TABLE_OBJ#");
                /* for 'Y', leave this subscription out of the LWM */
                slwm = getSubTableLWM(ct_obj, killingsubyn.isY() ? subscription_handle : null);
                purgeTable(ct_obj, slwm, stack, true, ZERO);
            }
        } catch (SQLException se1) {
            CDCConnection.tryRollback();
            throw se1;
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }

        return;

    } /* purgeMVLogLogical */

    /*
    ** method   - purgeMVLogPhysical
    **
    */
    protected void purgeMVLogPhysical(String schema, String table)
        throws SQLException
    {
        // NNUString wraps each argument with the parameter name SCHEMA or TABLE for its own checks
        // before value() is read.
        NNUString schemannu = new NNUString(schema, SCHEMAPARM);
        NNUString tablennu = new NNUString(table, TABLEPARM);
        NUMBER ct_obj = ZERO;
        NUMBER lwm = ZERO;
        NUMBER hwm = ZERO;
        NUMBER subLWM = ZERO;
        NUMBER mvl_flg = ZERO;

        String setName = null;

        String ctn = null;

        OraclePreparedStatement pstmt = null;
        OracleResultSet orset = null;

        PurgeTable pt = null;

        String unqtd_schema = null;
        String unqtd_table = null;

        unqtd_schema = schemannu.value();
        unqtd_table = tablennu.value();

        /* strip quotes from quoted names, upper-case the others */
        if (unqtd_table.startsWith(DQUOTE))
	unqtd_table = unqtd_table.substring(DQUOTE.length(), unqtd_table.length() - DQUOTE.length());
        else
          unqtd_table = unqtd_table.toUpperCase();

        // Quoted names keep their case without quotes, while unquoted ones are upper-cased to
        // match the dictionary; for example, "Emp" becomes Emp and emp becomes EMP.
        if (unqtd_schema.startsWith(DQUOTE))
	unqtd_schema = unqtd_schema.substring(DQUOTE.length(), unqtd_schema.length() - DQUOTE.length());
        else
          unqtd_schema = unqtd_schema.toUpperCase();

        // Bit 128 of MVL_FLAG marks a physical MVLog change table; only the first matching row is
        // used.
        String sqltext = "SELECT OBJ#, CHANGE_SET_NAME, LOWEST_SCN, " +
            "HIGHEST_SCN, CHANGE_TABLE_NAME, MVL_FLAG " +
            "FROM SYS.CDC_CHANGE_TABLES$ WHERE " +
            "SOURCE_SCHEMA_NAME = ? " + " AND " +
            "SOURCE_TABLE_NAME = ? " + "AND " +

            /* physical MVLog flag */
            "BITAND(MVL_FLAG, 128) = 128";

        pstmt = (OraclePreparedStatement)this.conn.prepareStatement(sqltext);

        pstmt.setString(1, unqtd_schema);

        pstmt.setString(2, unqtd_table);
        getRuntimeOptions();
        if (ECHO) System.out.println("in purgeMVLogPhysical:");

        try {
            orset = (OracleResultSet)pstmt.executeQuery();
        } catch (SQLException se) {
            CDCConnection.tryPstmtClose(pstmt);
            throw se;
        }

        try {
            if (orset.next()) {
                ct_obj = orset.getNUMBER("OBJ#");

                setName = orset.getString("CHANGE_SET_NAME");
                lwm = orset.getNUMBER("LOWEST_SCN");
                hwm = orset.getNUMBER("HIGHEST_SCN");
                ctn = orset.getString("CHANGE_TABLE_NAME");
                mvl_flg = orset.getNUMBER("MVL_FLAG");
            } else {
                // The finally block still closes the cursor and statement on this early return.
                return;  /* just return if no table found */
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryPstmtClose(pstmt);
        }

        /* lock the set name */
        CDCLock cdclock = new CDCLock(setName + PURGE);
        cdclock.lock(PURGEMVWAIT, RELEASE_ON_COMMIT);

        try {
            // Uses every active subscriber, since no subscription is excluded.
            subLWM = getSubTableLWM(ct_obj, null);
        } catch (SQLException se1) {
            CDCConnection.tryRollback();
            throw se1;
        }

        /* NULL from getSubTableLWM means no active subscribers: keep the table's lowest SCN */
        if (subLWM == ALLROWS) subLWM = lwm;
        /* put double quotes around change table name to handle special cases */
        ctn =  DQUOTE + ctn + DQUOTE;

        // The schema is used as the caller passed it, quotes included, while the change table name
        // is always quoted. The PurgeTable is run at once rather than stacked.
        pt = new PurgeTable(schemannu.value() + DOT + ctn, ct_obj, subLWM, hwm, mvl_flg);
        // Replaces rowsPurged instead of adding to it.
        rowsPurged = pt.purgeTableRows();
        if (DEBUG) System.out.println("in purgeMVLogPhysical: result = " + rowsPurged.stringValue());
        return;

    } /* purgeMVLogPhysical */

    /*
    ** method   - purgeSet
    **
    */
    private void purgeSet(String setName, NUMBER lowest, Stack stack, NUMBER freshness)
        throws SQLException
    {
        OraclePreparedStatement pstmt = null;
        OracleResultSet orset = null;
        String sqltext = null;

        // Computes the set's new low-water mark from the earliest SCN of its active subscribers,
        // writes it to CDC_CHANGE_SETS$, then cascades to the set's tables.
        NUMBER lwm = ALLROWS;
        NUMBER newlwm = ONE;

        sqltext = "SELECT MIN(earliest_scn) FROM sys.cdc_subscribers$ t1, " +
            "sys.cdc_subscribed_tables$ t2, " +
            "sys.cdc_change_tables$ t3 " +
            "WHERE t1.handle=t2.handle AND t2.change_table_obj#=t3.obj# AND " +
            "t1.set_name = ? " +
            "AND (t1.earliest_scn>1 OR t1.latest_scn>0) AND t1.status='A'";

        if (DEBUG) System.out.println(sqltext);

        pstmt = (OraclePreparedStatement)this.conn.prepareStatement(sqltext);
        try {
            pstmt.setString(1, setName);
            orset = (OracleResultSet) pstmt.executeQuery();
        } catch (SQLException se) {
            CDCConnection.tryPstmtClose(pstmt);
            throw se;
        }
        try {
            if (orset.next()) {
                    lwm = orset.getNUMBER(1);
                    if (orset.wasNull()) {
                        lwm = ALLROWS;
                        if (DEBUG) System.out.println("CDC purge all rows");
                    } else {
                        if (DEBUG) System.out.println("CDC purge LWM=" + lwm.stringValue());
                        // compareTo below 1 means the new mark is not above the current one. For
                        // example, with lowest 100 and a minimum of 100, a normal set returns
                        // untouched, while a minimum of 150 gives newlwm 150.
                        if (lwm.compareTo(lowest) < 1 && !setName.equals(SYNC_SET)) {
                            return;
                        } else {
                            newlwm = lwm;
                        }
                    }
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryPstmtClose(pstmt);
        }

        // With no active subscriber, a normal set jumps to freshness plus one; for example,
        // freshness 500 gives 501. Tables still receive newlwm, not ALLROWS.
        if (lwm == ALLROWS) {
            if (setName.equals(SYNC_SET)) {
                /* the sync set keeps its lowest SCN; its tables are purged with ALLROWS */
                updateSetLWM(setName, lowest);
                newlwm = ALLROWS;
            } else {
                newlwm = newlwm.add(freshness);
                updateSetLWM(setName, newlwm);
            }
        } else {
            updateSetLWM(setName, newlwm);
        }

        // For SYNC_SET with no subscribers this passes ALLROWS, which sends purgeTable down its
        // sync branch.
        purgeSetTables(setName, newlwm, stack, freshness);
        return;
    } /* purgeSet */

    /*
    ** method   - purgeSetTables
    **
    */
    private void purgeSetTables(String setName, NUMBER lwm, Stack stack, NUMBER freshness)
        throws SQLException
    {
      OraclePreparedStatement pstmt = null;
      OracleResultSet orset = null;
      // Every change table of the set is visited, each with the same LWM and freshness.
      String sqltext = "SELECT OBJ# FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_SET_NAME = ?";

      NUMBER ct_obj = ZERO;

      pstmt = (OraclePreparedStatement)this.conn.prepareStatement(sqltext);
      try {
            pstmt.setString(1, setName);
            orset = (OracleResultSet) pstmt.executeQuery();
        } catch (SQLException se) {
            CDCConnection.tryPstmtClose(pstmt);
            throw se;
        }
        try {
            while (orset.next()) {
              ct_obj = orset.getNUMBER("OBJ#");
              purgeTable(ct_obj, lwm, stack, false, freshness);
            }
        } finally {
          CDCConnection.tryOrsetClose(orset);
          CDCConnection.tryPstmtClose(pstmt);
        }
        return;

    } /* purgeSetTables */

    /*
    ** method   - purgeTable
    **
    */
    private void purgeTable(NUMBER ct_obj, NUMBER subLWM, Stack stack, boolean MVLog, NUMBER freshness)
        throws SQLException
    {
        // Reads a change table's row, decides its new LOWEST_SCN, writes it, and pushes a
        // PurgeTable onto the stack. Nothing is pushed or updated when the OBJ# has no row.
        boolean allRows = false;

        boolean sync = false;

        /* false for tables without an MVL_FLAG */
        boolean isaMVL = true;

        /* prevents double-push */
        boolean pushed = false;

        String schema = null;
        String table = null;
        String set = null;

        NUMBER lowest = ZERO;

        NUMBER mvl_flag = ZERO;

        // Stays null except on the sync path, so only SYNC_SET tables get a high-water mark passed
        // to PurgeTable.
        NUMBER hwm = null;

        NUMBER newLWM = subLWM;

        NUMBER highest = ZERO;

        Statement stmt = conn.createStatement();
        OracleResultSet orset = null;

        String sqltext = "SELECT " +
            "LOWEST_SCN, CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME, " +
              "MVL_FLAG, " +
              "CHANGE_SET_NAME, " +
              "HIGHEST_SCN " +
              "FROM " +
            "SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = " + ct_obj.stringValue();

        try {
            orset = (OracleResultSet)stmt.executeQuery(sqltext);
        } catch (SQLException se) {
            CDCConnection.tryStmtClose(stmt);
            throw se;
        }
        try {
            if (orset.next()) {
                lowest = orset.getNUMBER("LOWEST_SCN");
                schema     = orset.getString("CHANGE_TABLE_SCHEMA");
                table      = orset.getString("CHANGE_TABLE_NAME");

                set        = orset.getString("CHANGE_SET_NAME");
                if (set.equals(SYNC_SET)) sync = true;

                highest       = orset.getNUMBER("HIGHEST_SCN");

                mvl_flag      = orset.getNUMBER("MVL_FLAG");
                // A NULL MVL_FLAG marks a table that is not an MVLog. An MVLog-only purge skips it
                // entirely, and a set purge still raises its LWM but never pushes it on the
                // no-change path below.
                if (orset.wasNull())
                {
                  if (MVLog) return;
                  isaMVL = false;
                }
            } else {
                return; /* lack of row indicates no entry for this table -- just exit*/
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }

        // ALLROWS path: a sync table with HIGHEST_SCN 900 gets LWM 901 and HWM 900; any other
        // table gets freshness plus one.
        if (subLWM == ALLROWS)
        {
          allRows = true;

          if (sync)
            {
              hwm = highest; /* set HWM for sync table */
              newLWM = highest.add(ONE);
              updateTableLWM(ct_obj, newLWM);
            }
          else
          {
            newLWM = freshness.add(ONE);
            updateTableLWM(ct_obj, newLWM);
          }
          stack.push(new PurgeTable(schema + DOT + table, ct_obj, newLWM, hwm, mvl_flag));
          pushed = true;
        } else
        {
          /* only raise the LWM if it is above the table's lowest SCN */
          if (newLWM.compareTo(lowest) == 1)
          {
          if (DEBUG) {
            System.out.println("newLWM = " + newLWM.stringValue());
            System.out.println("lowest = " + lowest.stringValue());
                    }

            // Only strictly greater marks are written, so LOWEST_SCN never moves backwards; for
            // example, subLWM 150 over lowest 100 becomes 150.
            updateTableLWM(ct_obj, newLWM);
            stack.push(new PurgeTable(schema + DOT + table, ct_obj, newLWM, hwm, mvl_flag));
            pushed = true;
          } else
          {
          /* purge at the current lowest SCN */
          if (!MVLog && isaMVL)
            {
                // A set purge still stacks tables whose LWM did not move so they are purged at
                // their current LOWEST_SCN, but this does not mark them as pushed.
                stack.push(new PurgeTable(schema + DOT + table, ct_obj, lowest, hwm, mvl_flag));
            }
          }
        }

        /* count only tables that were pushed for an MVLog purge */
        if (pushed && MVLog)
        {
          // Only purgeMVLogLogical's calls add here, one per table pushed.
          rowsPurged = rowsPurged.add(ONE);
        }

        if (DEBUG) System.out.println("leaving purgeTable: pushed = " + pushed);
        return;

    } /* purgeTable */

    /*
    ** method   - updateSetLWM
    **
    */
    private void updateSetLWM(String setName, NUMBER LWM)
        throws SQLException
    {
        // Also stamps LAST_PURGE with the database SYSDATE. LWM must be non-null because its
        // string form is spliced into the SQL.
        String sqltext;
	OraclePreparedStatement pstmt = null;

	sqltext = "UPDATE SYS.CDC_CHANGE_SETS$ SET LOWEST_SCN = " + LWM.stringValue() +
            ",   LAST_PURGE = SYSDATE " +
	    "WHERE SET_NAME = ?";

	if (DEBUG) System.out.println("entering updateSetLWM with LWM = " + LWM.stringValue());

	pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
	try {
	  pstmt.setString(1, setName);
	  pstmt.executeUpdate();
	} finally {
	  CDCConnection.tryPstmtClose(pstmt);
	}
        return;

    } /* updateSetLWM */

    /*
    ** method   - updateTableLWM
    **
    */
    private void updateTableLWM(NUMBER ct_obj, NUMBER subLWM)
        throws SQLException
    {
        // Updates by object number only; the caller has already checked that the row exists and
        // that the value is non-null.
        Statement stmt = conn.createStatement();

	String sqltext = "UPDATE SYS.CDC_CHANGE_TABLES$ SET LOWEST_SCN = " + subLWM.stringValue() + " WHERE OBJ# = " + ct_obj.stringValue();

        try {
            stmt.executeUpdate(sqltext);
        } finally {
            CDCConnection.tryStmtClose(stmt);
        }
        return;

    } /* updateTableLWM */

} /* class Purge */
