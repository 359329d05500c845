/*
 * Part of the stand-in host server (stubs/): the server session. The CDC
 * code runs inside a database server's JVM and works through that server's
 * one default connection; here the server is an in-memory H2 database
 * named SYS, opened in H2's compatibility mode for that server and logged
 * in as the publisher. start() runs the stand-in's own dictionary script,
 * then the code's schema as an install would, and hands the wrapped
 * session to DefaultContext.
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import oracle.aurora.vm.OracleRuntime;
import sqlj.runtime.ref.DefaultContext;

public class Host
{
  public static final String PUBLISHER = "CDCPUB";

  private static Connection raw;
  private static Connection wrapped;

  /* opens the server once per JVM and returns the session the code sees */
  public static synchronized Connection start() throws SQLException
  {
    if (wrapped != null)
      return wrapped;
    raw = DriverManager.getConnection("jdbc:h2:mem:sys;MODE=Oracle;DB_CLOSE_DELAY=-1", PUBLISHER, "");
    raw.setAutoCommit(false);
    Statement s = raw.createStatement();
    s.execute("SET NON_KEYWORDS VALUE");
    s.execute("RUNSCRIPT FROM 'classpath:/host/dictionary.sql'");
    s.execute("RUNSCRIPT FROM 'classpath:/oracle/CDC/cdc_schema.sql'");
    s.execute("CREATE SCHEMA IF NOT EXISTS " + PUBLISHER);
    s.execute("SET SCHEMA " + PUBLISHER);
    s.execute("SET SCHEMA_SEARCH_PATH " + PUBLISHER + ", SYS");
    s.close();
    raw.commit();
    wrapped = Jdbc.wrap(raw);
    DefaultContext.setDefaultContext(new DefaultContext(wrapped));
    return wrapped;
  }

  /* the unwrapped H2 session, for the stand-in's own work on the dictionary */
  static Connection raw()
  {
    return raw;
  }

  static String user()
  {
    return PUBLISHER;
  }

  /* a server error: the code reads the positive error number from getErrorCode() */
  static SQLException error(int code, String message)
  {
    // The server's own message text starts with its prefixed error number; here only getErrorCode
    // carries the number.
    return new SQLException("error " + code + ": " + message, "HY000", code);
  }

  /*
   * the int in the first column of a query's first row, 0 when there is no
   * row (a count, an object number, a sequence value); the binds are set in
   * order, a null one as SQL NULL
   */
  static int count(String sql, Object... binds) throws SQLException
  {
    return count(raw, sql, binds);
  }

  /* the same on the session an SQL function is handed */
  static int count(Connection conn, String sql, Object... binds) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql);
    for (int i = 0; i < binds.length; i++)
      ps.setObject(i + 1, binds[i]);
    ResultSet rs = ps.executeQuery();
    int n = rs.next() ? rs.getInt(1) : 0;
    ps.close();
    return n;
  }

  /* runs an INSERT, UPDATE or DELETE with binds as count sets them; returns the rows it touched */
  static int update(String sql, Object... binds) throws SQLException
  {
    PreparedStatement ps = raw.prepareStatement(sql);
    for (int i = 0; i < binds.length; i++)
      ps.setObject(i + 1, binds[i]);
    int n = ps.executeUpdate();
    ps.close();
    return n;
  }

  /* the object number of a table or view, given one on first use (SYS.OBJ_MAP$) */
  static int objectNumber(String owner, String name) throws SQLException
  {
    int n = count("SELECT OBJ# FROM SYS.OBJ_MAP$ WHERE OWNER = ? AND NAME = ?", owner, name);
    if (n == 0)
    {
      update("INSERT INTO SYS.OBJ_MAP$ (OBJ#, OWNER, NAME) VALUES (NEXT VALUE FOR SYS.OBJ_SEQ$, ?, ?)", owner, name);
      return objectNumber(owner, name);
    }
    return n;
  }

  static void forgetObject(String owner, String name) throws SQLException
  {
    update("DELETE FROM SYS.OBJ_MAP$ WHERE OWNER = ? AND NAME = ?", owner, name);
  }

  /* does the schema exist in H2? */
  static boolean schemaExists(String name) throws SQLException
  {
    return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?", name) > 0;
  }

  /* does the table or view exist in H2? */
  static boolean exists(String owner, String name) throws SQLException
  {
    return count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
        owner, name) > 0;
  }

  /*
   * The server's DDL trigger: after CREATE TABLE and ALTER TABLE, and before
   * DROP TABLE, the server calls the code's trigger entry with the
   * dictionary names; a status from it fails the statement with that code.
   */
  static void fireTrigger(String schema, String table, String operation) throws SQLException
  {
    try {
      oracle.CDC.PublishApi.changeTableTrigger(schema, table, operation);
    } catch (OracleRuntime.CallExit e) {
      throw error(e.getStatus(), "DDL trigger refused " + operation + " of " + schema + "." + table);
    }
  }
}
