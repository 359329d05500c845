/*
 * Part of the stand-in host server (stubs/): the server's user-lock package
 * (and the CDC utility's lock allocation, which calls it). Locks are kept in
 * a table keyed by name; the session holds a lock until it releases it, or,
 * when it asked for release_on_commit, until the next commit or rollback.
 * There is one session, so a request is granted (0) or answers that the
 * session holds the lock already (4).
 */
package host;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbmsLock
{
  private static final Map<String, String> handles = new HashMap<String, String>();
  /* handle -> released at commit and rollback */
  private static final Map<String, Boolean> held = new HashMap<String, Boolean>();

  static synchronized String allocate(String name)
  {
    String handle = handles.get(name);
    if (handle == null)
    {
      handle = "LOCK" + (1073741824 + handles.size());
      handles.put(name, handle);
    }
    return handle;
  }

  static synchronized void transactionEnd()
  {
    held.values().removeIf(Boolean::booleanValue);
  }

  /* request(lockhandle, lockmode, timeout, release_on_commit) */
  public static synchronized void request(Call c) throws SQLException
  {
    String handle = c.string(c.index("lockhandle", 0));
    if (!handles.containsValue(handle))
    {
      c.result(Integer.valueOf(5));        // illegal lock handle
      return;
    }
    if (held.containsKey(handle))
    {
      c.result(Integer.valueOf(4));        // already own the lock
      return;
    }
    // The lock mode and timeout are ignored here and no request ever waits; the server honours
    // both and can answer 1 on timeout.
    int roc = c.index("release_on_commit", 3);
    held.put(handle, Boolean.valueOf(roc < c.count() && c.bool(roc)));
    c.result(Integer.valueOf(0));
  }

  /* release(lockhandle) */
  public static synchronized void release(Call c) throws SQLException
  {
    String handle = c.string(c.index("lockhandle", 0));
    if (!handles.containsValue(handle))
      c.result(Integer.valueOf(5));
    else
      c.result(Integer.valueOf(held.remove(handle) == null ? 4 : 0));
  }

  /* sleep(seconds) */
  public static void sleep(Call c) throws SQLException
  {
    try {
      Thread.sleep((long) (c.number(0).doubleValue() * 1000));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
