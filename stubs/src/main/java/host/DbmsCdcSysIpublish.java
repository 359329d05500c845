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
}
