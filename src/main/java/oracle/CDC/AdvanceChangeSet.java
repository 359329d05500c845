package oracle.CDC;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.aurora.vm.OracleRuntime;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * AdvanceChangeSet issues the statements to advance the Change Set contents to
 * the most recent available change information mined by LogMiner.
 */
class AdvanceChangeSet {

  // JDBC connection to the database. 
  private java.sql.Connection conn = DefaultContext.getDefaultContext().getConnection();

  // JDBC Statement object; used for all SQL commands
  private java.sql.Statement stmt;

  // change set name, passed in to the AdvanceChangeSet constructor
  private String changeSetName;

  private CDCLock cl = null;

  // internals for LogMiner interface.
  private boolean mustCreateSession = false;

  /**
   * Overwritten in advance() from lm_session_id, or by create_session in processLogfiles.
   */
  private int sessionID = 1;

  private int logmnrUID = 0;

  // range used for the current advance
  private NUMBER advanceBeginSCN = NUMBER.zero();

  private NUMBER advanceEndSCN = NUMBER.zero();

  private DATE advanceBeginDate = new DATE();

  private DATE advanceEndDate = new DATE();

  // ranges in database tables
  private NUMBER logfilesBeginSCN = NUMBER.zero();

  private NUMBER logfilesEndSCN = NUMBER.zero();

  private DATE logfilesBeginDate = new DATE();

  private DATE logfilesEndDate = new DATE();

  private NUMBER changesetBeginSCN = NUMBER.zero();

  private NUMBER changesetEndSCN = NUMBER.zero();

  private NUMBER changesetFreshnessSCN = NUMBER.zero();

  private DATE changesetBeginDate = new DATE();

  private DATE changesetEndDate = new DATE();

  private DATE changesetFreshnessDate = new DATE();

  // internals for data querying and selection predicates
  private String generatedRangePredicate = null;

  private boolean isStagnant = false;

  public static final int KRVX_CLIENT_CHANGE_CAPTURE = 3;

  // configurable session values
  private String num_process = "0";

  /**
   * Placed unquoted into set_session_params. useDefaultMemorySize() replaces this initial 100 with
   * 1024.
   */
  private String memory_size = "100"; // max virtual memory to use

  // timestamp used for performance testing
  private String timestamp = null;

  private Date now = null;

  /**
   * Source object number of the change table most recently passed to generateSQLText.
   */
  private String sourceObjnum = null;

  // internals for MTI
  // hashtable to hold a mapping of SQL select list fragment performing projection from V$ to a change set column.
  // The projected column name is a key, the source object number is the value.
  private Hashtable changeSetColumns = new Hashtable();

  // hashtable to hold source table object ID's:
  //  - to build the WHEN...THEN clauses of the INSERT... SELECT statement
  //  - to build the WHERE DATA_OBJ# IN (...) clause of the SELECT
  private Hashtable sourceObjnums = new Hashtable();

  // a list whose items are SQL select list fragments performing projection from V$ to a change set column.
  // List items are of the form expression columnAlias which are considered unique and added to the select list
  private ArrayList sqlSelectFragments = new ArrayList();

  // hashtable to hold SQL values list fragments for the INSERT of the MTI
  // the source data object id is used as the key.
  private Hashtable valuesLists = new Hashtable();

  // internal switch to enable/disable use of LogMiner
  public static boolean useLogMiner = true;

  // internal switch to enable/disable 'MTI mode'.
  public static boolean useMTI = true;
  public final static boolean dictionaryHack = false;
  public final static boolean sessionIDHack = false;
  /**
   * With sessionIDHack false this is "sys.dbms_logmnr_session.", and every call passes
   * session_id=> by name. When it is true, the calls use "sys." with a positional session ID.
   */
  public final static String logmnrPackage = "sys." + ((sessionIDHack) ? ""
      : "dbms_logmnr_session.");
  public final static boolean useMineFunction = false;
  public final static boolean useExplainPlan = false;

  /**
   * Constructor. All the work is done in advance().
   * 
   * @param advanceSetName
   *                name of Change Set to be advanced.
   */
  protected AdvanceChangeSet(String advanceSetName) throws SQLException {
    // store Change Set name, converted to upper-case
    changeSetName = advanceSetName.toUpperCase();

    // Upper-casing here means every lookup by set_name and the v$session action use the upper-case
    // name.
    cl = new CDCLock(changeSetName);

  } // constructor AdvanceChangeSet()

  /**
   * Finalize() with an explicit call to stmt.close().
   */
  protected void finalize() throws Throwable {
    // advance() may already have closed stmt; closing a closed JDBC Statement has no effect.
    if (stmt != null)
      stmt.close();
  }

  /**
   * Use the default value to configure the LogMiner session.
   */
  protected void useDefaultNumProcess() {
    NUMBER default_num_process = new NUMBER(0);
    setNumProcess(default_num_process);
  }

  /**
   * Set the LogMiner session configuration parameter num_process.
   */
  protected void setNumProcess(NUMBER inNumProcess) {
    // The text goes unquoted into the set_session_params call, so it must be a numeric literal.
    num_process = inNumProcess.stringValue();
  }

  /**
   * Use the default value to configure the LogMiner session.
   */
  protected void useDefaultMemorySize() {
    NUMBER default_memory_size = new NUMBER(1024);
    setMemorySize(default_memory_size);

  }

  /**
   * Set the LogMiner session configuration parameter memory_size.
   */
  protected void setMemorySize(NUMBER inMemorySize) {
    memory_size = inMemorySize.stringValue();
  }

  /**
   * A generic utility function to perform string replacement. The first parameter is
   * the original string, the second is the search pattern, and the third is the replacement
   * string.
   * 
   * @param   str
   *          a string which may contain the search pattern
   * @param   pattern
   *          a search pattern
   * @param   replace
   *          a replacement string
   * @return  a string derived from the first parameter, with occurrence(s) of the
   *          search pattern replaced by the given replacement string
   */
  public static String replace(String str, String pattern, String replace) {
    int s = 0;
    int e = 0;
    StringBuffer result = new StringBuffer();

    // Matches are found left to right without overlap. Example: replace("O'Brien", "'", "''")
    // returns "O''Brien". The pattern must be non-empty: indexOf with an empty string returns s
    // itself, so s never advances and the loop does not end.
    while ((e = str.indexOf(pattern, s)) >= 0) {
      result.append(str.substring(s, e));
      result.append(replace);

      s = e + pattern.length();
    }

    result.append(str.substring(s));

    return result.toString();
  }

  /**
   * Doubles single quotes so the value can be embedded in a SQL string literal.
   */
  protected static String escapeLiteral(String value) {
    // Used for values placed between single quotes in the generated SQL; a quote in the value is
    // doubled so the literal does not end early.
    return replace(value, "'", "''");
  }

  /**
   * Locks the named change set until the caller's transaction ends, waiting up to 32767 seconds;
   * a failure exits the call with its error code.
   */
  public static void lock_change_set(String change_set_name) throws SQLException {
    int error_code = 0;

    try {
      AdvanceChangeSet cs = new AdvanceChangeSet(change_set_name);
      // lock() looks for a running advance on the field stmt when the lock fails
      cs.stmt = cs.conn.createStatement();
      cs.lock();
    } catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();

      // exit the current call with the error code
      OracleRuntime.exitCall(error_code);
    }

  }

  /**
   * Checks the Change Set, mines the changes for each of its Change Tables, inserts them into the Change Tables
   * and updates the freshness information in sys.cdc_change_sets$.
   */
  protected void advance() throws SQLException {
    String sqltext = null;
    int i;

    OracleResultSet orset = null;
    ArrayList sqlStmts = new ArrayList();
    ArrayList sqlInsertFragments = new ArrayList();

    stmt = conn.createStatement();
    try {
      // Waits at most 2 seconds. The lock is taken before setAdvancing(), so this call has not yet
      // marked itself in v$session when isAdvancing() looks for a running advance.
      lock(2);
    } catch (SQLException e) {
      // Close before throwing
      tryStmtClose(stmt);
      tryRollback();
      throw e;
    }
    // Get change set metadata, including the LogMiner session ID and the SCN and date ranges
    try {
      sqltext = "SELECT purging, advance_enabled, lm_session_id,  begin_scn, end_scn, begin_date, end_date, " + 
                        "freshness_date, freshness_scn FROM sys.cdc_change_sets$ WHERE set_name = '" +  escapeLiteral(changeSetName) + "'";

      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      if (orset.next() == false) {
        throw new CDCException(31410, changeSetName);
      }
      // Check that the change set is not being purged
      if (orset.getString("PURGING").equals("Y")) {
        throw new CDCException(31434);
      }
      // Check that ADVANCE is enabled for the specified Change Set
      if (orset.getString("ADVANCE_ENABLED").equals("N")) {
        throw new CDCException(31412, changeSetName);
      }
      changesetBeginSCN = orset.getNUMBER("BEGIN_SCN");
      changesetEndSCN = orset.getNUMBER("END_SCN");
      changesetFreshnessSCN = orset.getNUMBER("FRESHNESS_SCN");
      changesetBeginDate = orset.getDATE("BEGIN_DATE");
      changesetEndDate = orset.getDATE("END_DATE");
      changesetFreshnessDate = orset.getDATE("FRESHNESS_DATE");

      sessionID = orset.getInt("LM_SESSION_ID");
      // getInt returns 0 for SQL NULL, hence the wasNull check; a stored 0 is also treated as
      // having no session.
      if (orset.wasNull() || sessionID == 0) { // check for NULL
        mustCreateSession = true;
        System.out.println("Must call create_session for change set: " + changeSetName);

      } else {
        mustCreateSession = false;
        System.out.println("existing LogMiner session ID=" + sessionID);

      }

      tryOrsetClose(orset);
    } catch (SQLException e) {
      tryOrsetClose(orset);
      tryStmtClose(stmt);
      tryRollback();
      throw e;
    }

    try {
      // set MODULE name so that a running advance can be identified
      setAdvancing();

      try {
        if (useLogMiner) {
          // processLogfiles uses its own Statement, but getLogfileNames, called from it, runs on
          // the field stmt opened above.
          processLogfiles();
        }
      } // try for processLogfiles()
      catch (SQLException e) {
        // Clean up LogMiner, even though processLogfiles failed;
        // detach from the LogMiner session
        sqltext = "begin " + logmnrPackage + "detach_session(" +
            ((sessionIDHack) ? "" : "session_id=>") + sessionID + "); " +
            "end;";
        try {
          System.out.println(sqltext);
          stmt.execute(sqltext);
        } catch (SQLException inner_e) {
          System.out.println("ERROR: " + sqltext);
          inner_e.printStackTrace();
          throw new CDCException(31462);
        }

        throw e;
      }

      // store logfiles range information
      if (useLogMiner) {
        try {
          // Select start_scn and end_scn from logmnr_session$
          sqltext =
            "SELECT start_scn, end_scn FROM system.logmnr_session$" +
            " WHERE session#=" + sessionID;
          orset = (OracleResultSet) stmt.executeQuery(sqltext);

          // Rows are read until the end, so with several rows the last one wins, and with none the
          // previous values stay.
          while (orset.next()) {
            logfilesBeginSCN = orset.getNUMBER("START_SCN");
            logfilesEndSCN = orset.getNUMBER("END_SCN");
          }
          orset.close();
        } catch (SQLException e) {
          System.out.println("ERROR: " + sqltext);
          e.printStackTrace();
          throw new CDCException(31462);
        }
        try {
          // Select minimum low_time and maximum high_time from v$logmnr_logs
          sqltext = "SELECT MIN(low_time) low_time, MAX(high_time) " +
            "high_time FROM v$logmnr_logs";
          orset = (OracleResultSet) stmt.executeQuery(sqltext);

          while (orset.next()) {
            logfilesBeginDate = orset.getDATE("LOW_TIME");
            logfilesEndDate = orset.getDATE("HIGH_TIME");
          }
          orset.close();
        } catch (SQLException e) {
          // a failure here is reported but not fatal
          System.out.println("ERROR: " + sqltext);
          e.printStackTrace();
        }
      }

      // dump date and SCN info

      System.out.println("Date and SCN info for  change set: " + changeSetName);
      if (changesetBeginSCN == null) {
        System.out.println("Change Set begin SCN is NULL");
      } else {
        System.out.println("Change Set begin SCN: " + 
            changesetBeginSCN.stringValue());
      }
      if (changesetEndSCN == null) {
        System.out.println("Change Set end SCN is NULL");
      } else {
        System.out.println("Change Set end SCN: " + 
            changesetEndSCN.stringValue());
      }
      if (changesetFreshnessSCN == null) {
        System.out.println("Change Set freshness SCN is NULL");
      } else {
        System.out.println("Change Set freshness SCN: " +
            changesetFreshnessSCN.stringValue());
      }
      if (changesetBeginDate == null) {
        System.out.println("Change Set begin date is NULL");
      } else {
        System.out.println("Change Set begin date: " + 
            changesetBeginDate.stringValue());
      }
      if (changesetEndDate == null) {
        System.out.println("Change Set end date is NULL");
      } else {
        System.out.println("Change Set end date: " +
            changesetEndDate.stringValue());
      }
      if (changesetFreshnessDate == null) {
        System.out.println("Change Set freshness date is NULL");
      } else {
        System.out.println("Change Set freshness date: " +
            changesetFreshnessDate.stringValue());
      }
      if (logfilesBeginSCN == null) {
        System.out.println("Log Files begin SCN is NULL");
      } else {
        System.out.println("Log Files begin SCN: " +
            logfilesBeginSCN.stringValue());
      }
      if (logfilesEndSCN == null) {
        System.out.println("Log Files end SCN is NULL");
      } else {
        System.out.println("Log Files end SCN: " + 
            logfilesEndSCN.stringValue());
      }
      if (logfilesBeginDate == null) {
        System.out.println("Log Files begin Date is NULL");
      } else {
        System.out.println("Log Files begin Date: " +
            logfilesBeginDate.stringValue());
      }
      if (logfilesEndDate == null) {
        System.out.println("Log Files end Date is NULL");
      } else {
        System.out.println("Log Files end Date: " +
            logfilesEndDate.stringValue());
      }

      // Build the range predicate from the SCN and/or date bounds of the change set
      generatedRangePredicate = generateRangePredicate();

      // Generate the INSERT INTO ... SELECT FROM statements
      i = 0;
      sqltext = "SELECT obj#, source_schema_name, source_table_name, change_table_schema, change_table_name FROM sys.cdc_change_tables$ WHERE change_set_name = "
          + "'"
          + escapeLiteral(changeSetName)
          + "'";
      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      while (orset.next()) { // for each table within this change set ...

        String objnum = orset.getString("OBJ#");

        try {
          // Generate the INSERT INTO ... SELECT FROM statement
          String generatedSQL = generateSQLText(objnum);
          sqlStmts.add(i, generatedSQL);

          if (useMTI) {
            // The source object number comes from the field set by the generateSQLText call just
            // above, so these two calls must stay in this order. Several change tables can share
            // one source table; the check keeps its number only once in the IN list.
            if (!sourceObjnums.containsKey(sourceObjnum)) {
              // add the source table object ID to the object list
              // We will later use this list for the WHEN ... THEN clauses and the WHERE DATA_OBJ# IN (...) clause of the INSERT SELECT
              sourceObjnums.put(sourceObjnum, sourceObjnum);
            }
            // generate a WHEN DATA_OBJ#=<sourceObjNum> THEN INTO <schema>.<changeTable> (<list of change columns> ) VALUES (
            String generatedInsertFragment = generateInsertFragment(generatedSQL, sourceObjnum);
            // append the values list of column aliases
            generatedInsertFragment += valuesLists.get(sourceObjnum) + ") ";
            sqlInsertFragments.add(i, generatedInsertFragment);

          }
          // increment the statement counter
          i++;

        } // try for generateSQLText
        catch (SQLException e) {
          // detach from the LogMiner session
          sqltext =
              "begin " + logmnrPackage + "detach_session(" +
              ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID +
              "); " + "end;";
          try {
            System.out.println(sqltext);
            stmt.execute(sqltext);
          } catch (SQLException inner_e) {
            System.out.println("ERROR: " + sqltext);
            inner_e.printStackTrace();
            throw new CDCException(31477);
          }
          throw e;
        }
      } // while()

      // i counts only the statements generated, so zero means the change set has no change tables.
      if (i == 0) {
        throw new CDCException(31440, changeSetName);
      }

      orset.close();

      if (useMTI) {
        // Build a SQL statement performing multiple table inserts, selecting all the data from V$LOGMNR_CONTENTS
        sqltext = "INSERT /*+PARALLEL*/ ALL ";
        for (i = 0; i < sqlInsertFragments.size(); i++) {
          sqltext += (String) sqlInsertFragments.get(i);
        }

        sqltext += " SELECT DATA_OBJ#, ";
        for (i = 0; i < sqlSelectFragments.size(); i++) {
          sqltext += (String) sqlSelectFragments.get(i);
          if (i+1 < sqlSelectFragments.size()) 
            sqltext += ", ";
        }

        sqltext += " FROM SYS.V$LOGMNR_CONTENTS ";
        
        // WHERE
        // <current range>
        // AND  DATA_OBJ# IN ( comma delimited list of contributing table object ID's)
        sqltext += " WHERE " + generatedRangePredicate;
        sqltext += " AND OPERATION != 'DDL' AND DATA_OBJ# IN (";
        
        // Hashtable enumeration order is unspecified; the IN list does not depend on it.
        Enumeration objnums = sourceObjnums.elements();
        while (objnums.hasMoreElements()) {
          String objnum = (String) objnums.nextElement();
          sqltext += objnum;
          if (objnums.hasMoreElements()) {
            sqltext += ", ";
          }
        }
        sqltext += ")";
        
        try {
          System.out.println(sqltext);

          now = new Date();
          timestamp = now.toString();
          System.out.println(timestamp);

          if (useLogMiner) {
            stmt.execute(sqltext);
          }

          now = new Date();
          timestamp = now.toString();
          System.out.println(timestamp);

        } catch (SQLException e) {
          System.out.println("ERROR: " + sqltext);
          e.printStackTrace();
          // Clean up LogMiner: detach from the LogMiner session
          sqltext =
              "begin " + logmnrPackage + "detach_session(" +
              ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID +
              "); " + "end;";
          try {
            System.out.println(sqltext);
            stmt.execute(sqltext);
          } catch (SQLException inner_e) {
            System.out.println("ERROR: " + sqltext);
            inner_e.printStackTrace();
            throw new CDCException(31477);
          }
          throw e;
        }
      } else {
        i = 0;
        // An exception leaves the loop through the throw below, so a failing statement is not
        // retried.
        while (i < sqlStmts.size()) {
          sqltext = (String) sqlStmts.get(i);

          System.out.println(sqltext);
          try {

            now = new Date();
            timestamp = now.toString();
            System.out.println(timestamp);

            if (useLogMiner) {
              stmt.execute(sqltext);
            }

            now = new Date();
            timestamp = now.toString();
            System.out.println(timestamp);

            // move on to the next statement in the list only after
            // a successful execute
            i++;

          } catch (SQLException e) {
            System.out.println("ERROR: " + sqltext);
            e.printStackTrace();
            // Clean up LogMiner: detach from the LogMiner session
            sqltext =
                "begin " + logmnrPackage + "detach_session(" +
                ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID +
                "); " + "end;";
            try {
              System.out.println(sqltext);
              stmt.execute(sqltext);
            } catch (SQLException inner_e) {
              System.out.println("ERROR: " + sqltext);
              inner_e.printStackTrace();
              throw new CDCException(31477);
            }
            throw e;
          }
        }

      }

      // update the freshness_scn and freshness_date for the entire change set
      // with the end of the mined log files range
      sqltext =
        "UPDATE sys.cdc_change_sets$" + " SET freshness_scn=" +
        logfilesEndSCN.stringValue() +
        ", freshness_date=" + "TO_DATE('" +
        logfilesEndDate.stringValue() +
        "', 'MM/DD/YYYY HH24:MI:SS')" + " WHERE set_name='" +
        escapeLiteral(changeSetName) + "'";
      stmt.execute(sqltext);

      // The inserted rows and the new freshness are committed before the SCN range is released and
      // the session detached. A failure in those later calls raises 31478 after the commit, and
      // the rollback in the outer catch no longer undoes them.
      conn.commit();

      // release the SCN range of the LogMiner session
      sqltext = "begin " + logmnrPackage + "release_scn_range(" +
        ((sessionIDHack) ? "" : "session_id=>") + sessionID + "); end;";
      try {
        System.out.println(sqltext);
        if (useLogMiner) {
          stmt.execute(sqltext);
        }
      } catch (SQLException e) {
        System.out.println("ERROR: " + sqltext);
        e.printStackTrace();
        throw new CDCException(31478);
      }
      // detach from the LogMiner session
      sqltext = "begin " + logmnrPackage + "detach_session(" +
        ((sessionIDHack) ? "" : "session_id=>") + sessionID + "); end;";
      try {
        System.out.println(sqltext);
        if (useLogMiner) {
          stmt.execute(sqltext);
        }
      } catch (SQLException e) {
        System.out.println("ERROR: " + sqltext);
        e.printStackTrace();
        throw new CDCException(31478);
      }

      // Runs before the statement is closed, since it executes on stmt.
      clearAdvancing();
      
      tryOrsetClose(orset);
      tryStmtClose(stmt);

    } catch (SQLException e) {
      tryOrsetClose(orset);
      clearAdvancing();
      tryStmtClose(stmt);
      tryRollback();
      throw e;
    }
  } // advance()

  /**
   * Set module and action names so that a running advance of this change set can be identified in v$session.
   */
  private void setAdvancing() throws SQLException {
    stmt.execute("begin "
        + "sys.dbms_application_info.set_module("
          + "module_name=>'DBMS_CDC_PUBLISH.ADVANCE',"
          + "action_name=>'" 
          + escapeLiteral(changeSetName)
          + "');"
        + "end;");
  }
  /**
   * Clear the MODULE and ACTION names set by setAdvancing().
   */
  private void clearAdvancing() throws SQLException {
    stmt.execute("begin "
        + "sys.dbms_application_info.set_module("
          + "module_name=>NULL, "
          + "action_name=>NULL); "
        + "end;");  
  }
  /**
   * Query v$session to see whether the MODULE = DBMS_CDC_PUBLISH.ADVANCE and ACTION = changeSetName
   */
  private boolean isAdvancing() throws SQLException {
    OracleResultSet orset = null;
    String sqltext = "SELECT module, action FROM v$session"
      + " WHERE module='DBMS_CDC_PUBLISH.ADVANCE'"
      + " AND action='"
      + escapeLiteral(changeSetName)
      + "'";
    orset = (OracleResultSet) stmt.executeQuery(sqltext);

    if (orset.next() == false) {      
      tryOrsetClose(orset);
      return false;
    }
    else {
      tryOrsetClose(orset);
      return true;
    }
  }

  /**
   * Lock the change set, waiting up to 32767 seconds.
   */
  protected void lock() throws SQLException {
    lock(32767);
  }

  /**
   * Lock the change set, waiting up to the given number of seconds. If the lock fails because
   * another advance of this change set is running, error 31413 is raised.
   */
  protected void lock(int seconds) throws SQLException {
    try {
      cl.lock(seconds, true);
    } catch (SQLException e) {
      // isAdvancing() runs on the field stmt, so that statement must already be open when a lock
      // failure reaches here. advance() creates it before calling lock(2).
      if (isAdvancing()) {
        throw new CDCException(31413, changeSetName);
      }
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Create or attach to the LogMiner session of the change set, add the log files, set the session
   * parameters and prepare the SCN range.
   */
  protected void processLogfiles()
    throws SQLException {
    // initialize the logfile list

    String sqltext = null;
    ArrayList logfiles = new ArrayList();
    String logdir = null;
    String pattern = null;

    Connection conn =
      DefaultContext.getDefaultContext().getConnection();
    Statement stmt = conn.createStatement();
    OracleCallableStatement ocstmt = null;
    OracleResultSet orset = null;

    // Create a LogMiner session if the change set has none yet
    try {
      if (mustCreateSession) {
        sqltext =
          "begin sys.dbms_logmnr_session.create_session(" +
          "client_id=>" + KRVX_CLIENT_CHANGE_CAPTURE + "," +
          "db_id=>0, reset_scn=>0," +
          "flags=>dbms_logmnr_session.create_flag_separate_undo_redo," +
          "session_name=>'Change Data Capture',session_id=>?); " +
          "end;";
        System.out.println(sqltext);
        ocstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
        ocstmt.registerOutParameter(1, Types.INTEGER);
        ocstmt.execute();
        sessionID = ocstmt.getInt(1);
        ocstmt.close();
      }
    } catch (SQLException e) {
      stmt.close(); // close statement
      if (ocstmt != null) tryStmtClose(ocstmt);
      System.out.println("ERROR: " + sqltext);
      e.printStackTrace();
      // convert / wrap / and re-throw the exception in a CDCException 
      throw new CDCException(31479);
    }
    // if a session was just created, record it in sys.cdc_change_sets$
    if (mustCreateSession) {
      try {
        sqltext = "UPDATE sys.cdc_change_sets$" +
          " SET lm_session_id=" + sessionID +
          " WHERE set_name='" + escapeLiteral(changeSetName) + "'";
        stmt.execute(sqltext);

        // Committed right away so the new session ID stays recorded even when a later step fails
        // and advance() rolls back. The next advance then attaches to this session instead of
        // creating another.
        stmt.execute("COMMIT");
      } catch (SQLException e) {
        stmt.close(); // close statement
        System.out.println("ERROR: " + sqltext);
        e.printStackTrace();
        // convert / wrap / and re-throw the exception in a CDCException 
        throw new CDCException(31462);
      }
    }

    // attach to the session
    try {
      sqltext = "begin " + logmnrPackage + "attach_session(" +
        ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID +
        "); end;";
      System.out.println(sqltext);
      stmt.execute(sqltext);
    } catch (SQLException e) {
      stmt.close(); // close statement
      System.out.println("ERROR: " + sqltext);
      e.printStackTrace();
      // convert / wrap / and re-throw the exception in a CDCException 
      throw new CDCException(31490);
    }

    // Pick up the log file location and suffix of the change source of the change set
    sqltext = 
      "SELECT set_name, change_source_name, logfile_location, logfile_suffix FROM " +
      "sys.cdc_change_sets$ t1, sys.cdc_change_sources$ t2 " +
      "WHERE t1.set_name='" + escapeLiteral(changeSetName) + "' AND t1.change_source_name=t2.source_name"; 
    try {
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
    } catch (SQLException e) {
      stmt.close(); // close statement
      tryOrsetClose(orset);
      e.printStackTrace();
      // convert / wrap / and re-throw the exception in a CDCException 
      throw new CDCException(31462);
    }
    while (orset.next()) {
      // for each record found
      logdir = orset.getString("LOGFILE_LOCATION");
      pattern = orset.getString("LOGFILE_SUFFIX");
    }
    orset.close();
    // logdir comes from the last row of the join; "N/A" means no files are added here, and a NULL
    // location is not a directory (31460).
    if ("N/A".equals(logdir)) {
      System.out.println("Logfiles have been automatically added");
    }
    else {
      // add the log files found in the log file location of the change source
      try {
        getLogfileNames(logdir, pattern, logfiles);
      } catch (SQLException e) {
        stmt.close();
        throw e;
      }
      for (int i = 0; i < logfiles.size(); i++) {
        try {
          // add the log file
          sqltext =
              "begin " + logmnrPackage + "add_log_file(logfile_name=>'" +
              escapeLiteral((String) logfiles.get(i)) + "'," +
              ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID + 
              "); end;";
          System.out.println(sqltext);
          stmt.execute(sqltext);
        } catch (SQLException e) {
          // ORA-1284 is ignored unless v$archived_log shows the file as archived.
          // Failure due to any other error is fatal.
          if (e.getErrorCode() == 1284) {
            System.out.println(
                "ORA-1284 thrown by add_logfile: " + logfiles.get(i));
            sqltext =
                "SELECT archived FROM v$archived_log" +
                " WHERE name='" + escapeLiteral((String) logfiles.get(i)) + "'";
            try {
              orset = (OracleResultSet) stmt.executeQuery(sqltext);
            } catch (SQLException e1) {
              stmt.close();
              e1.printStackTrace();
              // convert / wrap / and re-throw the exception in a CDCException 
              throw new CDCException(31491);
            }
            if (!orset.next()) {
              // no entry was returned by v$archived_log
              orset.close();
              System.out.println(
                  "file not present in v$archived_log: " + logfiles.get(i));
              // ignore error and go to next file in list
            } else {
              if (orset.getString("ARCHIVED").equals("YES")) {
                orset.close();
                stmt.close();
                System.out.println(
                    "file was archived so should not have raised ORA-1284: "
                    + logfiles.get(i));
                e.printStackTrace();
                // convert / wrap / and re-throw the exception in a CDCException 
                throw new CDCException(31491);
              } else {
                orset.close();
                System.out.println(
                  "file's archive status not YES in  v$archived_log: "
                  + logfiles.get(i));
                // ignore error and go to next file in list
              }
            }
          } else { // not ORA-1284
            orset.close();
            stmt.close();
            System.out.println("ERROR: " + sqltext);
            e.printStackTrace();
            // convert / wrap / and re-throw the exception in a CDCException 
            throw new CDCException(31491);
          }
        }
      } // for (each log file in the list),
    }

    // Set the session parameters for the number of parallel processes
    // and maximum memory to use
    try {
      sqltext =
          "begin " + logmnrPackage + "set_session_params(" +
          "num_process=>" + num_process + "," +
          "memory_size=>" + memory_size + "," +
          ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID 
            + "); end;";
      System.out.println(sqltext);
      stmt.execute(sqltext);
    } catch (SQLException e) {
        stmt.close();
        System.out.println("ERROR: " + sqltext);
        e.printStackTrace();
        // convert / wrap / and re-throw the exception in a CDCException 
        throw new CDCException(31492);
    } 

    // Prepare the SCN range (default values for start and end SCN)
    try {
      sqltext =
          "begin " + logmnrPackage + "prepare_scn_range(start_scn=>0," +
          "end_scn=>0," +
          ((sessionIDHack) ? "" : "session_id=>") + "" + sessionID + 
            "); end;";
      System.out.println(sqltext);
      stmt.execute(sqltext);
    } catch (SQLException e) {
        stmt.close();
        System.out.println("ERROR: " + sqltext);
        e.printStackTrace();
        // convert / wrap / and re-throw the exception in a CDCException 
        throw new CDCException(31493);
    } 

    // The session stays attached; advance() releases the SCN range and detaches after inserting.
    stmt.close(); // leave session attached

  } // processLogfiles()

  /**
   * Returns the file names found in the given directory whose names contain the pattern (case-insensitive).
   * 
   * @param directory
   *                the name of the directory to search
   * @param pattern
   *                the string to search for in the file names
   * @param entries
   *                the list receiving the absolute paths of the matching files
   */
  protected void getLogfileNames(String directory, String pattern, ArrayList entries) 
    throws SQLException {
    OracleResultSet orset = null;
    String sqltext = null;
    
    String[] unfilteredEntries = {};
    File dir = null;

    try {
      // get the directory
      dir = new File(directory);
      // No separator is inserted between the Oracle home and "work", so the home property needs a
      // trailing separator. Example: home "/oh/" and "?logs" give "/oh/work/logs" with a "/"
      // separator.
      if (directory.startsWith("?")) {
        // '?' stands for the Oracle home
        String oracleHome = System.getProperty("oracle.aurora.rdbms.oracle_home");
        directory = oracleHome + "work" + System.getProperty("file.separator")  
          + directory.substring(1);
        dir = new File(directory);
      } else if (false == dir.isAbsolute()) {
        System.out.println("relative pathname: " + directory);
        // relative pathname; prefix it with the directory root
        sqltext = "SELECT dbms_cdc_publish.get_directory_root FROM DUAL";
        try {
          orset = (OracleResultSet) stmt.executeQuery(sqltext);
        } catch (SQLException e) {
          System.out.println("call to dbms_cdc_publish.get_directory_root failed");
          e.printStackTrace();
          throw new CDCException(31462);
        }
        if (!orset.next() || orset.getString("GET_DIRECTORY_ROOT") == null) {
          orset.close();
          System.out.println("call to dbms_cdc_publish.get_directory_root returned no data");
          throw new CDCException(31462);
        } else {
          String directoryRoot = orset.getString("GET_DIRECTORY_ROOT");                 
          directory = directoryRoot + System.getProperty("file.separator") 
            + directory;
        }
        orset.close();
        dir = new File(directory);
        System.out.println("Extended directory name: " + directory);
      } else {
        System.out.println("asolute pathname: " + directory);
      }
      if (!dir.isDirectory())
        // if name specified isn't a directory, then throw an error
        throw new CDCException(31460, directory);
      // retrieve all file names in the directory
      unfilteredEntries = dir.list();
      // if there are no files in the directory, then throw an error
      if (unfilteredEntries.length == 0)
        throw new CDCException(31461, directory);

      // keep the file names containing the pattern
      for (int i = 0; i < unfilteredEntries.length; i++) {
        // Case-insensitive substring match: pattern "log" matches both "ARCH1.LOG" and
        // "redo_log_2". An empty pattern matches every file.
        if (unfilteredEntries[i].toUpperCase().
            indexOf(pattern.toUpperCase()) > -1) {
          File f = new File(directory, unfilteredEntries[i]);
          entries.add(f.getAbsolutePath());
        }
      } // end for
      // if the filtered list is empty, then throw an error
      if (entries.size() == 0) {
        throw new CDCException(
          31461, directory, pattern);
      }
    } // try
    catch (SQLException e) {
      // 31460, 31461 and 31462 keep their own code
      throw e;
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new CDCException(31460, directory);
    }
  } // getLogfileNames()

  private void tryOrsetClose(OracleResultSet orset) {
    if (orset != null) {
      try {
        orset.close();
      } catch (SQLException e) {
        System.out.println("Resultset close failed: " +
          e.getErrorCode() + " " + e.getMessage());
      }
    }
  }
  
  private void tryRollback() {
    try {
      conn.rollback();
    } catch (SQLException e) {
      System.out.println("Rollback failed: " +
        e.getErrorCode() + " " + e.getMessage());
    }
  }
  
  private void tryStmtClose(Statement stmt) {
    try {
      stmt.close();
    } catch (SQLException e) {
      System.out.println("Statement close failed: " +
        e.getErrorCode() + " " + e.getMessage());
    }
  }
  
  /**
   * generate the WHEN .. THEN INTO .. VALUES ( part for the INSERT of a statement performing Multiple Table Inserts
   */
  String generateInsertFragment(String istmt, String objnum) {
    String sqltext = istmt;
    String whentext = "WHEN DATA_OBJ#=" + objnum + " THEN ";
    // Every occurrence of INSERT is replaced, and the text is cut at the first SELECT. Example:
    // "INSERT INTO S.CT (A, B) SELECT ..." with object number 7 becomes "WHEN DATA_OBJ#=7 THEN
    // INTO S.CT (A, B) VALUES (". The caller then appends the values list and the closing
    // parenthesis.
    sqltext = replace(sqltext, "INSERT", whentext);
    int i = sqltext.indexOf("SELECT");
    sqltext = sqltext.substring(0, i);
    // After the cut, the text ends with the column list, whose closing parenthesis is the one
    // rewritten here. Any other ')' before SELECT would be rewritten as well.
    sqltext = replace(sqltext, ")", ") VALUES (");
    return sqltext;
  }
  /**
   * extract the parenthesized SELECT part of an INSERT ... SELECT statement
   */
  String generateSelectFragment(String istmt, String objnum) {
    String sqltext = istmt;
    int i = sqltext.indexOf("SELECT");
    // Returns the text from the first SELECT on, wrapped in parentheses. Example: "INSERT INTO
    // S.CT (A) SELECT X A FROM V" gives "(SELECT X A FROM V)".
    sqltext = "(" + sqltext.substring(i) + ")";
    System.out.println("SELECT fragment: " + sqltext);
    return sqltext;
  }
  
  /**
   * Generate the INSERT INTO ... SELECT FROM SYS.V$LOGMNR_CONTENTS statement for the change table with the given
   * object number. In MTI mode, also collects the select list fragments and the values list for the table.
   */
  String generateSQLText(String objnum)
      throws SQLException {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();
    String sqltext = null;
    String sourceObjnum = null;
    String tableNames =
     "SELECT obj# , source_schema_name , source_table_name, change_table_schema, change_table_name" +
     " FROM sys.cdc_change_tables$ WHERE obj#=" + objnum;
    ArrayList sourceColumnNames = new ArrayList();
    ArrayList columnNames = new ArrayList();
    ArrayList columnDatatypes = new ArrayList();
    String generatedSQL = null;
    String generatedTargetColmap = null;
    String sourceSchemaName = null;
    String sourceTableName = null;
    String changeTableSchema = null;
    String changeTableName = null;
    String valuesList = "";
    int i = 0;

    // get the LogMiner UID of the session
    sqltext = "SELECT logmnr_uid FROM system.logmnr_uid$" 
      + " WHERE session#=" + sessionID;
    try {
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
    } catch (SQLException e) {
      stmt.close();
      tryOrsetClose(orset);
      e.printStackTrace();
      // convert / wrap / and re-throw the exception in a CDCException 
      throw new CDCException(31462);
    }
    orset.next();
    logmnrUID = orset.getInt("LOGMNR_UID");
    orset.close();

    sqltext = tableNames;
    try {
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
      if (orset.next() == false) {
        throw new CDCException(31410, changeSetName);
      }
      // Both names are used only inside SQL string literals, so their quotes are doubled here.
      sourceSchemaName = escapeLiteral(orset.getString("SOURCE_SCHEMA_NAME"));
      sourceTableName = escapeLiteral(orset.getString("SOURCE_TABLE_NAME"));
      changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
      changeTableName = orset.getString("CHANGE_TABLE_NAME");
      orset.close();

      if (useLogMiner) {
        try {
          // get the object number of the source table from the LogMiner dictionary
          sqltext = "SELECT o.obj# sourceobjnum" 
            + " FROM system.logmnr_obj$ o, system.logmnr_user$ u"
            + " WHERE o.owner#=u.user#"
            + " AND o.logmnr_uid=" + logmnrUID
            + " AND u.name='" + sourceSchemaName + "'" 
            + " AND o.name='" + sourceTableName + "'";
          System.out.println(sqltext);
          orset = (OracleResultSet) stmt.executeQuery(sqltext);
          // The last matching row wins. The number found is used in the logmnr_col$ query, the
          // DATA_OBJ# filter and the MTI aliases.
          while (orset.next()) {
            sourceObjnum=orset.getString("SOURCEOBJNUM");
          }
          orset.close();
        } catch (SQLException e) {
          orset.close();
          System.out.println("ERROR: " + sqltext);
          e.printStackTrace();
          // convert / wrap / and re-throw the exception in a CDCException 
          throw new CDCException(31475);
        }
      } else {
        // fixed numeric object number when LogMiner is not used
        sourceObjnum = "12345";
      }
      // get the list of columns of the change table
      sqltext =
          "SELECT col#, type#, name FROM sys.col$ WHERE obj#=" + objnum + " ORDER BY col#";

      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      i = 0;

      while (orset.next()) { // for each column of the table ...
        String columnName = orset.getString("NAME");
        String typeNumber = orset.getString("TYPE#");
        columnNames.add(i,columnName);
        columnDatatypes.add(i,typeNumber);
        i++;
      }

      orset.close();

      // Zero columns means col$ has no rows for the change table object, and the INSERT column
      // list below needs at least one.
      if (i == 0) {
        throw new CDCException(31462);
      }
    } catch (SQLException e) {
      tryStmtClose(stmt);
      e.printStackTrace();
      throw e;
    }

    // The expression must exist before the column loop, which uses it for the TARGET_COLMAP$
    // select-list token.
    if (columnNames.contains("TARGET_COLMAP$")) {
      generatedTargetColmap = generateTargetColmap(generatedTargetColmap, sourceSchemaName, sourceTableName, 
            columnNames);

    }
    if (useLogMiner) {
      // check that all non-control columns of the change table are also present in the source table
      try {
        i = 0;
        sqltext = "SELECT name FROM system.logmnr_col$ WHERE obj#=" + 
          sourceObjnum + " AND logmnr_uid=" + logmnrUID;
        orset = (OracleResultSet) stmt.executeQuery(sqltext);
        // collect the column names of the source table
        while (orset.next()) { // for each record found
          String columnName = orset.getString("NAME");
          sourceColumnNames.add(i,columnName);
          i++;
        }

        if (!orset.isAfterLast()) {
          // the cursor is not after the last row when no rows were returned
          orset.close();
          System.out.println("ERROR: logmnr_col$ returns no rows for the source table");
          throw new CDCException(31475);
        }

        orset.close();
        i = 0;
      } catch (SQLException e) {
        orset.close();
        tryStmtClose(stmt);
        System.out.println("ERROR: exception during select from logmnr_col$");
        e.printStackTrace();
        throw e;
      }
      for (i = 0; i < columnNames.size() ; i++) {
        String columnName=(String) columnNames.get(i);
        // Only columns for which ControlColumns.isControlColumn returns 0 are checked against the
        // source table.
        if (ControlColumns.isControlColumn(columnName) == 0) {
          if (!sourceColumnNames.contains(columnName)) {
            System.out.println("ERROR: change table column " + columnName + " not present in source table");
            tryStmtClose(stmt);
            throw new CDCException(31476);
          }
        }
      }
    }
    // build first part of INSERT statement
    generatedSQL = "INSERT INTO " + changeTableSchema + "." +
        changeTableName + " (";
    // Stops one short so the last name gets ") SELECT " instead of a comma. The check on i above
    // guarantees at least one column.
    for (i = 0; i < columnNames.size() - 1; i++) {
      generatedSQL += columnNames.get(i) + ", ";
    }
    generatedSQL += columnNames.get(i) + ") SELECT ";

    // Loop through the column list and form the select list and VALUES list
    for (i = 0; i < columnNames.size(); i++) {
      String columnName=(String) columnNames.get(i);
      String typeNumber=(String) columnDatatypes.get(i);
      String selectListToken = null;

      boolean isControlColumn = true;
      boolean isTargetColmap = false;
      
      // select list token from control columns
      if (columnName.equals("RSID$")) {
        // Each control column is projected from a V$LOGMNR_CONTENTS column, with the change-table
        // column name as its alias. OPERATION$ keeps only the first character of OPERATION.
        selectListToken = "SEQUENCE# RSID$, ";
      } else if (columnName.equals("XIDUSN$")) {
        selectListToken = "XIDUSN XIDUSN$, ";
      } else if (columnName.equals("XIDSLT$")) {
        selectListToken = "XIDSLT XIDSLT$, "; 
      } else if (columnName.equals("XIDSEQ$")) {
        selectListToken = "XIDSQN XIDSEQ$, "; // XIDSQN on v$logmnr_contents
      } else if (columnName.equals("OPERATION$")) {
        selectListToken = "SUBSTR(OPERATION,1,1) OPERATION$, ";
      } else if (columnName.equals("CSCN$")) {
        selectListToken = "CSCN CSCN$, ";
      } else if (columnName.equals("COMMIT_TIMESTAMP$")) {
        selectListToken = "COMMIT_TIMESTAMP COMMIT_TIMESTAMP$, ";
      } else if (columnName.equals("TIMESTAMP$")) {
        selectListToken = "TIMESTAMP TIMESTAMP$, ";
      } else if (columnName.equals("USERNAME$")) {
        selectListToken = "USERNAME USERNAME$, ";
      } else if (columnName.equals("ROW_ID$")) {
        selectListToken = "ROW_ID ROW_ID$, ";
      
      // select list element for TARGET_COLMAP$
      } else if (columnName.equals("TARGET_COLMAP$")) {
        isTargetColmap = true;
        // generatedTargetColmap already ends with its alias TARGET_COLMAP$, so only the separator
        // is added here.
        selectListToken = generatedTargetColmap + ", ";

      // select list elements for non-control columns
      } else if (typeNumber.equals("12")) {
        // column is of type DATE
        isControlColumn = false;
        selectListToken =
              "TO_DATE(SYS.DBMS_LOGMNR.MINE_VALUE(REDO_VALUE,'" +
                    sourceSchemaName + '.' + 
                    sourceTableName + '.' + 
                    columnName +
                  "'),'DD-MON-YYYYHH24:MI:SS') " + 
                  columnName.toUpperCase() + ", ";
      } else {
        // default for non-control column
        isControlColumn = false;
        // Change columns will match source column names
        selectListToken =
              "SYS.DBMS_LOGMNR.MINE_VALUE(REDO_VALUE,'" +
                    sourceSchemaName + '.' + 
                    sourceTableName + '.' + 
                    columnName +
                  "') " + columnName.toUpperCase() + ", ";
      }

      // select list fragment
      generatedSQL += selectListToken;
      
     if (useMTI) {
       // The token is split on whitespace: the first token is the expression and the second is the
       // alias. Every expression built above must stay free of spaces, since a space inside one
       // would shift the alias to the wrong token. For "CSCN CSCN$, " this yields CSCN and CSCN$.
       StringTokenizer parser = new StringTokenizer(selectListToken); 
       String columnExpression = parser.nextToken();
       String columnAlias = parser.nextToken();
       columnAlias = columnAlias.replace(',', ' ').trim();

       // name the aliases of non-control columns after the source object number and the column's position in
       // the source table, so they are unique across the change tables and short enough for any column name;
       // TARGET_COLMAP$ depends on the change table's own column positions, so its alias takes that table's number
       if (!isControlColumn) {
         columnAlias = "C" + sourceObjnum + "_" + sourceColumnNames.indexOf(columnName);
       } else if (isTargetColmap) {
         columnAlias = "C" + objnum + "_" + columnAlias;
       }
       if (!changeSetColumns.containsKey(columnAlias)) {
         System.out.println("adding column alias: " + columnAlias);
         selectListToken = columnExpression + " " + columnAlias;
         changeSetColumns.put(columnAlias, sourceObjnum);
         // add the select list fragment to the list we need for the single SELECT while doing multiple table
         // insert
         sqlSelectFragments.add(selectListToken);
       }

       // The alias is appended even when another change table already added the expression, so
       // this table's VALUES list refers to the shared select-list column.
       valuesList = valuesList + columnAlias + ",";

     }

    } // for (each column in the change table),

    if (useMTI) {
      // Removes the comma after the last alias; for example, "CSCN$,C7_2," becomes
      // "CSCN$,C7_2".
      if (valuesList.endsWith(",")) {
        valuesList = valuesList.substring(0, valuesList.lastIndexOf(","));
      }
       valuesLists.put(sourceObjnum, valuesList);
    }
    
    // lastIndexOf(",") cuts both the comma and the trailing space of the last select-list token.
    if (generatedSQL.endsWith(", ")) {
      generatedSQL = generatedSQL.substring(0, 
                       generatedSQL.lastIndexOf(","));
    }

    generatedSQL += " FROM SYS.V$LOGMNR_CONTENTS ";

    generatedSQL += " WHERE " + generatedRangePredicate;
    generatedSQL += " AND OPERATION != 'DDL' AND DATA_OBJ#=" + sourceObjnum;
    // advance() reads this field right after each call to build the MTI WHEN clause and the
    // DATA_OBJ# IN list, so it must be set before returning. The local of the same name shadows it
    // inside this method.
    this.sourceObjnum = sourceObjnum;

    tryStmtClose(stmt);
    return generatedSQL;
  }
  
  private String generateTargetColmap(String generatedTargetColmap, String sourceSchemaName, String sourceTableName, ArrayList columnNames) {
    // Returns a value that was already built. generateSQLText always passes null, so the
    // expression is rebuilt for each change table.
    if (generatedTargetColmap != null) {
      return generatedTargetColmap;
    }
    // Generate the target_colmap$ expression
    generatedTargetColmap = " HEXTORAW(DBMS_CDC_UTILITY.NUMTOHEX(";

    // The bit index i is the column's position among all change-table columns, control columns
    // included, so control columns leave gaps. Example: non-control columns at positions 3 and 5
    // give DECODE terms worth 8 and 32. The term is a BigInteger, so positions past 30 keep their
    // own bit.
    for (int i = 0; i < columnNames.size(); i++) {
      String columnName = (String) columnNames.get(i);
      if (ControlColumns.isControlColumn(columnName) == 0) {
        // DECODE each column present in the redo to the bit of its position:
        // DECODE(SYS.DBMS_LOGMNR.COLUMN_PRESENT(REDO_VALUE,'<schema>.<table>.<column>'),0,0,1,<1 << i>)+
        generatedTargetColmap += "DECODE(SYS.DBMS_LOGMNR.COLUMN_PRESENT(REDO_VALUE,'"
          + sourceSchemaName + '.' +
          sourceTableName + '.' + columnName + 
          "'),0,0,1," + java.math.BigInteger.ONE.shiftLeft(i) + ")+";
      }
    }
    // Drops the trailing "+". This needs at least one non-control column; with none, lastIndexOf
    // returns -1 and substring throws StringIndexOutOfBoundsException.
    generatedTargetColmap = generatedTargetColmap.substring(0,
      generatedTargetColmap.lastIndexOf("+"));
    generatedTargetColmap += ")) TARGET_COLMAP$";

    // print the generated TARGET_COLMAP$ expression
    System.out.println("target_colmap$ expression: " + generatedTargetColmap);
    return generatedTargetColmap;
  }
  
  private String generateRangePredicate() {
    String generatedRangePredicate = null;
    
    // The SCN pair takes precedence over the date pair. The mixed branches pair a begin date with
    // the end SCN, or the begin SCN with an end date. The begin bound is the freshness value when
    // one is present, so a repeated advance skips rows already inserted. Example: begin SCN 100,
    // end SCN 500 and freshness SCN 300 give " CSCN>300 AND CSCN<=500 ". Returns null when none of
    // the branches applies.
    if (changesetBeginSCN != null && changesetEndSCN != null)
    {
      // begin of range exclusive, end of range inclusive
      if (changesetFreshnessSCN == null)
        advanceBeginSCN = changesetBeginSCN;
      else
        advanceBeginSCN = changesetFreshnessSCN;

      advanceEndSCN = changesetEndSCN;

      generatedRangePredicate = " CSCN>" + advanceBeginSCN.stringValue() + " AND CSCN<=" + advanceEndSCN.stringValue() +
                                        " ";

    }
    else if (changesetBeginDate != null && changesetEndDate != null)
    {
      if (changesetFreshnessDate == null)
        advanceBeginDate = changesetBeginDate;
      else
        advanceBeginDate = changesetFreshnessDate;

      advanceEndDate = changesetEndDate;

      // The TO_DATE mask has to match the text that DATE.stringValue() produces. The freshness
      // update in advance() uses the same mask.
      generatedRangePredicate = " COMMIT_TIMESTAMP>" +
          "TO_DATE(" + "'" + advanceBeginDate.stringValue() + "'" +
          ", 'MM/DD/YYYY HH24:MI:SS') " +
          "AND COMMIT_TIMESTAMP<=" +
          "TO_DATE(" + "'" + advanceEndDate.stringValue() + "'" +
          ", 'MM/DD/YYYY HH24:MI:SS')";
    }
    else if (changesetBeginDate != null)
    {
      if (changesetFreshnessDate == null)
        advanceBeginDate = changesetBeginDate;
      else
        advanceBeginDate = changesetFreshnessDate;

      advanceEndSCN = changesetEndSCN;

      generatedRangePredicate = " COMMIT_TIMESTAMP>" +
          "TO_DATE(" + "'" + advanceBeginDate.stringValue() + "'" +
          ", 'MM/DD/YYYY HH24:MI:SS') " +
          "AND CSCN<=" + advanceEndSCN.stringValue() + " ";
    }
    else     if (changesetEndDate != null)
    {
      // end date only: begin from the freshness SCN if it exists, else from the begin SCN

      if (changesetFreshnessSCN == null)
        advanceBeginSCN = changesetBeginSCN;
      else
        advanceBeginSCN = changesetFreshnessSCN;

      advanceEndDate = changesetEndDate;

      generatedRangePredicate = " CSCN>" + advanceBeginSCN.stringValue() + " AND COMMIT_TIMESTAMP<=" +
                                  "TO_DATE(" + "'" + advanceEndDate.stringValue() + "'" +
          ", 'MM/DD/YYYY HH24:MI:SS')";
    }
    return generatedRangePredicate;
  }

  /**
   * Returns true if the tracefile_identifier parameter is set to USELOGMINER.
   */
  private boolean setUseLogMiner()
      throws SQLException {
    OracleResultSet orset = null;
    String sqltext = null;
    boolean _useLogMiner = false;

    sqltext =
        "select value from v$parameter " +
        "where name='tracefile_identifier' and value='USELOGMINER'";
    // Runs on the field stmt, which must already be open.
    orset = (OracleResultSet) stmt.executeQuery(sqltext);

    if (orset.next()) {
      _useLogMiner = true;
      System.out.println("useLogMiner = TRUE");
    } else {
      _useLogMiner = false;
      System.out.println("useLogMiner = FALSE");
    }
    tryOrsetClose(orset);

    return _useLogMiner;
  }

  public static String numToHex(NUMBER num)
      throws SQLException {
    // 38 hex digit positions. The formatted text is padded, hence the trim; on failure the error
    // is printed and null is returned.
    String fmt = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
    String hexString = null;
    try {
      hexString = num.toFormattedText(fmt, null);
      hexString = hexString.trim();
    } catch (SQLException e) {
      System.out.println("Convert to hex failed: " +
          e.getErrorCode() + " " + e.getMessage());
    }
    return hexString;
  }

} // class AdvanceChangeSet
