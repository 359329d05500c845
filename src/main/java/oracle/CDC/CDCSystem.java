/*
 * Lazily built singleton that holds a default server-side connection plus the CDC major and minor
 * version and the database name. Those three values are read once from
 * SYS.DBMS_CDC_UTILITY.GET_INSTANCE. The static query methods each go through getInstance, run a
 * single-row query on that connection, and close the result set and statement with the
 * CDCConnection helpers. The SCN and trace-level queries turn error 904 into CDCException 31456.
 * Setting the subscription owner also reads trace event 10983 to switch on the ECHO and DEBUG
 * flags, and caches the owner name statically.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

class CDCSystem {

/**************************************************************************
 * CONSTRUCTOR
 *************************************************************************/

private CDCSystem () { super (); }

/**
 * Null until a getInstance call completes. Every static accessor below reads its connection and
 * cached values through it.
 */
private static CDCSystem theInstance = null;

private Connection conn        = null;
private NUMBER     majorVersion = null;
private NUMBER     minorVersion = null;
private String     dbName       = null;

/**
 * 0 means not yet checked. It holds whatever QCCGETEE returned, and once that value is nonzero
 * assertEnterpriseEdition skips the query on later calls.
 */
static private int isEnterprise = 0;

/**
 * Null means get_subscription_owner will default it to the current user on first use.
 */
private static String subscription_owner = null;

private static final String DQUOTE = "\"";

/**
 * Trace event number whose level set_subscription_owner reads. Bit value 1 turns on ECHO and bit
 * value 2 turns on DEBUG, so level 3 turns on both.
 */
private static final int CDCTRACE = 10983; 
private static final int CDCTRACEECHO = 1;
private static final int CDCTRACEDEBUG = 2;
/**
 * Nothing in this class sets it back to false. Once a level with bit 2 is seen, it stays on for
 * the life of the class.
 */
protected static boolean DEBUG = false;
private static boolean ECHO = false;



/**************************************************************************
 * assertEnterpriseEdition ()
 *************************************************************************/
protected static void assertEnterpriseEdition() 
throws SQLException { 
    if (isEnterprise == 0) {

        // Opens its own default connection instead of the singleton's, so the check does not build
        // the instance.
        Connection conn = new OracleDriver().defaultConnection();
        OracleCallableStatement ocstmt = null;

        ocstmt = (OracleCallableStatement) conn.prepareCall
        ("BEGIN " +                                      
        "  SYS.DBMS_CDC_UTILITY.QCCGETEE(:isEnterprise); " +
        "END;");
                                                         
        try {                                            
            ocstmt.registerOutParameter(1, Types.INTEGER);
            ocstmt.execute();                            
            isEnterprise = ocstmt.getInt(1);
            if ( isEnterprise != 1) {                    
                // The CDCException constructor calls the database before this throw happens. The
                // finally block still closes ocstmt.
                throw new CDCException(30475);           
            }
                                                         
        } finally {
            CDCConnection.tryCallablestmtClose(ocstmt);
        }                                                
    }
} 

/**************************************************************************
 * getInstance()
 *************************************************************************/
protected static CDCSystem getInstance() 
throws SQLException {

OracleCallableStatement ocstmt = null;

    if (theInstance == null) {
        CDCSystem cdcs = new CDCSystem();

        cdcs.conn = new OracleDriver().defaultConnection();
        ocstmt = (OracleCallableStatement) cdcs.conn.prepareCall
        ("BEGIN "                                             +
        "  SYS.DBMS_CDC_UTILITY.GET_INSTANCE   " +
        "  (:major, :minor, :db_name); "         +
        "END;");

        try {
            // Out parameters are bound by position 1 to 3, matching the order of :major, :minor
            // and :db_name in the call text.
            ocstmt.registerOutParameter(1, Types.NUMERIC);
            ocstmt.registerOutParameter(2, Types.NUMERIC);
            ocstmt.registerOutParameter(3, Types.VARCHAR);
            ocstmt.execute();

            cdcs.majorVersion = ocstmt.getNUMBER(1);
            cdcs.minorVersion = ocstmt.getNUMBER(2);
            cdcs.dbName       = ocstmt.getString(3);

        } finally {
            CDCConnection.tryCallablestmtClose(ocstmt);
        }
        // stored only once built, so a failed first call leaves no half-built instance
        theInstance = cdcs;
    }

    return theInstance;
}

/**************************************************************************
 * getCDCMajorVersion()
 *************************************************************************/
protected static NUMBER getCDCMajorVersion() 
throws SQLException {
CDCSystem cdcs = CDCSystem.getInstance();
return cdcs.majorVersion;
}

/**************************************************************************
 * getCDCMinorVersion()
 *************************************************************************/
protected static NUMBER getCDCMinorVersion()
throws SQLException {
CDCSystem cdcs = CDCSystem.getInstance();
return cdcs.minorVersion;
}

/**************************************************************************
 * getDatabaseName ()
 *************************************************************************/
protected static String getDatabaseName() 
throws SQLException {
CDCSystem cdcs = CDCSystem.getInstance();
return cdcs.dbName;
}

/**************************************************************************
 * getSystemSCN()
 *************************************************************************/
protected static NUMBER getSystemSCN()
throws SQLException {
    CDCSystem      cdcs = CDCSystem.getInstance();
    // Initial zero is only a placeholder; any path that returns sets scn from the result set.
    NUMBER         scn  = NUMBER.zero();
    Statement      stmt = null;
    OracleResultSet orset = null;
    String         sqltext;    

    stmt = cdcs.conn.createStatement();
    sqltext =  "SELECT SYS.DBMS_CDC_UTILITY.GET_CURRENT_SCN FROM DUAL";
    try { 
        // The statement is closed here because the finally block further down does not yet cover
        // this call. Error 904 (invalid identifier) becomes CDCException 31456; any other
        // SQLException is rethrown unchanged.
        orset = (OracleResultSet) stmt.executeQuery(sqltext);
    } catch (SQLException e) {
      CDCConnection.tryStmtClose(stmt);
      if (e.getErrorCode() == 904) {
        throw new CDCException(31456);
      } else { 
        throw e;
      }
    }

    try {
        // The return of next() is not tested, since a query on DUAL yields exactly one row.
        orset.next();
        scn = orset.getNUMBER(1);

    } finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }
    return scn;
}

/**************************************************************************
 * getSystemTime ()
 *************************************************************************/
protected static DATE getSystemTime()
throws SQLException {
    CDCSystem       cdcs = CDCSystem.getInstance();
    Statement       stmt = null;
    OracleResultSet orset = null;
    String          sqltext = "SELECT SYSDATE FROM DUAL";
    DATE time;

    stmt = cdcs.conn.createStatement();
    try {
        // Unlike the SCN and trace-level queries, errors here propagate unchanged. The finally
        // block still runs, and a null orset is accepted by tryOrsetClose.
        orset = (OracleResultSet) stmt.executeQuery(sqltext); 
        orset.next();
        time = orset.getDATE(1);

    } finally {
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }
    return time;
}


/**************************************************************************
 * getTraceLevel (int iEvent)
 *************************************************************************/
protected static int getTraceLevel(int iEvent) 
throws SQLException {
CDCSystem cdcs = CDCSystem.getInstance();
NUMBER level = NUMBER.zero();
Statement stmt = null;
OracleResultSet orset = null;
String sqltext;

  stmt = cdcs.conn.createStatement();
  // The event number is concatenated into the SQL text, for example 10983 gives
  // GET_EVENT_LEVEL(10983).
  sqltext =  "SELECT SYS.DBMS_CDC_UTILITY.GET_EVENT_LEVEL(" + iEvent + ") " +
             "FROM DUAL";
  try { 
    orset = (OracleResultSet) stmt.executeQuery(sqltext);
  } catch (SQLException e) {
    CDCConnection.tryStmtClose(stmt);
    if (e.getErrorCode() == 904) {
      throw new CDCException(31456);
    } else { 
      throw e;
    }
  }

  try {
    orset.next();      
    level = orset.getNUMBER(1);
  } finally {
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryStmtClose(stmt);
  }

  // Returned as an int so set_subscription_owner can test bits on it.
  return level.intValue();
}

/**************************************************************************
 * checkPartitioning (boolean checktable, String schema_name, 
 * String table_name)
 *************************************************************************/
protected static boolean checkPartitioning (boolean checktable, String 
    schema_name, String table_name) 
throws SQLException {

CDCSystem cdcs = CDCSystem.getInstance();
Statement stmt;
OracleResultSet orset = null;
String sqltext;
String sqltext2;
String enabled = null;

    // Without checktable, v$option says whether the Partitioning option is present and the value
    // is compared with TRUE. With checktable, dba_tables.partitioned for the given owner and table
    // is compared with YES.
    sqltext = "SELECT value FROM v$option WHERE parameter = 'Partitioning'";
    sqltext2 = "SELECT partitioned FROM sys.dba_tables WHERE  " +
                "owner = ? AND table_name = ?";

    /* the table query binds owner and table name as parameters */
    if (!checktable) {
      stmt = cdcs.conn.createStatement();
    } else {
      stmt = cdcs.conn.prepareStatement(sqltext2);
    }

    try {
      /* if not checktable then call sqltext, else call sqltext2 */
      if (!checktable) { 
        orset = (OracleResultSet) stmt.executeQuery(sqltext);
      } else {
        PreparedStatement pstmt = (PreparedStatement) stmt;
        // Names are matched exactly as passed, so unquoted identifiers must be given in upper case
        // as the dictionary stores them.
        pstmt.setString(1, schema_name);
        pstmt.setString(2, table_name);
        orset = (OracleResultSet) pstmt.executeQuery();
      } 
    } catch (SQLException e) {
      CDCConnection.tryStmtClose(stmt);
      throw e;
    }

  try {
    orset.next();
    enabled = orset.getString(1);
  } finally {
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryStmtClose(stmt);
  }

  if (!checktable) {
    if (enabled.equals("TRUE")) return true; 
    else return false;
  } else {
    if (enabled.equals("YES")) return true; 
    else return false;
  }
}


/**************************************************************************
 * getUser ()
 *************************************************************************/

protected static String getUser()
throws SQLException {
CDCSystem      cdcs = CDCSystem.getInstance();
Statement stmt = null;
OracleResultSet orset = null;
String sqltext;

  stmt = cdcs.conn.createStatement();
  sqltext = "SELECT USER FROM DUAL";

  try { 
    orset = (OracleResultSet) stmt.executeQuery(sqltext);
  } catch (SQLException e) {
    CDCConnection.tryStmtClose(stmt);
    throw e;
  }

  try {
    orset.next();
    // Reads the column by its label USER rather than by index.
    return orset.getString("USER");

  } finally {
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryStmtClose(stmt);
  }
}



/**************************************************************************
 * set_subscription_owner(String SubscriptionOwner)
 *************************************************************************/

protected static void set_subscription_owner(String SubscriptionOwner)
throws SQLException {

int level;
// The trace level is re-read on every call but can only switch flags on. For example, level 2 sets
// DEBUG and leaves ECHO unchanged.
level = getTraceLevel(CDCTRACE); 

    if ( (level & CDCTRACEECHO) != 0) {
        ECHO = true;
    }
    if ( (level & CDCTRACEDEBUG) != 0) {
    DEBUG = true;
    }

    if (DEBUG) {
       System.out.println("CDCSystem.set_subscription_owner:1: SO = " +
                             SubscriptionOwner);
    }

    /*  If the subscription owner passed in is null, get the
        current user name. */

    if (SubscriptionOwner == null) {
        subscription_owner = getUser();
                                                                                
    /*  If the subscription owner to be set is in quotes,
        remove quotes from the name. */
                                                                                
    } else if (SubscriptionOwner.startsWith(DQUOTE)) {
        // Drops the first and last character and keeps case, for example "Sub_Owner" in quotes
        // becomes Sub_Owner. The last character is dropped whatever it is, and a lone quote makes
        // substring throw StringIndexOutOfBoundsException.
        subscription_owner = SubscriptionOwner.substring(DQUOTE.length(),
        SubscriptionOwner.length() - DQUOTE.length());                                                                                
    /*  If none of the above, upcase the owner name.  */
                                                                                
    } else {
        // Unquoted names are upper-cased, for example sub_owner becomes SUB_OWNER.
        subscription_owner = SubscriptionOwner.toUpperCase();
    }
                                                                                
    if (DEBUG) {
       System.out.println("CDCSystem.set_subscription_owner:2: " +
                          subscription_owner);
    }

}
protected static String get_subscription_owner()
throws SQLException {
        if (DEBUG) {
            System.out.println("CDCSystem.get_subscription_owner:1: " +
                               subscription_owner);
        }
                                                                                
    // First use without a prior set falls back to the current database user, and also reads the
    // trace flags.
    if (subscription_owner == null) {
        /*  Initialize to default owner. */
        set_subscription_owner(null);
    }
                                                                                
    if (DEBUG) {
        System.out.println("CDCSystem.get_subscription_owner:2: " +
                           subscription_owner);
    }
                                                                                
    return subscription_owner;
}
protected static boolean getCDCDebug() throws SQLException {
    // Reports the flag as it stands. It is only ever switched on inside set_subscription_owner, so
    // it stays false until that has run.
    return DEBUG;
}
                                                                                


/**************************************************************************
 * E N D  --  CDCSystem
 *************************************************************************/
}
