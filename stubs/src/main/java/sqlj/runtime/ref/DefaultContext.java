/*
 * Stand-in for the host server's default connection context (stubs/): the
 * stand-in server hands in its one session with setDefaultContext.
 */
package sqlj.runtime.ref;

import java.sql.Connection;

public class DefaultContext
{
  private static DefaultContext defaultContext;
  private final Connection connection;

  public DefaultContext(Connection connection)
  {
    this.connection = connection;
  }

  public static DefaultContext getDefaultContext()
  {
    return defaultContext;
  }

  public static void setDefaultContext(DefaultContext context)
  {
    defaultContext = context;
  }

  public Connection getConnection()
  {
    return connection;
  }
}
