/*
 * Validates, creates, alters and drops change set rows in SYS.CDC_CHANGE_SETS$ over the SQLJ
 * default connection, and commits or rolls back each operation itself. The validating constructor
 * checks and upper-cases its parameters and fills the fields that create() then inserts. alter()
 * and drop() instead lock the set through AdvanceChangeSet, reload its row into those same fields
 * via getChangeSet, and then update or delete it. create() may open a LogMiner session whose id is
 * stored in the row, and drop() destroys that session before deleting the row. The try* helpers
 * log and swallow cleanup errors, so the SQLException the caller receives is the one that started
 * the rollback.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

class ChangeSet {
   private String set_name;
   private String change_source_name;
   private DATE begin_date;
   private DATE end_date;
   private NUMBER begin_scn;
   private NUMBER end_scn;
   private DATE freshness_date;
   private NUMBER freshness_scn;
   private String advance_enabled;
   private String ignore_ddl_events;
   private DATE created;
   private String rollback_seg_name;
   private String advancing;
   private String purging;
   private NUMBER lowest_scn;
   private String tablespace_name;
   /**
    * Starts at 0, so a set created without a LogMiner session (source DBID of -1) inserts 0, and
    * drop() skips destroy_session for a zero id.
    */
   private NUMBER lm_session_id = new NUMBER(0);
   private String partial_tx_detected;
   private DATE last_advance;
   private DATE last_purge;
   /**
    * Taken from the SQLJ default context when the object is built, so every commit and rollback
    * here acts on that shared connection.
    */
   private Connection conn = DefaultContext.getDefaultContext().getConnection();
   private OraclePreparedStatement pstmt;
   private Statement stmt;
   /**
    * Reassigned by each of create, alter and drop to lock the change source or change set before
    * it is read or written.
    */
   private AdvanceChangeSet ocs = null;
   private OracleCallableStatement ocstmt = null;
   /**
    * Variant codes for the validating constructor: the first word names the kind of begin bound,
    * the second the kind of end bound.
    */
   static final int DATEDATE = 1;
   static final int  DATESCN = 2;
   static final int  SCNDATE = 3;
   static final int  SCNSCN = 4;
   private static final String MAXSCN = "281474976710655";

   /**
    * Used before alter() or drop(); only the Statement is opened, and the fields are filled later
    * by getChangeSet.
    */
   protected ChangeSet() throws SQLException{
      stmt = conn.createStatement();
   }

   /**
    * The order of the checks fixes which code is reported: a null set name gives 31449 before a
    * null source gives 31448, and tablespace and rollback segment are checked last. A variant
    * outside the four constants skips both bound checks. The Statement is opened only after every
    * check passes.
    */
   protected ChangeSet(String newSet_Name, String newChange_Source_Name,
                       DATE newBegin_Date, DATE newEnd_Date,
                       NUMBER newBegin_Scn, NUMBER newEnd_Scn,
                       String newTablespace_Name, String newIgnore_Ddl_Events,
                       String newRollback_Seg_Name, int variant)
                       throws SQLException {

// We will test the parameters below, starting with newSet_Name
      if (newSet_Name != null) {
         set_name = newSet_Name.toUpperCase();



// Set up for checking the next test, newChange_Source_Name
         if (newChange_Source_Name != null) {
            change_source_name = newChange_Source_Name.toUpperCase();


// Date-based begin: begin_date is required; the end is either a date
// after begin_date or a non-negative SCN
            if (variant == DATEDATE || variant == DATESCN) {
               if (newBegin_Date == null) {
                  throw new CDCException(31409);
               }
               if (variant == DATEDATE) {
                  if (newEnd_Date == null) {
                     throw new CDCException(31409);
                  }
                  if (newBegin_Date.compareTo(newEnd_Date) >= 0) {
                     throw new CDCException(31407);
                  }
               }
               else {
                  if (newEnd_Scn == null) {
                     throw new CDCException(31409);
                  }
                  // With a date begin, an end SCN of 0 passes; only negative values are rejected.
                  if (newEnd_Scn.longValue() < 0) {
                     throw new CDCException(31408);
                  }
               }
            }

            if (variant == SCNDATE || variant == SCNSCN) {
               if (newBegin_Scn == null) {
                  throw new CDCException(31409);
               }
               // A begin SCN must be 1 or greater. Comparisons go through longValue, since an SCN
               // may be larger than an int.
               if (newBegin_Scn.longValue() < 1) {
                  throw new CDCException(31408);
               }
               if (variant == SCNDATE) {
                  if (newEnd_Date == null) {
                     throw new CDCException(31409);
                  }
               }
               else {
                  if (newEnd_Scn == null) {
                     throw new CDCException(31409);
                  }
                  // An end SCN of 0 skips this range test. Example: begin 100 with end 50 throws
                  // 31408, while begin 100 with end 0 passes and is later stored as MAXSCN by
                  // create().
                  if (newEnd_Scn.longValue() >= 1 &&
                      newEnd_Scn.longValue() < newBegin_Scn.longValue()) {
                     throw new CDCException(31408);
                  }
                  // Reached only by values below 1. Example: end -5 fails the first test because
                  // it is not >= 1, then throws 31409 here.
                  if (newEnd_Scn.longValue() < 0) {
                     throw new CDCException(31409);
                  }
               }
            }

// check ignore_ddl_events is Y or N
            if (newIgnore_Ddl_Events != null) {
               // compareToIgnoreCase accepts "y" and "n" too; the value is upper-cased when
               // stored.
               if (newIgnore_Ddl_Events.compareToIgnoreCase("Y") != 0 &&
                   newIgnore_Ddl_Events.compareToIgnoreCase("N") != 0) {
                  throw new CDCException(31452, newIgnore_Ddl_Events.toString());
               }
            }
            else {
               throw new CDCException(31452, "NULL");
            }

            // The bounds are assigned before the tablespace and rollback segment checks, so a
            // failure below still leaves them set on an object that has no Statement.
            begin_date = newBegin_Date;
            end_date = newEnd_Date;
            begin_scn = newBegin_Scn;
            end_scn = newEnd_Scn;

// tablespace name is required
            if (newTablespace_Name != null) {
               tablespace_name = newTablespace_Name.toUpperCase();
               // newIgnore_Ddl_Events is non-null here, because the null case already threw 31452.
               ignore_ddl_events = newIgnore_Ddl_Events.toUpperCase();

// rollback segment name is required
               if (newRollback_Seg_Name != null) {
                  rollback_seg_name = newRollback_Seg_Name.toUpperCase();

                  stmt = conn.createStatement();

               } // end of if (newRollback_Seg_Name != null) for variable rollback_seg_name
               else {
                  throw new CDCException(31409);
               }
            } // end of if (newTablespace_Name != null) for variable tablespace_name
            else {
               throw new CDCException(31409);
            }
         } // end of if (newChange_Source_Name != null)
         else {
            throw new CDCException(31448);
         }
      } // end of if (newSet_Name != null) for variable set_name
      else {
         throw new CDCException(31449);
      }
   }

   /**
    * Null arguments mean leave that column as stored; at least one of the three must be given, or
    * 31404 is thrown. The set name is upper-cased before it is looked up.
    */
   protected void alter(String alterSet_Name, String alterAdvance_Enable,
                        String alterIgnore_Ddl_Events,
                        String alterRollback_Seg_Name) throws SQLException {

      boolean all_Null = true;
      OracleResultSet orset = null;

// If set name is null then throw exception
      if (alterSet_Name == null) {
         throw new CDCException(31449);
      }

// Lock the change set. If the lock fails with 31413, only the advance
// flag may be altered
      try {
         ocs = new AdvanceChangeSet(alterSet_Name.toUpperCase());
         ocs.lock(2);
      }
      catch(SQLException e) {
         // A 31413 lock failure is tolerated only when the advance flag is the sole change
         // requested; any other requested change turns it into 31405.
         if (e.getErrorCode() == 31413) {
            if (alterIgnore_Ddl_Events != null ||
                alterRollback_Seg_Name != null) {
               throw new CDCException(31405, alterSet_Name.toUpperCase());
            }
         }
         else {
            throw e;
         }
      }

      try {

// Populate the private change set variables from the change set row.
// Throw SQLException if Set not found
         getChangeSet(alterSet_Name.toUpperCase());

// if advance enable is not null it should be "N" or "Y"
         if (alterAdvance_Enable != null) {
            if (alterAdvance_Enable.compareToIgnoreCase("Y") != 0 &&
                alterAdvance_Enable.compareToIgnoreCase("N") != 0) {
               throw new CDCException(31453,alterAdvance_Enable.toString());
            }
            advance_enabled = alterAdvance_Enable.toUpperCase();
            all_Null = false;
         }

// if ignore ddl events is not null it should be "N" or "Y"
         if (alterIgnore_Ddl_Events != null) {
            if(alterIgnore_Ddl_Events.compareToIgnoreCase("Y") != 0 &&
               alterIgnore_Ddl_Events.compareToIgnoreCase("N") != 0) {
                  throw new CDCException(31453,alterIgnore_Ddl_Events.toString());
            }
            ignore_ddl_events = alterIgnore_Ddl_Events.toUpperCase();
            all_Null = false;
         }

// if rollback segment name was passed in set rollback_seg_name
         if (alterRollback_Seg_Name != null) {
            rollback_seg_name = alterRollback_Seg_Name.toUpperCase();
            all_Null = false;
         }

// If nothing was given to alter, throw error
         if (all_Null)
            throw new CDCException(31404);

// write change set row
         updateChangeSet();
      } // end of try block for commit and rollback
      catch(SQLException e) {
         // The rollback comes before the close so that the lock and any partial update are
         // released before the error is rethrown.
         tryRollback();
         tryStmtClose(stmt);
         throw e;
      }
      tryStmtClose(stmt);
      // The Statement is closed before the commit, so this object's Statement cannot serve a
      // second operation.
      conn.commit();
   } // end of alter method

   /**
    * Relies on the fields filled by the validating constructor; calling it after the no-arg
    * constructor leaves change_source_name null.
    */
   protected void create() throws SQLException {
      OracleResultSet orset = null;
      NUMBER dbid = new NUMBER(0);

      String sql = "INSERT INTO SYS.CDC_CHANGE_SETS$ (" +
                   " SET_NAME," +
                   "CHANGE_SOURCE_NAME, " +
                   "BEGIN_DATE, " +
                   "END_DATE, " +
                   "BEGIN_SCN, " +
                   "END_SCN, " +
                   "FRESHNESS_DATE, " +
                   "FRESHNESS_SCN, " +
                   "ADVANCE_ENABLED," +
                   "IGNORE_DDL," +
                   "CREATED, " +
                   "ROLLBACK_SEGMENT_NAME, " +
                   "ADVANCING, " +
                   "PURGING, " +
                   "LOWEST_SCN," +
                   "TABLESPACE, " +
                   "LM_SESSION_ID, " +
                   "PARTIAL_TX_DETECTED, " +
                   "LAST_ADVANCE, " +
                   "LAST_PURGE) " +
                   "VALUES (?, ?, ?, ?, ?, ?, NULL, 0, 'Y', ?, SYSDATE, ?, 'N', 'N', 0, ?, ?, 'N', NULL, NULL)";

      // The lock is taken on the change source name, not on the set name.
      ocs = new AdvanceChangeSet(change_source_name);
      try {
           ocs.lock(2);
      }
      catch(SQLException e) {
         tryStmtClose(stmt);
         throw e;
      }

// Check to see if the change source exists and is not the synchronous capture change source
      try {
         String sqltext = new StringBuffer().append("SELECT SOURCE_NAME, DBID FROM SYS.CDC_CHANGE_SOURCES$ WHERE SOURCE_NAME = '")
                          .append(escapeQuotes(change_source_name))
                             .append("' AND ")
                                .append("SOURCE_NAME <> 'SYNC_SOURCE' ").toString();
         // The generated query is echoed to standard output before it runs.
         System.out.println(sqltext);
         orset = (OracleResultSet) stmt.executeQuery(sqltext);
         if (!orset.next()) {
            throw new CDCException(31401, change_source_name);
         }
         else {
            // The DBID read here decides below whether a LogMiner session is created.
            dbid = orset.getNUMBER("DBID");
         }
      }
      catch(SQLException e) {
         tryRollback();
         tryOrsetClose(orset);
         tryStmtClose(stmt);
         throw e;
      }

      NUMBER no_db_id = new NUMBER(-1);

      // A DBID of -1 means no LogMiner session is opened, lm_session_id stays 0, and the set is
      // reported as bulk feed.
      if (dbid.compareTo(no_db_id) != 0) {
         // The DBID is formatted with a sixteen-digit number mask; session_id is the only bind
         // marker, so it is out parameter 1.
         String sqltext = new StringBuffer()
                   .append("begin sys.dbms_logmnr_session.create_session(client_id=>3,db_id=>")
                     .append(dbid.toFormattedText("9999999999999999", null))
                        .append(", reset_scn=>0")
                           .append(",flags=>dbms_logmnr_session.create_flag_separate_undo_redo")
                              .append("+dbms_logmnr_session.create_flag_auto_add_archived")
                                 .append(",session_name=>'Change Data Capture'")
                                    .append(",session_id=>?); ")
                                       .append("end;").toString();

         System.out.println("Creating trickle feed change set with auto_add_archived mode");
         System.out.println(sqltext);
         ocstmt = (OracleCallableStatement)conn.prepareCall(sqltext);
         ocstmt.registerOutParameter(1, Types.INTEGER);
         // If the session call fails, the work is rolled back and ocstmt and stmt are closed.
         try {
            ocstmt.execute();
         }
         catch(SQLException e) {
            tryRollback();
            CDCConnection.tryCallablestmtClose(ocstmt);
            tryStmtClose(stmt);
            throw e;
         }
         // The session id returned by create_session is stored in the row's LM_SESSION_ID column
         // by the insert below.
         lm_session_id = ocstmt.getNUMBER(1);
         ocstmt.close();
         System.out.println(new StringBuffer().append("create_session(session_id) = ").append(lm_session_id.intValue()).toString());
      }
      else {
         System.out.println("Creating bulk feed change set");
      }
// insert the row into the change set table
      try {
         // The ten bind markers follow the marked columns in order; the other columns get the
         // fixed values written in the VALUES list, such as 'Y' for ADVANCE_ENABLED and SYSDATE
         // for CREATED.
         pstmt = (OraclePreparedStatement)conn.prepareStatement(sql);
         pstmt.setString(1, set_name);
         pstmt.setString(2, change_source_name);
         pstmt.setDATE(3,begin_date);
         pstmt.setDATE(4, end_date);
         pstmt.setNUMBER(5, begin_scn);
// An end SCN of 0 means no end; store the maximum SCN instead.
// The value does not fit in a Java int, so it is built from a string.

         if (end_scn != null && end_scn.compareTo(NUMBER.zero()) == 0) {
             pstmt.setNUMBER(6, new NUMBER(MAXSCN, 0));
         } else {
             pstmt.setNUMBER(6, end_scn);
         }
         pstmt.setString(7, ignore_ddl_events);
         pstmt.setString(8,rollback_seg_name);
         pstmt.setString(9, tablespace_name);
         pstmt.setNUMBER(10, lm_session_id);
         pstmt.executeUpdate();
         tryPstmtClose(pstmt);
      }
      catch(SQLException e) {
        tryRollback();
        tryPstmtClose(pstmt);
        tryStmtClose(stmt);
        // Oracle error 1 is a unique-constraint violation, reported as 31437 with the set name;
        // every other error is rethrown unchanged.
        if (e.getErrorCode() == 1) {
           throw new CDCException(31437, set_name);
        }
        else {
         throw e;
        }
      }

      tryStmtClose(stmt);
      // The commit covers the insert and any LogMiner session created above.
      conn.commit();
   } // end of create method

      /**
       * Unlike alter(), a 31413 lock failure is never tolerated here; it always becomes 31405.
       */
      protected void drop(String dropSet_name ) throws SQLException {
         OracleResultSet orset = null;

         if (dropSet_name == null) {
            throw new CDCException(31449);
         }

      try {
         ocs = new AdvanceChangeSet(dropSet_name.toUpperCase());
         ocs.lock(2);
      }
      catch(SQLException e) {
         if (e.getErrorCode() == 31413) {
            throw new CDCException(31405, dropSet_name.toUpperCase());
         }
         throw e;
      }

// If change tables exist, the change set cannot be dropped
      try {
         int row = 0;

/*    Call this so that set_name has the name as stored.
      Verify that the set exists.    */
         getChangeSet(dropSet_name.toUpperCase());

         String sqltext = new StringBuffer()
                             .append("SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_SET_NAME = '")
                               .append(escapeQuotes(set_name)).append("'").toString();

// If change tables exists, throw error. Change Set cannot be deleted before dropping all change tables.
         orset = (OracleResultSet)stmt.executeQuery(sqltext);
            // COUNT(*) returns one row; row stays 0 if none is read, which lets the drop continue.
            if (orset.next()) {
               row = orset.getInt(1);
            }
            if (row > 0) {
               throw new CDCException(31411, set_name);
            }

      }
      catch(SQLException e) {
         tryRollback();
         tryStmtClose(stmt);
         if (orset != null) {
            tryOrsetClose(orset);
         }
         throw e;
      }

      // A null or zero session id means create() opened no LogMiner session, so there is nothing
      // to destroy.
      if (lm_session_id != null && lm_session_id.compareTo(NUMBER.zero()) != 0) {

          String sqltext = new StringBuffer().append("begin sys.dbms_logmnr_session.destroy_session(session_id=>").append(lm_session_id.stringValue()).append("); end;").toString();
            try {
             System.out.println(sqltext);
             stmt.execute(sqltext);
          }
          catch (SQLException e){
             System.out.println(new StringBuffer().append("ERROR: ").append(sqltext).toString());
             e.printStackTrace();
             // If destroying the session fails, the original error is printed and replaced with
             // 31478, after a rollback and the close of stmt.
             tryRollback();
             tryStmtClose(stmt);
             throw new CDCException(31478);
          }
      }

      try {
         // The delete uses set_name as stored in the row that getChangeSet read.
         int irowcount = stmt.executeUpdate(new StringBuffer()
                                 .append("DELETE FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = '")
                                   .append(escapeQuotes(set_name)).append("'").toString());

// If a row was deleted the irowcount will be 1
// if no row was deleted then irowcount will be 0 meaning that we have a bad set_name
      if (irowcount == 0) {
         throw new CDCException(31410, set_name);
      }

      }
      catch(SQLException e) {
         tryRollback();
         tryStmtClose(stmt);
         throw e;
      }
      tryStmtClose(stmt);
      conn.commit();
   }

   /**
    * Fills every field from the stored row. The name must match exactly, since callers upper-case
    * it first, and SYNC_SET is never returned.
    */
   private void getChangeSet(String getSet_Name) throws SQLException {
      OracleResultSet orset = null;

   String sqltext = new StringBuffer()
                       .append("SELECT SET_NAME, ")
                         .append("CHANGE_SOURCE_NAME, ")
                          .append("BEGIN_DATE, ")
                           .append("END_DATE, ")
                            .append("BEGIN_SCN, ")
                             .append("END_SCN, ")
                              .append("FRESHNESS_DATE, ")
                               .append("FRESHNESS_SCN, ")
                                .append("ADVANCE_ENABLED, ")
                                 .append("IGNORE_DDL, ")
                                  .append("CREATED, ")
                                   .append("ROLLBACK_SEGMENT_NAME, ")
                                    .append("ADVANCING, ")
                                     .append("PURGING, ")
                                      .append("LOWEST_SCN, ")
                                       .append("TABLESPACE, ")
                                        .append("LM_SESSION_ID, ")
                                         .append("PARTIAL_TX_DETECTED, ")
                                          .append("LAST_ADVANCE, ")
                                           .append("LAST_PURGE ")
                                            .append("FROM SYS.CDC_CHANGE_SETS$ WHERE ")
                                             .append("SET_NAME <> 'SYNC_SET' AND ")
                                              .append("SET_NAME = '").append(escapeQuotes(getSet_Name)).append("'").toString();
      try {
         orset = (OracleResultSet)stmt.executeQuery(sqltext);

// If there are no rows with the set_name throw the exception
         if (!orset.next()) {
            // The thrown code carries the name as requested, not as stored.
            throw new CDCException(31410, getSet_Name);
         }

         // Overwrites set_name, so later statements use the stored spelling of the name.
         set_name = orset.getString("SET_NAME");
         change_source_name = orset.getString("CHANGE_SOURCE_NAME");
         begin_date = orset.getDATE("BEGIN_DATE");
         end_date = orset.getDATE("END_DATE");
         begin_scn = orset.getNUMBER("BEGIN_SCN");
         end_scn = orset.getNUMBER("END_SCN");
         freshness_date = orset.getDATE("FRESHNESS_DATE");
         freshness_scn = orset.getNUMBER("FRESHNESS_SCN");
         advance_enabled = orset.getString("ADVANCE_ENABLED");
         ignore_ddl_events = orset.getString("IGNORE_DDL");
         created = orset.getDATE("CREATED");
         rollback_seg_name = orset.getString("ROLLBACK_SEGMENT_NAME");
         advancing = orset.getString("ADVANCING");
         purging = orset.getString("PURGING");
         lowest_scn = orset.getNUMBER("LOWEST_SCN");
         tablespace_name =  orset.getString("TABLESPACE");
         lm_session_id = orset.getNUMBER("LM_SESSION_ID");
         partial_tx_detected = orset.getString("PARTIAL_TX_DETECTED");
         last_advance = orset.getDATE("LAST_ADVANCE");
         last_purge = orset.getDATE("LAST_PURGE");
         // Closed on success here; on failure the catch closes it before rethrowing.
         orset.close();
      }
      catch(SQLException e){
         tryOrsetClose(orset);
         throw e;
      }
   }

   /**
    * Writes all three alterable columns from the fields loaded by getChangeSet and changed by
    * alter(), and keys the update on the stored set name.
    */
   private void updateChangeSet() throws SQLException {
      int irowcount;

      irowcount = stmt.executeUpdate(new StringBuffer()
                    .append("UPDATE SYS.CDC_CHANGE_SETS$ SET ")
                      .append("ADVANCE_ENABLED    = '").append(escapeQuotes(advance_enabled)).append("', ")
                        .append("IGNORE_DDL     = '").append(escapeQuotes(ignore_ddl_events)).append("', ")
                          .append("ROLLBACK_SEGMENT_NAME = '").append(escapeQuotes(rollback_seg_name)).append("' ")
                            .append("WHERE SET_NAME = '").append(escapeQuotes(set_name)).append("'").toString());
      // No row updated means the set was not found, reported as 31410.
      if (irowcount == 0) {
         throw new CDCException(31410, set_name);
      }
   }

// Doubles single quotes so the value can be placed inside a SQL string literal
   private static String escapeQuotes(String value) {
      // A null value is passed straight back, and StringBuffer.append then writes the text "null".
      if (value == null) {
         return null;
      }
      StringBuffer escaped = new StringBuffer();
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         escaped.append(c);
         // Each quote is written twice. Example: A'B becomes A''B, which a SQL string literal
         // reads back as A'B.
         if (c == '\'') {
            escaped.append('\'');
         }
      }
      return escaped.toString();
   }

   /**
    * Closes the Statement if it is still open when the object is collected; closing an already
    * closed Statement is a no-op in JDBC.
    */
   protected void finalize() throws Throwable {
      if (stmt != null) {
         stmt.close();
      }
      super.finalize();
   }

   /**
    * Logs the error code and message instead of throwing, so the caller's original exception is
    * the one that propagates.
    */
   private void tryOrsetClose(OracleResultSet orset) {
      try {
         orset.close();
      }
      catch(SQLException e) {
         System.out.println(new StringBuffer().append("Resultset close failed: ").append(e.getErrorCode()).append(" ").append(e.getMessage()).toString());
      }
   }

   /**
    * Same pattern as tryOrsetClose: a failed close is printed and swallowed.
    */
   private void tryPstmtClose(OraclePreparedStatement pstmt) {
      try {
         pstmt.close();
      }
      catch(SQLException e) {
         System.out.println(new StringBuffer().append("PrepareStatement close failed: ").append(e.getErrorCode()).append(" ").append(e.getMessage()).toString());
      }
   }

   /**
    * A failed rollback is only printed, so the caller still rethrows the error that caused it.
    */
   private void tryRollback() {
      try {
         conn.rollback();
      }
      catch(SQLException e) {
         System.out.println(new StringBuffer().append("Rollback failed: ").append(e.getErrorCode()).append(" ").append(e.getMessage()).toString());
      }
   }

   /**
    * Takes the Statement as a parameter and is called with the shared stmt field on every path
    * that closes it.
    */
   private void tryStmtClose(Statement stmt) {
      try {
         stmt.close();
      }
      catch(SQLException e) {
         System.out.println(new StringBuffer().append("Statement close failed: ").append(e.getErrorCode()).append(" ").append(e.getMessage()).toString());
      }
   }
}
