/*
 * ChangeSource holds one row of SYS.CDC_CHANGE_SOURCES$ in its fields and writes it back through
 * SQL built from those fields on the default SQLJ connection. Each constructor fills the fields
 * and opens one Statement. create inserts a new row. alter and drop first take a source-level
 * lock, then load the stored row with getChangeSource, then update or delete it. create, alter and
 * drop each end by closing the shared Statement and committing, and most failure paths roll back
 * and close it, so one instance's Statement serves only one such operation.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * Creates, alters and drops rows of SYS.CDC_CHANGE_SOURCES$.
 */
class ChangeSource {

    /**
     * Default db_id for sources built without a database id; the log-file constructor leaves db_id
     * at this value, and create inserts it as the DBID.
     */
    protected final static int NO_DB_ID = -1;    

    private String source_name;
    /**
     * Keeps NO_DB_ID unless the dbid constructor or getChangeSource sets it; create binds it as
     * the only statement parameter.
     */
    private NUMBER db_id = new NUMBER(NO_DB_ID);
    /**
     * A source built through the dbid constructor keeps "N/A" here and in logfile_suffix, and
     * create inserts those texts unchanged.
     */
    private String logfile_location = "N/A";
    private String logfile_suffix = "N/A";
    private String source_description;
    private DATE created;

    /**
     * Taken from the SQLJ default context when the object is built; commit and rollback in this
     * class act on whatever transaction that connection holds.
     */
    private Connection conn = DefaultContext.getDefaultContext().getConnection();
    private OraclePreparedStatement pstmt;
    private Statement stmt;

    /**
     * Leaves the fields unset; alter and drop still work because getChangeSource overwrites them
     * from the stored row.
     */
    protected ChangeSource() throws SQLException {
        stmt = conn.createStatement();
    }

    /**
     * Constructor for a change source with log file location and suffix.
     */
    protected ChangeSource(String newSource_Name,
                           String newLogfile_Location, String newLogfile_Suffix,
                           String newSource_Description) throws SQLException {

        // Source names are stored in upper case.
        if (newSource_Name == null)
            throw new CDCException(31448);
        // Upper-casing matches the upper-cased names that alter and drop look up, e.g. "src1" is
        // stored as 'SRC1'.
        source_name = newSource_Name.toUpperCase();
        logfile_location = newLogfile_Location;
        logfile_suffix = newLogfile_Suffix;
        source_description = newSource_Description;
        stmt = conn.createStatement();
    }

    /**
     * Constructor for a change source with a database id.
     */
    protected ChangeSource(String newSource_Name, NUMBER newDbid,
                           String newSource_Description) throws SQLException {

        if (newSource_Name == null)
            throw new CDCException(31448);
        source_name = newSource_Name.toUpperCase();
        db_id = newDbid;
        source_description = newSource_Description;
        stmt = conn.createStatement();
    }

    protected void alter(String alterSource_Name,
                         String alterLogfile_Location, String alterLogfile_Suffix,
                         String alterSource_Description)
            throws SQLException{

        // Stays true only when all three new values are null, in which case the alter is rolled
        // back and refused with 31404.
        boolean all_Null = true;
        OracleResultSet orset = null;
        String sourceName = null;

        if (alterSource_Name == null)
            throw new CDCException(31448);
        else
            sourceName = alterSource_Name.toUpperCase();

        // Lock at source level
        AdvanceChangeSet srclck = new AdvanceChangeSet(sourceName);
        // The source lock is taken before the row is read, so the read, the change-set locks and
        // the update all happen after it.
        srclck.lock(2);

        // Loads the stored row into the fields, so any argument passed as null keeps its stored
        // value in the later UPDATE; an unknown name fails with 31401.
        getChangeSource(sourceName);

        if (alterLogfile_Location != null) {
            logfile_location = alterLogfile_Location;
            all_Null = false;
        }

        if (alterLogfile_Suffix != null) {
            logfile_suffix = alterLogfile_Suffix;
            all_Null = false;
        }

        if (alterSource_Description != null) {
            source_description = alterSource_Description;
            all_Null = false;
        }

        if (all_Null) {
            tryRollback();
            tryStmtClose(stmt);
            throw new CDCException(31404);
        }

        // Holds the last set name fetched, so when a set lock reports ORA-54 the error names that
        // set.
        String setName = null;
        try {
            // Lock every change set of this source before updating the source.
            String sqltext = "SELECT SET_NAME FROM SYS.CDC_CHANGE_SETS$ " +
                    "WHERE CHANGE_SOURCE_NAME = " + quoteLiteral(source_name);
            orset = (OracleResultSet)stmt.executeQuery(sqltext);

            // Each change set of the source is locked in turn; with sets A and B, A is locked,
            // then B, and only then does the update run.
            while (orset.next()){
                setName = orset.getString("SET_NAME");

                AdvanceChangeSet acs = new AdvanceChangeSet(setName);
                acs.lock(2);
            }

            // Closed before updateChangeSource runs, because the update reuses the same Statement.
            tryOrsetClose(orset);
            updateChangeSource();
        } catch (SQLException e) {
            tryRollback();
            tryOrsetClose(orset);
            tryStmtClose(stmt);
            if (e.getErrorCode() == 54) //ORA-54: RESOURCE BUSY
                throw new CDCException(31405, setName);
            else
                throw e;
        }

        tryStmtClose(stmt);
        conn.commit();
    }

    protected void create() throws SQLException{

        try {
            // The row records the time the change source was created.
            String sqltext = "INSERT INTO SYS.CDC_CHANGE_SOURCES$ " +
                             "( SOURCE_NAME, " +
                             "DBID, " +
                             "LOGFILE_LOCATION, " +
                             "LOGFILE_SUFFIX,  " +
                             "SOURCE_DESCRIPTION, " +
                             "CREATED) " +
                             "VALUES ( " + quoteLiteral(source_name) + "," +
                             "?" + "," +
                             quoteLiteral(logfile_location) + "," +
                             quoteLiteral(logfile_suffix) + "," +
                             quoteLiteral(source_description) + ","  +
                             " SYSDATE)";

            pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
            pstmt.setNUMBER(1, db_id);
            pstmt.executeUpdate();
            CDCConnection.tryPstmtClose(pstmt);
        }
        catch (SQLException e) {
            tryRollback();
            CDCConnection.tryPstmtClose(pstmt);
            tryStmtClose(stmt);
            // ORA-00001 means a row with this source name already exists, and it is reported as
            // 31436 with the name.
            if (e.getErrorCode() == 1)  //Unique constraint violation
                throw new CDCException(31436, source_name);
            else
                throw e;
        }

        CDCConnection.tryPstmtClose(pstmt);
        tryStmtClose(stmt);
        conn.commit();
    }

    protected void drop(String dropSource_Name) throws SQLException {
        OracleResultSet orset = null;

        if (dropSource_Name == null)
            throw new CDCException(31448);

        // Lock at source level
        AdvanceChangeSet srclck =
            new AdvanceChangeSet(dropSource_Name.toUpperCase());
        srclck.lock(2);

        // After this call source_name holds the stored name, which the count query and the DELETE
        // use.
        getChangeSource(dropSource_Name.toUpperCase());

        try {
            // Verify that there are no change sets associated with the source
            // we are about to drop.
            int row = 0;
            String sqltext = "SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ " +
                "WHERE CHANGE_SOURCE_NAME = " + quoteLiteral(source_name);
            orset = (OracleResultSet)stmt.executeQuery(sqltext);
            if (orset.next())
                row = orset.getInt(1);
            // A source that still has any change set is refused with 31406, so a set never loses
            // its source through this method.
            if (row > 0)
                throw new CDCException(31406, source_name);
            tryOrsetClose(orset);
        }
        catch (SQLException e) {
            tryRollback();
            tryOrsetClose(orset);
            tryStmtClose(stmt);
            throw e;
        }

        // Runs on the same statement after the count; a zero row count means the row vanished and
        // the transaction is rolled back, as it is when the delete fails.
        int irowcount = 0;
        try {
            irowcount = stmt.executeUpdate("DELETE FROM SYS.CDC_CHANGE_SOURCES$ " +
                                           "WHERE SOURCE_NAME = " +
                                           quoteLiteral(this.source_name));
        } catch (SQLException e) {
            tryRollback();
            tryStmtClose(stmt);
            throw e;
        }
        if (irowcount == 0){
            tryRollback();
            tryStmtClose(stmt);
            throw new CDCException(31401, this.source_name);
        }

        tryStmtClose(stmt);
        conn.commit();
    }

    /**
     * The SYNC_SOURCE row is excluded, so alter and drop treat it as unknown and fail with 31401;
     * on any SQL error the transaction is rolled back and the Statement closed before rethrowing.
     */
    private void getChangeSource(String getSource_Name) throws SQLException{
        OracleResultSet orset = null;

        String sqltext = "SELECT SOURCE_NAME, " +
            "DBID, " +
            "LOGFILE_LOCATION, " +
            "LOGFILE_SUFFIX, " +
            "SOURCE_DESCRIPTION, " +
            "CREATED " +
            "FROM SYS.CDC_CHANGE_SOURCES$ " +
            "WHERE SOURCE_NAME <> 'SYNC_SOURCE' " +
            "AND SOURCE_NAME = " + quoteLiteral(getSource_Name);

        try {
            orset = (OracleResultSet)stmt.executeQuery(sqltext);
            if (orset.next()) {
                source_name = orset.getString("SOURCE_NAME");
                db_id = orset.getNUMBER("DBID");
                logfile_location = orset.getString("LOGFILE_LOCATION");
                logfile_suffix = orset.getString("LOGFILE_SUFFIX");
                source_description =
                    orset.getString("SOURCE_DESCRIPTION");
                created = orset.getDATE("CREATED");

                tryOrsetClose(orset);
            } else
                throw new CDCException(31401, getSource_Name);
        } catch (SQLException e) {
            tryRollback();
            tryOrsetClose(orset);
            tryStmtClose(stmt);
            throw e;
        }
    }

    /**
     * Writes all three columns from the fields; it does no cleanup itself, so alter's catch block
     * rolls back and closes the Statement on failure, including the 31401 raised when no row
     * matched.
     */
    private void updateChangeSource() throws SQLException {
        int irowcount = stmt.executeUpdate
            ("UPDATE SYS.CDC_CHANGE_SOURCES$ SET" +
             " LOGFILE_LOCATION    = " + quoteLiteral(logfile_location) +  ", " +
             "LOGFILE_SUFFIX     = " + quoteLiteral(logfile_suffix) + ", " +
             "SOURCE_DESCRIPTION = " + quoteLiteral(source_description) + " " +
             "WHERE SOURCE_NAME = " + quoteLiteral(this.source_name));
        if (irowcount == 0)
            throw new CDCException(31401, this.source_name);
    }

    // Gives the value as a SQL string literal with its single quotes doubled, or NULL for null.
    private static String quoteLiteral(String value) {
        // For example O'Brien becomes 'O''Brien', so the quote cannot end the literal early.
        return value == null ? "NULL" : "'" + value.replaceAll("'", "''") + "'";
    }

    /**
     * Closes the Statement if an operation never did; under JDBC, closing an already closed
     * Statement has no effect.
     */
    protected void finalize() throws Throwable {
        if (stmt != null)
            stmt.close();
        super.finalize();
    }

    /**
     * The cleanup helpers print a failure instead of throwing it, so an error during cleanup does
     * not replace the exception being handled.
     */
    private void tryOrsetClose(OracleResultSet orset) {
        try {
            if (orset != null)
                orset.close();
        } catch (SQLException e) {
            System.out.println("Resultset close failed: " + e.getErrorCode() +
                               " " + e.getMessage());
        }
    }
    private void tryRollback () {
        try {
            conn.rollback();
        } catch (SQLException e) {
            System.out.println("Rollback failed: " + e.getErrorCode() +
                               " " + e.getMessage());
        }
    }
    /**
     * The parameter shadows the field; every caller passes the shared stmt.
     */
    private void tryStmtClose (Statement stmt) {
        try {
            stmt.close();
        } catch (SQLException e) {
            System.out.println("Statement close failed: " + e.getErrorCode() +
                               " " + e.getMessage());
        }
    }

}
