/*
 * Static helpers used across the package: one connection taken from the SQLJ default context when
 * the class loads, plus commit, rollback and close wrappers. Each wrapper catches SQLException,
 * prints its error code and message with a stack trace, and returns normally. Callers can
 * therefore use them inside finally blocks without an earlier exception being replaced by a close
 * failure.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import sqlj.runtime.ref.DefaultContext;

class CDCConnection {

/**
 * Set once by the static initializer below. tryCommit and tryRollback act on this connection, so
 * they end whatever transaction it currently carries.
 */
static protected Connection conn = null;
static {
    conn = DefaultContext.getDefaultContext().getConnection();
}

/**************************************************************************
 * TRY_CALLABLESTMT_CLOSE();
 *************************************************************************/
protected static void tryCallablestmtClose(OracleCallableStatement ocstmt) {
    // Precondition: ocstmt must be non-null. Only SQLException is caught, so a null argument gives
    // the caller a NullPointerException.
    try { 
        ocstmt.close(); 
    } catch (SQLException e) {
            System.out.println("CDCConnection: CallableStatement " +
                "close failed " + e.getErrorCode() + " " + e.getMessage());
        e.printStackTrace();
    }
} 

/**************************************************************************
 * TRY_COMMIT();
 *************************************************************************/
protected static void tryCommit() {
    try { 
        // Uses the shared static conn, not a connection passed in, so it commits only work done on
        // the default-context connection.
        conn.commit(); 
    } catch (SQLException e) {
            System.out.println("CDCConnection: commit failed: " +
                e.getErrorCode() + e.getMessage());
        e.printStackTrace();

    }
} 

/**************************************************************************
 * TRY_ROLLBACK();
 *************************************************************************/
protected static void tryRollback() {
    try { 
        conn.rollback(); 
    } catch (SQLException e) {
        System.out.println("CDCConnection: rollback failed: " + 
            e.getErrorCode() + e.getMessage());
        e.printStackTrace();
    }
} 

/**************************************************************************
 * TRY_ORSET_CLOSE();
 *************************************************************************/
protected static void tryOrsetClose(OracleResultSet orset) {
    // This is the only close helper that accepts null: the NullPointerException from calling close
    // on null is swallowed. Callers can pass a result set that stayed null because the query threw
    // before assigning it.
    try { 
            orset.close(); 
    } catch (NullPointerException e) {
        ; /* never close orset if it is null */
    } catch (SQLException e) {
            System.out.println("CDCConnection: ResultSet " + 
                "close failed " + e.getErrorCode() + " " + e.getMessage());
            e.printStackTrace();

    }
} 

/**************************************************************************
 * TRY_PSTMT_CLOSE();
 *************************************************************************/
protected static void tryPstmtClose(OraclePreparedStatement pstmt) {
    // Precondition: pstmt must be non-null, since only SQLException is caught.
    try { 
        pstmt.close(); 
    } catch (SQLException e) {
            System.out.println("CDCConnection: PreparedStatement " +
                "close failed " + e.getErrorCode() + " " + e.getMessage());
        e.printStackTrace();
    }
} 

/**************************************************************************
 * TRY_STMT_CLOSE();
 *************************************************************************/
protected static void tryStmtClose(Statement stmt) {
        try { 
        // Precondition: stmt must be non-null, since only SQLException is caught.
        stmt.close(); 
    } catch (SQLException e) {
            System.out.println("CDCConnection: Statement " +
                      "close failed " + e.getErrorCode() + " " + e.getMessage());
        e.printStackTrace();
    }
} 
}
