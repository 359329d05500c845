/*
 * Checks that a refused call ends the entry's call with the refusal's status, whether Java calls
 * PublishApi directly or the console runs it. A direct call surfaces the status on the thrown
 * OracleRuntime.CallExit. A console run prints one "exit" line per refused call, and Script.exits
 * reads those lines back.
 */
package host;

import static host.Script.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import oracle.CDC.PublishApi;
import oracle.aurora.vm.OracleRuntime;
import oracle.sql.DATE;
import org.junit.jupiter.api.Test;

/** The error path every job rests on: a refusal ends the entry's call with its status. */
class ErrorPathTest
{
  @Test
  void aRefusalEndsTheCallWithItsStatusCalledDirectlyOrFromTheConsole() throws Exception
  {
    Host.start();
    // A null set name on the direct call is refused with 31449, carried by the CallExit that ends
    // the call.
    assertEquals(31449, assertThrows(OracleRuntime.CallExit.class, () -> PublishApi.createChangeSet(null, "SYNC_SOURCE",
        (DATE) null, (DATE) null, null, "N", null)).getStatus());
    // A NULL source name and an empty one are both refused from the console, and the query that
    // follows still runs, so a refusal ends only its own call.
    String out = Script.run("call PublishApi.createChangeSource(NULL, 'd', 'log', '/tmp')",
        "call PublishApi.createChangeSource('', 'd', 'log', '/tmp')",
        "SELECT SOURCE_NAME, SOURCE_TYPE FROM SYS.CDC_CHANGE_SOURCES$");
    // The synchronous source must still be listed, with type 8.
    has(out, "SYNC_SOURCE | 8");
    // Exactly two exits in order means both bad createChangeSource calls were refused and no other
    // line was.
    assertEquals(List.of(31448, 31448), Script.exits(out));
  }
}
