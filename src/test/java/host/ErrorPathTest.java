package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.CDC.PublishApi;
import oracle.aurora.vm.OracleRuntime;
import org.junit.jupiter.api.Test;

/** The error path every job rests on: a refusal ends the entry's call with its status. */
class ErrorPathTest
{
  private static int status(Runnable call)
  {
    try {
      call.run();
    } catch (OracleRuntime.CallExit e) {
      return e.getStatus();
    }
    return 0;
  }

  @Test
  void missingNameEndsTheCallWithItsCode() throws Exception
  {
    Host.start();
    assertEquals(31449, status(sneaky(() -> PublishApi.createChangeSet(null, "SYNC_SOURCE",
        (oracle.sql.DATE) null, (oracle.sql.DATE) null, null, "N", null))));
  }

  @Test
  void consoleShowsTheStatusAndTheSeedRows() throws Exception
  {
    String out = Script.run("call PublishApi.createChangeSource(NULL, 'd', 'log', '/tmp')",
        "SELECT SOURCE_NAME, SOURCE_TYPE FROM SYS.CDC_CHANGE_SOURCES$");
    assertTrue(out.contains("exit 31448"), out);
    assertTrue(out.contains("SYNC_SOURCE | 8"), out);
  }

  @Test
  void rejectedOptionsReachTheCallerWithTheirCodes() throws Exception
  {
    String out = Script.run(
        "call PublishApi.createChangeTable('CDCPUB', 'CT1', 'SYNC_SET', 'CDCPUB', 'T', 'A NUMBER', 'BOTH', 'maybe', 'N', 'N', 'N', 'N', 'N', 'N', NULL, 0)",
        "call PublishApi.createChangeTable('CDCPUB', 'CT1', 'SYNC_SET', 'CDCPUB', 'T', 'A NUMBER', 'SOME', 'N', 'N', 'N', 'N', 'N', 'N', 'N', NULL, 0)",
        "call PublishApi.dropChangeTable(NULL, 'CT1', 'N')");
    assertTrue(out.contains("exit 31452"), out);
    assertTrue(out.contains("exit 31451"), out);
    assertTrue(out.contains("exit 31409"), out);
  }

  interface SqlCall { void run() throws Exception; }

  private static Runnable sneaky(SqlCall c)
  {
    return () -> {
      try {
        c.run();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
  }
}
