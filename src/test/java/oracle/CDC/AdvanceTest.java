/*
 * Checks that advancing an asynchronous change set fills its change tables from rows placed in
 * SYS.V$LOGMNR_CONTENTS and SYS.LOGMNR_REDO_VALUES$, and that lock_change_set takes the set's
 * lock. Setup runs once: the source tables SCOTT.EMP, DEPT and BONUS, and the change source SRC on
 * a temporary log directory. Each test then makes its own set with set(), writes the change-table
 * rows by hand with changeTable(), feeds redo with redo(), and runs advance from the console.
 * Tests share the redo tables, so each first deletes what earlier runs left there.
 */
package oracle.CDC;

import static host.Script.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.Script;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Advance of an asynchronous change set from mined redo, and lock_change_set, as the host calls them. */
class AdvanceTest
{
  /**
   * The temporary log file location of SRC, kept so the directory check can also point a source at
   * one of its files.
   */
  private static Path logs;

  /* source tables, and an asynchronous source on a log file location holding two log files and another file */
  @BeforeAll
  static void sources() throws Exception
  {
    // The directory holds two .log files and one file with another suffix, and SRC is created on
    // this path.
    logs = Files.createTempDirectory("advance");
    Files.writeString(logs.resolve("arch1.log"), "1");
    Files.writeString(logs.resolve("arch2.log"), "2");
    Files.writeString(logs.resolve("notes.txt"), "-");
    Script.scott();
    // BONUS is created after scott() because the second advance test and the failing-freshness
    // test both need it.
    Script.run("CREATE TABLE SCOTT.BONUS (ENAME VARCHAR2(10), COMM NUMBER(7,2))",
        "call PublishApi.createChangeSource('SRC', 'd', 'log', '" + logs + "')");
  }

  /* a set on SRC */
  private static String set(String set) throws Exception
  {
    // Begin SCN 1 and end SCN 0. ChangeSourceSetTest shows an end SCN of 0 stored as
    // 281474976710655.
    return Script.run("call PublishApi.createChangeSet('" + set + "', 'SRC', 1, 0, 'TS', 'N', 'RBS')");
  }

  /* the table and dictionary rows that creating an asynchronous change table would leave (the edition check stops it) */
  private static String changeTable(String set, String ct, String source, String controls, String... columns) throws Exception
  {
    // defs takes each column definition whole, after a comma, for the CREATE TABLE. names takes
    // only each definition's first word, quoted, for the VALUES list. For "EMPNO NUMBER(4)" and
    // "ENAME VARCHAR2(10)" that gives ", EMPNO NUMBER(4), ENAME VARCHAR2(10)" and "'EMPNO',
    // 'ENAME'".
    StringBuffer defs = new StringBuffer(), names = new StringBuffer();
    for (String c : columns)
    {
      defs.append(", ").append(c);
      names.append(names.length() > 0 ? ", '" : "'").append(c.split(" ")[0]).append("'");
    }
    // controls must start with a comma or be empty, since it is pasted after XIDSEQ$. Only the
    // source columns get CDC_CHANGE_COLUMNS$ rows, one per name in the VALUES list, and each row
    // takes the table's OBJ# from SYS.OBJ_MAP$.
    return Script.run("CREATE TABLE CDCPUB." + ct + " (OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE, XIDUSN$ NUMBER,"
            + " XIDSLT$ NUMBER, XIDSEQ$ NUMBER" + controls + defs + ")",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CHANGE_TABLE_SCHEMA,"
            + " CHANGE_TABLE_NAME, CREATED, CREATED_SCN, CAPTURED_VALUES, LOWEST_SCN, HIGHEST_SCN, HIGHEST_TIMESTAMP,"
            + " CHANGE_TABLE_TYPE, MAJOR_VERSION, MINOR_VERSION) SELECT OBJ#, '" + set + "', 'SCOTT', '" + source + "', 'CDCPUB', '"
            + ct + "', SYSDATE, 0, 'N', 0, 0, SYSDATE, 2, 10, 2 FROM SYS.OBJ_MAP$ WHERE OWNER = 'CDCPUB' AND NAME = '" + ct + "'",
        "INSERT INTO SYS.CDC_CHANGE_COLUMNS$ (CHANGE_TABLE_OBJ#, COLUMN_NAME, CREATED, CREATED_SCN) SELECT M.OBJ#, C.N, SYSDATE, 0"
            + " FROM SYS.OBJ_MAP$ M, (VALUES " + names + ") C(N) WHERE M.OWNER = 'CDCPUB' AND M.NAME = '" + ct + "'",
        "COMMIT");
  }

  /* one redo record of a source table, committed at SCN scn, minute min of 10:00, with its column values */
  private static String redo(String table, int scn, int min, String operation, int record, String... values)
  {
    // values come in name/value pairs, so their count must be even. Each pair becomes one row
    // keyed by record, for example (11, 'SCOTT.EMP.EMPNO', '7369').
    StringBuffer v = new StringBuffer();
    for (int i = 0; i < values.length; i += 2)
      v.append(i > 0 ? ", (" : "(").append(record).append(", 'SCOTT.").append(table).append('.').append(values[i]).append("', '")
          .append(values[i + 1]).append("')");
    // record fills DATA's SEQUENCE#, XIDSLT and REDO_VALUE alike, and the tests expect it back as
    // XIDSLT$ and RSID$. The minute is 10 + min, so min 0 gives 10:10 and min 6 gives 10:16, which
    // keeps a two-digit minute only for min from 0 to 49. The contents row and its values go out
    // as two console lines joined by a newline, yet they fit one Script.run argument.
    return "INSERT INTO SYS.V$LOGMNR_CONTENTS (DATA_OBJ#, SEQUENCE#, XIDUSN, XIDSLT, XIDSQN, OPERATION, CSCN, COMMIT_TIMESTAMP,"
        + " REDO_VALUE) SELECT OBJ#, " + record + ", 5, " + record + ", 100, '" + operation + "', " + scn
        + ", TIMESTAMP '2026-03-01 10:" + (10 + min) + ":00', " + record + " FROM SYS.OBJ_MAP$ WHERE OWNER = 'SCOTT' AND NAME = '"
        + table + "'\nINSERT INTO SYS.LOGMNR_REDO_VALUES$ VALUES " + v;
  }

  /**
   * The set name is given in lower case, yet the freshness query looks it up as SET1.
   */
  @Test
  void advanceFillsEachChangeTableFromTheRedoAndMovesTheFreshness() throws Exception
  {
    set("SET1");
    // CT_EMP carries RSID$ and TARGET_COLMAP$, while CT_DEPT takes only the six base control
    // columns.
    changeTable("SET1", "CT_EMP", "EMP", ", RSID$ NUMBER, TARGET_COLMAP$ RAW(128)", "EMPNO NUMBER(4)", "ENAME VARCHAR2(10)",
        "HIREDATE DATE", "SAL NUMBER(7,2)");
    changeTable("SET1", "CT_DEPT", "DEPT", "", "DEPTNO NUMBER(2)", "DNAME VARCHAR2(14)");
    // Two EMP records and one DEPT record: the advance must route each record to the change table
    // of its own source table.
    String out = Script.run("DELETE FROM SYS.V$LOGMNR_CONTENTS",
        redo("EMP", 2001, 0, "INSERT", 11, "EMPNO", "7369", "ENAME", "SMITH", "HIREDATE", "17-DEC-198000:00:00", "SAL", "800"),
        redo("EMP", 2005, 5, "UPDATE", 12, "EMPNO", "7369", "SAL", "950.5"),
        redo("DEPT", 2006, 6, "INSERT", 13, "DEPTNO", "10", "DNAME", "ACCOUNTING"),
        "COMMIT",
        "call PublishApi.advance('set1')",
        "SELECT OPERATION$, CSCN$, COMMIT_TIMESTAMP$, XIDSLT$, RSID$, TARGET_COLMAP$, EMPNO, ENAME, HIREDATE, SAL"
            + " FROM CDCPUB.CT_EMP ORDER BY CSCN$",
        "SELECT OPERATION$, CSCN$, DEPTNO, DNAME FROM CDCPUB.CT_DEPT",
        "SELECT FRESHNESS_SCN, FRESHNESS_DATE FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'SET1'");
    // The update row sets only EMPNO and SAL, so ENAME and HIREDATE stay null. Freshness takes the
    // highest SCN of the run, 2006, from DEPT, together with that record's commit time 10:16.
    has(out, "I  | 2001 | 2026-03-01 10:10:00.0 | 11 | 11 | 0F00 | 7369 | SMITH | 1980-12-17 00:00:00.0 | 800\n"
        + "U  | 2005 | 2026-03-01 10:15:00.0 | 12 | 12 | 0900 | 7369 | null | null | 950.5\n(2 rows)",
        "I  | 2006 | 10 | ACCOUNTING\n(1 rows)", "2006 | 2026-03-01 10:16:00.0");
  }

  /**
   * The second and third arguments of advance end up on the set's log-mining session, as the last
   * query shows.
   */
  @Test
  void aSecondAdvanceAddsOnlyTheNewRedo() throws Exception
  {
    set("SET2");
    // Between the two advances only the DELETE record at 3002 is added. Exactly two rows in
    // CT_BONUS prove that the first advance's insert is not copied again.
    changeTable("SET2", "CT_BONUS", "BONUS", "", "ENAME VARCHAR2(10)", "COMM NUMBER(7,2)");
    String out = Script.run("DELETE FROM SYS.V$LOGMNR_CONTENTS",
        redo("BONUS", 3001, 20, "INSERT", 21, "ENAME", "ALLEN", "COMM", "300"),
        "COMMIT",
        "call PublishApi.advance('SET2', 2)",
        redo("BONUS", 3002, 21, "DELETE", 22, "ENAME", "ALLEN", "COMM", "300"),
        "COMMIT",
        "call PublishApi.advance('SET2', 3, 2048)",
        "SELECT OPERATION$, CSCN$, ENAME, COMM FROM CDCPUB.CT_BONUS ORDER BY CSCN$",
        "SELECT FRESHNESS_SCN, FRESHNESS_DATE FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'SET2'",
        "SELECT S.NUM_PROCESS, S.MEMORY_SIZE FROM SYSTEM.LOGMNR_SESSION$ S JOIN SYS.CDC_CHANGE_SETS$ C"
            + " ON C.LM_SESSION_ID = S.SESSION# WHERE C.SET_NAME = 'SET2'");
    // 3 and 2048 are the values the second advance passed, so a later advance overwrites the
    // session's settings.
    has(out, "I  | 3001 | ALLEN | 300\nD  | 3002 | ALLEN | 300\n(2 rows)", "3002 | 2026-03-01 10:31:00.0", "3 | 2048");
  }

  /**
   * Checks the target column map for a column whose position lies past the thirty-first.
   */
  @Test
  void theTargetColumnMapMarksColumnsPastTheThirtyFirst() throws Exception
  {
    // 26 columns after seven control columns: C26 is column 32 of the change table
    String[] columns = new String[26];
    // Builds "C1 NUMBER" through "C26 NUMBER", used both for the source table and for the change
    // table.
    for (int c = 0; c < columns.length; c++)
      columns[c] = "C" + (c + 1) + " NUMBER";
    Script.run("CREATE TABLE SCOTT.WIDE (" + String.join(", ", columns) + ")");
    set("SET7");
    // Only TARGET_COLMAP$ is added to the six base control columns, which makes the seven counted
    // above.
    changeTable("SET7", "CT_WIDE", "WIDE", ", TARGET_COLMAP$ RAW(128)", columns);
    String out = Script.run("DELETE FROM SYS.V$LOGMNR_CONTENTS", redo("WIDE", 4001, 30, "INSERT", 31, "C1", "1", "C26", "26"),
        "COMMIT", "call PublishApi.advance('SET7')", "SELECT TARGET_COLMAP$, C1, C26 FROM CDCPUB.CT_WIDE");
    // Only C1 and C26 are set in the redo, so the map must mark just those two.
    has(out, "0100000080 | 1 | 26");
  }

  /**
   * Checks that a failing freshness update also undoes the change rows the same advance inserted.
   */
  @Test
  void anAdvanceWhoseFreshnessUpdateFailsKeepsNoChangeRows() throws Exception
  {
    set("SET8");
    changeTable("SET8", "CT_BONUS8", "BONUS", "", "ENAME VARCHAR2(10)", "COMM NUMBER(7,2)");
    // The check constraint refuses any freshness SCN of 5000 or more on SET8, and the redo commits
    // at 5001, so the set update must fail. The constraint is dropped afterwards in the same run,
    // so later sets are not refused by it.
    String out = Script.run("ALTER TABLE SYS.CDC_CHANGE_SETS$ ADD CONSTRAINT SET8_FRESH CHECK (SET_NAME <> 'SET8' OR FRESHNESS_SCN < 5000)",
        "DELETE FROM SYS.V$LOGMNR_CONTENTS", redo("BONUS", 5001, 40, "INSERT", 41, "ENAME", "KING", "COMM", "500"), "COMMIT",
        "call PublishApi.advance('SET8')", "ALTER TABLE SYS.CDC_CHANGE_SETS$ DROP CONSTRAINT SET8_FRESH",
        "SELECT COUNT(*) ROWS_LEFT FROM CDCPUB.CT_BONUS8");
    // The advance must end in an exit, and no row from the failed advance may remain.
    has(out, "exit ", "ROWS_LEFT\n0\n");
  }

  /**
   * Needs SET1, which the first advance test creates.
   */
  @Test
  void lockChangeSetHoldsTheSetsLockUntilTheTransactionEnds() throws Exception
  {
    // Lower case 'set1' still names the lock SET1 that request() asks for.
    String out = Script.run("call AdvanceChangeSet.lock_change_set('set1')");
    has(out, "done");
    Connection c = Host.start();
    // The same connection asks for the lock again and gets 4 while it holds it, then 0 once the
    // commit releases it.
    assertEquals(4, request(c), "the session holds the lock");
    c.commit();
    assertEquals(0, request(c), "the commit released it");
    // The second request took the lock again with release_on_commit, and this commit frees it so
    // no later test finds it held.
    c.commit();
  }

  /* the lock request the code makes for the set's lock */
  private static int request(Connection c) throws Exception
  {
    // Allocates the lock handle for the name SET1, the name under which the tests expect
    // lock_change_set to take the set's lock.
    CallableStatement cs = c.prepareCall("begin sys.dbms_cdc_utility.cdc_allocate_lock(lockname=>?, lockhandle=>?, expiration_secs=>?); end;");
    cs.setString(1, "SET1");
    cs.registerOutParameter(2, Types.VARCHAR);
    cs.setInt(3, 864000);
    cs.execute();
    String handle = cs.getString(2);
    // A request with a zero timeout returns at once with a status and does not wait for the lock.
    cs = c.prepareCall("begin ? := sys.dbms_lock.request(lockhandle =>?, lockmode =>?, timeout=>?, release_on_commit=>true); end;");
    cs.registerOutParameter(1, Types.INTEGER);
    cs.setString(2, handle);
    cs.setInt(3, 6);
    cs.setInt(4, 0);
    cs.execute();
    return cs.getInt(1);
  }

  /**
   * Checks that advance refuses an unknown set, a set whose advance was disabled, and a set with
   * no change tables.
   */
  @Test
  void aSetMustExistAllowAdvanceAndHaveChangeTables() throws Exception
  {
    set("SET3");
    set("SET4");
    // alterChangeSet with 'N' turns advance off on SET3. SET4 keeps advance on but has no change
    // tables. The three expected statuses belong to these three refusals.
    has(Script.run("call PublishApi.advance('NOSUCHSET')", "call PublishApi.alterChangeSet('SET3', 'N', NULL, NULL)",
        "call PublishApi.advance('SET3')", "call PublishApi.advance('SET4')"), "exit 31410", "exit 31412", "exit 31440");
  }

  /**
   * Checks that advance refuses a log file location that is not a directory.
   */
  @Test
  void theLogFileLocationMustBeADirectory() throws Exception
  {
    // SRC_FILE points at one log file, and SRC_REL at a relative path that does not exist. Both
    // sources and sets are created, so the check happens only at advance.
    String out = Script.run("call PublishApi.createChangeSource('SRC_FILE', 'd', 'log', '" + logs.resolve("arch1.log") + "')",
        "call PublishApi.createChangeSet('SET5', 'SRC_FILE', 1, 0, 'TS', 'N', 'RBS')",
        "call PublishApi.advance('SET5')",
        "call PublishApi.createChangeSource('SRC_REL', 'd', 'log', 'no-such-directory')",
        "call PublishApi.createChangeSet('SET6', 'SRC_REL', 1, 0, 'TS', 'N', 'RBS')",
        "call PublishApi.advance('SET6')");
    // Splitting with limit -1 keeps a trailing empty piece, so the count of pieces minus one is
    // the count of matches even at the end of the output. With two matches the output splits into
    // three pieces.
    assertEquals(2, out.split("exit 31460", -1).length - 1, out);
  }
}
