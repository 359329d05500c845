/*
 * Purges rows from one change table, either all of them or only those whose CSCN$ is below a
 * low-water mark. purgeTableRows first reads trace flags through getRuntimeOptions. For a full
 * purge it then locks the catalog row and checks HIGHEST_SCN through getHighestSCN. It builds
 * either a DELETE or a partition split-and-drop block and runs it in a retry loop. All statements
 * use the connection of the default SQLJ context, fetched once per instance.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

class PurgeTable {

    /**
     * Taken from the default SQLJ context when the object is built, so every statement, and the
     * row lock taken in getHighestSCN, belongs to that context's session and transaction.
     */
    private Connection conn = DefaultContext.getDefaultContext().getConnection();
    private String schemaDotTable;
    private NUMBER ct_obj;
    /**
     * Null (ALLROWS) asks for a full purge; otherwise rows with CSCN$ below this value are
     * removed.
     */
    private NUMBER lwm;
    /**
     * Read only for a full purge, where it must match the change table's current HIGHEST_SCN
     * before anything is deleted.
     */
    private NUMBER hwm;
    private NUMBER mvlflag;  // flag overlapping MV log-based purges
                             // by num rows deleted
    private boolean DEBUG = false;
    private boolean ECHO = false;
    private boolean WA_EVENT = false;
    /**
     * A null sentinel, so lwm == ALLROWS is simply a null test.
     */
    private static final NUMBER ALLROWS = null;
    private static final int CDCDEBUG = 0x2ae7; // 10983

    protected PurgeTable () { };
    protected PurgeTable (String newSchemaDotTable,
                          NUMBER newOBJ,
                          NUMBER newLWM,
                          NUMBER newHWM,
                          NUMBER newMVLFLAG)
    {
        schemaDotTable = newSchemaDotTable;
        ct_obj = newOBJ;
        lwm = newLWM;
        hwm = newHWM;
        // A null flag is stored as zero, so later intValue() calls never see null and the
        // split-and-drop path stays available.
        if(newMVLFLAG == null) {
            mvlflag = NUMBER.zero();
        } else {
            mvlflag = newMVLFLAG;
        }
    }

    private NUMBER getHighestSCN() throws SQLException {
        // Stays zero when no catalog row matches ct_obj; null comes back only when the row exists
        // with a null HIGHEST_SCN.
        NUMBER highest=NUMBER.zero();
        Statement stmt = conn.createStatement();
        OracleResultSet orset=null;

        // FOR UPDATE locks the matching catalog row until the transaction ends, which holds off
        // other sessions that try to lock or update it before the purge finishes.
        String sqltext =
              new StringBuffer().append("SELECT HIGHEST_SCN")
                .append(" FROM SYS.CDC_CHANGE_TABLES$")
                .append(" WHERE OBJ# = ").append(ct_obj.stringValue())
                .append(" FOR UPDATE").toString();

        try {
            orset = (OracleResultSet)stmt.executeQuery(sqltext);
        } catch (SQLException e) {
            // No result set exists yet, so only the statement is closed before the error is passed
            // on.
            CDCConnection.tryStmtClose(stmt);
            throw e;
        }

        try {
            if (orset.next()){
                highest = orset.getNUMBER("HIGHEST_SCN");
            }
        } finally {
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryStmtClose(stmt);
        }
        return highest;
    }

    /**
     * The count of deleted rows is returned only when mvlflag is nonzero; a skipped full purge, a
     * missing table and the mvlflag-zero path all return zero.
     */
    protected NUMBER purgeTableRows()
      throws SQLException
    {
        NUMBER rowCount = NUMBER.zero();
        String sqltext =
          new StringBuffer().append("DELETE FROM ")
            .append(schemaDotTable).toString();
        String DELsqltext = null;
        int try_again=0;
        int MAX_TRIES = 6;
        boolean finished = false;
        boolean used_PMOP = false;

        // Refreshed on each call, but flags are only ever switched on, never back off.
        getRuntimeOptions();
        if (ECHO) System.out.println("CDC: in purgeTableRows, with DML purge event ");

        if (lwm == ALLROWS) {
            NUMBER current_hwm = getHighestSCN();
            if (hwm != null) {
                // With hwm given, the full purge goes ahead only when hwm equals the current
                // HIGHEST_SCN; a different or null value returns zero without touching the table.
                if (current_hwm == null || (hwm).compareTo(current_hwm) != 0) {
                  return(rowCount);
            }
            } else if (current_hwm != null) {
                return(rowCount);
            }
        } else {
            // For lwm 500 the statement becomes DELETE FROM <table> WHERE CSCN$ < 500.
            String where = new StringBuffer().append(" WHERE CSCN$ < ")
                           .append(lwm.stringValue()).toString();
            sqltext = new StringBuffer().append(sqltext).append(where).toString();
            if (ECHO) System.out.println("CDC: set up delete sql with a CSCN$ ");
        }
        // if row-based overlapping mv-based purge, use a plain
        // delete rather than partition drop&split
        if (mvlflag.intValue() == 0) {
            // Takes the owner as given, unquoted as every caller passes it (SCOTT.TABLE). The
            // table part keeps its own quoting.
            int dotloc = schemaDotTable.indexOf(".");
            // The owner is everything before the first dot and the table everything after it, so
            // A.B.C gives owner A and table B.C.
            String schema = schemaDotTable.substring(0,dotloc);
            String table  = schemaDotTable.substring(dotloc+1);

            // Kept so the retry loop can fall back to the plain DELETE on its final attempt.
            DELsqltext = sqltext;
            // Splits p1 at lwm: rows below it go into p2, which is then dropped. Both steps run in
            // one anonymous PL/SQL block. A full purge (no low-water mark) has no split point that
            // moves every row into p2, so it keeps the plain DELETE.
            if (lwm != ALLROWS && CDCSystem.checkPartitioning(true,schema,table)) {
                sqltext =
                 new StringBuffer().append("BEGIN ")
                   .append(" EXECUTE IMMEDIATE 'ALTER TABLE ")
                   .append(schemaDotTable)
                   .append(" SPLIT PARTITION p1 AT (").append(lwm.stringValue())
                   .append(") INTO ")
                   .append("     (PARTITION p2, PARTITION p1) PARALLEL';")
                   .append(" EXECUTE IMMEDIATE 'ALTER TABLE ")
                   .append(schemaDotTable)
                   .append(" DROP PARTITION p2';")
                   .append(" END;")
                   .toString();
                used_PMOP = true;
            }
            if (DEBUG) System.out.println(sqltext);
        }
        Statement stmt = conn.createStatement();

        try {
        // try_again counts failures from 0; with MAX_TRIES 6 the statement can run at most seven
        // times, and failures are retried only when WA_EVENT is on.
        while ( try_again <=MAX_TRIES && !finished) {
            try {
                if (DEBUG) System.out.println("Try "+try_again+":"+sqltext);
                if (mvlflag.intValue() == 0 ) {
                    stmt.executeUpdate(sqltext);
                } else {
                    // Only this branch keeps the driver's update count; the mvlflag-zero path
                    // leaves rowCount at zero.
                    rowCount = new NUMBER(stmt.executeUpdate(sqltext));
                }
                finished = true;
                if (DEBUG)
                 System.out.println("done with purge of "+schemaDotTable+
                                    ", PMOP: "+used_PMOP);
            } catch (SQLException e) {
                try_again++;
                // A table that no longer exists ends the loop quietly and keeps the current
                // rowCount.
                if (e.getErrorCode() == 942) { // ORA-00942: table or view does not exist
                    finished = true;
                    continue;
                } else if (WA_EVENT && try_again <= MAX_TRIES) { // event set - force retry
                                       // with delete instead of drop/split
                    if (DEBUG) System.out.println(e.getMessage()+" event set - continue");
                    // Traced: failures 1 to 5 rerun the same text; the sixth failure sets
                    // try_again to 6 and swaps in the plain DELETE for the seventh run; a seventh
                    // failure makes try_again 7, fails the retry test and is thrown.
                    if (try_again == MAX_TRIES) { // use only delete
                        sqltext=DELsqltext;
                        used_PMOP=false;
                        if (DEBUG) System.out.println("final attempt - use DELETE");
                    }
                    continue;
                } else {
                    throw e;
                }
            }
        } // while
        } catch (SQLException e) {
             // a missing table is not an error here
             if (e.getErrorCode() == 942) {
                return rowCount;
             } else {
                 throw e;
             }
        } finally {
            CDCConnection.tryStmtClose(stmt);
        }
        return rowCount;
    } // purgeTableRows

    /**
     * Reads the trace level for the CDCDEBUG event and maps bit 1 to ECHO, bit 2 to DEBUG and bit
     * 16 to WA_EVENT; level 19 sets all three, level 0 changes nothing.
     */
    private void getRuntimeOptions() throws SQLException {
        int level = CDCSystem.getTraceLevel(CDCDEBUG);
        if ((level & 1)  == 1 )  ECHO  = true;
        if ((level & 2)  == 2 )  DEBUG = true;
        if ((level & 16) == 16 ) WA_EVENT = true;
    }
} // PurgeTable
