/*
 * Part of the stand-in host server (stubs/): the server's name-checking
 * package. schema_name raises for a schema that does not exist;
 * simple_sql_name raises for a name that is not a simple SQL name.
 */
package host;

import java.sql.SQLException;

public class DbmsAssert
{
  public static void schema_name(Call c) throws SQLException
  {
    String name = c.string(0);
    if (!Host.schemaExists(name))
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
