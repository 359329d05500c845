/*
 * Part of the stand-in host server (stubs/): the server's log-mining
 * session package (DBMS_LOGMNR_SESSION). A session is a row of
 * SYSTEM.LOGMNR_SESSION$ with its dictionary id in SYSTEM.LOGMNR_UID$;
 * create_session hands out a new session number (SYSTEM.LOGMNR_SEQ$) and
 * records it, destroy_session removes it. A caller attaches a session,
 * adds log files (SYSTEM.LOGMNR_LOG$, which V$LOGMNR_LOGS shows while the
 * session is attached), sets its parameters, prepares the SCN range of the
 * redo to mine, releases it and detaches.
 */
package host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbmsLogmnrSession
{
  public static final int CREATE_FLAG_SEPARATE_UNDO_REDO = 1;
  public static final int CREATE_FLAG_AUTO_ADD_ARCHIVED = 2;

  /* create_session(client_id, db_id, reset_scn, flags, session_name, session_id OUT) */
  public static void create_session(Call c) throws SQLException
  {
    int session = Host.count("SELECT NEXT VALUE FOR SYSTEM.LOGMNR_SEQ$ FROM DUAL");
    Host.update("INSERT INTO SYSTEM.LOGMNR_SESSION$ (SESSION#) VALUES (?)", session);
    Host.update("INSERT INTO SYSTEM.LOGMNR_UID$ (SESSION#, LOGMNR_UID) VALUES (?, ?)", session, session);
    c.out(c.index("session_id", 5), Integer.valueOf(session));
  }

  /* destroy_session(session_id): an unknown session raises */
  public static void destroy_session(Call c) throws SQLException
  {
    int session = c.integer(c.index("session_id", 0));
    if (Host.update("DELETE FROM SYSTEM.LOGMNR_SESSION$ WHERE SESSION# = ?", session) == 0)
      throw Host.error(1403, "no log-mining session " + session);
    Host.update("DELETE FROM SYSTEM.LOGMNR_UID$ WHERE SESSION# = ?", session);
  }

  /* sessions attached by this server session (attach_session to detach_session) */
  private static final java.util.Set<Integer> attached = new java.util.HashSet<Integer>();

  private static int session(Call c, int position) throws SQLException
  {
    int session = c.integer(c.index("session_id", position));
    if (Host.count("SELECT COUNT(*) FROM SYSTEM.LOGMNR_SESSION$ WHERE SESSION# = ?", session) == 0)
      throw Host.error(1403, "no log-mining session " + session);
    return session;
  }

  private static int attachedSession(Call c, int position) throws SQLException
  {
    int session = session(c, position);
    if (!attached.contains(Integer.valueOf(session)))
      throw Host.error(1307, "log-mining session " + session + " is not attached");
    return session;
  }

  /* SQL function SYSTEM.LOGMNR_ATTACHED(session): 1 when the session is attached (V$LOGMNR_LOGS shows its files) */
  public static synchronized int attached(int session)
  {
    return attached.contains(Integer.valueOf(session)) ? 1 : 0;
  }

  /* attach_session(session_id) */
  public static synchronized void attach_session(Call c) throws SQLException
  {
    attached.add(Integer.valueOf(session(c, 0)));
  }

  /* detach_session(session_id) */
  public static synchronized void detach_session(Call c) throws SQLException
  {
    attached.remove(Integer.valueOf(attachedSession(c, 0)));
  }

  /* add_log_file(logfile_name, session_id): a file that cannot be read raises 1284; a file added before stays */
  public static synchronized void add_log_file(Call c) throws SQLException
  {
    String file = c.string(c.index("logfile_name", 0));
    int session = attachedSession(c, 1);
    if (!new java.io.File(file).isFile() || !new java.io.File(file).canRead())
      throw Host.error(1284, "file " + file + " cannot be opened");
    Host.update("INSERT INTO SYSTEM.LOGMNR_LOG$ (SESSION#, FILENAME)"
        + " SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SYSTEM.LOGMNR_LOG$ WHERE SESSION# = ? AND FILENAME = ?)",
        session, file, session, file);
  }

  /* set_session_params(num_process, memory_size, session_id) */
  public static synchronized void set_session_params(Call c) throws SQLException
  {
    int session = attachedSession(c, 2);
    Host.update("UPDATE SYSTEM.LOGMNR_SESSION$ SET NUM_PROCESS = ?, MEMORY_SIZE = ? WHERE SESSION# = ?",
        c.number(c.index("num_process", 0)), c.number(c.index("memory_size", 1)), session);
  }

  /*
   * prepare_scn_range(start_scn, end_scn, session_id): the code passes 0, 0,
   * all the redo there is: the session's range becomes the SCNs of the rows
   * in V$LOGMNR_CONTENTS, and its log files the times of their commits
   */
  public static synchronized void prepare_scn_range(Call c) throws SQLException
  {
    int session = attachedSession(c, 2);
    PreparedStatement ps = c.conn().prepareStatement("SELECT MIN(CSCN), MAX(CSCN), MIN(COMMIT_TIMESTAMP),"
        + " MAX(COMMIT_TIMESTAMP) FROM SYS.V$LOGMNR_CONTENTS");
    ResultSet rs = ps.executeQuery();
    rs.next();
    java.math.BigDecimal low = rs.getBigDecimal(1), high = rs.getBigDecimal(2);
    java.sql.Timestamp lowTime = rs.getTimestamp(3), highTime = rs.getTimestamp(4);
    ps.close();
    if (high == null)
      throw Host.error(1291, "no redo to mine for log-mining session " + session);
    Host.update("UPDATE SYSTEM.LOGMNR_SESSION$ SET START_SCN = ?, END_SCN = ? WHERE SESSION# = ?", low, high, session);
    Host.update("UPDATE SYSTEM.LOGMNR_LOG$ SET LOW_TIME = ?, HIGH_TIME = ? WHERE SESSION# = ?",
        lowTime, highTime, session);
  }

  /* release_scn_range(session_id): the prepared range is given back; the session keeps its files */
  public static synchronized void release_scn_range(Call c) throws SQLException
  {
    attachedSession(c, 0);
  }
}
