/*
 * Manages the read-only database view through which a CDC subscriber reads rows of one subscribed
 * change table. Each public path runs in a fixed order. First validateHandle reads the
 * subscription window (creation date, earliest and latest SCN, owner). Then checkSubscribe or
 * checkSubscribePub finds the change table and view name, lockTable locks and rechecks that table,
 * makeColumnList builds the SELECT list, createView issues the DDL, and updateStatus records the
 * new view status before a commit. Those steps pass results only through instance fields, so each
 * step depends on the ones before it. A failure rolls back and drops a view the flag says exists.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * Oracle Change Data Capture (CDC) Subscription View Functionallity.<p>  
 *
 * <p>
 * Package-private. (package oracle.CDC)
 */

 class ChangeView {

   /**
    * Kept without surrounding double quotes. An unquoted name given to the source-table
    * constructor is upper-cased, and checkSubscribePub overwrites both names with the catalog
    * values.
    */
   private   String    source_schema;
   private   String    source_table;
   /**
    * Subscription handle. It is written into SQL text as a number literal and is also the lock
    * name in lockHandle.
    */
   private   NUMBER    handle;
   private   String    set_name = null;

   /**
    * Filled from CDC_SUBSCRIBED_TABLES$ by a check method. createView and drop wrap it in double
    * quotes, while verifyView binds it as stored.
    */
   private   String    viewName = null;
   /**
    * updateStatus sets "C" after a view is created. dropView changes the status to "D" only when
    * this field reads "C".
    */
   private   String    viewStatus = null;
   /**
    * Subscription owner read by validateHandle. It is the unquoted schema prefix of the view in
    * createView and drop.
    */
   private   String    username = null;
   /**
    * Lower bound of the view's CSCN$ filter. makeColumnList also uses it to admit optional columns
    * added after the subscription was created.
    */
   private   NUMBER    earliestSCN = null;
   /**
    * Upper CSCN$ bound, used only for bounded views.
    */
   private   NUMBER    latestSCN = null;
   /**
    * Subscription creation date, compared against the creation date of each optional control
    * column.
    */
   private   DATE      subscriptCreate = null;
   /**
    * Change table object number. The publication-ID constructor sets it, or checkSubscribe fills
    * it. checkSubscribePub, lockTable, makeColumnList and updateStatus all read it.
    */
   private   NUMBER    changeObjNum = null;
   private   String    changeTableSchema = null;
   private   String    changeTableName = null;
   /**
    * A value equal to MVL_STYLE_SYNCHRONOUS (1) makes isSync true.
    */
   private   NUMBER    changeTableType = null;

   /**
    * Comma-separated SELECT list built by makeColumnList and spliced verbatim into the view DDL.
    */
   private   String    columnList = null;

   /**
    * When false, makeColumnList also adds the required asynchronous control columns.
    */
   private   boolean    isSync = false;
   /**
    * Set by createView on success and recomputed by verifyView. The error paths of prepareView and
    * rewriteView drop the view when it is true.
    */
   private   boolean    haveView = false;

   /**
    * Obtained from the SQLJ default context when the object is built. That context must therefore
    * exist first, and every statement and commit here runs on this one connection.
    */
   private Connection    conn   = DefaultContext.getDefaultContext().getConnection();

   /**
    * Timeout passed to CDCLock.lock for both the handle lock and the change-table lock.
    */
   private static final int    LOCKWAIT = 3; 

   private static final String COMMABLANK = ", ";
   private static final String BLANK = " "; 
   private static final String DQUOTE = "\""; 
   private static final String SQUOTE="'";

   /**
    * Flags for validateHandle and verifyView. PUBLISHER drops the owner restriction, and
    * SUBSCRIBER restricts to the caller.
    */
   public static final boolean PUBLISHER = true; 
   public static final boolean SUBSCRIBER= false; 


  /**
   * Change table types: MV Log styled sync, async, improved sync
   */
   private static final int   MVL_STYLE_SYNCHRONOUS       = 1;
   private static final int                 ASYNCHRONOUS  = 2;
   private static final int                IMPROVED_SYNCHRONOUS  = 3;

  /**
   * Generic constructor 
   */
   protected ChangeView() {
      source_schema = null;
      source_table  = null;
      handle = null;
      changeObjNum = null;
   }
   
  /**
   * Constructor for the source tables
   * 
   * @param newHandle - subscription handle 
   * @param newSourceSchema - source table schema
   * @param newSourceTable  - source table name
   */
   protected ChangeView(NUMBER newHandle, String newSourceSchema, 
		  String newSourceTable) throws SQLException {
      // Every invalid argument in both constructors raises the same error, 31409.
      if(newHandle == null){
        throw new CDCException(31409);
      }	
      // A new NUMBER is built from the int value, so this object does not share the caller's
      // instance.
      handle = new NUMBER(newHandle.intValue());
      if (newSourceSchema == null ||
          newSourceSchema.length() == 0){
        throw new CDCException(31409);  
      }	
      // Quoted names keep their case: the first and last characters are removed, so "\"MySchema\""
      // becomes MySchema. Unquoted names are upper-cased, so scott becomes SCOTT, the form the
      // catalog query compares against.
      if(!newSourceSchema.startsWith(DQUOTE)){
        source_schema = newSourceSchema.toUpperCase();  // no quotes
      }
      else{
        source_schema = newSourceSchema.substring(DQUOTE.length(), 
          newSourceSchema.length() - DQUOTE.length());    // strip off quotes
      }
      if (newSourceTable == null ||
          newSourceTable.length() == 0){
        throw new CDCException(31409);  
      }	
      // Same quoting rule as the schema name.
      if(!newSourceTable.startsWith(DQUOTE)){
        source_table = newSourceTable.toUpperCase();    // no quotes
      }
      else{
        source_table = newSourceTable.substring(DQUOTE.length(), 
          newSourceTable.length() - DQUOTE.length());    // strip off quotes
      }
      // The object number is unknown here; checkSubscribe fills it from the catalog.
      changeObjNum = null;
   }   
   
  /**
   * Constructor for the publication IDs
   * 
   * @param newHandle - subscription handle
   * @param newPubId  - publication ID being worked on
   */
   protected ChangeView(NUMBER newHandle, NUMBER newPubId) throws SQLException {
      if(newHandle == null){
        throw new CDCException(31409);
      }	
      handle = new NUMBER(newHandle.intValue());
      if(newPubId == null){
        throw new CDCException(31409);
      }	
      // The publication ID is the change table object number that checkSubscribePub and the later
      // steps look up.
      changeObjNum = new NUMBER(newPubId.intValue());
      // Source names stay null until checkSubscribePub reads them from CDC_CHANGE_TABLES$.
      source_schema = null;
      source_table  = null;
   }   
   
  /**
   * Check Subscription   
   * @param checkStatus       - view status check flag (currently unused)
   * 
   * @exception               - CDCException
   */

   private void checkSubscribe(boolean checkStatus) throws SQLException {
      OracleResultSet orset = null;
      String sqltext=null;
      OraclePreparedStatement pstmt = null;

      // Joins subscribed tables to change tables on the object number, filtered by this handle and
      // the source table. The handle is inlined as a number, and the names are bound as
      // parameters.
      try{
        sqltext = new StringBuffer() 
            .append("SELECT CST.CHANGE_TABLE_OBJ#, CST.VIEW_NAME, CST.VIEW_STATUS, ")
            .append("CCT.CHANGE_TABLE_SCHEMA, CCT.CHANGE_TABLE_NAME, CCT.CHANGE_TABLE_TYPE ")
            .append("FROM SYS.CDC_SUBSCRIBED_TABLES$ CST, ")
            .append("SYS.CDC_CHANGE_TABLES$ CCT ")
            .append("WHERE CST.HANDLE = ")
            .append(handle.stringValue())
            .append(" AND CCT.SOURCE_SCHEMA_NAME = ? ")
            .append(" AND CCT.SOURCE_TABLE_NAME = ? ")
            .append(" AND CST.CHANGE_TABLE_OBJ# = CCT.OBJ#")
          .toString();

        pstmt = (OraclePreparedStatement) conn.prepareStatement(sqltext);
        pstmt.setString(1, source_schema);
        pstmt.setString(2, source_table);
        orset = (OracleResultSet)pstmt.executeQuery();
      
        // Only the first matching row is read. It sets the change table identity, the view name
        // and status, and the sync flag used by later steps.
        if(orset.next()){
          changeObjNum = orset.getNUMBER("CHANGE_TABLE_OBJ#"); 
          viewName = orset.getString("VIEW_NAME");
          viewStatus = orset.getString("VIEW_STATUS");
          changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
          changeTableName = orset.getString("CHANGE_TABLE_NAME");
          changeTableType = orset.getNUMBER("CHANGE_TABLE_TYPE");
          if(changeTableType.intValue()==MVL_STYLE_SYNCHRONOUS){
            isSync = true;
          }
        } 
        else{
          // No subscription of this handle covers the named source table.
          throw new CDCException(31432, source_schema, source_table);
        }
      } 
      finally{
         CDCConnection.tryOrsetClose(orset);
         CDCConnection.tryPstmtClose(pstmt);
      }
   }   


  /**
   * Check Subscription   
   * @param checkStatus       - view status check flag (currently unused)
   * 
   * @exception               - CDCException
   */

   private void checkSubscribePub( boolean checkStatus)  throws SQLException {
      OracleResultSet orset = null;
      String sqltext=null;
      // Created before the try block, so a failure here leaves nothing to close.
      Statement stmt = conn.createStatement();

      try{
        // Looks up the subscription by change table object number instead of by source names. The
        // source names are recovered so later errors can report them.
        sqltext = new StringBuffer() 
            .append("SELECT CST.VIEW_NAME, CST.VIEW_STATUS, ")
            .append("CCT.CHANGE_TABLE_SCHEMA, CCT.CHANGE_TABLE_NAME, CCT.CHANGE_TABLE_TYPE, ")
            .append("CCT.SOURCE_SCHEMA_NAME, CCT.SOURCE_TABLE_NAME ")
            .append("FROM SYS.CDC_SUBSCRIBED_TABLES$ CST, ")
            .append("SYS.CDC_CHANGE_TABLES$ CCT ")
            .append("WHERE CST.HANDLE = ")
            .append(handle.stringValue())
            .append(" AND CCT.OBJ# = '")
            .append(changeObjNum.stringValue())
            .append("' AND CST.CHANGE_TABLE_OBJ# = CCT.OBJ#")
          .toString();

        // A Statement is used because both values are inlined: the handle as a number and the
        // object number as a quoted literal compared with OBJ#.
        orset = (OracleResultSet)stmt.executeQuery(sqltext);
      
        if(orset.next()){
          viewName = orset.getString("VIEW_NAME");
          viewStatus = orset.getString("VIEW_STATUS");
          changeTableSchema = orset.getString("CHANGE_TABLE_SCHEMA");
          changeTableName = orset.getString("CHANGE_TABLE_NAME");
          changeTableType = orset.getNUMBER("CHANGE_TABLE_TYPE");
          source_schema = orset.getString("SOURCE_SCHEMA_NAME");
          source_table = orset.getString("SOURCE_TABLE_NAME");
          if(changeTableType.intValue()==MVL_STYLE_SYNCHRONOUS){
            isSync = true;
          }
        } 
        else{
          throw new CDCException(31432, source_schema, source_table);
        }
      } 
      finally{
         CDCConnection.tryOrsetClose(orset);
         CDCConnection.tryStmtClose(stmt);
      }
   }   


   /**
    * Create View
    * 
    * @exception CDCException
   */
   private void createView( boolean unbounded) throws SQLException {
      // Reads username, viewName, columnList, the change table names and the SCN window.
      // validateHandle, a check method and makeColumnList must all have run first.
      String sqltext=null;
      Statement stmt = conn.createStatement();

      /*
       * Two types of views;
       *   bounded by the earliest and latest SCN of the retrieved set
       *   unbounded, limited only by the earliest SCN
       */
      if(unbounded == false){   
        // Example: owner SUB1, view CV1, change table PUB.CT1 and SCNs 100 to 200 give CREATE OR
        // REPLACE NOFORCE VIEW SUB1."CV1" AS SELECT cols FROM "PUB"."CT1" WHERE CSCN$ >= 100 AND
        // CSCN$ <= 200 WITH READ ONLY.
        sqltext = new StringBuffer() 
            .append("CREATE OR REPLACE NOFORCE VIEW ")  
            .append(username).append(".").append(DQUOTE)
            .append(viewName).append(DQUOTE)
            .append(" AS SELECT ") 
            .append(columnList)
            .append(" FROM ")
            .append(DQUOTE)
            .append(changeTableSchema).append(DQUOTE)
            .append(".").append(DQUOTE).append(changeTableName)
            .append(DQUOTE)
            .append(" WHERE CSCN$ >= ")
            .append(earliestSCN.stringValue())
            .append(" AND CSCN$ <= ")
            .append(latestSCN.stringValue())
            .append(" WITH READ ONLY")
          .toString();
      }
      else{
        // An unbounded view has no upper SCN limit; the change table name is quoted as in the
        // bounded form.
        sqltext = new StringBuffer() 
            .append("CREATE OR REPLACE NOFORCE VIEW ")  
            .append(username).append(".").append(DQUOTE)
            .append(viewName).append(DQUOTE)
            .append(" AS SELECT ") 
            .append(columnList)
            .append(" FROM ")
            .append(DQUOTE)
            .append(changeTableSchema).append(DQUOTE)
            .append(".").append(DQUOTE).append(changeTableName)
            .append(DQUOTE)
            .append(" WHERE CSCN$ >= ")
            .append(earliestSCN.stringValue())
            .append(" WITH READ ONLY")
          .toString();
      }
      try{
        stmt.execute(sqltext);
        // Set only after the DDL succeeds, so a failed create does not mark a view as present.
        haveView = true;
      }
      catch( SQLException e ) {
        // Oracle error 942 (table or view does not exist) is reported as CDC error 31509. Any
        // other error is rethrown unchanged.
        if (e.getErrorCode() == 942){
          throw new CDCException(31509);
        } else{
          throw e;
        }
      }
      finally{
        CDCConnection.tryStmtClose(stmt);
      }
  }

  /**
   * drop view, ignoring any errors
   * 
   * @exception CDCException
   */
   private void drop() throws SQLException{
     // Builds the same owner-qualified, quoted name as createView. Any SQLException from the DROP
     // is swallowed, and the statement is closed on both paths.
     Statement stmt = conn.createStatement();
     String sqltext = null;
     
     sqltext = new StringBuffer()
            .append("DROP VIEW  ")
            .append(username).append(".").append(DQUOTE)
            .append(viewName).append(DQUOTE)
        .toString();
     try{
        stmt.execute(sqltext); 
        CDCConnection.tryStmtClose(stmt);
     }
     catch( SQLException e){
        CDCConnection.tryStmtClose(stmt);
     }
   }

  /**
   * drop view 
   * @param publisherDrop - user that is calling does not match view owner 
   * 
   * @exception CDCException
   */
   protected void dropView(boolean publisherDrop) throws SQLException{

      // Serializes work on this handle. Error 31442 from the lock is reported as 31465.
      try {
        lockHandle(LOCKWAIT);
      }
      catch( SQLException e ) {
        if (e.getErrorCode() == 31442){
         throw new CDCException(31465);
        } else{
          throw e;
        }
      }
  
       try{
          // In publisher mode the subscription is found without matching the caller as owner.
          validateHandle(publisherDrop);
          boolean checkStatus = false;
          // Reads changeObjNum, so this path needs an object built with the publication-ID
          // constructor.
          checkSubscribePub( checkStatus);
          // Uses the viewName and username just loaded. In publisher mode the view is looked for
          // under the subscription owner rather than the session user.
          verifyView(publisherDrop);
         
          // Status moves from "C" to "D" only when it was "C". The view itself is dropped whenever
          // verifyView found it.
          if (viewStatus.equalsIgnoreCase("C")){
            updateStatus("D");
          }
         if(haveView){
           drop(); 
         } 
         conn.commit(); 
       }
       catch( SQLException e ) {
         // Any failure rolls back the pending status update before the error is rethrown.
         CDCConnection.tryRollback();
         throw e;
       }
    }

   
  /**
   * Get view name
   * 
   * @exception CDCException
   */
   protected String getViewName() throws SQLException {

      boolean checkStatus = false;
      // Looks up by source table names, so it needs the source-table constructor. It neither
      // validates the handle nor takes a lock.
      checkSubscribe(checkStatus);

      if (viewName != null){
        return viewName;
      }
      else{
        // Error 31433 is raised when the subscription row exists but holds no view name.
        throw new CDCException(31433); 
      }
   }


  /**
   * Lock  source handle
   * 
   * @param timeout  -  lock timeout
   * @exception CDCException
   */
  private void lockHandle(int timeout) throws SQLException {
      // The lock is named by the handle's decimal text, so calls on the same handle with this lock
      // contend with each other.
      String lockName = handle.stringValue(); 
      CDCLock cdclock = new CDCLock(lockName);
      cdclock.lock(timeout, true );
  }  

  /**
   * Lock  source table
   * 
   * @param timeout  -  lock timeout
   * @exception CDCException
   */
  private void lockTable(int timeout) throws SQLException {
    // Reads changeTableSchema, changeTableName and changeObjNum, so a check method must run first.
    OracleResultSet orset = null;
    int row = 0;
    Statement stmt = conn.createStatement();
    String sqltext = 
       new StringBuffer()
            .append(
                    "SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = "
                    )
            .append(changeObjNum.stringValue())
          .toString();  

    try {
      String lockName = 
        new StringBuffer()
            .append(changeTableSchema)
            .append(".")
            .append(changeTableName)
          .toString();  
       
      // Locks on "schema.table" of the change table, then confirms the catalog row still exists
      // while the lock is held.
      CDCLock cdclock = new CDCLock(lockName);
      cdclock.lock(timeout, true );  

      orset = (OracleResultSet)stmt.executeQuery(sqltext); 
      if( orset.next() ){
       row = orset.getInt(1);              
      }
      // No catalog row for the object number is reported as the source table not being subscribed,
      // error 31432.
      if( row == 0 ){
       throw new CDCException(31432, source_schema, source_table);
      } 
    }
    finally{
       CDCConnection.tryOrsetClose(orset);
       CDCConnection.tryStmtClose(stmt);
    }
  }
 
  /**
   * Build the column list of the view: control columns, optional
   * control columns present for this subscription, and subscribed columns.
   * @exception CDCException
   */
 private void makeColumnList() throws SQLException {
    // Builds the list in this order: required control columns, the async required ones when not
    // sync, qualifying optional control columns, and the subscribed columns.
    String tempCols = null;
    OracleResultSet orset = null;
    String sqltext = null;
    Statement stmt = conn.createStatement();

    columnList = null;
    columnList = ControlColumns.getRequiredNameList();
    if( !isSync ){
       columnList = new StringBuffer()
             .append(columnList)
             .append(COMMABLANK)
             .append(ControlColumns.getRequiredAsyncNameList()) 
           .toString();
    }

    // Turns the optional names into an IN-list. For example, the list a, b becomes 'A', 'B'
    // because unquoted names are upper-cased.
    ColumnList cl = new ColumnList(ControlColumns.getOptionalNameList());
    tempCols = cl.getQuotedNameList();
 
    sqltext = new StringBuffer()
          .append("SELECT COLUMN_NAME, CREATED, CREATED_SCN FROM SYS.CDC_CHANGE_COLUMNS$ ")
          .append("WHERE CHANGE_TABLE_OBJ# = ")
          .append(changeObjNum.stringValue())
          .append(" AND COLUMN_NAME IN (")
          .append(tempCols)
          .append(")")
       .toString();
    
    try {
      // Starts as one blank, so the check after the loop can tell that no optional column
      // qualified. When some do, the text is " A, B" with a leading blank.
      String  optionalCols  = BLANK;
      String separator      = BLANK;
      String  columnName    = null;
      DATE    columnCreated   = null;
      NUMBER  columnScn     = null;

      orset = (OracleResultSet)stmt.executeQuery(sqltext);
      while(orset.next()){
        columnName    = orset.getString("COLUMN_NAME");
        columnCreated = orset.getDATE("CREATED");
        columnScn     = orset.getNUMBER("CREATED_SCN");
      
        // An optional column is included if created on or before the subscription. A later column
        // is included only if its CREATED_SCN is at or below earliestSCN: SCN 500 with earliestSCN
        // 600 is included, but with earliestSCN 400 it is excluded.
        if (columnCreated.compareTo(subscriptCreate) <= 0) {
          optionalCols = new StringBuffer()
              .append(optionalCols)
              .append(separator)
              .append(columnName)
            .toString();
          separator = COMMABLANK;
        }
        else if(earliestSCN.compareTo(columnScn) >= 0){
          optionalCols = new StringBuffer()
              .append(optionalCols)
              .append(separator)
              .append(columnName)
            .toString();
          separator = COMMABLANK;
        } 
     }
     if (!optionalCols.equals(BLANK) ){
       columnList = new StringBuffer()
           .append(columnList)
           .append(COMMABLANK)
           .append(optionalCols)
         .toString();
     }
     // Subscribed columns of this handle and change table, appended in double quotes so their
     // stored case is kept. There is no ORDER BY, so they follow the query's row order.
     sqltext = new StringBuffer()
         .append("SELECT COLUMN_NAME FROM SYS.CDC_SUBSCRIBED_COLUMNS$ ")
         .append("WHERE HANDLE = ")
         .append(handle.stringValue())
         .append(" AND CHANGE_TABLE_OBJ# = ")
         .append(changeObjNum.stringValue())
       .toString();
     orset  = (OracleResultSet)stmt.executeQuery(sqltext);
     while(orset.next()){
       columnName    = orset.getString("COLUMN_NAME");
       columnList = new StringBuffer()
          .append(columnList)
          .append(COMMABLANK)
          .append(DQUOTE).append(columnName).append(DQUOTE)
          .toString();
     }
   }
   finally {
     CDCConnection.tryOrsetClose(orset);
     CDCConnection.tryStmtClose(stmt);
    }
  }

  /**
   * PrepareView Create the subscriber view and mark it created
   * @param  unbounded   - create an unbounded view?
   * @exception CDCException
   */
  protected void prepareView(boolean unbounded) throws SQLException {
      // Same handle locking and 31442-to-31465 mapping as dropView.
      try {
        lockHandle(LOCKWAIT);
      }
      catch( SQLException e ) {
        if (e.getErrorCode() == 31442){
          throw new CDCException(31465);
        } else{
          throw e;
        }
      }
       
      try{
          // Subscriber mode requires the handle to belong to the current subscription owner.
          validateHandle(false);  // is not Publisher Mode
          boolean checkStatus = true;
          // Unbounded views are found by source table names, so they need the source-table
          // constructor. Bounded views are found by object number, so they need the publication-ID
          // constructor.
          if(unbounded){
            checkSubscribe(checkStatus);
          }
          else{
            checkSubscribePub(checkStatus);
          }
          // Locked after the lookup because the lock name comes from the change table names that
          // the lookup loads.
          lockTable(LOCKWAIT);
          makeColumnList();
          // A bounded view must not already exist for the session user, otherwise error 31430.
          // Unbounded creation relies on CREATE OR REPLACE.
          if(!unbounded){ 
            /* 
             * If the view exists, force an error.
             */
            verifyView(SUBSCRIBER);
            if(haveView){
              throw new CDCException(31430);
            }
          }
         createView(unbounded);
         updateStatus("C");
         conn.commit(); 
      }
      catch( SQLException e ) {
        // The view is dropped when haveView is set, then the transaction is rolled back.
        if( haveView){
          drop();
        } 
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /**
   * RewriteView Recreate the view in publisher mode.
   * @param  unbounded   - create an unbounded view?
   * @exception CDCException
   */
  protected void rewriteView(boolean unbounded) throws SQLException {
      // Takes no handle lock and skips the owner check. It always looks up by object number,
      // whatever the value of unbounded, and CREATE OR REPLACE overwrites any existing view.
      try{
          validateHandle(PUBLISHER);  // is Publisher Mode
          boolean checkStatus = true;
          checkSubscribePub(checkStatus);
          lockTable(LOCKWAIT);
          makeColumnList();
         createView(unbounded);
         updateStatus("C");
         conn.commit(); 
      }
      catch( SQLException e ) {
        if( haveView){
          drop();
        } 
        CDCConnection.tryRollback();
        throw e;
      }
  }

  /*
   * Update subscription table view status 
   * 
   * @param valueStatus -  status as views are created and 
   *                       dropped. 
   * @exception CDCException
   */
 private void updateStatus(String valueStatus) throws SQLException {
   OracleCallableStatement ocstmt = null;
    try {
       // Example: handle 12, object 3456 and status C give BEGIN
       // SYS.DBMS_CDC_SYS_IPUBLISH.UPDATE_SUBSCRIBED_TAB_STATUS(12,3456,'C'); END;
       ocstmt = (OracleCallableStatement) conn.prepareCall(
              new StringBuffer().append(
                 "BEGIN ")
                    .append("SYS.DBMS_CDC_SYS_IPUBLISH.UPDATE_SUBSCRIBED_TAB_STATUS(")
                    .append(handle.stringValue())
                    .append(",")
                    .append(changeObjNum.stringValue())
                    .append(",").append(SQUOTE)
                    .append(valueStatus)
                    .append("');")
                    .append(" END;").toString()
       );
       ocstmt.execute();
       CDCConnection.tryCallablestmtClose(ocstmt);
    }
    catch ( SQLException e ){
       CDCConnection.tryCallablestmtClose(ocstmt);
       // The failure is printed to standard output and then rethrown, so the caller's rollback
       // still happens.
       System.out.println(new StringBuffer().append("CDCdebug:ChangeView: exception during update subscribed table status ")
                                                 .append(e.getErrorCode())
                                                 .append(" ")
                                                 .append(e.getMessage())
                                           .toString()
       );
       throw e;
     }
  } 

  /**
   * Validate handle 
   * @param publisherMode - lets publishers use subscriber methods
   * @exception CDCException
   */
 private void validateHandle(boolean publisherMode) throws SQLException {
    OracleResultSet orset = null;
    OraclePreparedStatement pstmt = null;
    // The owner is read before the query but used only in subscriber mode.
    String subscription_owner = CDCSystem.get_subscription_owner();
    try {
      String sqltext = new StringBuffer()
           .append("SELECT SET_NAME, STATUS, CREATED, EARLIEST_SCN, LATEST_SCN, USERNAME ")
           .append("FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ")
           .append(handle.stringValue())
         .toString();
      // Subscriber mode adds the owner as a bind parameter. Publisher mode matches the handle for
      // any owner.
      if(!publisherMode){
          sqltext = new StringBuffer()
            .append(sqltext)
            .append(" AND USERNAME = ?")
          .toString();
      } 
      if (CDCSystem.getCDCDebug())
        System.out.println(new StringBuffer().append("CDCdebug:ChangeView.validateHandle: publisherMode =")
                                                   .append(publisherMode)
                                                   .toString()
        );
      pstmt = (OraclePreparedStatement) conn.prepareStatement(sqltext);
      if(!publisherMode){
        pstmt.setString(1, subscription_owner);
      }
      orset = (OracleResultSet)pstmt.executeQuery();
      // The first row supplies the creation date, SCN window and owner that later steps read.
      // STATUS is fetched but not kept.
      if(orset.next()){
        set_name = orset.getString("SET_NAME");
        orset.getString("STATUS");
        subscriptCreate = orset.getDATE("CREATED");
        earliestSCN = orset.getNUMBER("EARLIEST_SCN");
        latestSCN = orset.getNUMBER("LATEST_SCN");
        username = orset.getString("USERNAME");
      } 
      else{
        // Error 31425 is raised when the handle is unknown or, in subscriber mode, is not owned by
        // the caller.
        throw new CDCException(31425);
      }
    }
    finally {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryPstmtClose(pstmt);
    }
 }

  /**
   * verify if a view exists  
   * @param publisherDrop - user that is calling is not view owner
   * @exception CDCException
   */
 private void verifyView(boolean publisherDrop) throws SQLException {
   OracleResultSet orset = null;
   OraclePreparedStatement pstmt = null;
   int row    = 0;

   try {
      // Counts objects named viewName, matched exactly as stored, with TYPE# 4 under an owner
      // resolved through SYS.USER$.
      String sqltext = new StringBuffer()
        .append("SELECT COUNT(*) FROM SYS.OBJ$ WHERE NAME = ?")
        .append(" AND TYPE# = 4 AND ")
        .append("OWNER# = (SELECT USER# FROM SYS.USER$ WHERE ")
        .toString();
      // A publisher checks under the subscription owner, bound as the second parameter. Otherwise
      // the owner is the session's USER.
      if(publisherDrop){
         sqltext = new StringBuffer().append(sqltext)
         .append(" NAME = ?)")
         .toString();
       }  
       else{
         sqltext = new StringBuffer().append(sqltext)
         .append(" NAME = USER)")
         .toString();
       }

      pstmt = (OraclePreparedStatement) conn.prepareStatement(sqltext);
      pstmt.setString(1, viewName);
      if(publisherDrop){
        pstmt.setString(2, username);
      }
      orset = (OracleResultSet)pstmt.executeQuery();   
      if(orset.next()){
        row = orset.getInt(1);
      }
      // Both branches assign the flag, so any earlier value from createView is replaced by what
      // the catalog shows.
      if(row>0){
        haveView = true;       
      } 
      else{
        haveView = false;       
      } 
   }
   finally {
    CDCConnection.tryOrsetClose(orset);
    CDCConnection.tryPstmtClose(pstmt);
   }
 }
}
