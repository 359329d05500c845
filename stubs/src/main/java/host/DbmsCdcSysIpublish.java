/*
 * Part of the stand-in host server (stubs/): the server's internal CDC
 * publish package (DBMS_CDC_SYS_IPUBLISH), each routine doing the plain work
 * its callers expect on the stand-in's dictionary.
 */
package host;

import java.sql.SQLException;

public class DbmsCdcSysIpublish
{
  /* raise_system_error(-code, args...): raises the CDC error, with its arguments in the message */
  public static void raise_system_error(Call c) throws SQLException
  {
    StringBuffer message = new StringBuffer("CDC error");
    for (int i = 1; i < c.count(); i++)
      message.append(i == 1 ? ": " : ", ").append(c.string(i));
    throw Host.error(Math.abs(c.integer(0)), message.toString());
  }

  /* ENABLE_TABLE_TRIGGER: the stand-in's DDL trigger is always on (Jdbc fires it) */
  public static void enable_table_trigger(Call c)
  {
  }

  /* GET_CHGSRC_TYPE(set, srctype OUT, dist OUT, dbver OUT): the set's source type; sources here are local and current */
  public static void get_chgsrc_type(Call c) throws SQLException
  {
    java.sql.PreparedStatement ps = c.conn().prepareStatement("SELECT S.SOURCE_TYPE FROM SYS.CDC_CHANGE_SETS$ T"
        + " JOIN SYS.CDC_CHANGE_SOURCES$ S ON S.SOURCE_NAME = T.CHANGE_SOURCE_NAME WHERE T.SET_NAME = ?");
    ps.setString(1, c.string(0));
    java.sql.ResultSet rs = ps.executeQuery();
    boolean found = rs.next();
    int type = found ? rs.getInt(1) : 0;
    ps.close();
    if (!found)
      throw Host.error(1403, "no data found: change set " + c.string(0));
    c.out(1, Integer.valueOf(type));
    c.out(2, Integer.valueOf(0));
    c.out(3, Integer.valueOf(0));
  }

  /* GET_FRESHNESS(set, freshness OUT): the set's FRESHNESS_SCN */
  public static void get_freshness(Call c) throws SQLException
  {
    java.sql.PreparedStatement ps = c.conn().prepareStatement(
        "SELECT FRESHNESS_SCN FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = ?");
    ps.setString(1, c.string(0));
    java.sql.ResultSet rs = ps.executeQuery();
    boolean found = rs.next();
    java.math.BigDecimal scn = found ? rs.getBigDecimal(1) : null;
    ps.close();
    if (!found)
      throw Host.error(1403, "no data found: change set " + c.string(0));
    c.out(1, scn);
  }

  /* COUNT_CHANGE_TABLE(nonMVLOnly, count OUT): change tables, or only those that are not MV logs */
  public static void count_change_table(Call c) throws SQLException
  {
    c.out(1, Integer.valueOf(Host.count("SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$"
        + (c.bool(0) ? " WHERE MVL_FLAG IS NULL" : ""))));
  }

  /* GET_CHANGE_TABLE(table, schema, locked, 16 OUT): the change table's CDC_CHANGE_TABLES$ row */
  public static void get_change_table(Call c) throws SQLException
  {
    String[] columns = { "CHANGE_SET_NAME", "SOURCE_SCHEMA_NAME", "SOURCE_TABLE_NAME", "CREATED", "CREATED_SCN",
      "MVL_FLAG", "CAPTURED_VALUES", "MVL_TEMP_LOG", "MVL_V7TRIGGER", "LAST_ALTERED", "LOWEST_SCN", "HIGHEST_SCN",
      "CHANGE_TABLE_TYPE", "MAJOR_VERSION", "MINOR_VERSION", "OBJ#" };
    java.sql.PreparedStatement ps = c.conn().prepareStatement("SELECT " + String.join(", ", columns)
        + " FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = ? AND CHANGE_TABLE_SCHEMA = ?"
        + (c.bool(2) ? " FOR UPDATE" : ""));
    ps.setString(1, c.string(0));
    ps.setString(2, c.string(1));
    try {
      java.sql.ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw Host.error(1403, "no data found: change table " + c.string(1) + "." + c.string(0));
      for (int i = 0; i < columns.length; i++)
      {
        int type = rs.getMetaData().getColumnType(i + 1);
        c.out(3 + i, type == java.sql.Types.VARCHAR ? rs.getString(i + 1)
            : type == java.sql.Types.TIMESTAMP ? rs.getTimestamp(i + 1) : rs.getBigDecimal(i + 1));
      }
    } finally {
      ps.close();
    }
  }

  /* REMOVE_CHGTAB(obj#): the change table's CDC_CHANGE_TABLES$ and CDC_CHANGE_COLUMNS$ rows */
  public static void remove_chgtab(Call c) throws SQLException
  {
    String[] deletes = { "DELETE FROM SYS.CDC_CHANGE_COLUMNS$ WHERE CHANGE_TABLE_OBJ# = ?",
      "DELETE FROM SYS.CDC_CHANGE_TABLES$ WHERE OBJ# = ?" };
    for (String sql : deletes)
      Host.update(sql, c.number(0));
  }

  /* REMOVE_CHGTAB_METADATA(obj#): the subscriptions' columns and tables that name the change table */
  public static void remove_chgtab_metadata(Call c) throws SQLException
  {
    for (String table : new String[] { "CDC_SUBSCRIBED_COLUMNS$", "CDC_SUBSCRIBED_TABLES$" })
      Host.update("DELETE FROM SYS." + table + " WHERE CHANGE_TABLE_OBJ# = ?", c.number(0));
  }

  /* UPDATE_SUBSCRIBED_TAB_STATUS(handle, change table obj#, status): the subscribed table's VIEW_STATUS */
  public static void update_subscribed_tab_status(Call c) throws SQLException
  {
    Host.update("UPDATE SYS.CDC_SUBSCRIBED_TABLES$ SET VIEW_STATUS = ? WHERE HANDLE = ? AND CHANGE_TABLE_OBJ# = ?",
        c.string(2), c.number(0), c.number(1));
  }

  /* REMOVE_SUBSCRIPTION_METADATA(handle): the subscription's columns, tables and subscriber rows */
  public static void remove_subscription_metadata(Call c) throws SQLException
  {
    for (String table : new String[] { "CDC_SUBSCRIBED_COLUMNS$", "CDC_SUBSCRIBED_TABLES$", "CDC_SUBSCRIBERS$" })
      Host.update("DELETE FROM SYS." + table + " WHERE HANDLE = ?", c.number(0));
  }
}
