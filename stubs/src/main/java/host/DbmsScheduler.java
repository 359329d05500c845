/*
 * Part of the stand-in host server (stubs/): the server's job scheduler
 * package (DBMS_SCHEDULER). A job is a row of SYS.ALL_SCHEDULER_JOBS, named
 * as the server names it (an unquoted name in upper case); nothing runs it.
 */
package host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbmsScheduler
{
  /* CREATE_JOB(job_name, job_type, job_action, start_date, repeat_interval, enabled) */
  public static void create_job(Call c) throws SQLException
  {
    String name = jobName(c.string(c.index("job_name", 0)));
    PreparedStatement ps = c.conn().prepareStatement("SELECT COUNT(*) FROM SYS.ALL_SCHEDULER_JOBS WHERE JOB_NAME = ?");
    ps.setString(1, name);
    ResultSet rs = ps.executeQuery();
    rs.next();
    boolean exists = rs.getInt(1) > 0;
    ps.close();
    if (exists)
      throw Host.error(27477, "\"" + Host.user() + "\".\"" + name + "\" already exists");
    ps = c.conn().prepareStatement("INSERT INTO SYS.ALL_SCHEDULER_JOBS (JOB_NAME, JOB_ACTION) VALUES (?, ?)");
    ps.setString(1, name);
    ps.setString(2, c.string(c.index("job_action", 2)));
    ps.executeUpdate();
    ps.close();
  }

  /* DROP_JOB(job_name) */
  public static void drop_job(Call c) throws SQLException
  {
    String name = jobName(c.string(c.index("job_name", 0)));
    PreparedStatement ps = c.conn().prepareStatement("DELETE FROM SYS.ALL_SCHEDULER_JOBS WHERE JOB_NAME = ?");
    ps.setString(1, name);
    int n = ps.executeUpdate();
    ps.close();
    if (n == 0)
      throw Host.error(27475, "\"" + name + "\" must be a job");
  }

  private static String jobName(String name)
  {
    return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
  }
}
