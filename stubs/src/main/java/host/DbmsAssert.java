/*
 * Part of the stand-in host server (stubs/): the server's name-checking
 * package. schema_name raises for a schema that does not exist;
 * simple_sql_name raises for a name that is not a simple SQL name.
 */
package host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbmsAssert
{
  public static void schema_name(Call c) throws SQLException
  {
    String name = c.string(0);
    PreparedStatement ps = c.conn().prepareStatement(
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    rs.next();
    int n = rs.getInt(1);
    ps.close();
    if (n == 0)
      throw Host.error(44001, "invalid schema: " + name);
    c.result(name);
  }

  public static void simple_sql_name(Call c) throws SQLException
  {
    String name = c.string(0);
    String t = name == null ? "" : name.trim();
    if (!(t.matches("[A-Za-z][A-Za-z0-9_$#]*") || t.matches("\"[^\"\\x00]+\"")))
      throw Host.error(44003, "invalid SQL name: " + name);
    c.result(t);
  }
}
