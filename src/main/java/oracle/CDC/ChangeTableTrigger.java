package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import sqlj.runtime.ref.DefaultContext;

/**
 * ChangeTableTrigger is a utility class that is used to serialize
 * create, alter, and drop change table operations
 */
class ChangeTableTrigger {

    // Singleton instance of the class
    private static ChangeTableTrigger theInstance = null;

    // A single Connection shared by all uses of this class -- used only for
    // the counting check of change tables for DROP
    private static Connection conn = DefaultContext.getDefaultContext().getConnection();

    /**
     * Returns the singleton ChangeTableTrigger instance, creating it if it
     * does not already exist.
     */
    public static ChangeTableTrigger getInstance(){

	if (theInstance == null) {
	    theInstance = new ChangeTableTrigger();
	}
	return theInstance;
    }

    private static boolean DEBUG = false;

    // Table operations
    private final static String ALTER = "ALTER";
    private final static String CREATE = "CREATE";
    private final static String DROP = "DROP";
    private final static String LOCK = "LOCK";

    /**
     * The constructor is declared private to ensure that only one instance
     * of the class is created.
     */
    private ChangeTableTrigger() {
    }

    protected void fire(String schema, String tableName,
                        String operation)
        throws SQLException {


	if (ChangeTable.DEBUG)
	    DEBUG = true;
	else
	    DEBUG = false;

        if (DEBUG) System.out.println("CDCdebug:ChangeTableTrigger: " +
                                      "schema = " + schema + " tablename = " +
                                      tableName + " operation = "+ operation);

        // Get hashtable of all tables with active handles in memory
        Hashtable ht = ChangeTable.tables;        

	// With no handle in memory for this table, a drop is allowed only when the table is not
	// registered as a change table.
	if (operation.equals(DROP) && !ht.containsKey(schema + "." + tableName)) {

            if (DEBUG) System.out.println("CDCdebug:ChangeTableTrigger: no handle in ht");

	    // No handle for this table is held in memory: refuse the drop if
	    // the table is still registered in SYS.CDC_CHANGE_TABLES$.
	    OraclePreparedStatement pstmt = null;
	    OracleResultSet orset = null;
	    String sqltext = "SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ "
		+ "WHERE  CHANGE_TABLE_SCHEMA = ? AND CHANGE_TABLE_NAME = ?";

	    int count = 0;

	    try{
		pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
		pstmt.setString(1, schema);
		pstmt.setString(2, tableName);
		orset = (OracleResultSet)pstmt.executeQuery();
	    } catch (SQLException e) {
		CDCConnection.tryPstmtClose(pstmt);
		throw e;
	    }
	    
	    try{
		// Assumes COUNT(*) always returns exactly one row; a missing row would make getInt fail.
		orset.next();
		count = orset.getInt(1);
	    } finally {

		CDCConnection.tryOrsetClose(orset);	       
		CDCConnection.tryPstmtClose(pstmt);
		
	    } 

	    // Only an exact count of 1 is refused; zero means the table is not a change table and the
	    // drop proceeds.
	    if (count == 1) 
		throw new CDCException(31496);
	    
       	} else {
            // proceed with DDL-related handle invalidation logic

	    String lockName = schema + "." + tableName;
	    // Entries are keyed "schema.table", so the lookup needs the same casing that ChangeTable
	    // used when it stored the handle.
	    ChangeTable ct = (ChangeTable)ht.get(lockName);

	    if (DEBUG) {
		System.out.println("CDCdebug:ChangeTableTrigger: " +
				   "hashtable = " + ht.toString());
		System.out.println("CDCdebug:ChangeTableTrigger: " +
				   "after lookup, ct = " + ct);
	    }


	    if (ct != null) // Hashtable does contain changetable specified by caller
		{
		    
		    // Each branch removes the handle from the table before reacquiring the lock or running
		    // the next phase, so that phase works on a handle no longer listed as active.
		    if (operation.equals(ALTER)) {
			ct.clearHashtableEntry();
			ct.reacquireLock();
			ct.alter_Phase1(schema, tableName);					
		    }	    
		    else if (operation.equals(CREATE)) {
			ct.clearHashtableEntry();			       
			ct.create_Phase2();

		    }
		    
		    else if (operation.equals(DROP)) {
			// Only a drop issued through ChangeTable may proceed
			if (ChangeTable.droppingChangeTable) {
			    ct.clearHashtableEntry();
			    ct.reacquireLock();
			    ct.drop_Phase1(schema, tableName);

			} else {
			    // Disallow drop of a change table held in memory
			    throw new CDCException(31496);
			}
		    }
		    
		    else if (operation.equals(LOCK)) {		
                        // LOCK only renews the lock; the handle stays in the table.
                        ct.reacquireLock();
		    }
		}
	}
    }   
}
