/*
 * Manages one change-data subscription handle held in Oracle's CDC dictionary tables, using the
 * connection of the default SQLJ context. The constructors normalize view and source names and
 * choose between a publication-id variant and a source-table variant. activateHandle, doSubscribe
 * and drop are the entry points: each validates the handle and does its database work, then
 * commits, or rolls back and rethrows on any SQLException. validateHandle fills set_name, and
 * doSubscribe fills pubidList and keepPubid. Later queries depend on these values, so within each
 * entry point the validation and lookup steps must run before the security, locking and insert
 * steps.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * Each instance captures its connection at construction; fields are then filled in stages by the
 * entry points rather than all at once.
 */
class Subscription
{
  /**
   * Stays null until validateHandle reads SET_NAME; changeSetAdvEnabled, changeSetError and
   * checkSecurity embed it in their SQL text, and getPubidList binds it.
   */
  private String     set_name = null;
  private String     source_schema = null;
  private String     source_table = null;
  private String     column_list = null;
  /**
   * Unquoted names are stored uppercased; quoted names are stored with the outer quotes removed,
   * and the quoted form is kept in viewNameQuote with quoteView set.
   */
  private String     viewName;
  private String     viewNameQuote;
  private NUMBER     handle = null;
  private NUMBER     publication_id = null;
  private Connection conn = DefaultContext.getDefaultContext().getConnection();
  /**
   * usePub and useSchema record which variant SubscriptionCommon saw; usePub makes lockTable copy
   * source names from the change table, and useSchema makes doSubscribe call getPubidList.
   */
  private boolean    usePub = false;
  private boolean    useSchema = false;
  /**
   * Set only by drop, so that validateHandle accepts a handle whose status is already 'A'.
   */
  private boolean    dropping = false;
  private boolean    quoteView = false;
  /**
   * Candidate change-table object numbers, later read back through ColumnList; publication 101
   * gives " 101", and getPubidList with rows 101 and 102 gives "  101, 102".
   */
  private String     pubidList = " ";
  /**
   * The change table chosen by doSubscribe; checkSecurity, lockTable, checkSubscription and both
   * inserts read it, so it must be set before they run.
   */
  private NUMBER     keepPubid = null;

  /**
   * Timeout passed to CDCLock.lock for both the handle lock and the change-table lock.
   */
  private static final int    LOCKWAIT = 3;
  private static final String COMMABLANK = ", ";
  private static final String BLANK = " ";
  private static final String DQUOTE = "\"";

  /**
   * Variant codes for SubscriptionCommon: PUBID subscribes by publication id, SRCTABLE by source
   * schema and table.
   */
  static final int PUBID = 1;
  static final int SRCTABLE = 2;

  /**
   * Activation-only constructor: it skips SubscriptionCommon, so viewName stays null and no name
   * checks run; a null handle is rejected with 31409.
   */
  protected Subscription (NUMBER activateHandle) throws SQLException
  {
    if (activateHandle == null)
      throw new CDCException (31409);

    handle = new NUMBER (activateHandle.intValue());
    set_name = null;
    source_schema = null;
    source_table = null;
    column_list = null;
  }

  /**
   * A null view name raises 31409; "myview" becomes MYVIEW, while "\"MyView\"" becomes MyView with
   * the quoted original kept for validateViewName.
   */
  protected Subscription (NUMBER newHandle, 
                          String newSourceSchema, 
                          String newSourceTable, 
                          String newColumnList,
                          NUMBER newPubId, 
                          int    variant, 
                          String newSubscriberView) throws SQLException
  {
    if (newSubscriberView == null)
      throw new CDCException (31409);
  
    if (!newSubscriberView.startsWith(DQUOTE)) 
    {
      viewName = newSubscriberView.toUpperCase();
    }
    else
    {
      // Drops the first and last character without checking that the last one is a quote;
      // "\"abc\"" (length 5) gives substring(1,4) = abc.
      viewName = newSubscriberView.substring (DQUOTE.length(),
                                newSubscriberView.length()-DQUOTE.length());
      viewNameQuote = newSubscriberView;
      quoteView = true;
    }
    SubscriptionCommon (newHandle, 
                        newSourceSchema, 
                        newSourceTable, 
                        newColumnList,
                        newPubId, 
                        variant);
  }

  /**
   * Array form: any exception while reading the first element, such as a null or empty array, sets
   * the placeholder "VIEW", which insertSubscription later replaces with a generated name.
   */
  protected Subscription (NUMBER newHandle, 
                          String newSourceSchema, 
                          String newSourceTable, 
                          String newColumnList,
                          NUMBER newPubId, 
                          int    variant, 
                          String[] newSubscriberView) throws SQLException
  {
    try 
    {
      if (!newSubscriberView[0].startsWith(DQUOTE))
      {
        viewName = newSubscriberView[0].toUpperCase();
      }
      else
      {
        viewName = newSubscriberView[0].substring (DQUOTE.length(),
                  newSubscriberView[0].length()-DQUOTE.length());
        viewNameQuote = newSubscriberView[0];
        quoteView = true;
      }
    } catch (Exception e)
    {
      viewName = "VIEW";
    }
    SubscriptionCommon (newHandle, 
                        newSourceSchema, 
                        newSourceTable, 
                        newColumnList,
                        newPubId, 
                        variant);
  }

  /**
   * Shared setup for both view-name constructors. It copies the handle, normalizes the variant's
   * inputs and column list, then rejects view names that start with CDC$ (31510), are over 30
   * characters (31511) or contain an inner quote (31512). A missing handle or missing variant
   * input raises 31409.
   */
  protected void SubscriptionCommon (NUMBER newHandle, 
                          String newSourceSchema, 
                          String newSourceTable, 
                          String newColumnList,
                          NUMBER newPubId, 
                          int    variant) throws SQLException
  {
    if (newHandle == null)
      throw new CDCException (31409);
  
    handle = new NUMBER (newHandle.intValue());
  
    // For SRCTABLE, both the source schema and the source table are required, and each is
    // uppercased or unquoted just like the view name; publication_id is cleared.
    if (variant == SRCTABLE)
    {
      useSchema = true;
      if (newSourceSchema == null || newSourceSchema.length() == 0)
        throw new CDCException (31409);
  
      if (!newSourceSchema.startsWith(DQUOTE)) 
      {
        source_schema = newSourceSchema.toUpperCase();
      }
      else
      {
        source_schema = newSourceSchema.substring (DQUOTE.length(),
                                      newSourceSchema.length()-DQUOTE.length());
      }
  
      if (newSourceTable == null || newSourceTable.length() == 0)
        throw new CDCException (31409);
  
      if (!newSourceTable.startsWith(DQUOTE)) 
      {
        source_table = newSourceTable.toUpperCase();
      }
      else
      {
        source_table = newSourceTable.substring (DQUOTE.length(),
                                      newSourceTable.length()-DQUOTE.length());
      }

      publication_id = null;
    }

    // An empty or null column list is stored as BLANK, which doSubscribe treats as "no columns
    // requested" and so takes the first candidate table.
    if ((newColumnList == null) || (newColumnList.length() == 0))
    {
      column_list = BLANK;
    }
    else
    {
      // A supplied list is normalized to upper case through ColumnList before it is stored.
      ColumnList cl = new ColumnList (newColumnList);
      column_list = cl.toUpperCase();
    }
  
    // For PUBID, the publication id is required and the source names are cleared; lockTable
    // refills them from the chosen change table.
    if (variant == PUBID)
    {
      usePub = true;
      if (newPubId == null)
        throw new CDCException (31409);

      publication_id = new NUMBER (newPubId.intValue());
      source_schema = null;
      source_table = null;
    }

    // A view name is rejected if it starts with CDC$, is longer than 30 characters, or has a
    // double quote after position 0. A quoted name is checked here with its outer quotes removed.
    if (viewName.length() > 3 && viewName.substring(0,4).equals("CDC$"))
      throw new CDCException (31510);
  
    if (viewName.length() > 30)
      throw new CDCException (31511);

    if (viewName.indexOf(DQUOTE, 0) > 0)
      throw new CDCException (31512);
  }

  protected String getViewName()
  {
    return viewName;
  }

  protected String getSourceSchema()
  {
    return source_schema;
  }

  protected String getSourceTable()
  {
    return source_table;
  }

  /**
   * Returns keepPubid, the table picked by doSubscribe, not the constructor's publication_id; it
   * is null until doSubscribe has chosen one.
   */
  protected NUMBER getPublicationID()
  {
    return keepPubid;
  }

  /**
   * Locks the handle, then validates it and checks the change set. If capture is in error (31514)
   * or advancing is not enabled (31469), it stops; otherwise it marks the handle active and
   * commits.
   */
  protected void activateHandle () throws SQLException
  {
    try
    {
      lockHandle (LOCKWAIT);  
    }
    catch (SQLException e)
    {
      // Error 31442 from the lock is reported as 31465; any other lock error passes through
      // unchanged.
      if (e.getErrorCode() == 31442) 
	throw new CDCException (31465);
      else
        throw e;
    }

    try
    {
      // Must run first, because it loads set_name, which both change-set checks query by, and it
      // rejects an already-active handle.
      validateHandle ();
      if (changeSetError())
        throw new CDCException (31514);
      if (!changeSetAdvEnabled())
        throw new CDCException (31469);
      updateHandle ();
      conn.commit();
    }
    catch (SQLException e)
    {
      // Undoes the status update if the commit or any check fails.
      CDCConnection.tryRollback();
      throw e;
    }
  }

  /**
   * Reads the low four bits of the change source's source_type together with advance_enabled for
   * set_name. It returns true for type 8, or for a type of 4 or less with advance_enabled 'Y'.
   */
  private boolean changeSetAdvEnabled() throws SQLException
  {
    Statement stmt = conn.createStatement();
    OracleResultSet orset = null;

    // The decode passes only 0, 1, 2, 4 and 8 through; any other value becomes NULL, which getInt
    // reads as 0, so for example source_type 9 is treated as 0.
    final String sqltext = "SELECT  decode(bitand(source_type, 15)," +
       "0,0,1,1,2,2,4,4,8,8), advance_enabled " +
       "FROM SYS.CDC_CHANGE_SOURCES$, SYS.CDC_CHANGE_SETS$ " +
       "WHERE source_name = change_source_name AND set_name = '" + 
       set_name + "'";

    int srctype = 0;
    String adven;
    try
    {
      orset = (OracleResultSet) stmt.executeQuery (sqltext);

      // No change set and change source pair for set_name raises 31415 with the set name.
      if (!orset.next())
        throw new CDCException (31415, set_name);

      srctype = orset.getInt(1);
      adven = orset.getString(2);

      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose  (stmt);

    }
    catch (SQLException e)
    {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose  (stmt);
      throw e;
    }

    if (((srctype <= 4) && adven.equalsIgnoreCase("Y")) ||
         (srctype == 8))
      return true;

     return false;
  }

  /**
   * Looks up the chosen change table for set_name and keepPubid (31421 if none). It then asks
   * sys.dbms_cdc_utility.chk_security whether the user can read the table. If that reports 0, it
   * falls back to the nested-role query, and only if that also fails does it raise 31466.
   */
  private void checkSecurity() throws SQLException
  {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();

    String sqltext = null;
    String ctn = null;
    String cts = null;
    int mvlog = -1;
    int  suc = -1;
    int ctnl = 0;
    int ctsl = 0;
    OracleCallableStatement cstmt = null;
  
    try
    {  
      // The decode reduces mvl_flag to its 128 bit, so the flag passed to chk_security is either 0
      // or 128.
      sqltext = "SELECT change_table_name, change_table_schema, "
                   + "decode(bitand(mvl_flag, 128),0,0,128,128) "
                   + "FROM SYS.CDC_CHANGE_TABLES$ "
                   + "WHERE change_set_name = '" + set_name + "'"
                   + " AND OBJ# = " + keepPubid.stringValue();
  
      orset = (OracleResultSet) stmt.executeQuery (sqltext);
    
      if (!orset.next())
        throw new CDCException (31421, BLANK, BLANK);
      
      ctn   = orset.getString(1);
      cts   = orset.getString(2);
      mvlog = orset.getInt(3);
      
      ctnl = ctn.length();
      ctsl = cts.length();
  
      // Parameters are the schema and its length, the table name and its length, the flag, and an
      // integer out value read back as the result.
      cstmt = (OracleCallableStatement) 
         conn.prepareCall ("begin sys.dbms_cdc_utility.chk_security" +
                           "(?,?,?,?,?,?); end;");
      cstmt.setString (1, cts);
      cstmt.setInt (2, ctsl);
      cstmt.setString (3, ctn);
      cstmt.setInt (4, ctnl);
      cstmt.setInt (5, mvlog);
      cstmt.registerOutParameter (6, java.sql.Types.INTEGER);
      cstmt.execute();
      suc = cstmt.getInt(6);  /* was able to read from table */
      cstmt.close();

      if (suc == 0) {
        if (!checkSecurityWithNestedRoles(cts,ctn))
          throw new CDCException (31466);
        }
    } finally {
       if (cstmt != null)
         CDCConnection.tryCallablestmtClose (cstmt);
       CDCConnection.tryOrsetClose (orset);
       CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * Raises 31427 if this handle already has a row for the chosen change table. The message uses
   * source_table, which for the PUBID variant is only filled once lockTable has run.
   */
  private void checkSubscription() throws SQLException
  {
    int row = 0;
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();

    try
    { 
      String sqltext = "SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_TABLES$ "
                         + "WHERE HANDLE = " + handle.stringValue()
                         + " AND CHANGE_TABLE_OBJ# = " + keepPubid.stringValue();
  
      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      if (orset.next())
      {
        row = orset.getInt(1);
      }
      if (row != 0)
        throw new CDCException(31427,
                               source_table);
    }
    finally
    {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * Raises 31430 with the name of the first view on this handle whose VIEW_STATUS is 'C',
   * overwriting viewName with that name.
   */
  private void checkViews() throws SQLException
  {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();

    try
    {
      String sqltext = "SELECT VIEW_NAME FROM SYS.CDC_SUBSCRIBED_TABLES$ "
                       + "WHERE HANDLE = " + handle.stringValue()
                       + " AND VIEW_STATUS = 'C'";

      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      if (orset.next())
      {
        viewName = orset.getString("VIEW_NAME");
        throw new CDCException(31430, viewName);
      }
    }
    finally
    {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * For each subscribed table of this handle with VIEW_STATUS 'C' whose change table still exists
   * (the join drops the rest), it builds a ChangeView and drops its view, passing pubDrop through.
   */
  private void dropViews(boolean pubDrop) throws SQLException
  {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();

    try
    {
      String sqltext = "SELECT T2.OBJ# OBJ# " +
              "FROM SYS.CDC_SUBSCRIBED_TABLES$ T1," +
              " SYS.CDC_CHANGE_TABLES$ T2 "+
              "WHERE T1.HANDLE = " + handle.stringValue()
             + " AND T1.VIEW_STATUS = 'C'" +
             " AND T1.CHANGE_TABLE_OBJ# = T2.OBJ#";

      orset = (OracleResultSet) stmt.executeQuery(sqltext);

      while (orset.next()) {
         NUMBER pubID = orset.getNUMBER("OBJ#");
         ChangeView cv = new ChangeView (handle, pubID);
         cv.dropView(pubDrop);
      }
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * Removes all subscription metadata for the handle through the PL/SQL procedure. On failure it
   * prints the error, rolls back and rethrows.
   */
  private void deleteMetaData() throws SQLException
  {
    OracleCallableStatement ocstmt = null;
    Statement     stmt  = conn.createStatement();

    try 
    {
      ocstmt = (OracleCallableStatement)conn.prepareCall (
               "BEGIN SYS.DBMS_CDC_SYS_IPUBLISH.REMOVE_SUBSCRIPTION_METADATA(" +
               handle.stringValue() + "); END;");
      ocstmt.execute();
    }
    catch (SQLException e)
    {
      System.out.println("CDCdebug:Subscription exception during deletion of subscription metadata "+ e.getErrorCode() + " " + e.getMessage());
      CDCConnection.tryRollback();
      throw e;
    }
    finally 
    {
      CDCConnection.tryCallablestmtClose(ocstmt);
      CDCConnection.tryStmtClose(stmt);
    }
  }
  
  /**
   * The views are dropped before the metadata is deleted, because dropViews finds them through the
   * subscribed-tables rows that deleteMetaData removes. A publisher drop only checks that the
   * handle exists, while a normal drop also checks the owner.
   */
  protected void drop (boolean pubDrop) throws SQLException
  {
    dropping = true;
    
    try
    {
      if (!pubDrop)
        validateHandle ();
      else
        validatePubHandle ();

      dropViews (pubDrop);
  
      deleteMetaData ();
      
      conn.commit();      
    }
    catch (SQLException e)
    {
      CDCConnection.tryRollback();
      throw e;
    }
  }
  
  /**
   * Builds a subscription in one transaction: lock and validate the handle, collect candidate
   * tables, screen control columns, and choose keepPubid. It then checks access, locks the change
   * table, checks for duplicates, inserts the rows and commits.
   */
  protected void doSubscribe() throws SQLException
  {
    try
    {
      lockHandle (LOCKWAIT);  
    }
    catch (SQLException e)
    {
      // Error 31442 from the lock is mapped to 31465 here, just as in activateHandle.
      if (e.getErrorCode() == 31442)
	throw new CDCException (31465);
      else
        throw e;
    }

    try 
    {
      validateHandle();

      if (!changeSetAdvEnabled())
        throw new CDCException (31469);
      
      // SRCTABLE collects every change table for the source; PUBID uses the single given id.
      if (useSchema)
        getPubidList();
      else
        pubidList = BLANK + publication_id.stringValue();

      try
      { 
        ControlColumns cc = ControlColumns.getInstance();
        cc.rejectControlColumns (column_list);
      } catch (SQLException e) {
        ColumnList cl = new ColumnList (column_list);
        String columnName = null;
        boolean gotit = false;

        while (cl.next())
	{
          columnName = cl.getName();
          if (columnName.equals("SYS_NC_OID$"))
	  {
	    gotit = true;
	  }
        }
        if (gotit) {

          /* SYS_NC_OID$ was requested; it is accepted only when the
             mvl_flag of the change tables allows it.                      */

          boolean special_case = false;
          int mvl_flag = 0;
          String pubidString = null;
          NUMBER objNum = null;
          OracleResultSet orset = null;
          OraclePreparedStatement pstmt = null;

          String sqltext = "SELECT mvl_flag FROM SYS.CDC_CHANGE_TABLES$ " +
            " WHERE obj# = ? AND MVL_FLAG IS NOT NULL";
            pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

            ColumnList pl = new ColumnList (pubidList);
            while (pl.next()) {
              pubidString = pl.getName();
              objNum = new NUMBER(pubidString,0);
              pstmt.setNUMBER (1, objNum);
              orset = (OracleResultSet) pstmt.executeQuery();
              // The last candidate with a non-null mvl_flag decides: 0x200 alone (0x1000 clear)
              // keeps the rejection, while 0x1200 or 0 allows it.
              if (orset.next()) {
                mvl_flag = orset.getInt(1);
                if ((mvl_flag & 0x200) != 0 && (mvl_flag & 0x1000) == 0) { 
                  special_case = false;
                } else {
                  special_case = true;
                }
              }
            } /* end while */
            CDCConnection.tryOrsetClose(orset);
            CDCConnection.tryPstmtClose(pstmt);
          if (special_case == false) {
            throw e;
          }
        } else {
          throw e;
        }
      }
  
      // With columns given, validateColumnList picks the first table having all of them; otherwise
      // the first candidate is taken, and an empty list raises 31428.
      if (column_list != BLANK)
        validateColumnList ();
      else
      {
        ColumnList pl = new ColumnList (pubidList);
        if (!pl.next())
          throw new CDCException (31428);
        String pubidString = pl.getName();
        keepPubid = new NUMBER(pubidString,0);      /* any one, first found */
      }
  
      // The order matters: checkSecurity needs keepPubid and set_name, lockTable must hold the
      // table lock before the duplicate check, and all the inserts are committed together.
      checkSecurity();
      
      lockTable (LOCKWAIT);
      
      checkSubscription();
      
      insertSubscription();
      
      insertColumnData();
      
      conn.commit();
    }
    catch (SQLException e)
    {
      // Undoes any inserts made before the failure.
      CDCConnection.tryRollback();
      throw e;
    }
  }

  /**
   * Appends the object number of every change table in set_name for the source schema and table to
   * pubidList; if none is found, the list is still " " and 31466 is raised.
   */
  private void getPubidList () throws SQLException
  {
    OracleResultSet orset = null;
    OraclePreparedStatement pstmt = null;

    try
    {
      final String sqltext = "SELECT OBJ# FROM SYS.CDC_CHANGE_TABLES$ "+
                             "WHERE CHANGE_SET_NAME = ? " +
                             "AND SOURCE_SCHEMA_NAME = ? "   +
                             " AND SOURCE_TABLE_NAME = ?";
  
      pstmt = (OraclePreparedStatement)conn.prepareStatement (sqltext);
      pstmt.setString (1, set_name);
      pstmt.setString (2, source_schema);
      pstmt.setString (3, source_table);
  
      orset = (OracleResultSet)pstmt.executeQuery();
  
      String separator = BLANK;
      while (orset.next())
      {
        NUMBER objnum = orset.getNUMBER("OBJ#");
        pubidList = pubidList + separator + objnum.stringValue();
        // The first number follows a blank, and later ones follow ", ".
        separator = COMMABLANK;
      }
  
      if (pubidList.equalsIgnoreCase(BLANK))
        throw new CDCException (31466);
    }
    finally
    {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryPstmtClose (pstmt);
    }
  }

  /**
   * Inserts one CDC_SUBSCRIBED_COLUMNS$ row for each name in column_list, all with the same handle
   * and keepPubid.
   */
  private void insertColumnData() throws SQLException
  {
    String column_Name = null;
    OraclePreparedStatement pstmt = null;

    final String sqltext = "INSERT INTO SYS.CDC_SUBSCRIBED_COLUMNS$ "
                           + "(HANDLE, CHANGE_TABLE_OBJ#, COLUMN_NAME) "
                           + "VALUES (?, ?, ?)";
  
    pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
    pstmt.setNUMBER(1, handle);
    pstmt.setNUMBER(2, keepPubid);

    ColumnList cl = new ColumnList (column_list);

    try
    {
      while (cl.next())
      {
        column_Name = cl.getName();
        pstmt.setString(3, column_Name);
        pstmt.executeUpdate();
      }
    } finally {
      CDCConnection.tryPstmtClose (pstmt);
    }
  }
  
  /**
   * Records the subscribed table with VIEW_STATUS 'D'. The placeholder "VIEW" becomes CDC#CV$
   * followed by the handle and keepPubid (handle 12 and table 345 give CDC#CV$12345), and the name
   * is checked first.
   */
  private void insertSubscription() throws SQLException
  {
    OraclePreparedStatement pstmt = null;

    if (viewName.equals("VIEW"))
      viewName = "CDC#CV$" + handle.stringValue() + keepPubid.stringValue();

    // Quoted names are checked in their quoted form, so names with mixed case or special
    // characters go through dbms_assert as written.
    if (!quoteView)
      validateViewName (viewName);
    else
      validateViewName (viewNameQuote);

    try
    {
      final String sqltext = "INSERT INTO SYS.CDC_SUBSCRIBED_TABLES$ "
                       + "(HANDLE, CHANGE_TABLE_OBJ#, VIEW_NAME, VIEW_STATUS) "
                       + "VALUES (?, ?, ?, 'D')";
      pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
      pstmt.setNUMBER(1, handle);
      pstmt.setNUMBER(2, keepPubid);
      pstmt.setString(3, viewName);
      pstmt.execute();
    } finally {
      CDCConnection.tryPstmtClose (pstmt);
    }
  }

  /**
   * The lock name is just the handle's number as a string.
   */
  private void lockHandle (int timeout) throws SQLException
  {
    String lockName = handle.stringValue();
    CDCLock cdclock = new CDCLock (lockName);
    cdclock.lock (timeout, true);   /* must get lock ortherwise exception */
  }
  
  /**
   * Reads the chosen change table (31466 if it is missing) and locks it by schema.table. Under the
   * lock it counts the row again, so a table removed while waiting is also reported as 31466. For
   * PUBID it also fills the source names.
   */
  private void lockTable (int timeout) throws SQLException
  {
    String schema = null;
    String tableName = null;
    OracleResultSet orset = null;
    int row = 0;
    Statement stmt = conn.createStatement();
    
    String sqltext = "SELECT CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME, "
                       + "SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME "
            + "FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = "
                       + keepPubid.stringValue();
    
    try
    {
      orset = (OracleResultSet) stmt.executeQuery (sqltext);
      
      if (!orset.next())
        throw new CDCException (31466);
      
      schema   = orset.getString("CHANGE_TABLE_SCHEMA");
      tableName = orset.getString("CHANGE_TABLE_NAME");
  
      if (usePub)
      {
        source_schema = orset.getString("SOURCE_SCHEMA_NAME");
        source_table = orset.getString("SOURCE_TABLE_NAME");
      }
  
      String lockName = schema + "." + tableName;
      CDCLock cdclock = new CDCLock (lockName);
      cdclock.lock (timeout, true);      /* must get lock or exception */
  
      sqltext = "SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ "
                + "WHERE OBJ# = " + keepPubid.stringValue();
  
      orset = (OracleResultSet) stmt.executeQuery(sqltext);
      if (orset.next())
      {
        row = orset.getInt(1);
      }
      if (row == 0)
        throw new CDCException (31466);
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * Status 'A' is what later makes validateHandle reject the handle with 31426 for anything but a
   * drop.
   */
  private void updateHandle() throws SQLException
  {
    Statement stmt = conn.createStatement();

    try {
      String sqltext = "UPDATE SYS.CDC_SUBSCRIBERS$ "
                       + "SET STATUS = 'A' "
                       + " WHERE HANDLE = " + handle.stringValue();
      stmt.execute (sqltext);
    } finally {
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * Tries each candidate table in pubidList order and looks up every requested column in SYS.COL$.
   * The first table that has them all becomes keepPubid; if none does, 31428 is raised.
   */
  private void validateColumnList() throws SQLException
  {
    String pubidString = null;
    String column_Name = null;
    boolean found = false;
    NUMBER objNum = null;
    ColumnList cl = null;
    OraclePreparedStatement pstmt = null;
    OracleResultSet orset = null;

    final String sqltext = "SELECT NAME FROM SYS.COL$ "
                       + "WHERE OBJ# = ? AND NAME = ? ";
  
    pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

    ColumnList pl = new ColumnList (pubidList);

    try
    {
      while (pl.next())
      {   
        pubidString = pl.getName();
        objNum = new NUMBER(pubidString,0);
  
        cl = new ColumnList (column_list);
  
        while (cl.next())
        {
          orset = null;
          column_Name = cl.getName();
  
          pstmt.setNUMBER (1, objNum);
          pstmt.setString    (2, column_Name); 
        
          orset = (OracleResultSet)pstmt.executeQuery();
        
          // One missing column ends the inner loop with found false, so the next candidate is
          // tried; for example, with 101 lacking B and 102 having A and B, 102 is chosen.
          if (!orset.next()) {
            found = false;
            break;
          } else {
            found = true;
            CDCConnection.tryOrsetClose (orset);
          }
        }
        if (found) {
          keepPubid = objNum;
          break;
        }
      }
      if (!found)
        throw new CDCException (31428);
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryPstmtClose (pstmt);
    }
  }

  /**
   * The handle must belong to the subscription owner reported by CDCSystem (31425 otherwise). It
   * loads set_name and raises 31426 for an active handle unless a drop is in progress.
   */
  private void validateHandle() throws SQLException
  {
    OracleResultSet orset = null;
    OraclePreparedStatement pstmt = null;
    String subscription_owner = CDCSystem.get_subscription_owner ();
  
    try
    {
      final String sqltext = "SELECT STATUS, SET_NAME "
                           + "FROM SYS.CDC_SUBSCRIBERS$ "
                           + "WHERE HANDLE = ? "
                           + " AND USERNAME = ?";

      pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

      pstmt.setNUMBER(1, handle);
      pstmt.setString(2, subscription_owner);
  
      orset = (OracleResultSet)pstmt.executeQuery();
  
      if (!orset.next()) {
        throw new CDCException(31425);
      }
      String status = orset.getString ("STATUS");
      set_name = orset.getString ("SET_NAME");
  
      if (status.equalsIgnoreCase("A") && !dropping)
        throw new CDCException(31426);
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryPstmtClose (pstmt);
    }
  }
  
  /**
   * Only checks that some CDC_SUBSCRIBERS$ row has this handle, whatever its owner, and raises
   * 31425 if none; it does not set set_name.
   */
  private void validatePubHandle() throws SQLException
  {
    OracleResultSet orset = null;
    Statement stmt = conn.createStatement();

    int row = 0;

    try {
      /*-------------------------------------+
      | Validate the handle                  |
      +-------------------------------------*/
    
      String sqltext = "SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ "
                     + "WHERE HANDLE = " + handle.stringValue();
    
      orset = (OracleResultSet) stmt.executeQuery (sqltext);
      if (orset.next())
        row = orset.getInt(1);

      if (row == 0)
        throw new CDCException(31425);
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
  }
  
  /**
   * The query is run in its own try block so that the statement is still closed if execution
   * fails. A missing set raises 31415, a capture error returns true, and disabled capture without
   * an error raises 31538.
   */
  private boolean changeSetError() throws SQLException
  {
    Statement stmt = conn.createStatement();
    OracleResultSet orset = null;
    final String sqltext = "SELECT CAPTURE_ERROR, CAPTURE_ENABLED "
                           + "FROM SYS.CDC_CHANGE_SETS$ CSET "
                           + "WHERE CSET.SET_NAME = '"
                           + set_name + "'";
    boolean retStat = false;
    
    try
    {
      orset = (OracleResultSet) stmt.executeQuery (sqltext);
    } catch (SQLException e) {
      CDCConnection.tryStmtClose (stmt);
      throw e;
    }
    
    try
    {
      if (orset.next())
      {
        String captureError = orset.getString ("CAPTURE_ERROR");
        String captureEnabled = orset.getString ("CAPTURE_ENABLED");
    
        if (captureError.equalsIgnoreCase("Y"))
          retStat = true;
        else if (captureEnabled.equalsIgnoreCase("N"))
          throw new CDCException (31538);
      }
      else
        throw new CDCException (31415);
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryStmtClose (stmt);
    }
    return retStat;
  }
  
  /**
   * Only the error matters: the returned name is discarded, and any failure from
   * dbms_assert.simple_sql_name becomes 31409.
   */
  private void validateViewName (String vName) throws SQLException
  {
    OracleCallableStatement ocstmt = null;
    String sqltext = "{ ? = call sys.dbms_assert.simple_sql_name(?) }";
  
    try
    {
      ocstmt = (OracleCallableStatement)conn.prepareCall (sqltext);
  
      ocstmt.registerOutParameter (1, java.sql.Types.VARCHAR);
      ocstmt.setString (2, vName);
  
      ocstmt.execute();
  
      ocstmt.getString(1);
      CDCConnection.tryCallablestmtClose (ocstmt);
    } catch (SQLException e) {
        throw new CDCException(31409);
    } finally {
      CDCConnection.tryCallablestmtClose (ocstmt);
    }
  }

  /**
   * Reports whether any role granted directly to the current user holds SELECT on the given table.
   */
  private boolean checkSecurityWithRoles (String change_table_schema,
                                      String change_table_name) 
                                      throws SQLException
  {
    boolean has_priv = false;
    OracleResultSet orset  = null;
    OraclePreparedStatement pstmt   = null;
    
    String sqltext = "select  privilege " +
                     "from dba_tab_privs " + 
                     "where grantee in " +
                     " (select granted_role from dba_role_privs where " +
                     "grantee = USER) " + 
                     " and owner = ? " + 
                     "and table_name = ? " + 
                     "and privilege = 'SELECT' " + 
                     "order by 1";  

    pstmt = (OraclePreparedStatement) conn.prepareStatement (sqltext);

    pstmt.setString (1, change_table_schema);
    pstmt.setString (2, change_table_name);

    if (CDCSystem.getCDCDebug()) 
    {
      System.out.println("CDCdebug:Subscription cswithRoles: sqltext = "
                          + sqltext);
      System.out.println("CDCdebug:Subscription cswithRoles: cts = "
                          + change_table_schema);
      System.out.println("CDCdebug:Subscription cswithRoles: ctn = "
                          + change_table_name);
    }

    try {
      orset = (OracleResultSet)pstmt.executeQuery ();

      while (orset.next ())
      {
        String priv = orset.getString ("PRIVILEGE");

        if (CDCSystem.getCDCDebug()) 
	{
           System.out.println("CDCdebug:Subscription cswithRoles: priv = "
                                + priv);
        }

        if (priv.equalsIgnoreCase("SELECT"))
          has_priv = true;
      }
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryPstmtClose (pstmt);
    }
    
    return has_priv;
  }

  /**
   * Walks a hierarchy that starts at the table, then steps to grantees holding SELECT on it, then
   * up through role grants in dba_role_privs. It counts nodes whose obj and own are the current
   * user and whose typ is null. Only role-grant rows have a null typ, so a user is counted only
   * when reached through a role.
   */
  private boolean checkSecurityWithNestedRoles (String change_table_schema,
                                      String change_table_name) 
                                      throws SQLException
  {
    boolean has_priv = false;
    OracleResultSet orset  = null;
    OraclePreparedStatement pstmt   = null;
    
    String sqltext = "select count(*) count_star " +
                     "from (select p1, p2, obj, own, typ " +
                     "from (select   case when level = 1 then own || '.' || obj || ' (' || typ || ')' " +
                     "else   lpad (' ', 2*(level-1)) || obj || nvl2 (typ, ' (' || typ || ')', null)     " +
                     "end oot,             p1, p2, obj, own, typ    " +
                     "from                       (                        " +
                     "/* THE OBJECTS */          " +
                     "select                     null          p1,        " +
                     "null          p2,        " +
                     "object_name   obj,       " +
                     "owner         own,       " +
                     "object_type   typ      " +
                     "from                       dba_objects            " +
                     "where                       owner = ? and object_name = ? and object_type = 'TABLE'   " +
                     "/* THE OBJECT TO PRIVILEGE RELATIONS */    " +
                     "union                      " +
                     "select                     table_name p1,           " +
                     "owner      p2,           " +
                     "grantee,                 " +
                     "grantee,                 " +
                     "privilege              " +
                     "from                       dba_tab_privs          " +
                     "where                       owner = ? and table_name = ? and privilege = 'SELECT'   " +
                     "/* THE ROLES TO ROLES/USERS RELATIONS */    " +
                     "union                      " +
                     "select                     granted_role  p1,        " +
                     "granted_role  p2,        " +
                     "grantee,                 " +
                     "grantee,                 " +
                     "null                   " +
                     "from                       dba_role_privs       " +
                     ")                      " +
                     "start with p1 is null and p2 is null   " +
                     "connect by p1 = prior obj and p2 = prior own" +
                     "))  where typ is NULL and obj = USER and own = USER"; 

    pstmt = (OraclePreparedStatement) conn.prepareStatement (sqltext);

    // The schema and table name are bound twice: once for the dba_objects branch and once for the
    // dba_tab_privs branch.
    pstmt.setString (1, change_table_schema);
    pstmt.setString (2, change_table_name);
    pstmt.setString (3, change_table_schema);
    pstmt.setString (4, change_table_name);

    if (CDCSystem.getCDCDebug()) 
    {
      System.out.println("CDCdebug:Subscription cswithRoles: sqltext = "
                          + sqltext);
      System.out.println("CDCdebug:Subscription cswithRoles: cts = "
                          + change_table_schema);
      System.out.println("CDCdebug:Subscription cswithRoles: ctn = "
                          + change_table_name);
    }

    try {
      orset = (OracleResultSet)pstmt.executeQuery ();

      while (orset.next ())
      {
        int count_star = orset.getInt ("COUNT_STAR");

        if (CDCSystem.getCDCDebug()) 
	{
          System.out.println("CDCdebug:Subscription cswithRoles: count_star = "
                               + count_star);
        }

        // The count query yields one row, so a count above zero means at least one role path
        // reaches the current user.
        if (count_star > 0)
          has_priv = true;
      }
    } finally {
      CDCConnection.tryOrsetClose (orset);
      CDCConnection.tryPstmtClose (pstmt);
    }
    
    return has_priv;
  }

}
