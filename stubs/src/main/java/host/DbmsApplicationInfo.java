/*
 * Part of the stand-in host server (stubs/): the server's application-info
 * package (DBMS_APPLICATION_INFO). set_module names the session's module and
 * action in V$SESSION at once, outside the caller's transaction, as the
 * server does: it writes through a connection of its own that commits.
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbmsApplicationInfo
{
  private static Connection own;

  /* set_module(module_name, action_name) */
  public static synchronized void set_module(Call c) throws SQLException
  {
    if (own == null)
      own = DriverManager.getConnection(c.conn().getMetaData().getURL(), Host.user(), "");
    // Sets all V$SESSION rows; the server, only the caller's.
    PreparedStatement ps = own.prepareStatement("UPDATE SYS.V$SESSION SET MODULE = ?, ACTION = ?");
    ps.setString(1, c.string(c.index("module_name", 0)));
    ps.setString(2, c.string(c.index("action_name", 1)));
    ps.executeUpdate();
    ps.close();
  }
}
