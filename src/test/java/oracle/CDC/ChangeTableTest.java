/*
 * Checks creating and dropping change tables on SYNC_SET through the console, the refusal of a
 * plain DROP TABLE on a change table, and the default purge job. create() builds createChangeTable
 * calls over SCOTT.EMP. The fixed queries below summarize the dictionary, and LEFT sums up what
 * remains after drops. Because tests share the dictionary and scheduler tables, each test drops
 * what it makes so that LEFT can expect zeros.
 */
package oracle.CDC;

import static host.Script.exits;
import static host.Script.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Script;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Change tables created and dropped through PublishApi as the console calls it, the DDL trigger's
 * refusal of a plain DROP TABLE, and the default purge job. Each test drops what it creates.
 */
class ChangeTableTest
{
  /**
   * Type 1 marks the tables made on SYNC_SET. CAPTURED_VALUES holds B for BOTH and O for OLD.
   */
  private static final String TABLES = "SELECT CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CHANGE_TABLE_SCHEMA,"
      + " CHANGE_TABLE_NAME, CAPTURED_VALUES, CHANGE_TABLE_TYPE FROM SYS.CDC_CHANGE_TABLES$ ORDER BY CHANGE_TABLE_NAME";
  /**
   * Each change table's column names, sorted and joined by commas, so both the control columns and
   * the source columns can be checked in one string.
   */
  private static final String COLUMNS = "SELECT T.CHANGE_TABLE_NAME, LISTAGG(C.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY C.COLUMN_NAME)"
      + " FROM SYS.CDC_CHANGE_COLUMNS$ C JOIN SYS.CDC_CHANGE_TABLES$ T ON T.OBJ# = C.CHANGE_TABLE_OBJ#"
      + " GROUP BY T.CHANGE_TABLE_NAME ORDER BY 1";
  /**
   * Lists the physical column order. The caller appends the quoted table name.
   */
  private static final String LAYOUT = "SELECT LISTAGG(NAME, ',') WITHIN GROUP (ORDER BY COL#) FROM SYS.COL$ C"
      + " JOIN SYS.CDC_CHANGE_TABLES$ T ON T.OBJ# = C.OBJ# WHERE T.CHANGE_TABLE_NAME = ";
  /**
   * Four counts joined by "/": change tables, change columns, export actions, scheduler jobs. With
   * one CT_D2 left this gives 1/6/1/1, its six columns being five control columns and EMPNO.
   */
  private static final String LEFT = "SELECT (SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$) || '/'"
      + " || (SELECT COUNT(*) FROM SYS.CDC_CHANGE_COLUMNS$) || '/' || (SELECT COUNT(*) FROM SYS.EXPACT$) || '/'"
      + " || (SELECT COUNT(*) FROM SYS.ALL_SCHEDULER_JOBS) LEFT_ FROM DUAL";

  @BeforeAll
  static void sourceTable() throws Exception
  {
    Script.scott();
  }

  /* the createChangeTable line with gcr for a change table on SCOTT.EMP, with the given parts */
  private static String create(String owner, String table, String set, String source, String list, String capture,
      String rsid)
  {
    // source is pasted unquoted, so callers pass it as "'SCHEMA', 'TABLE'", which lets a test give
    // a missing schema or table.
    return "call PublishApi.createChangeTable('" + owner + "', '" + table + "', '" + set + "', " + source + ", '" + list
        + "', '" + capture + "', '" + rsid + "', 'N', 'N', 'N', 'N', 'N', 'Y', 'TABLESPACE TS_CDC', 0)";
  }

  private static String create(String table)
  {
    return create("CDCPUB", table, "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y");
  }

  private static String drop(String table, String force)
  {
    return "call PublishApi.dropChangeTable('CDCPUB', '" + table + "', '" + force + "')";
  }

  @Test
  void createChangeTableOnSyncSetWritesTheMetadata() throws Exception
  {
    // CT_DDL's Y flags add ROW_ID$, SOURCE_COLMAP$, TIMESTAMP$ and USERNAME$ in place of RSID$ and
    // TARGET_COLMAP$. Both tables are dropped in the same run.
    String out = Script.run(create("CT_GCR"),
        "call PublishApi.createChangeTable('CDCPUB', 'CT_DDL', 'SYNC_SET', 'SCOTT', 'EMP', 'SAL NUMBER(7,2)', 'OLD',"
            + " 'N', 'Y', 'Y', 'Y', 'N', 'Y', 'N', 'N', NULL)",
        TABLES, COLUMNS, LAYOUT + "'CT_GCR'", "SELECT OWNER, NAME, FUNC_PROC, USER_ARG FROM SYS.EXPACT$",
        "SELECT * FROM SYS.ALL_SCHEDULER_JOBS", drop("CT_GCR", "N"), drop("CT_DDL", "N"));
    // A change table also gets an export action row, keyed by owner and name, and the default
    // purge job.
    has(out, "SYNC_SET | SCOTT | EMP | CDCPUB | CT_DDL | O | 1", "SYNC_SET | SCOTT | EMP | CDCPUB | CT_GCR | B | 1",
        "CT_DDL | COMMIT_TIMESTAMP$,CSCN$,OPERATION$,ROW_ID$,SAL,SOURCE_COLMAP$,TIMESTAMP$,USERNAME$",
        "CT_GCR | COMMIT_TIMESTAMP$,CSCN$,EMPNO,OPERATION$,RSID$,TARGET_COLMAP$",
        "OPERATION$,CSCN$,COMMIT_TIMESTAMP$,RSID$,TARGET_COLMAP$,EMPNO",
        "CDCPUB | CT_GCR | EXPORT_CHANGE_TABLE | CDCPUB, CT_GCR", "CDC$_DEFAULT_PURGE_JOB | SYS.DBMS_CDC_PUBLISH.PURGE();");
  }

  @Test
  void dropChangeTableRemovesItsMetadataAndTheLastOneThePurgeJob() throws Exception
  {
    // LEFT runs after each drop: the export action goes with each table, and the purge job only
    // with the last one.
    String out = Script.run(create("CT_D1"), create("CT_D2"), drop("CT_D1", "N"), LEFT, drop("CT_D2", "N"), LEFT,
        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'CT_D_'");
    has(out, "\n1/6/1/1\n", "\n0/0/0/0\n", "COUNT(*)\n0\n");
  }

  @Test
  void plainDropTableOfAChangeTableIsRefused() throws Exception
  {
    // The DROP TABLE prints an error rather than an exit. The table and its metadata row both
    // remain.
    String out = Script.run(create("CT_P"), "DROP TABLE CDCPUB.CT_P", "SELECT COUNT(*) FROM CDCPUB.CT_P", TABLES);
    has(out, "error 31496", "COUNT(*)\n0\n", "| CT_P |");
    // also while another change table's handle is held in memory
    ChangeTable.tables.put("CDCPUB.CT_HELD", "handle");
    // ChangeTable.tables is static, so the entry is removed before the assertions, keeping the map
    // clean even if a check fails.
    out = Script.run("DROP TABLE CDCPUB.CT_P", "SELECT COUNT(*) FROM CDCPUB.CT_P");
    ChangeTable.tables.remove("CDCPUB.CT_HELD");
    has(out + Script.run(drop("CT_P", "N")), "error 31496", "COUNT(*)\n0\n", "done");
  }

  @Test
  void checkPurgeCreatesTheDefaultJobWhenThereIsNone() throws Exception
  {
    // The first call finds no job, makes one and returns true. The second call finds it and
    // returns false. The last DELETE keeps LEFT's job count at zero for the other tests.
    String out = Script.run("DELETE FROM SYS.ALL_SCHEDULER_JOBS", "call ChangeTable.checkPurge()",
        "call ChangeTable.checkPurge()", "SELECT * FROM SYS.ALL_SCHEDULER_JOBS", "DELETE FROM SYS.ALL_SCHEDULER_JOBS");
    has(out, "= true\n", "= false\n", "CDC$_DEFAULT_PURGE_JOB | SYS.DBMS_CDC_PUBLISH.PURGE();\n(1 rows)");
  }

  @Test
  void createRejectsBadOwnersNamesColumnListsOptionsAndAMissingSource() throws Exception
  {
    // exits lists the statuses in call order, so each status belongs to its line: a SYS owner, an
    // unknown owner, a 32-character name, a ROWID column, a bad rsid flag, capture SOME, a missing
    // table, and a missing schema.
    assertEquals(Arrays.asList(31447, 31422, 31450, 31513, 31452, 31451, 31419, 31418), exits(Script.run(
        create("SYS", "CTX", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y"),
        create("NOBODY", "CTX", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y"),
        create("CDCPUB", "CT_NAME_LONGER_THAN_THIRTY_CHARS", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y"),
        create("CDCPUB", "CTX", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4), R ROWID", "BOTH", "Y"),
        create("CDCPUB", "CTX", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "maybe"),
        create("CDCPUB", "CTX", "SYNC_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "SOME", "Y"),
        create("CDCPUB", "CTX", "SYNC_SET", "'SCOTT', 'NOTAB'", "EMPNO NUMBER(4)", "BOTH", "Y"),
        create("CDCPUB", "CTX", "SYNC_SET", "'NOSCHEMA', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y"))));
  }

  @Test
  void synchronousTablesTakeNoDdlMarkersAndNoSecondTableOfOneName() throws Exception
  {
    // Only two exits, so the first CT_TWICE and the drop both succeed.
    assertEquals(Arrays.asList(31489, 31438), exits(Script.run(
        "call PublishApi.createChangeTable('CDCPUB', 'CTX', 'SYNC_SET', 'SCOTT', 'EMP', 'EMPNO NUMBER(4)', 'BOTH',"
            + " 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', 'Y', NULL)",
        create("CT_TWICE"), create("CT_TWICE"), drop("CT_TWICE", "N"))));
  }

  @Test
  void createOnAnAsynchronousSetEndsAtTheEditionCheck() throws Exception
  {
    // Source and set are made without refusal, and the single exit is the change table's.
    assertEquals(Arrays.asList(30475), exits(Script.run("call PublishApi.createChangeSource('CT_SRC', 'd', 'log', '/tmp')",
        "call PublishApi.createChangeSet('CT_SET', 'CT_SRC', DATE '2026-01-01 00:00:00', DATE '2027-01-01 00:00:00', 'TS', 'N', 'RBS')",
        create("CDCPUB", "CT_ASYNC", "CT_SET", "'SCOTT', 'EMP'", "EMPNO NUMBER(4)", "BOTH", "Y"))));
  }

  @Test
  void dropWithSubscribersNeedsForceAndAMissingOrUnknownTableEndsInAnError() throws Exception
  {
    // The subscriber row makes the first non-forced drop fail. The forced drop removes the table
    // and its subscription, the next drop finds no table, and a NULL owner is refused.
    String out = Script.run(create("CT_SUB"),
        "INSERT INTO SYS.CDC_SUBSCRIBED_TABLES$ (HANDLE, CHANGE_TABLE_OBJ#, VIEW_STATUS)"
            + " SELECT 99, OBJ#, 'D' FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = 'CT_SUB'",
        drop("CT_SUB", "N"), drop("CT_SUB", "Y"), drop("CT_SUB", "N"), "call PublishApi.dropChangeTable(NULL, 'CT_SUB', 'N')");
    assertEquals(Arrays.asList(31424, 31421, 31409), exits(out));
    // Nothing is left in the change-table dictionary or in the subscriptions.
    has(Script.run(LEFT, "SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_TABLES$"), "\n0/0/0/0\n", "COUNT(*)\n0\n");
  }

  @Test
  void dropOfAnAsynchronousChangeTable() throws Exception
  {
    // the table and rows a created asynchronous change table would have (creating one ends in 30475)
    String out = Script.run("call PublishApi.createChangeSource('CT_ASRC', 'd', 'log', '/tmp')",
        "call PublishApi.createChangeSet('CT_ASET', 'CT_ASRC', DATE '2026-01-01 00:00:00', DATE '2027-01-01 00:00:00', 'TS', 'N', 'RBS')",
        "CREATE TABLE CDCPUB.CT_A (OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE, XIDUSN$ NUMBER,"
            + " XIDSLT$ NUMBER, XIDSEQ$ NUMBER, EMPNO NUMBER(4))",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME,"
            + " CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME, CREATED, CREATED_SCN, CAPTURED_VALUES, LOWEST_SCN, HIGHEST_SCN,"
            + " HIGHEST_TIMESTAMP, CHANGE_TABLE_TYPE, MAJOR_VERSION, MINOR_VERSION) SELECT OBJ#, 'CT_ASET', 'SCOTT', 'EMP',"
            + " 'CDCPUB', 'CT_A', SYSDATE, 0, 'B', 0, 0, SYSDATE, 2, 10, 2 FROM SYS.OBJ$ WHERE NAME = 'CT_A'",
        "INSERT INTO SYS.CDC_CHANGE_COLUMNS$ SELECT C.OBJ#, C.NAME, SYSDATE, 0 FROM SYS.COL$ C"
            + " JOIN SYS.OBJ$ O ON O.OBJ# = C.OBJ# WHERE O.NAME = 'CT_A'",
        "COMMIT", drop("CT_A", "N"), LEFT, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'CT_A'");
    // The drop removes a hand-made asynchronous table and all its rows without any exit.
    has(out, "\n0/0/0/0\n", "COUNT(*)\n0\n");
    assertTrue(!out.contains("exit "), out);
  }
}
