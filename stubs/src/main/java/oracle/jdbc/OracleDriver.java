/*
 * Stand-in for the host server driver (stubs/): inside the server there is
 * one session, the same one the default context holds.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import sqlj.runtime.ref.DefaultContext;

public class OracleDriver
{
  public Connection defaultConnection() throws SQLException
  {
    return DefaultContext.getDefaultContext().getConnection();
  }
}
