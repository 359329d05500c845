/*
 * Builds and registers a change-data-capture subscription for a change set, working through the
 * connection held by the default SQLJ context. The constructor normalizes and checks the names and
 * sets the handle to a -1 sentinel. createSubscriptionHandle then validates the change set, checks
 * that it allows advancing, locks the subscription sequence, takes the next handle, inserts the
 * subscriber row and commits. Private helpers share the conn field and run in that order. The
 * static querySubscriptionHandle later maps a subscription name back to its stored handle with the
 * same name normalization.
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

class SubscriptionHandle
{
  private String change_set;
  private String description;
  /**
   * Holds -1 until allocateHandle assigns the next sequence value; getHandle rejects the sentinel.
   */
  private NUMBER handle;
  /**
   * Kept with its surrounding quotes when given quoted; unquoted_subscription_name is the form
   * stored in and looked up from the subscriber table.
   */
  private String subscription_name;
  private String unquoted_subscription_name;

  private Connection conn;
 
  private static final int MAXNAMELEN = 30;
  private static final int MAXDESCLEN = 255;
  private static final int BADHANDLE = -1;
  private static final String DQUOTE = "\"";

  protected SubscriptionHandle() 
  {
    this.conn = DefaultContext.getDefaultContext().getConnection();
  }

  protected SubscriptionHandle(String newChangeSet,
                               String newDescription,
                               String newSubscriptionName)
  throws SQLException
  {
  
    OracleCallableStatement  cstmt  = null;
  
    this.conn = DefaultContext.getDefaultContext().getConnection();

    if (newChangeSet == null)
      throw new CDCException(31449);

    // A quoted change set name keeps its case with the quotes stripped, while an unquoted one is
    // folded to upper case, so "Sales" becomes Sales and sales becomes SALES.
    if (newChangeSet.startsWith(DQUOTE))
      this.change_set =newChangeSet.substring(DQUOTE.length(),
                                              newChangeSet.length() - DQUOTE.length());
    else 
      this.change_set =newChangeSet.toUpperCase();

    if (newDescription.length() > MAXDESCLEN)
       throw new CDCException(31457);
    else
      this.description = newDescription;

    // A null name becomes the placeholder NULL, which allocateHandle later replaces with a
    // generated name. An unquoted null in any case also folds to NULL and is treated the same way.
    if (newSubscriptionName == null) {
      this.subscription_name ="NULL";
      this.unquoted_subscription_name =  this.subscription_name;
    } else if (newSubscriptionName.startsWith(DQUOTE)) {
      this.subscription_name =newSubscriptionName;
      this.unquoted_subscription_name = newSubscriptionName.substring(DQUOTE.length(),
                                              newSubscriptionName.length() - DQUOTE.length());
    } else {
      this.subscription_name = newSubscriptionName.toUpperCase();
      this.unquoted_subscription_name =  this.subscription_name;
    }

    // The CDC$ prefix is kept for generated names, and this check runs before any such name
    // exists.
    if (this.unquoted_subscription_name.startsWith("CDC$"))
      throw new CDCException(31510);

    // Length is measured on the possibly quoted form, so a quoted name may hold at most 28
    // characters inside its quotes.
    if (this.subscription_name.length() > MAXNAMELEN)
      throw new CDCException(31511);

    // Subscription Name is quoted but included embedded quote
    if (this.unquoted_subscription_name.indexOf(DQUOTE, 0) >= 0)
      throw new CDCException(31512);

    // Validate the subscription name as a simple SQL name
    String  sqltext = "{ ? = call sys.dbms_assert.simple_sql_name(?) }"; 

    cstmt = (OracleCallableStatement)conn.prepareCall(sqltext);
    cstmt.registerOutParameter(1, java.sql.Types.VARCHAR);
    cstmt.setString(2, this.subscription_name);

    // Any database error from the assertion call, including a rejected name, is reported as 31425
    // after the statement is closed.
    try 
    {
      cstmt.execute();
      cstmt.getString(1);
      CDCConnection.tryCallablestmtClose(cstmt);
    } 
    catch (SQLException e) 
    {
        CDCConnection.tryCallablestmtClose(cstmt);
        throw new CDCException(31425); 
    }

    this.handle = new NUMBER(BADHANDLE);

  }

  public static NUMBER querySubscriptionHandle(String subscriptionName)
  throws SQLException
  {
    Connection pconn = DefaultContext.getDefaultContext().getConnection();
    OraclePreparedStatement pstmt   = null;
    OracleResultSet         orset   = null;

    String sqltext = "SELECT HANDLE " +
                     "FROM SYS.CDC_SUBSCRIBERS$ " +
                     "WHERE SUBSCRIPTION_NAME = ?";

    // The value is used only if the query finds no row, and in that case an exception is thrown
    // instead.
    NUMBER subscriptionHandle = NUMBER.zero();

    pstmt = (OraclePreparedStatement)pconn.prepareStatement(sqltext);
    try
    {
      String unquoted_subscriptionName;
      // Applies the same quote-or-uppercase rule as the constructor, so the key matches the
      // unquoted name that createSubscription inserted.
      if (subscriptionName.startsWith(DQUOTE))
        unquoted_subscriptionName = subscriptionName.substring(DQUOTE.length(),
                                                subscriptionName.length() - DQUOTE.length());
      else 
        unquoted_subscriptionName = subscriptionName.toUpperCase();
      pstmt.setString(1, unquoted_subscriptionName);
      orset = (OracleResultSet)pstmt.executeQuery();
      if (orset.next())
         subscriptionHandle = orset.getNUMBER("HANDLE");
      else
        throw new CDCException(31425);
    }
    finally
    {
      CDCConnection.tryOrsetClose(orset);
      CDCConnection.tryPstmtClose(pstmt);
    }
    return (subscriptionHandle);
  }

  private void allocateHandle()
  throws SQLException
  {
    OracleResultSet orset   = null;
    Statement       stmt    = conn.createStatement();

    try 
    {
      String  sqltext;
      sqltext = "SELECT SYS.CDC_SUBSCRIBE_SEQ$.NEXTVAL " + 
                "FROM DUAL";
      orset = (OracleResultSet)stmt.executeQuery(sqltext);
      if (orset.next())
      {
        this.handle = orset.getNUMBER(1);
      }
      else
      {
        throw new CDCException(31458);
      }
      // The NULL placeholder becomes a name built from the new handle, so handle 42 gives
      // CDC$SN#42.
      if (subscription_name.equals("NULL"))
      {
        this.subscription_name = "CDC$SN#" + handle.stringValue();
        this.unquoted_subscription_name = this.subscription_name;
      }

      tryOrsetClose(orset);
      tryStmtClose(stmt);
    }
    catch (SQLException e)
    {
      // Rolling back on failure releases anything the caller's transaction holds, including the
      // lock taken in createSubscriptionHandle.
      tryRollback();
      tryOrsetClose(orset);
      tryStmtClose(stmt);
      throw e;
    }
  }
 
  private boolean changeSetAdvEnabled()
  throws SQLException
  {
    OracleResultSet orset        = null;
    // The decode keeps the masked source type only when it is exactly 0, 1, 2, 4 or 8. Any other
    // combination, such as 3, decodes to SQL NULL, which getInt reads as 0.
    String          sqltext      = 
      "SELECT  decode(bitand(source_type, 15), " +
                      "0, 0, " +
                      "1, 1, " +
                      "2, 2, " +
                      "4, 4, " +
                      "8, 8), " +
             "advance_enabled " +
      "FROM SYS.CDC_CHANGE_SOURCES$, SYS.CDC_CHANGE_SETS$ " +
      "WHERE source_name = change_source_name " +
        "AND set_name = ?";
    OraclePreparedStatement stmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

    int srctype = 0;
    String adven = null;
    try 
    {
      stmt.setString(1, this.change_set);
      orset = (OracleResultSet)stmt.executeQuery();
      if (orset.next())
      {
         srctype = orset.getInt(1);
         adven = orset.getString(2);
      }
      else
         throw new CDCException(31415, this.change_set);

      tryOrsetClose(orset);
      tryStmtClose(stmt);
    }
    catch (SQLException e)
    {
      tryOrsetClose(orset);
      tryStmtClose(stmt);
      throw e;
    }
    // Types 0 to 4 can advance only when advance_enabled is Y, while type 8 always can.
    if ((srctype <= 4) && (adven.equalsIgnoreCase("Y")))
      return (true);
    else if (srctype == 8)
      return (true);
    else
      return (false);
  }

  private void createSubscription()
  throws SQLException
  {
    String subscription_owner = CDCSystem.get_subscription_owner();
    OraclePreparedStatement pstmt = null;
    try 
    {
      // A new subscriber starts with status N, earliest SCN 1, latest SCN 0 and no purge time, and
      // CREATED takes the database clock.
      String sqltext = "INSERT INTO SYS.CDC_SUBSCRIBERS$ " +
                  "(SUBSCRIPTION_NAME, " +
                   "HANDLE, " +
                   "SET_NAME, " +
                   "USERNAME, " +
                   "CREATED, " +
                   "STATUS," +
                   "EARLIEST_SCN, " +
                   "LATEST_SCN, " +
                   "DESCRIPTION, " +
                   "LAST_PURGED) " +
            "VALUES ( " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "SYSDATE, " +
                    "'N', 1, 0, " +
                    "?, " +
                    "NULL)";
      pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
      pstmt.setString(1, this.unquoted_subscription_name);
      pstmt.setInt(2, this.handle.intValue());
      pstmt.setString(3, this.change_set);
      pstmt.setString(4, subscription_owner);
      pstmt.setString(5, this.description);
      pstmt.executeUpdate();

      CDCConnection.tryPstmtClose(pstmt);
    }
    catch (SQLException e) 
    {
      tryRollback();
      CDCConnection.tryPstmtClose(pstmt);
      // Error code 1 is a unique-constraint violation, which is reported as a duplicate
      // subscription under the name as given.
      if (e.getErrorCode() == 1)
        throw new CDCException(31506, this.subscription_name);
      else
        throw e;
    }
  }

  protected void createSubscriptionHandle()
  throws SQLException
  {
    // Checks run before the lock so that a bad change set fails without taking it.
    validateChangeSet();
    if (!changeSetAdvEnabled())
       throw new CDCException(31469);

    CDCLock cdclock = new CDCLock("SYS.CDC_SUBSCRIBE_SEQ$");

    // Serializes handle allocation and insertion among concurrent subscribers until the commit
    // below.
    cdclock.lock(300, true);

    allocateHandle();
    createSubscription();

    // Committing makes the new handle and subscriber row visible together. Any failure before this
    // point has already rolled back.
    conn.commit();
  }

  protected NUMBER getHandle()
  throws SQLException
  {
    // A handle that was never allocated is reported as 31425, the same error used for an unknown
    // subscription.
    if (this.handle.intValue() == BADHANDLE)
      throw new CDCException(31425);
    else
      return (this.handle);
  }

  protected String getSubscriptionName()
  {
    return this.subscription_name;
  }

  /**
   * Each cleanup helper only prints its failure, so a close or rollback error never replaces the
   * exception that the caller is propagating.
   */
  private void tryOrsetClose(OracleResultSet orset)
  {
    try
    {
      if (orset != null)
        orset.close();
    }
    catch (SQLException e)
    {
      System.out.println ("CDC SubscriptionHandle Resultset close failed: " +
                           e.getErrorCode() + " " + e.getMessage());
    }
  }

  private void tryRollback()  
  {
    try
    {
      conn.rollback();   // Rollback any locks acquired
    }
    catch (SQLException e)
    {
       System.out.println ("CDC SubscriptionHandle Rollback failed: " +
                           e.getErrorCode() + " " + e.getMessage());
    }
  }

  private void tryStmtClose(Statement stmt)  
  {
    try
    {
      stmt.close();
    }
    catch (SQLException e)
    {
      System.out.println ("CDC SubscriptionHandle Statement close failed: " +
                           e.getErrorCode() + " " + e.getMessage());
    }
  }

  private void validateChangeSet()
  throws SQLException
  {
    OracleResultSet         orset   = null;
    int row = 0;
    OraclePreparedStatement pstmt   = null;
    Statement               stmt    = conn.createStatement();

    try
    {
      String sqltext = "SELECT COUNT(*) " +
                       "FROM SYS.CDC_CHANGE_SETS$ " + 
                       "WHERE SET_NAME = ?";
      pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
      pstmt.setString(1, this.change_set);
      orset = (OracleResultSet)pstmt.executeQuery();
      if (orset.next())
         row = orset.getInt(1);
      // A count of zero, or no row at all, means the change set does not exist and is reported
      // with its name.
      if (row == 0)
        // Change set not found
        throw new CDCException(31415, this.change_set);
      tryOrsetClose(orset);
      tryStmtClose(stmt);
      tryStmtClose(pstmt);
    }
    catch (SQLException e) 
    {
      tryRollback();
      tryOrsetClose(orset);
      tryStmtClose(stmt);
      if (pstmt != null)
        tryStmtClose(pstmt);
      throw e;
    }
  }
}
