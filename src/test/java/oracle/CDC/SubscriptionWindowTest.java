/*
 * Exercises window movement through Script.run scripts: extendWindow, extendWindowList,
 * purgeWindow and setWindowStart, on the synchronous EMP_CT and on a hand-built asynchronous
 * DEPT_CT. Both are built once for the class. Each test adds its own activated subscription and
 * reads the window back from SYS.CDC_SUBSCRIBERS$. EMP_CT keeps the rows earlier tests inserted,
 * which is why expected SCNs are read from the table rather than written as numbers. Refusals are
 * checked by the ordered exit codes.
 */
package oracle.CDC;

import static host.Script.exits;
import static host.Script.handle;
import static host.Script.has;
import static host.Script.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Script;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Subscription windows: extend, extend by list, purge and the window start, on SYNC_SET and on an asynchronous set. */
class SubscriptionWindowTest
{
  /* an activated subscription of the owner to the columns of a source table, with its view */
  private static void subscription(String set, String name, String owner, String table, String columns) throws Exception
  {
    // has expects done just before the activate call, showing the subscribe went through, and done
    // for the activation too. The view is named V_ plus the subscription name.
    has(Script.run("call SubscribeApi.createSubscription('" + set + "', 'd', '" + name + "', '" + owner + "')",
        "call SubscribeApi.subscribe('" + name + "', 'SCOTT', '" + table + "', '" + columns + "', 'V_" + name + "', '" + owner + "')",
        "call SubscribeApi.activateSubscription('" + name + "', '" + owner + "')"), "done\n> call SubscribeApi.activate", "done\n");
  }

  /* change rows as the synchronous capture writes them, stamped with the current SCN */
  private static String changeRow(String op, int empno, String ename)
  {
    // CSCN$ comes from the current SCN, so the newest committed row carries the highest SCN an
    // extend can reach.
    return "INSERT INTO CDCPUB.EMP_CT (OPERATION$, CSCN$, COMMIT_TIMESTAMP$, EMPNO, ENAME) VALUES ('" + op
        + "', SYS.DBMS_CDC_UTILITY.GET_CURRENT_SCN(), SYSDATE, " + empno + ", '" + ename + "')";
  }

  @BeforeAll
  static void changeTables() throws Exception
  {
    Script.scott();
    // DEPT_CT, its CDC_CHANGE_TABLES$ row on AS_SET and its two CDC_CHANGE_COLUMNS$ rows go
    // straight into the catalog. With rows at 2001 and 2009 and freshness 2005, a window on AS_SET
    // can hold ACCOUNTING but not RESEARCH. has checks only that the script reached the DEPT_CT
    // create.
    has(Script.run("CREATE SCHEMA ADAMS",
        "call PublishApi.createChangeTable('CDCPUB', 'EMP_CT', 'SYNC_SET', 'SCOTT', 'EMP', 'EMPNO NUMBER(4), ENAME VARCHAR2(10)',"
            + " 'BOTH', 'N', 'N', 'N', 'N', 'N', 'N', 'N', NULL, 0)",
        // an asynchronous change table as creating it would leave it (the edition check refuses the create itself)
        "call PublishApi.createChangeSource('AS_SRC', 'd', 'log', '/tmp')",
        "call PublishApi.createChangeSet('AS_SET', 'AS_SRC', 1, 0, 'TS', 'N', 'RBS')",
        "CREATE TABLE CDCPUB.DEPT_CT (OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE, XIDUSN$ NUMBER, XIDSLT$ NUMBER,"
            + " XIDSEQ$ NUMBER, DEPTNO NUMBER(2), DNAME VARCHAR2(14))",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CHANGE_TABLE_SCHEMA,"
            + " CHANGE_TABLE_NAME, CREATED, CREATED_SCN, CAPTURED_VALUES, LOWEST_SCN, HIGHEST_SCN, CHANGE_TABLE_TYPE)"
            + " SELECT OBJ#, 'AS_SET', 'SCOTT', 'DEPT', 'CDCPUB', 'DEPT_CT', SYSDATE, 0, 'N', 0, 0, 2 FROM SYS.OBJ$ WHERE NAME = 'DEPT_CT'",
        "INSERT INTO SYS.CDC_CHANGE_COLUMNS$ SELECT OBJ#, COLUMN_NAME, SYSDATE, 0 FROM SYS.CDC_CHANGE_TABLES$,"
            + " (VALUES 'DEPTNO', 'DNAME') C(COLUMN_NAME) WHERE CHANGE_TABLE_NAME = 'DEPT_CT'",
        // the rows and freshness an advance to SCN 2005 leaves
        "INSERT INTO CDCPUB.DEPT_CT VALUES ('I ', 2001, SYSDATE, 1, 1, 1, 10, 'ACCOUNTING'), ('I ', 2009, SYSDATE, 1, 2, 2, 20, 'RESEARCH')",
        "UPDATE SYS.CDC_CHANGE_SETS$ SET FRESHNESS_SCN = 2005 WHERE SET_NAME = 'AS_SET'",
        "COMMIT"), "> CREATE TABLE CDCPUB.DEPT_CT");
  }

  @Test
  void extendWindowShowsTheCommittedRowsInTheView() throws Exception
  {
    subscription("SYNC_SET", "EXT", "SCOTT", "EMP", "EMPNO, ENAME");
    String out = Script.run(changeRow("I ", 7369, "SMITH"), "COMMIT",
        "call SubscribeApi.extendWindow('EXT', NULL, 'SCOTT')",
        "SELECT EMPNO, ENAME FROM SCOTT.V_EXT WHERE EMPNO = 7369");
    has(out, "7369 | SMITH");
    // CAST gives MAX(CSCN$) the same text form as LATEST_SCN, so the window must end at the newest
    // EMP_CT row. EARLIEST_SCN above its starting 1, together with a LAST_EXTENDED, shows the
    // first extend also started the window.
    assertEquals(scalar("SELECT CAST(MAX(CSCN$) AS NUMBER(38)) FROM CDCPUB.EMP_CT"), scalar("SELECT LATEST_SCN FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'EXT'"));
    assertEquals("1", scalar("SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'EXT'"
        + " AND EARLIEST_SCN > 1 AND LAST_EXTENDED IS NOT NULL"));
  }

  @Test
  void extendWindowOnAnAsynchronousSetStopsAtItsFreshness() throws Exception
  {
    subscription("AS_SET", "ASYNC", "SCOTT", "DEPT", "DEPTNO, DNAME");
    // Freshness caps the window: LATEST_SCN becomes 2005 rather than 2009, so only ACCOUNTING at
    // 2001 is in view.
    has(Script.run("call SubscribeApi.extendWindow('ASYNC', NULL, 'SCOTT')",
        "SELECT LATEST_SCN FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'ASYNC'",
        "SELECT DEPTNO, DNAME FROM SCOTT.V_ASYNC"), "LATEST_SCN\n2005\n", "DEPTNO | DNAME\n10 | ACCOUNTING\n(1 rows)");
  }

  @Test
  void extendWindowOnALogBasedSetWithoutItsApplyCoordinatorIsRefused() throws Exception
  {
    subscription("AS_SET", "NOAPPLY", "SCOTT", "DEPT", "DEPTNO");
    // The updates give AS_SRC source type 4 and AS_SET an apply name, and the extend must then
    // exit 31462. The script carries on to ROLLBACK, which undoes both updates for later tests on
    // AS_SET.
    has(Script.run("UPDATE SYS.CDC_CHANGE_SOURCES$ SET SOURCE_TYPE = 4 WHERE SOURCE_NAME = 'AS_SRC'",
        "UPDATE SYS.CDC_CHANGE_SETS$ SET APPLY_NAME = 'AS_APPLY' WHERE SET_NAME = 'AS_SET'",
        "call SubscribeApi.extendWindow('NOAPPLY', NULL, 'SCOTT')", "ROLLBACK"), "exit 31462");
  }

  @Test
  void extendWindowListMovesEachHandleAndReturnsTheOutputs() throws Exception
  {
    subscription("SYNC_SET", "LIST1", "SCOTT", "EMP", "EMPNO");
    subscription("SYNC_SET", "LIST2", "SCOTT", "EMP", "ENAME");
    String out = Script.run(changeRow("I ", 7499, "ALLEN"), "COMMIT",
        "call SubscribeApi.extendWindowList('" + handle("LIST1") + "," + handle("LIST2") + "', 'CDCPUB', 'EMP_CT', NULL, 'N', 'Y', ?, ?, ?)");
    String high = scalar("SELECT CAST(MAX(CSCN$) AS NUMBER(38)) FROM CDCPUB.EMP_CT");
    has(out, "out 7 = " + high + "," + high + "\n", "out 8 = " + high + "\n", "done");
    assertTrue(out.matches("(?s).*out 9 = \\d+\n.*"), out);
    assertEquals("2", scalar("SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME IN ('LIST1', 'LIST2')"
        + " AND LATEST_SCN = " + high + " AND EARLIEST_SCN > 1"));
  }

  @Test
  void purgeWindowEmptiesTheViewUntilTheNextExtend() throws Exception
  {
    subscription("SYNC_SET", "PRG", "SCOTT", "EMP", "EMPNO, ENAME");
    String out = Script.run(changeRow("I ", 7521, "WARD"), "COMMIT",
        "call SubscribeApi.extendWindow('PRG', NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow('PRG', NULL, 'SCOTT')",
        "SELECT EMPNO FROM SCOTT.V_PRG",
        "SELECT COUNT(*) PURGED FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'PRG' AND EARLIEST_SCN = LATEST_SCN + 1"
            + " AND LAST_PURGED IS NOT NULL");
    // purgeWindow sets EARLIEST_SCN to LATEST_SCN + 1, an empty range, so WARD, just brought in,
    // is gone from V_PRG until the next extend.
    has(out, "EMPNO\n(0 rows)", "PURGED\n1\n");
  }

  @Test
  void setWindowStartSetsTheStartInTheCallersTransaction() throws Exception
  {
    subscription("SYNC_SET", "START", "SCOTT", "EMP", "EMPNO");
    String query = "SELECT EARLIEST_SCN > 1 AND LAST_EXTENDED IS NOT NULL STARTED FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'START'";
    // Before ROLLBACK the query sees the start set: EARLIEST_SCN above 1 and LAST_EXTENDED filled.
    // After it the query sees false, so setWindowStart leaves committing to the caller.
    has(Script.run("call SubscriptionWindow.setWindowStart(" + handle("START") + ")", query, "ROLLBACK", query),
        "STARTED\ntrue\n(1 rows)\n> ROLLBACK\nok 0\n> " + query + "\nSTARTED\nfalse\n");
  }

  @Test
  void aMissingAnotherOwnersOrAnInactiveSubscriptionIsRefused() throws Exception
  {
    subscription("SYNC_SET", "THEIRS", "ADAMS", "EMP", "EMPNO");
    // There are nine calls and seven codes, and the IDLE create goes through. A NULL name fails
    // three times, and THEIRS is unknown to SCOTT twice because ADAMS owns it. IDLE fails twice
    // because it was never activated, and the last call, with ADAMS as owner, prints done.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'IDLE', 'SCOTT')",
        "call SubscribeApi.extendWindow(NULL, NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow(NULL, NULL, 'SCOTT')",
        "call SubscribeApi.extendWindowList(NULL, NULL, NULL, NULL, 'N', 'Y', ?, ?, ?)",
        "call SubscribeApi.extendWindow('THEIRS', NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow('THEIRS', NULL, 'SCOTT')",
        "call SubscribeApi.extendWindow('IDLE', NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow('IDLE', NULL, 'SCOTT')",
        "call SubscribeApi.extendWindow('THEIRS', NULL, 'ADAMS')");
    assertEquals(Arrays.asList(31409, 31409, 31409, 31425, 31425, 31429, 31429), exits(out));
    has(out, "'ADAMS')\ndone");
  }

  @Test
  void extendWindowListTakesOnlySynchronousHandlesAndYesOrNo() throws Exception
  {
    subscription("SYNC_SET", "MIXED", "SCOTT", "EMP", "EMPNO");
    subscription("AS_SET", "MIXEDA", "SCOTT", "DEPT", "DEPTNO");
    String list = handle("MIXED") + "," + handle("MIXEDA");
    // A list holding an asynchronous handle gives 31431, and 'maybe' where Y or N belongs gives
    // 31452. MIXED stays at EARLIEST_SCN 1 with no LAST_EXTENDED, so the refused list moved not
    // even its synchronous handle.
    has(Script.run("call SubscribeApi.extendWindowList('" + list + "', NULL, NULL, NULL, 'N', 'Y', ?, ?, ?)",
        "call SubscribeApi.extendWindowList('" + handle("MIXED") + "', NULL, NULL, NULL, 'N', 'maybe', ?, ?, ?)",
        "SELECT EARLIEST_SCN, LAST_EXTENDED FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'MIXED'"),
        "exit 31431", "exit 31452", "EARLIEST_SCN | LAST_EXTENDED\n1 | null\n");
  }

  @Test
  void aSynchronousWindowIsNotPurgedToADate() throws Exception
  {
    subscription("SYNC_SET", "DATED", "SCOTT", "EMP", "EMPNO");
    // A date is passed where the other purgeWindow calls pass NULL; on SYNC_SET the call must exit
    // 31508.
    has(Script.run("call SubscribeApi.purgeWindow('DATED', DATE '2026-01-01 00:00:00', 'SCOTT')"), "exit 31508");
  }
}
