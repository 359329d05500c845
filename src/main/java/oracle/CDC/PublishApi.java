package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.aurora.vm.OracleRuntime;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * PublishAPI is a stored procedure class for dbms_cdc_publish packages
 *
 *
 */
public class PublishApi {

  /**
   * Used to spot and strip double quotes around a quoted identifier.
   */
  private static final String DQUOTE = "\"";
  private static final String OWNERPARM = "OWNER";

  /**
   * One connection taken from the default SQLJ context when the class loads, and shared by every
   * call here.
   */
  private static Connection conn = DefaultContext.getDefaultContext().
                                   getConnection();

  PublishApi() {

  }

  /*                    change source
   */

  /**
   * Alter a change source in the current database
   */
  public static void alterChangeSource(String alterSource_Name,
                                       String alterSource_Description,
                                       String alterLogfile_Suffix,
                                       String alterLogfile_Location)
      throws SQLException {
    // Every entry point below follows the same pattern: any SQLException is turned into
    // OracleRuntime.exitCall with its error code, so the caller sees that code instead of a Java
    // exception.
    int error_code = 0;
    try {
      // The no-argument object is only used to run alter with the name passed in; the arguments go
      // in a different order from this method's parameters.
      ChangeSource cs = new ChangeSource();
      cs.alter(alterSource_Name, alterLogfile_Location,
               alterLogfile_Suffix, alterSource_Description);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change source in the current database
   */
  public static void createChangeSource(String newSource_Name,
                                        String newSource_Description,
                                        String newLogfile_Suffix,
                                        String newLogfile_Location) throws
      SQLException {
    int error_code = 0;

    try {
      ChangeSource cs = new ChangeSource(newSource_Name, newLogfile_Location,
                                         newLogfile_Suffix,
                                         newSource_Description);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change source for the database with the given dbid
   */
  public static void createChangeSource(String newSource_Name,
                                        String newSource_Description,
                                        NUMBER newDbid) throws SQLException {
    int error_code = 0;

    try {
      ChangeSource cs = new ChangeSource(newSource_Name, newDbid,
                                         newSource_Description);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Drops a change source from the current database
   */
  public static void dropChangeSource(String dropSource_Name) throws
      SQLException {
    int error_code = 0;
    try {
      ChangeSource cs = new ChangeSource();
      cs.drop(dropSource_Name);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /*                             change set
   */

  /**
   * Alters a change set in the current database
   */
  public static void alterChangeSet(String alterSet_Name,
                                    String alterAdvance_Enable,
                                    String alterIgnore_Ddl_Events,
                                    String alterRollback_Seg_Name) throws
      SQLException {

    int error_code = 0;
    try {
      ChangeSet cs = new ChangeSet();
      cs.alter(alterSet_Name,
               alterAdvance_Enable,
               alterIgnore_Ddl_Events,
               alterRollback_Seg_Name);

    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change set in the current database (begin date, end date)
   */
  public static void createChangeSet(String newSet_Name,
                                     String newChange_Source_Name,
                                     DATE newBegin_Date,
                                     DATE newEnd_Date,
                                     String newTablespace_Name,
                                     String newIgnore_Ddl_Events,
                                     String newRollback_Seg_Name)
      throws SQLException {
    int error_code = 0;

    try {
      NUMBER begin_scn = null;
      NUMBER end_scn = null;

      // The final argument tells ChangeSet which bound pair was given: DATEDATE is begin date and
      // end date, DATESCN begin date and end SCN, SCNDATE begin SCN and end date, and SCNSCN begin
      // SCN and end SCN. The other two bounds are passed as null.
      ChangeSet cs = new ChangeSet(newSet_Name, newChange_Source_Name,
                                   newBegin_Date,
                                   newEnd_Date,
                                   begin_scn,
                                   end_scn,
                                   newTablespace_Name,
                                   newIgnore_Ddl_Events,
                                   newRollback_Seg_Name,
                                   ChangeSet.DATEDATE);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change set in the current database (begin date, end SCN)
   */
  public static void createChangeSet(String newSet_Name,
                                     String newChange_Source_Name,
                                     DATE newBegin_Date,
                                     NUMBER newEnd_Scn,
                                     String newTablespace_Name,
                                     String newIgnore_Ddl_Events,
                                     String newRollback_Seg_Name)
      throws SQLException {
    int error_code = 0;

    try {
      NUMBER begin_scn = null;
      DATE end_date = null;

      // DATESCN: begin date and end SCN, so end date and begin SCN are null.
      ChangeSet cs = new ChangeSet(newSet_Name, newChange_Source_Name,
                                   newBegin_Date,
                                   end_date,
                                   begin_scn,
                                   newEnd_Scn,
                                   newTablespace_Name,
                                   newIgnore_Ddl_Events,
                                   newRollback_Seg_Name,
                                   ChangeSet.DATESCN);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change set in the current database (begin SCN, end date)
   */

  public static void createChangeSet(String newSet_Name,
                                     String newChange_Source_Name,
                                     NUMBER newBegin_Scn,
                                     DATE newEnd_Date,
                                     String newTablespace_Name,
                                     String newIgnore_Ddl_Events,
                                     String newRollback_Seg_Name)
      throws SQLException {
    int error_code = 0;

    try {
      DATE begin_date = null;
      NUMBER end_scn = null;

      // SCNDATE: begin SCN and end date.
      ChangeSet cs = new ChangeSet(newSet_Name, newChange_Source_Name,
                                   begin_date,
                                   newEnd_Date,
                                   newBegin_Scn,
                                   end_scn,
                                   newTablespace_Name,
                                   newIgnore_Ddl_Events,
                                   newRollback_Seg_Name,
                                   ChangeSet.SCNDATE);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change set in the current database (begin SCN, end SCN)
   */
  public static void createChangeSet(String newSet_Name,
                                     String newChange_Source_Name,
                                     NUMBER newBegin_Scn,
                                     NUMBER newEnd_Scn,
                                     String newTablespace_Name,
                                     String newIgnore_Ddl_Events,
                                     String newRollback_Seg_Name)
      throws SQLException {
    int error_code = 0;
    try {

      DATE begin_date = null;
      DATE end_date = null;

      // SCNSCN: both bounds are SCNs, so both dates are null.
      ChangeSet cs = new ChangeSet(newSet_Name, newChange_Source_Name,
                                   begin_date,
                                   end_date,
                                   newBegin_Scn,
                                   newEnd_Scn,
                                   newTablespace_Name,
                                   newIgnore_Ddl_Events,
                                   newRollback_Seg_Name,
                                   ChangeSet.SCNSCN);
      cs.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Drops a change set in the current database
   */
  public static void dropChangeSet(String dropSet_Name) throws SQLException {
    int error_code = 0;
    try {
      ChangeSet cs = new ChangeSet();
      cs.drop(dropSet_Name);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }

  }

  /*                            change table
   */
  /**
   * Alters a change table in the current database
   */
  public static void alterChangeTable(String alterOwner,
                                      String alterChange_Table_Name,
                                      String alterOperation,
                                      String alterColumn_List,
                                      String alterRs_ID,
                                      String alterRow_ID,
                                      String alterUser_ID,
                                      String alterTimestamp,
                                      String alterObject_ID,
                                      String alterSource_Colmap,
                                      String alterTarget_Colmap,
                                      String alterDDL_Markers) throws
      SQLException {
    int error_code = 0;
    try {
      ChangeTable ct = new ChangeTable();
      ct.alter(alterOwner,
               alterChange_Table_Name,
               alterOperation,
               alterColumn_List,
               alterRs_ID,
               alterRow_ID,
               alterUser_ID,
               alterTimestamp,
               alterObject_ID,
               alterSource_Colmap,
               alterTarget_Colmap,
               alterDDL_Markers);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change table without DDL markers
   * in the current database
   * with target_colmap and source_colmap specified to be java.lang.String
   */
  public static void createChangeTable(String newOwner,
                                       String newChange_Table_Name,
                                       String newChange_Set_Name,
                                       String newSource_Schema,
                                       String newSource_Table,
                                       String newColumn_Type_List,
                                       String newCapture_Values,
                                       String newRs_ID,
                                       String newRow_ID,
                                       String newUser_ID,
                                       String newTimestamp,
                                       String newObject_ID,
                                       String newSource_Colmap,
                                       String newTarget_Colmap,
                                       String newOptions_String,
                                       int newGCR) throws SQLException {
    int error_code = 0;
    try {
      ChangeTable ct = new ChangeTable(newOwner,
                                       newChange_Table_Name,
                                       newChange_Set_Name,
                                       newSource_Schema,
                                       newSource_Table,
                                       newColumn_Type_List,
                                       newCapture_Values,
                                       newRs_ID,
                                       newRow_ID,
                                       newUser_ID,
                                       newTimestamp,
                                       newObject_ID,
                                       newSource_Colmap,
                                       newTarget_Colmap,
                                       newOptions_String,
                                       newGCR);
      ct.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Creates a change table in the current database
   */
  public static void createChangeTable(String newOwner,
                                       String newChange_Table_Name,
                                       String newChange_Set_Name,
                                       String newSource_Schema,
                                       String newSource_Table,
                                       String newColumn_Type_List,
                                       String newCapture_Values,
                                       String newRs_ID,
                                       String newRow_ID,
                                       String newUser_ID,
                                       String newTimestamp,
                                       String newObject_ID,
                                       String newSource_Colmap,
                                       String newTarget_Colmap,
                                       String newDDL_Markers,
                                       String newOptions_String) throws
      SQLException {
    int error_code = 0;
    try {
      ChangeTable ct = new ChangeTable(newOwner,
                                       newChange_Table_Name,
                                       newChange_Set_Name,
                                       newSource_Schema,
                                       newSource_Table,
                                       newColumn_Type_List,
                                       newCapture_Values,
                                       newRs_ID,
                                       newRow_ID,
                                       newUser_ID,
                                       newTimestamp,
                                       newObject_ID,
                                       newSource_Colmap,
                                       newTarget_Colmap,
                                       newDDL_Markers,
                                       newOptions_String);
      ct.create();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Imports a change table to the current database
   */
  public static void importChangeTable(String newChange_Table_Type,
                                       String newMajor_Version,
                                       String newMinor_Version,
                                       String newDatabase_name,
                                       String newOwner,
                                       String newChange_Table_Name,
                                       String newChange_Set_Name,
                                       String newSource_Schema,
                                       String newSource_Table,
                                       String newCreated_SCN,
                                       String newLowest_SCN,
                                       String newHighest_SCN,
                                       String newColumn_Type_List,
                                       String newCol_Created,
                                       String newCapture_Values,
                                       String newRs_ID,
                                       String newRow_ID,
                                       String newUser_ID,
                                       String newTimestamp,
                                       String newObject_ID,
                                       String newSource_Colmap,
                                       String newTarget_Colmap,
                                       String newDDL_Markers,
                                       String newOpt_created) throws
      SQLException {
    int error_code = 0;
    try {
      // The options string is passed as empty; the options created with the table arrive
      // separately as newOpt_created and go to importChangeTable.
      ChangeTable ct = new ChangeTable(newOwner,
                                       newChange_Table_Name,
                                       newChange_Set_Name,
                                       newSource_Schema,
                                       newSource_Table,
                                       newColumn_Type_List,
                                       newCapture_Values,
                                       newRs_ID,
                                       newRow_ID,
                                       newUser_ID,
                                       newTimestamp,
                                       newObject_ID,
                                       newSource_Colmap,
                                       newTarget_Colmap,
                                       newDDL_Markers,
                                       "");
      ct.importChangeTable(newChange_Table_Type,
                           newMajor_Version,
                           newMinor_Version,
                           newDatabase_name,
                           newCreated_SCN,
                           newLowest_SCN,
                           newHighest_SCN,
                           newCol_Created,
                           newOpt_created);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Drops a change table in the current database
   */
  public static void dropChangeTable(String dropOwner,
                                     String dropTable_Name,
                                     String dropForce) throws SQLException {
    int error_code = 0;

    try {
      ChangeTable ct = new ChangeTable();
      ct.drop(dropOwner, dropTable_Name, dropForce);
    }
    catch (SQLException e) {
      // Unlike most entry points, this one prints no stack trace before exitCall.
      error_code = e.getErrorCode();
      OracleRuntime.exitCall(error_code);
    }
  }

  /*                            advance
   */
  /**
   * Advance the current and low-watermark SCNs of the indicated change set
   * Makes the next batch of data available in the change table or queue
   * @param set_Name change set name
   * @param num_Process maximum number of rows in the batch
   */
  public static void advance(String set_Name, NUMBER num_Process)
      throws SQLException {
    int error_code = 0;
    try {

      AdvanceChangeSet cs = new AdvanceChangeSet(set_Name);
      // The row limit is set before advance runs; the memory limit falls back to its default.
      cs.setNumProcess(num_Process);
      cs.useDefaultMemorySize(); // use default memory
      cs.advance();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Advance the current and low-watermark SCNs of the indicated change set
   * Makes the next batch of data available in the change table or queue
   * @param set_Name change set name
   * @param num_Process maximum number of rows in the batch
   * @param memory_size max memory size to allocate for the batch
   */
  public static void advance(String set_Name, NUMBER num_Process,
                             NUMBER memory_size)
      throws SQLException {
    int error_code = 0;
    try {
      AdvanceChangeSet cs = new AdvanceChangeSet(set_Name);
      cs.setNumProcess(num_Process);
      cs.setMemorySize(memory_size);
      cs.advance();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Advance the current and low-watermark SCNs of the indicated change set
   * Makes the next batch of data available in the change table or queue
   * @param set_Name change set name
   * uses default maximums for number of rows and memory
   */
  public static void advance(String set_Name) throws SQLException {
    int error_code = 0;
    try {
      AdvanceChangeSet cs = new AdvanceChangeSet(set_Name);
      cs.useDefaultNumProcess(); // use default
      cs.useDefaultMemorySize(); // use default memory
      cs.advance();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      OracleRuntime.exitCall(error_code);
    }
  }

  /*                               change table trigger
   */
  /**
   * Fires change table triggers for the appropriate DML statement.
   */
  public static void changeTableTrigger(String schema,
                                        String tableName,
                                        String operation)
      throws SQLException {
    int error_code = 0;
    try {
      // Uses the shared trigger instance rather than building a new one for each DML.
      ChangeTableTrigger ctt = ChangeTableTrigger.getInstance();
      ctt.fire(schema, tableName, operation);

    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Purges change data for all change sets in the current database
   */
  public static void purge() throws SQLException {
    int error_code = 0;
    try {
      Purge p = new Purge();
      p.purgeAll();
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * purges an MV Log based on a subscription handle
   * @param subscription_handle subscription handle
   * @param purge_this_subscription string Y or N
   * @param rows_purged receives the number of rows purged
   */
  public static void purgeMVLogLogical(NUMBER subscription_handle,
                                       String purge_this_subscription,
                                       NUMBER[] rows_purged) throws
      SQLException {
    try {
      Purge p = new Purge();
      p.purgeMVLogLogical(subscription_handle, purge_this_subscription);

      // The count goes back through the first element of the array, which acts as an OUT
      // parameter; the caller has to pass an array with at least one element.
      rows_purged[0] = p.getRowsPurged();
    }
    catch (SQLException e) {
      OracleRuntime.exitCall(e.getErrorCode());
    }
  }

  /**
   * purges an MV Log based on the master schema and table name, after
   * checking both names with dbms_assert.
   * @param schema_name Input String schema of the master table
   * @param table_name Input String master table name
   * @param rows_purged receives the number of rows purged
   */
  public static void purgeMVLogPhysical(String schema_name, String table_name,
                                        NUMBER[] rows_purged) throws
      SQLException {
    // check: schema_name with dbms_assert.schema_name and
    // table_name with dbms_assert.simple_sql_name
    OracleCallableStatement cstmt = null;
    // Checks the owner name first; then, if schema_name began with a double quote, it strips one
    // quote from each end of the checked value before passing it to dbms_assert. For example,
    // "\"Abc\"" becomes "Abc", and unquoted names pass as NNUString returns them.
    NNUString ownernnu = new NNUString(schema_name, OWNERPARM);
    String noq_name;
    if (!schema_name.startsWith(DQUOTE)) {
      noq_name = ownernnu.value();
    }
    else {
      noq_name = ownernnu.value().substring(DQUOTE.length(),
                                            ownernnu.value().length() -
                                            DQUOTE.length()
          );
    }

    // no exception means it's ok
    String sqltext = "{ ? = call sys.dbms_assert.schema_name(?) }";
    // These two statements are prepared outside the try blocks, so an error from prepareCall goes
    // straight to the caller and is not turned into exitCall.
    cstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
    cstmt.registerOutParameter(1, Types.VARCHAR);
    cstmt.setString(2, noq_name);
    try {
      cstmt.execute();
      cstmt.getString(1);
      // ignore return, it's checking for input errors only
      CDCConnection.tryCallablestmtClose(cstmt);
    }
    catch (SQLException e) {
      CDCConnection.tryCallablestmtClose(cstmt);
      // Any failure in the schema check becomes 31422, and the driver's own error code is dropped.
      throw new CDCException(31422);
    }

    // no exception means it's ok
    sqltext = "{ ? = call sys.dbms_assert.simple_sql_name(?) }";
    cstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
    cstmt.registerOutParameter(1, Types.VARCHAR);
    cstmt.setString(2, table_name);

    try {
      cstmt.execute();
      cstmt.getString(1);
      // Quoted names may be 32 characters long, the 30-character limit plus the two quotes;
      // unquoted names may be at most 30.
      if (table_name.startsWith(DQUOTE)) {
        if (table_name.length() > 32) // 30 char name plus the quotes
          throw new CDCException(31450);
      }
      else {
        if (table_name.length() > 30) // names cant exceed 30 char
          throw new CDCException(31450);
      }

      // ignore return, it's checking for input errors only
      CDCConnection.tryCallablestmtClose(cstmt);
    }
    catch (SQLException e) {
      CDCConnection.tryCallablestmtClose(cstmt);
      // This also catches the 31450 thrown just above; the statement is closed and 31450 thrown
      // again. Either way the purge below never runs.
      throw new CDCException(31450);
    }

    // Reached only after both checks pass. The names are passed as the caller gave them, quotes
    // included, not as the stripped owner name.
    try {
      Purge p = new Purge();
      p.purgeMVLogPhysical(schema_name, table_name);
      rows_purged[0] = p.getRowsPurged();
    }
    catch (SQLException e) {
      OracleRuntime.exitCall(e.getErrorCode());
    }
  }

  /*                         subscriber view
   */

  /**
   * Drops the subscriber-related objects on the publisher, including:
   * - changeview
   * *
   * @param dropHandle subscription handle
   * @param dropSourceSchema
   * @param dropSourceTable
   * @exception SQLException - if a table or changeview in the subscription
   * does not exist
   */
  public static void dropSubscriberView(NUMBER dropHandle,
                                        String dropSourceSchema,
                                        String dropSourceTable) throws
      SQLException {
    boolean publisherDrop = true;
    int error_code = 0;
    try {
      // getViewName looks up the change table number that dropView needs.
      ChangeView cv = new ChangeView(dropHandle, dropSourceSchema,
                     dropSourceTable);
      cv.getViewName();
      cv.dropView(publisherDrop);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /*                                 subscription
   */
  /**
   * Drops the subscription identified by its handle
   * *
   * @param dropHandle subscription handle
   * @exception SQLException - if a table or changeview in the subscription
   * does not exist
   */
  public static void dropSubscription(NUMBER dropHandle) throws SQLException {
    int error_code = 0;

    try {

      boolean publisherDrop = true;
      // Passing true drops the subscription as publisher.
      Subscription sub = new Subscription(dropHandle);
      // drop as publisher
      sub.drop(publisherDrop);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

  /**
   * Drops the subscription identified by its name
   * @param newSubscriptionName
   * @exception SQLException
   */
  public static void dropSubscription(String newSubscriptionName) throws
      SQLException {
    int error_code = 0;

    try {

      boolean publisherDrop = true;
      // Checked before the handle lookup: a null name gives 31409, and a name longer than 30
      // characters gives 31511.
      if (newSubscriptionName == null)
        throw new CDCException(31409);
      if (newSubscriptionName.length() > 30)
        throw new CDCException(31511);

      // Looks up the handle by subscription name, then drops it the same way as the handle
      // overload.
      NUMBER dropHandle =
          SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);

      Subscription sub = new Subscription(dropHandle);
      // drop as publisher
      sub.drop(publisherDrop);
    }
    catch (SQLException e) {
      error_code = e.getErrorCode();
      e.printStackTrace();
      OracleRuntime.exitCall(error_code);
    }
  }

}
