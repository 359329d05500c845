package oracle.CDC;

import java.sql.SQLException;
import java.util.Hashtable;

/*
 *
 * Contains a hashtable of control columns and their 'natural' datatype. This
 * table is populated when the single instance is created. It is intended to be
 * used for validation of processing options.
 *   Follows Singleton patten
    ************************************************************* */
class ControlColumns {
  /**************************************************************/
  /*************static fields and methods                   *****/
  /**************************************************************/
  private static final String OID_COLUMN = "SYS_NC_OID$";

  /**
   * Fills the shared static table on first construction; the table is static, so each further
   * construction would only put the same sixteen entries again.
   */
  private ControlColumns() {
    columnTable.put("RSID$", "NUMBER");
    columnTable.put("XIDUSN$", "NUMBER");
    columnTable.put("XIDSLT$", "NUMBER");
    columnTable.put("XIDSEQ$", "NUMBER");
    columnTable.put("OPERATION$", "CHAR(2)");
    columnTable.put("CSCN$", "NUMBER");
    columnTable.put("COMMIT_TIMESTAMP$", "DATE");
    columnTable.put("SOURCE_COLMAP$", "RAW(128)");
    columnTable.put("TARGET_COLMAP$", "RAW(128)");
    columnTable.put("USERNAME$", "VARCHAR2(30)");
    columnTable.put("TIMESTAMP$", "DATE");
    columnTable.put("ROW_ID$", "UROWID");
    columnTable.put("SYS_NC_OID$", "RAW(16)");
    columnTable.put("DDLOPER$", "NUMBER");
    columnTable.put("DDLDESC$", "CLOB");
    columnTable.put("DDLPDOBJN$", "NUMBER");
  }

  /**
   * Created lazily and without synchronization, so two threads calling getInstance at once can
   * each build an instance; both fill the same static table with identical entries.
   */
  private static ControlColumns theInstance = null;

  public static ControlColumns getInstance() {
    if (theInstance == null)
      theInstance = new ControlColumns();
    return theInstance;
  }

  /**
   * Keys are upper-case column names and values their natural datatype text, e.g. "OPERATION$"
   * maps to "CHAR(2)".
   */
  private static Hashtable columnTable = new Hashtable();
  /**
   * The name lists below are comma-separated text, not lookups; a name added to one of them must
   * also go into the constructor's table or the checks here will not see it.
   */
  private final static String required_column_names =
                                "OPERATION$, CSCN$, COMMIT_TIMESTAMP$";
  private static final String required_async_column_names =
                                "XIDUSN$, XIDSLT$, XIDSEQ$";
  private final static String optional_column_names =
                              "RSID$, SOURCE_COLMAP$, TARGET_COLMAP$, " +
                              "USERNAME$, TIMESTAMP$, ROW_ID$, SYS_NC_OID$, " +
                              "DDLOPER$, DDLDESC$, DDLPDOBJN$";
  /**
   * Same three names as the required list, each followed by its datatype, in the same order.
   */
  private final static String required_column_names_with_type =
                              "OPERATION$ CHAR(2), CSCN$ NUMBER, " +
                              "COMMIT_TIMESTAMP$ DATE";
  private final static String required_async_column_names_with_type =
                                   "XIDUSN$ NUMBER, XIDSLT$ NUMBER, " +
                                   "XIDSEQ$ NUMBER";

  protected static String getRequiredNameList() {
    return required_column_names;
  }

  protected static String getRequiredAsyncNameList() {
    return required_async_column_names;
  }

  protected static String getOptionalNameList() {
    return optional_column_names;
  }

  protected static String getRequiredNamesWithDatatypesList() {
    return required_column_names_with_type;
  }

  protected static String getRequiredAsyncNamesWithDatatypesList() {
    return required_async_column_names_with_type;
  }

  /**
   * @methodtype shared SETUP
   * @param columnName String
   * @return String datatype of indicated column or null if no column match
   */
  protected String getDatatype(String columnName) {
    // Upper-cases the input, so "cscn$" and "CSCN$" both find "NUMBER"; a null name throws
    // NullPointerException.
    return (String) columnTable.get(columnName.toUpperCase());
  }

  /**
   * @methodtype shared CHECK
   * @param columnName String
   * @return int (1) or 0 if columnName on control column name list
   */
  public static int isControlColumn(String columnName) {
    // Goes through getInstance so the table is filled before the lookup.
    ControlColumns cc = getInstance();
    if (cc.getDatatype(columnName) == null)
      return 0;
    return 1;
  }

  /**
   * @methodtype shared CHECK
   * @param columnName String
   * @return int (1) or 0 if columnName on control column name list
   *               Except for SYS_NC_OID$ which is allowed but not default
   */

  public static int isControlColumnMV(String columnName) {
    // Same lookup as isControlColumn, but SYS_NC_OID$ in any letter case answers 0 even though it
    // is in the table.
    ControlColumns cc = getInstance();
    if (cc.getDatatype(columnName) != null &&
        !columnName.equalsIgnoreCase(OID_COLUMN)) {
      return 1;
    }
    return 0;
  }

  /*************************************************************/
  /*************Instance fields and methods             ******/
  /*************************************************************/
  /**
   * @methodtype shared COMMAND(CHECK)
   * Rejects column name list if any names are on control column name list
   * @param columnnameList String list of column names
   * @exception SQLException upon finding one column name that is on control-
   * column name list
   */
  protected void rejectControlColumns(String columnnameList)
      throws SQLException {
    // Unlike getDatatype, this looks names up exactly as ColumnList returns them, with no
    // upper-casing, and it reads the static table directly, so it relies on getInstance having
    // already run.
    ColumnList inputColumns = new ColumnList(columnnameList);
    String inputColumnName = null;
    while (inputColumns.next()) {
      inputColumnName = inputColumns.getName();
      // Stops at the first control column found and reports that name in error 31417; names later
      // in the list are not checked.
      if (null != columnTable.get(inputColumnName))
        throw new CDCException(31417,
                               inputColumnName);
    }
  }

  /**
   * @methodtype shared COMMAND(CHECK)
   * Rejects column name list if any names are on control column name list
   * Unlike above methods this allows SYS_NC_OID$ to be included
   * @param columnnameList String list of column names
   * @exception SQLException upon finding one column name that is on control-
   * column name list
   */
  protected void rejectControlColumnsMV(String columnnameList)
      throws SQLException {
    ColumnList inputColumns = new ColumnList(columnnameList);
    String inputColumnName = null;
    while (inputColumns.next()) {
      inputColumnName = inputColumns.getName();
      // As in rejectControlColumns, but a match on SYS_NC_OID$ (any case) is let through and
      // checking goes on with the next name.
      if (null != columnTable.get(inputColumnName)) {
        if (!inputColumnName.equalsIgnoreCase(OID_COLUMN))
          throw new CDCException(31417,
                                 inputColumnName);
      }
    }
  }

}
