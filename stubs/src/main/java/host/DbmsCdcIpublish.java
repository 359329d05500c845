/*
 * Part of the stand-in host server (stubs/): the server's internal CDC
 * publish package for change tables (DBMS_CDC_IPUBLISH). The server keeps
 * capture structures and a cache for asynchronous change tables; this
 * stand-in has neither (capture is not rebuilt), so there is nothing for
 * those routines to build or refresh.
 */
package host;

import java.sql.SQLException;

public class DbmsCdcIpublish
{
  /* IS_COLUMN_ENCRYPTED(source table obj#, column): raises for an encrypted column; none is encrypted here */
  public static void is_column_encrypted(Call c)
  {
  }

  /* CHECK_PUBLISHER_REQ(user, ok OUT): 1 for the publisher or a holder of the DBA role, else 0 */
  public static void check_publisher_req(Call c) throws SQLException
  {
    String user = c.string(0);
    boolean dba = Host.count("SELECT COUNT(*) FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = ? AND GRANTED_ROLE = 'DBA'",
        user) > 0;
    c.out(1, Integer.valueOf(dba || Host.user().equals(user) ? 1 : 0));
  }

  /* DROP_CHGTAB_STRUCT('schema','table'): no capture structure to drop; the change table must exist */
  public static void drop_chgtab_struct(Call c) throws SQLException
  {
    if (!Host.exists(c.string(0), c.string(1)))
      throw Host.error(942, "table or view does not exist: " + c.string(0) + "." + c.string(1));
  }

  /* CHGTAB_CACHE('set','schema','table','CREATE'|'ALTER'|'DROP'): no cache to refresh */
  public static void chgtab_cache(Call c)
  {
  }
}
