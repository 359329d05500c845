/*
 * Checks creating, altering and dropping change sources and change sets by running PublishApi
 * calls through the console and reading the dictionary tables back. Most tests compare the printed
 * rows of SOURCES or SETS, while others count rows with Script.scalar or compare the statuses from
 * Script.exits. Each test uses names of its own because all tests share one server's dictionary.
 */
package oracle.CDC;

import static host.Script.exits;
import static host.Script.has;
import static host.Script.scalar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Script;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Change sources and change sets, created, altered and dropped through PublishApi as the console calls it. */
class ChangeSourceSetTest
{
  /**
   * Rows print as their values joined by " | ", in this column order, which is what the expected
   * strings follow.
   */
  private static final String SOURCES = "SELECT SOURCE_NAME, DBID, LOGFILE_LOCATION, LOGFILE_SUFFIX, SOURCE_DESCRIPTION FROM SYS.CDC_CHANGE_SOURCES$";
  private static final String SETS = "SELECT SET_NAME, CHANGE_SOURCE_NAME, BEGIN_DATE, END_DATE, BEGIN_SCN, END_SCN, ADVANCE_ENABLED, IGNORE_DDL, ROLLBACK_SEGMENT_NAME FROM SYS.CDC_CHANGE_SETS$";

  @Test
  void createChangeSourceStoresBothForms() throws Exception
  {
    String out = Script.run("call PublishApi.createChangeSource('cs_log', 'by files', 'arc', '/tmp/logs')",
        "call PublishApi.createChangeSource('cs_db', 'by dbid', 42)", SOURCES);
    // A source made from log files stores DBID -1, and one made from a dbid stores N/A as its
    // location and suffix. Both names come back upper-cased.
    has(out, "CS_LOG | -1 | /tmp/logs | arc | by files", "CS_DB | 42 | N/A | N/A | by dbid");
  }

  @Test
  void alterChangeSourceReplacesTheGivenValues() throws Exception
  {
    // A NULL argument to alter keeps the stored value: the first alter changes suffix and
    // location, the second only the description.
    String out = Script.run("call PublishApi.createChangeSource('as1', 'old', 'arc', '/old')",
        "call PublishApi.alterChangeSource('as1', NULL, 'log', '/new')",
        "call PublishApi.alterChangeSource('as1', 'new', NULL, NULL)", SOURCES);
    has(out, "AS1 | -1 | /new | log | new");
    // a source without a description keeps SQL NULL there, when created and when altered
    Script.run("call PublishApi.createChangeSource('as2', NULL, 'arc', '/old')",
        "call PublishApi.alterChangeSource('as2', NULL, 'log', NULL)");
    // The description stays NULL after an alter that also passes NULL for it, while the suffix
    // still changes.
    assertEquals("1", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SOURCES$ WHERE SOURCE_NAME = 'AS2'"
        + " AND SOURCE_DESCRIPTION IS NULL AND LOGFILE_SUFFIX = 'log'"));
  }

  @Test
  void dropChangeSourceRemovesTheRow() throws Exception
  {
    Script.run("call PublishApi.createChangeSource('ds1', 'd', 'arc', '/tmp')", "call PublishApi.dropChangeSource('ds1')");
    assertEquals("0", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SOURCES$ WHERE SOURCE_NAME = 'DS1'"));
  }

  @Test
  void createChangeSetStoresEachOverload() throws Exception
  {
    // Begin and end may each be given as a DATE or an SCN. An end SCN of 0 is stored as
    // 281474976710655, the kind that was not given stays null, ADVANCE_ENABLED starts as Y, and
    // the sixth argument lands upper-cased in IGNORE_DDL.
    String out = Script.run("call PublishApi.createChangeSource('CSS_LOG', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSource('CSS_DB', 'd', 7)",
        "call PublishApi.createChangeSet('cs_dd', 'css_log', DATE '2026-01-01 00:00:00', DATE '2027-01-01 00:00:00', 'ts', 'n', 'rbs')",
        "call PublishApi.createChangeSet('cs_ds', 'CSS_LOG', DATE '2026-01-01 00:00:00', 0, 'ts', 'Y', 'rbs')",
        "call PublishApi.createChangeSet('cs_sd', 'CSS_DB', 100, DATE '2027-01-01 00:00:00', 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('cs_ss', 'CSS_DB', 100, 500, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('cs_big', 'CSS_DB', 3000000000, 5000000000, 'ts', 'N', 'rbs')", SETS);
    // CS_BIG checks that SCNs above the int range, such as 3000000000, are stored unchanged.
    has(out, "CS_DD | CSS_LOG | 2026-01-01 00:00:00.0 | 2027-01-01 00:00:00.0 | null | null | Y | N | RBS",
        "CS_DS | CSS_LOG | 2026-01-01 00:00:00.0 | null | null | 281474976710655 | Y | Y | RBS",
        "CS_SD | CSS_DB | null | 2027-01-01 00:00:00.0 | 100 | null | Y | N | RBS",
        "CS_SS | CSS_DB | null | null | 100 | 500 | Y | N | RBS",
        "CS_BIG | CSS_DB | null | null | 3000000000 | 5000000000 | Y | N | RBS");
    // a source made with a dbid gets a log-mining session, one made with log files none
    assertEquals("2", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ S JOIN SYSTEM.LOGMNR_SESSION$ L"
        + " ON L.SESSION# = S.LM_SESSION_ID JOIN SYSTEM.LOGMNR_UID$ U ON U.SESSION# = L.SESSION#"
        + " WHERE S.SET_NAME IN ('CS_SD', 'CS_SS')"));
    // Sets on the log-file source keep LM_SESSION_ID 0, which marks that they have no session.
    assertEquals("2", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME IN ('CS_DD', 'CS_DS') AND LM_SESSION_ID = 0"));
  }

  @Test
  void alterChangeSetUpdatesTheRow() throws Exception
  {
    // After alter, ADVANCE_ENABLED is N and IGNORE_DDL is Y, and the upper-cased new rollback
    // segment replaces the old one.
    String out = Script.run("call PublishApi.createChangeSource('ACS_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSet('acs1', 'ACS_SRC', 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.alterChangeSet('acs1', 'n', 'y', 'rbs2')", SETS);
    has(out, "ACS1 | ACS_SRC | null | null | 100 | 281474976710655 | N | Y | RBS2");
  }

  @Test
  void dropChangeSetRemovesTheRowAndItsSession() throws Exception
  {
    Script.run("call PublishApi.createChangeSource('DCS_SRC', 'd', 9)",
        "call PublishApi.createChangeSet('dcs1', 'DCS_SRC', 100, 0, 'ts', 'N', 'rbs')");
    // The session number is read before the drop, since the set row that holds it goes away with
    // the drop.
    String session = scalar("SELECT LM_SESSION_ID FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'DCS1'");
    assertEquals("1", scalar("SELECT COUNT(*) FROM SYSTEM.LOGMNR_SESSION$ WHERE SESSION# = " + session));
    Script.run("call PublishApi.dropChangeSet('dcs1')");
    assertEquals("0", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'DCS1'"));
    assertEquals("0", scalar("SELECT COUNT(*) FROM SYSTEM.LOGMNR_SESSION$ WHERE SESSION# = " + session));
  }

  @Test
  void secondSourceOrSetOfTheSameNameIsRefused() throws Exception
  {
    // Names are compared after upper-casing, so lower-case repeats clash, even when the second
    // source is the dbid kind.
    String out = Script.run("call PublishApi.createChangeSource('DUP_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSource('dup_src', 'd', 5)",
        "call PublishApi.createChangeSet('DUP_SET', 'DUP_SRC', 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('dup_set', 'DUP_SRC', 1, 0, 'ts', 'N', 'rbs')");
    has(out, "exit 31436", "exit 31437");
  }

  @Test
  void unknownSourceOrTheSynchronousSourceIsRefused() throws Exception
  {
    // Altering SYNC_SOURCE, or making a set on it, is refused with the same status as a source
    // that does not exist.
    String out = Script.run("call PublishApi.alterChangeSource('NO_SUCH', 'd', NULL, NULL)",
        "call PublishApi.alterChangeSource('SYNC_SOURCE', 'd', NULL, NULL)",
        "call PublishApi.createChangeSet('US1', 'NO_SUCH', 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('US2', 'SYNC_SOURCE', 100, 0, 'ts', 'N', 'rbs')");
    assertEquals(Arrays.asList(31401, 31401, 31401, 31401), exits(out));
  }

  @Test
  void alterRefusesNothingGivenOrAFlagOtherThanYOrN() throws Exception
  {
    String out = Script.run("call PublishApi.createChangeSource('NG_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSet('NG_SET', 'NG_SRC', 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.alterChangeSource('NG_SRC', NULL, NULL, NULL)",
        "call PublishApi.alterChangeSet('NG_SET', NULL, NULL, NULL)",
        "call PublishApi.alterChangeSet('NG_SET', 'maybe', NULL, NULL)",
        "call PublishApi.alterChangeSet('NG_SET', NULL, 'maybe', NULL)");
    // All four calls are refused in order. Altering with nothing given is refused for sources and
    // sets alike, and a flag other than Y or N is refused in either flag position.
    assertEquals(Arrays.asList(31404, 31404, 31453, 31453), exits(out));
  }

  @Test
  void createChangeSetChecksItsArguments() throws Exception
  {
    // has() checks only that each status appears somewhere, not in which order. The final count of
    // 0 shows that no refused call left a V1 row.
    String out = Script.run("call PublishApi.createChangeSource('V_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSet(NULL, 'V_SRC', 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('V1', NULL, 100, 0, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('V1', 'V_SRC', DATE '2027-01-01 00:00:00', DATE '2026-01-01 00:00:00', 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('V1', 'V_SRC', 100, 50, 'ts', 'N', 'rbs')",
        "call PublishApi.createChangeSet('V1', 'V_SRC', 100, 0, NULL, 'N', 'rbs')",
        "call PublishApi.createChangeSet('V1', 'V_SRC', 100, 0, 'ts', 'maybe', 'rbs')",
        "SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'V1'");
    has(out, "exit 31449", "exit 31448", "exit 31407", "exit 31408", "exit 31409", "exit 31452", "\n0\n");
  }

  /**
   * Checks that a source with sets, or a set with change tables, is refused on drop and kept.
   */
  @Test
  void sourceWithSetsOrSetWithTablesIsNotDropped() throws Exception
  {
    // the CDC_CHANGE_TABLES$ row stands for a change table on the set
    String out = Script.run("call PublishApi.createChangeSource('IU_SRC', 'd', 'arc', '/tmp')",
        "call PublishApi.createChangeSet('IU_SET', 'IU_SRC', 100, 0, 'ts', 'N', 'rbs')",
        "INSERT INTO SYS.CDC_CHANGE_TABLES$ (OBJ#, CHANGE_SET_NAME, CHANGE_TABLE_SCHEMA, CHANGE_TABLE_NAME) VALUES (99001, 'IU_SET', 'CDCPUB', 'IU_CT')",
        "COMMIT",
        "call PublishApi.dropChangeSource('IU_SRC')",
        "call PublishApi.dropChangeSet('IU_SET')");
    // Dropping the source is refused because IU_SET still uses it, and dropping the set is refused
    // because of the change-table row.
    has(out, "exit 31406", "exit 31411");
    assertEquals("1", scalar("SELECT COUNT(*) FROM SYS.CDC_CHANGE_SETS$ WHERE SET_NAME = 'IU_SET'"));
  }
}
