/*
 * Part of the stand-in host server (stubs/): the server's CDC utility
 * package (DBMS_CDC_UTILITY), each routine doing the plain work its callers
 * expect on the stand-in's dictionary. Methods taking a Call are routines
 * the interceptor calls; the others are the SQL functions (H2 aliases).
 */
package host;

import java.math.BigDecimal;
import java.sql.Connection;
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
}
