/*
 * Drives the purge calls of PublishApi and SubscribeApi through Script.run, a script of host calls
 * and SQL whose printed output each test then searches with has. Purging of change tables is
 * checked twice: once against two subscription windows, and once against a change set's freshness
 * when no subscriber exists. Purging of materialized-view logs uses catalog rows that mvLog writes
 * by hand, with a distinct master table and handle for each test. Both of those tests end in
 * ROLLBACK.
 */
package oracle.CDC;

import static host.Script.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Script;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Purge of change data: purge, and the logical and physical purges of a materialized-view log, as the host calls them. */
class PurgeTest
{
  /**
   * Runs once, before any test here. The change table on SCOTT.EMP and the MLOG$ tables made in
   * SCOTT rely on what Script.scott leaves.
   */
  @BeforeAll
  static void sourceTables() throws Exception
  {
    Script.scott();
  }

  /*
   * a master table's materialized-view log with rows at SCN 101..104, registered as the server does, and one subscriber
   * from 103; left uncommitted, so that the test's ROLLBACK keeps it from the other tests' purges of SYNC_SET
   */
  private static void mvLog(String table, int handle) throws Exception
  {
    // The log is named after the master table, so each call gets its own log table and its own
    // catalog row. OBJ# is read back from SYS.OBJ$ by the log's name, which ties the
    // CDC_CHANGE_TABLES$ row to the table just created. LOWEST_SCN starts at 0, below every row,
    // so any rise the tests see comes from the purge calls.
    String log = "MLOG$_" + table;
    Script.run("CREATE TABLE SCOTT." + log + " (CSCN$ NUMBER, DEPTNO NUMBER(2))",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CHANGE_TABLE_SCHEMA,"
            + " CHANGE_TABLE_NAME, CREATED, CREATED_SCN, MVL_FLAG, LOWEST_SCN, HIGHEST_SCN) SELECT OBJ#, 'SYNC_SET', 'SCOTT', '"
            + table + "', 'SCOTT', '" + log + "', SYSDATE, 100, 128, 0, 0 FROM SYS.OBJ$ WHERE NAME = '" + log + "'",
        "INSERT INTO SCOTT." + log + " VALUES (101, 10), (102, 20), (103, 30), (104, 40)",
        "INSERT INTO SYS.CDC_SUBSCRIBERS$ (SUBSCRIPTION_NAME, HANDLE, SET_NAME, USERNAME, CREATED, STATUS, EARLIEST_SCN, LATEST_SCN)"
            + " VALUES ('MV" + handle + "', " + handle + ", 'SYNC_SET', 'CDCPUB', SYSDATE, 'A', 103, 104)",
        "INSERT INTO SYS.CDC_SUBSCRIBED_TABLES$ (HANDLE, CHANGE_TABLE_OBJ#, VIEW_NAME, VIEW_STATUS) SELECT " + handle
            + ", OBJ#, NULL, 'D' FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = '" + log + "'");
  }

  /**
   * Builds one insert into EMP_CT. GET_CURRENT_SCN stamps CSCN$ at insert time, so a row committed
   * after an extendWindow gets an SCN above every row that extend covered. ename is placed between
   * quotes as given, so it must hold no apostrophe.
   */
  private static String change(int rsid, int empno, String ename)
  {
    return "INSERT INTO CDCPUB.EMP_CT (OPERATION$, CSCN$, COMMIT_TIMESTAMP$, RSID$, EMPNO, ENAME) VALUES"
        + " ('I ', SYS.DBMS_CDC_UTILITY.GET_CURRENT_SCN(), SYSDATE, " + rsid + ", " + empno + ", '" + ename + "')";
  }

  @Test
  void purgeDeletesTheRowsBelowEveryWindow() throws Exception
  {
    // Both subscriptions are extended over SMITH and ALLEN. WARD is committed later and reaches
    // only SUB1, because SUB2 is never extended again. The order of extends, purges and the final
    // purge is what decides which rows survive.
    String out = Script.run("call PublishApi.createChangeTable('CDCPUB', 'EMP_CT', 'SYNC_SET', 'SCOTT', 'EMP', 'EMPNO NUMBER(4), ENAME VARCHAR2(10)',"
            + " 'BOTH', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', NULL, 0)",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SUB1', 'SCOTT')",
        "call SubscribeApi.subscribe('SUB1', 'SCOTT', 'EMP', 'EMPNO, ENAME', 'EMP_VIEW1', 'SCOTT')",
        "call SubscribeApi.activateSubscription('SUB1', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SUB2', 'SCOTT')",
        "call SubscribeApi.subscribe('SUB2', 'SCOTT', 'EMP', 'EMPNO', 'EMP_VIEW2', 'SCOTT')",
        "call SubscribeApi.activateSubscription('SUB2', 'SCOTT')",
        change(1, 7369, "SMITH"), change(2, 7499, "ALLEN"), "COMMIT",
        "call SubscribeApi.extendWindow('SUB1', NULL, 'SCOTT')",
        "call SubscribeApi.extendWindow('SUB2', NULL, 'SCOTT')",
        change(3, 7521, "WARD"), "COMMIT",
        "call SubscribeApi.extendWindow('SUB1', NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow('SUB1', NULL, 'SCOTT')",
        "call SubscribeApi.purgeWindow('SUB2', NULL, 'SCOTT')",
        "call PublishApi.purge()",
        "SELECT ENAME FROM CDCPUB.EMP_CT");
    // SUB1 has purged all three rows, SUB2 only SMITH and ALLEN: WARD is still in SUB2's window
    has(out, "ENAME\nWARD\n(1 rows)");
  }

  @Test
  void purgeWithoutSubscriberDropsTheRowsUpToTheFreshness() throws Exception
  {
    // an asynchronous change table as creating it would leave it, and an advance to SCN 1103
    String out = Script.run("call PublishApi.createChangeSource('AS_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSet('AS_SET', 'AS_SRC', DATE '2026-01-01 00:00:00', DATE '2027-01-01 00:00:00', 'TS', 'N', 'RBS')",
        "CREATE TABLE CDCPUB.EMP_ACT (OPERATION$ CHAR(2), CSCN$ NUMBER, EMPNO NUMBER(4))",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CHANGE_TABLE_SCHEMA,"
            + " CHANGE_TABLE_NAME, CREATED, CREATED_SCN, LOWEST_SCN, HIGHEST_SCN) SELECT OBJ#, 'AS_SET', 'SCOTT', 'EMP', 'CDCPUB',"
            + " 'EMP_ACT', SYSDATE, 1000, 0, 0 FROM SYS.OBJ$ WHERE NAME = 'EMP_ACT'",
        "INSERT INTO CDCPUB.EMP_ACT VALUES ('I ', 1101, 1), ('I ', 1102, 2), ('I ', 1103, 3)",
        "UPDATE SYS.CDC_CHANGE_SETS$ SET FRESHNESS_SCN = 1103 WHERE SET_NAME = 'AS_SET'",
        "COMMIT",
        "call PublishApi.purge()",
        "SELECT COUNT(*) ROWS_LEFT FROM CDCPUB.EMP_ACT",
        "SELECT S.LOWEST_SCN, T.LOWEST_SCN FROM SYS.CDC_CHANGE_SETS$ S JOIN SYS.CDC_CHANGE_TABLES$ T ON T.CHANGE_SET_NAME = S.SET_NAME"
            + " WHERE S.SET_NAME = 'AS_SET'");
    // With no subscriber, only the freshness bounds the purge. All three rows, at 1101 to 1103,
    // are at or below 1103 and go. The set's and the table's LOWEST_SCN both end at 1103 + 1 =
    // 1104.
    has(out, "ROWS_LEFT\n0\n", "1104 | 1104");
  }

  @Test
  void purgeMVLogLogicalRaisesTheLowWaterMarkAndCountsTheTables() throws Exception
  {
    mvLog("DEPT", 901);
    // The call takes mvLog's handle 901 and a third out parameter. The test expects that out value
    // to be 1, LOWEST_SCN raised from 0 to the subscriber's EARLIEST_SCN of 103, and all four log
    // rows still there, so only the mark moves.
    String out = Script.run("call PublishApi.purgeMVLogLogical(901, 'N', ?)",
        "SELECT LOWEST_SCN FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = 'MLOG$_DEPT'",
        "SELECT COUNT(*) ROWS_LEFT FROM SCOTT.MLOG$_DEPT", "ROLLBACK");
    has(out, "out 3 = 1", "LOWEST_SCN\n103\n", "ROWS_LEFT\n4\n");
  }

  @Test
  void purgeMVLogPhysicalDeletesTheRowsBelowTheLowWaterMark() throws Exception
  {
    // the active subscriber's 103 bounds the purge, not the log's lower mark; with none active, the log's mark does
    mvLog("LOC", 902);
    // With the mark at 102 and the subscriber active from 103, the first call deletes 101 and 102
    // and reports 2. After STATUS 'N' and a mark of 104, the second call deletes 103 and leaves
    // 104. Schema and table are passed in lower case and still found.
    String out = Script.run("UPDATE SYS.CDC_CHANGE_TABLES$ SET LOWEST_SCN = 102 WHERE CHANGE_TABLE_NAME = 'MLOG$_LOC'",
        "call PublishApi.purgeMVLogPhysical('scott', 'loc', ?)", "SELECT CSCN$ FROM SCOTT.MLOG$_LOC",
        "UPDATE SYS.CDC_SUBSCRIBERS$ SET STATUS = 'N' WHERE HANDLE = 902",
        "UPDATE SYS.CDC_CHANGE_TABLES$ SET LOWEST_SCN = 104 WHERE CHANGE_TABLE_NAME = 'MLOG$_LOC'",
        "call PublishApi.purgeMVLogPhysical('scott', 'loc', ?)", "SELECT CSCN$ LEFT_SCN FROM SCOTT.MLOG$_LOC", "ROLLBACK");
    has(out, "out 3 = 2", "CSCN$\n103\n104\n(2 rows)", "LEFT_SCN\n104\n(1 rows)");
  }

  @Test
  void purgeMVLogPhysicalRefusesAnUnknownSchemaOrABadOrTooLongTableName() throws Exception
  {
    // The calls name an unknown schema, a table name with a space, a 31-character name, and the
    // same 31 characters in double quotes. The quoted form is expected to be refused just like the
    // unquoted one.
    String out = Script.run("call PublishApi.purgeMVLogPhysical('NOSUCH', 'DEPT', ?)",
        "call PublishApi.purgeMVLogPhysical('CDCPUB', 'A B', ?)",
        "call PublishApi.purgeMVLogPhysical('CDCPUB', 'ABCDEFGHIJABCDEFGHIJABCDEFGHIJK', ?)",
        "call PublishApi.purgeMVLogPhysical('CDCPUB', '\"ABCDEFGHIJABCDEFGHIJABCDEFGHIJK\"', ?)");
    has(out, "\nerror 31422");
    // split gives one piece more than there are matches, so length - 1 counts the error 31450
    // lines, and there must be exactly three. has needs 31422 only to appear.
    assertEquals(3, out.split("\nerror 31450").length - 1, out);
  }
}
