/*
 * Part of the stand-in host server (stubs/): the server's job scheduler
 * package (DBMS_SCHEDULER). A job is a row of SYS.ALL_SCHEDULER_JOBS, named
 * as the server names it (an unquoted name in upper case); nothing runs it.
 */
package host;

import java.sql.SQLException;

public class DbmsScheduler
{
  /* CREATE_JOB(job_name, job_type, job_action, start_date, repeat_interval, enabled) */
  public static void create_job(Call c) throws SQLException
  {
    String name = Jdbc.dictionaryName(c.string(c.index("job_name", 0)));
    if (Host.count("SELECT COUNT(*) FROM SYS.ALL_SCHEDULER_JOBS WHERE JOB_NAME = ?", name) > 0)
      throw Host.error(27477, "\"" + Host.user() + "\".\"" + name + "\" already exists");
    Host.update("INSERT INTO SYS.ALL_SCHEDULER_JOBS (JOB_NAME, JOB_ACTION) VALUES (?, ?)",
        name, c.string(c.index("job_action", 2)));
  }

  /* DROP_JOB(job_name) */
  public static void drop_job(Call c) throws SQLException
  {
    String name = Jdbc.dictionaryName(c.string(c.index("job_name", 0)));
    if (Host.update("DELETE FROM SYS.ALL_SCHEDULER_JOBS WHERE JOB_NAME = ?", name) == 0)
      throw Host.error(27475, "\"" + name + "\" must be a job");
  }
}
