/*
 * Part of the stand-in host server (stubs/): the server's CDC utility
 * package (DBMS_CDC_UTILITY), each routine doing the plain work its callers
 * expect on the stand-in's dictionary. Methods taking a Call are routines
 * the interceptor calls; the others are the SQL functions (H2 aliases).
 */
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DbmsCdcUtility
{
  public static final int MAJOR_VERSION = 10;
  public static final int MINOR_VERSION = 2;

  /* QCCGETEE(isEnterprise OUT): the edition check; this server is not that edition */
  public static void qccgetee(Call c) throws SQLException
  {
    c.out(0, Integer.valueOf(0));
  }

  /* GET_INSTANCE(major OUT, minor OUT, db_name OUT) */
  public static void get_instance(Call c) throws SQLException
  {
    c.out(0, BigDecimal.valueOf(MAJOR_VERSION));
    c.out(1, BigDecimal.valueOf(MINOR_VERSION));
    c.out(2, "SYS");
  }

  /* cdc_allocate_lock(lockname, lockhandle OUT, expiration_secs) */
  public static void cdc_allocate_lock(Call c) throws SQLException
  {
    c.out(c.index("lockhandle", 1), DbmsLock.allocate(c.string(c.index("lockname", 0))));
  }

  /* GET_TABLE_OBJN(owner, table, obj# OUT): the table's object number, as SYS.OBJ$ and SYS.COL$ give it */
  public static void get_table_objn(Call c) throws SQLException
  {
    String owner = c.string(0), table = c.string(1);
    if (!Host.schemaExists(owner))
      throw Host.error(31422, "owner schema " + owner + " does not exist");
    if (!Host.exists(owner, table))
      throw Host.error(942, "table or view does not exist: " + owner + "." + table);
    c.out(2, BigDecimal.valueOf(Host.objectNumber(owner, table)));
  }

  /* SETUP_SYNC_TABLE('schema','table'): capture is not rebuilt here; the change table must be registered */
  public static void setup_sync_table(Call c) throws SQLException
  {
    if (Host.count("SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$"
        + " WHERE CHANGE_TABLE_SCHEMA = ? AND CHANGE_TABLE_NAME = ?", c.string(0), c.string(1)) == 0)
      throw Host.error(31421, "change table " + c.string(0) + "." + c.string(1) + " does not exist");
  }

  /* CLEANUP_SYNC_TABLE('schema','table'): SETUP_SYNC_TABLE leaves nothing to clean up */
  public static void cleanup_sync_table(Call c)
  {
  }

  /* FIXUP_SYNC_TABLE('schema','table'), after an alter: as SETUP_SYNC_TABLE, the change table must be registered */
  public static void fixup_sync_table(Call c) throws SQLException
  {
    setup_sync_table(c);
  }

  /* COUNT_SUBSCRIBERS(obj#, count OUT): the subscriptions that name the change table */
  public static void count_subscribers(Call c) throws SQLException
  {
    c.out(1, Integer.valueOf(Host.count("SELECT COUNT(DISTINCT HANDLE) FROM SYS.CDC_SUBSCRIBED_TABLES$"
        + " WHERE CHANGE_TABLE_OBJ# = ?", c.number(0))));
  }

  /* COUNT_PURGE_JOB(job action, count OUT): the scheduler jobs that run that action */
  public static void count_purge_job(Call c) throws SQLException
  {
    c.out(1, Integer.valueOf(Host.count("SELECT COUNT(*) FROM SYS.ALL_SCHEDULER_JOBS WHERE JOB_ACTION = ?",
        c.string(0))));
  }

  /* DELETE_EXPORT_ACTION(owner, table): the change table's SYS.EXPACT$ row */
  public static void delete_export_action(Call c) throws SQLException
  {
    Host.update("DELETE FROM SYS.EXPACT$ WHERE OWNER = ? AND NAME = ?", c.string(0), c.string(1));
  }

  /*
   * chk_security(ct_schema, its length, ct_name, its length, mvlog, ok OUT):
   * 1 when the session user (the subscriber) owns the change table or
   * DBA_TAB_PRIVS holds a SELECT grant on it to that user, else 0 (grants
   * through roles are the caller's next query)
   */
  public static void chk_security(Call c) throws SQLException
  {
    String schema = c.string(0).substring(0, c.integer(1));
    String table = c.string(2).substring(0, c.integer(3));
    boolean granted = Host.count("SELECT COUNT(*) FROM SYS.DBA_TAB_PRIVS"
        + " WHERE GRANTEE = USER AND OWNER = ? AND TABLE_NAME = ? AND PRIVILEGE = 'SELECT'", schema, table) > 0;
    c.out(5, Integer.valueOf(granted || schema.equals(Host.user()) ? 1 : 0));
  }

  /*
   * EXTEND_WINDOW_LIST(subscription_list, source_schema_list, source_table_list,
   * rollback_segment_list, check_source, read_consistency, timestamp_scn_list OUT,
   * tablemod_scn_list OUT, read_consistent_scn OUT), for synchronous sets: moves
   * LATEST_SCN of each handle in the comma list up to the highest committed CSCN$
   * of its subscribed change tables (rows still at the uncommitted SCN
   * 281474976710655 do not count). The lists come wrapped in single quotes, or as
   * the word NULL. Returns the new LATEST_SCN of each handle, the highest
   * committed CSCN$ of each listed change table (null without lists), and, with
   * read_consistency, the current SCN the lists were read at. It works in its own
   * transaction and commits it; check_source and the rollback segments change
   * nothing here.
   */
  public static void extend_window_list(Call c) throws SQLException
  {
    Connection conn = c.conn();
    String schemas = unquote(c.string(c.index("source_schema_list", 1)));
    String tables = unquote(c.string(c.index("source_table_list", 2)));
    StringBuffer latest = new StringBuffer();
    for (String h : c.string(c.index("subscription_list", 0)).split(","))
    {
      if (h.trim().length() == 0)
        continue;
      BigDecimal handle = new BigDecimal(h.trim());
      PreparedStatement ps = conn.prepareStatement("SELECT LATEST_SCN FROM SYS.CDC_SUBSCRIBERS$ WHERE HANDLE = ?");
      ps.setBigDecimal(1, handle);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw Host.error(31425, "subscription handle " + handle + " does not exist");
      BigDecimal scn = rs.getBigDecimal(1);
      ps.close();
      ps = conn.prepareStatement("SELECT T.CHANGE_TABLE_SCHEMA, T.CHANGE_TABLE_NAME FROM SYS.CDC_SUBSCRIBED_TABLES$ S "
          + "JOIN SYS.CDC_CHANGE_TABLES$ T ON T.OBJ# = S.CHANGE_TABLE_OBJ# WHERE S.HANDLE = ?");
      ps.setBigDecimal(1, handle);
      rs = ps.executeQuery();
      while (rs.next())
      {
        BigDecimal high = highestCommittedScn(conn, rs.getString(1), rs.getString(2));
        if (high != null && (scn == null || high.compareTo(scn) > 0))
          scn = high;
      }
      ps.close();
      Host.update("UPDATE SYS.CDC_SUBSCRIBERS$ SET LATEST_SCN = ? WHERE HANDLE = ?", scn, handle);
      latest.append(latest.length() > 0 ? "," : "").append(scn == null ? "" : scn.toPlainString());
    }
    String tablemod = null;
    if (schemas != null && tables != null)
    {
      String[] s = schemas.split(",");
      String[] t = tables.split(",");
      StringBuffer mods = new StringBuffer();
      for (int i = 0; i < s.length && i < t.length; i++)
      {
        if (t[i].trim().length() == 0)
          continue;
        BigDecimal high = highestCommittedScn(conn, s[i].trim(), t[i].trim());
        mods.append(mods.length() > 0 ? "," : "").append(high == null ? "0" : high.toPlainString());
      }
      tablemod = mods.toString();
    }
    c.out(c.index("timestamp_scn_list", 6), latest.toString());
    c.out(c.index("tablemod_scn_list", 7), tablemod);
    c.out(c.index("read_consistent_scn", 8), c.bool(c.index("read_consistency", 5)) ? getCurrentScn(conn) : null);
    conn.commit();
  }

  /* the text of a list argument without its quotes; the word NULL is no list */
  private static String unquote(String list)
  {
    if (list == null || list.equalsIgnoreCase("NULL"))
      return null;
    if (list.length() >= 2 && list.startsWith("'") && list.endsWith("'"))
      return list.substring(1, list.length() - 1);
    return list;
  }

  /* the highest committed CSCN$ of a change table; 942 when it does not exist */
  private static BigDecimal highestCommittedScn(Connection conn, String schema, String table) throws SQLException
  {
    if (!Host.exists(schema, table))
      throw Host.error(942, "table or view " + schema + "." + table + " does not exist");
    Statement s = conn.createStatement();
    ResultSet rs = s.executeQuery("SELECT MAX(CSCN$) FROM \"" + schema + "\".\"" + table
        + "\" WHERE CSCN$ < 281474976710655");
    rs.next();
    BigDecimal high = rs.getBigDecimal(1);
    s.close();
    return high;
  }

  /*
   * SQL function NUMTOHEX(n): the code's own AdvanceChangeSet.numToHex, whose
   * digits are left-padded to whole bytes, as HEXTORAW takes them
   */
  public static String numToHex(BigDecimal n) throws ReflectiveOperationException
  {
    java.lang.reflect.Method m = Class.forName("oracle.CDC.AdvanceChangeSet").getMethod("numToHex", oracle.sql.NUMBER.class);
    m.setAccessible(true);
    String hex = (String) m.invoke(null, new oracle.sql.NUMBER(n));
    return hex == null || hex.length() % 2 == 0 ? hex : "0" + hex;
  }

  /* SQL function GET_EVENT_LEVEL(event): no trace events are set */
  public static int getEventLevel(int event)
  {
    return 0;
  }

  /* SQL function GET_CURRENT_SCN: the current SCN, a counter that only grows */
  public static BigDecimal getCurrentScn(Connection conn) throws SQLException
  {
    Statement s = conn.createStatement();
    ResultSet rs = s.executeQuery("SELECT NEXT VALUE FOR SYS.SCN$ FROM DUAL");
    rs.next();
    BigDecimal scn = rs.getBigDecimal(1);
    s.close();
    return scn;
  }

  /*
   * SQL function GETSYNCSCN(highest_scn, flag): the SCN of the synchronous
   * change table's pending changes: the current SCN, past its highest SCN
   */
  public static BigDecimal getSyncScn(Connection conn, BigDecimal highest, int flag) throws SQLException
  {
    BigDecimal scn = getCurrentScn(conn);
    return highest != null && highest.compareTo(scn) >= 0 ? highest.add(BigDecimal.ONE) : scn;
  }

  /* COUNT_EXISTING_COL(tabobjn, colnam, count OUT): columns of that name in the table (SYS.COL$) */
  public static void count_existing_col(Call c) throws SQLException
  {
    c.out(2, Integer.valueOf(Host.count("SELECT COUNT(*) FROM SYS.COL$ WHERE OBJ# = ? AND NAME = ?",
        c.number(0), c.string(1))));
  }

  /* COUNT_OBJECT_COL(owner, tabnam, count OUT): the table's object id columns (SYS_NC_OID$) */
  public static void count_object_col(Call c) throws SQLException
  {
    c.out(2, Integer.valueOf(Host.count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS"
        + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = 'SYS_NC_OID$'", c.string(0), c.string(1))));
  }
}
