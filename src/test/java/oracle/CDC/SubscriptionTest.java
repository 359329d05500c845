/*
 * Exercises the subscription calls through Script.run scripts: create, handle lookup, the four
 * subscribe overloads, activation, the subscriber-view calls and the drops, then the codes given
 * for bad input. changeTable builds what most tests subscribe to: a source table, a change table
 * on SYNC_SET and two committed change rows. It returns the change table's OBJ# for the overloads
 * that take one. Success is read from printed rows and out values with has, and refusals from the
 * ordered exit codes that exits returns. A test therefore fails if a call is refused when it
 * should pass, or if refusals come in another order.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Subscriptions and subscriber views, as the host calls them, on change tables made on SYNC_SET. */
class SubscriptionTest
{
  /* source table SCOTT.<src> (A, B, C), its change table <owner>.<ct> on SYNC_SET over A and B, and two change rows */
  private static String changeTable(String owner, String src, String ct) throws Exception
  {
    // IF NOT EXISTS lets every test call this helper. The source table has C, which the change
    // table leaves out, so a subscription to C has nothing to match. The rows at CSCN$ 2001 and
    // 2002 are the only changes in each change table made here.
    String out = Script.run("CREATE SCHEMA IF NOT EXISTS SCOTT",
        "CREATE TABLE SCOTT." + src + " (A NUMBER(4), B VARCHAR2(10), C DATE)",
        "call PublishApi.createChangeTable('" + owner + "', '" + ct + "', 'SYNC_SET', 'SCOTT', '" + src
            + "', 'A NUMBER(4), B VARCHAR2(10)', 'BOTH', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', NULL, 0)",
        "INSERT INTO " + owner + "." + ct + " (OPERATION$, CSCN$, COMMIT_TIMESTAMP$, RSID$, A, B)"
            + " VALUES ('I ', 2001, SYSDATE, 1, 1, 'ONE'), ('I ', 2002, SYSDATE, 2, 2, 'TWO')",
        "COMMIT");
    // exits lists the exit codes printed in the output, in order. An empty list means the whole
    // setup went through, so later codes come from the test's own calls.
    assertTrue(exits(out).isEmpty(), out);
    // A quoted name such as "Ub_Ct" is looked up without its first and last character, giving
    // Ub_Ct with its case kept. An unquoted name is looked up as passed, which is why callers pass
    // those names in upper case.
    String name = ct.startsWith("\"") ? ct.substring(1, ct.length() - 1) : ct;
    return scalar("SELECT OBJ# FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = '" + name + "'");
  }

  @Test
  void createSubscriptionWritesTheSubscriberRow() throws Exception
  {
    // HANDLE = CURRVAL ties the row to the handle just drawn from the subscription sequence.
    // STATUS N is expected before any activation.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'for scott', 'CS_SUB', 'SCOTT')",
        "SELECT SUBSCRIPTION_NAME, SET_NAME, USERNAME, STATUS, DESCRIPTION FROM SYS.CDC_SUBSCRIBERS$"
            + " WHERE SUBSCRIPTION_NAME = 'CS_SUB' AND HANDLE = SYS.CDC_SUBSCRIBE_SEQ$.CURRVAL");
    has(out, "CS_SUB | SYNC_SET | SCOTT | N | for scott");
  }

  @Test
  void getSubscriptionHandleNamesAnUnnamedSubscriptionAfterItsHandle() throws Exception
  {
    String out = Script.run("call SubscribeApi.getSubscriptionHandle('SYNC_SET', 'unnamed', ?)");
    // The out value must be CDC$SN# followed by digits. Group 2 holds the digits, which must equal
    // the handle Script.handle finds for the whole name; for example, CDC$SN#42 goes with handle
    // 42.
    Matcher m = Pattern.compile("out 3 = (CDC\\$SN#(\\d+))").matcher(out);
    assertTrue(m.find(), out);
    assertEquals(m.group(2), handle(m.group(1)));
  }

  @Test
  void subscribeEachOverloadRecordsTheTableAndMakesTheView() throws Exception
  {
    // Two change tables let one subscription subscribe once by source schema and table and once by
    // OBJ#, since subscribing to the same table twice is refused.
    changeTable("CDCPUB", "SB1", "SB1_CT");
    String objn = changeTable("CDCPUB", "SB2", "SB2_CT");
    // SB_A names its views, while SB_B passes ? and receives generated names. The schema-and-table
    // overload returns CDC#CV$ plus the handle as out 5; the OBJ# overload returns that plus the
    // OBJ# as out 4. Handle 7 and OBJ# 55 would give CDC#CV$7 and CDC#CV$755. Every subscribed
    // table is expected with view status C and the columns it took.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SB_A', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SB_B', 'SCOTT')",
        "call SubscribeApi.subscribe('SB_A', 'SCOTT', 'SB1', 'A, B', 'SB_A1', 'SCOTT')",
        "call SubscribeApi.subscribe('SB_A', " + objn + ", 'B', 'SB_A2', 'SCOTT')",
        "call SubscribeApi.subscribe('SB_B', 'SCOTT', 'SB1', 'A', ?)",
        "call SubscribeApi.subscribe('SB_B', " + objn + ", 'A', ?)",
        "SELECT T.VIEW_NAME || ' ' || T.VIEW_STATUS || ' ' || LISTAGG(C.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY C.COLUMN_NAME) SUBSCRIBED"
            + " FROM SYS.CDC_SUBSCRIBED_TABLES$ T JOIN SYS.CDC_SUBSCRIBERS$ S ON S.HANDLE = T.HANDLE"
            + " JOIN SYS.CDC_SUBSCRIBED_COLUMNS$ C ON C.HANDLE = T.HANDLE AND C.CHANGE_TABLE_OBJ# = T.CHANGE_TABLE_OBJ#"
            + " WHERE S.SUBSCRIPTION_NAME LIKE 'SB\\_%' GROUP BY T.VIEW_NAME, T.VIEW_STATUS ORDER BY 1",
        "SELECT COUNT(*) VIEWS FROM SYS.OBJ$ O JOIN SYS.USER$ U ON U.USER# = O.OWNER# JOIN SYS.CDC_SUBSCRIBED_TABLES$ T"
            + " ON T.VIEW_NAME = O.NAME JOIN SYS.CDC_SUBSCRIBERS$ S ON S.HANDLE = T.HANDLE"
            + " WHERE O.TYPE# = 4 AND U.NAME = 'SCOTT' AND S.SUBSCRIPTION_NAME LIKE 'SB\\_%'",
        "SELECT * FROM SCOTT.SB_A2");
    String b = handle("SB_B");
    // The header shows SB_A2 carrying the control columns, TARGET_COLMAP$ among them, and of the
    // source columns only the subscribed B.
    has(out, "out 5 = CDC#CV$" + b, "out 4 = CDC#CV$" + b + objn, "CDC#CV$" + b + objn + " C A\n", "SB_A1 C A,B\n",
        "SB_A2 C B\n", "VIEWS\n4\n", "OPERATION$ | CSCN$ | COMMIT_TIMESTAMP$ | RSID$ | TARGET_COLMAP$ | B\n");
    assertTrue(exits(out).isEmpty(), out);
  }

  @Test
  void activateSubscriptionMakesItActive() throws Exception
  {
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'AC_SUB', 'SCOTT')",
        "call SubscribeApi.activateSubscription('AC_SUB', 'SCOTT')",
        "SELECT STATUS FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = 'AC_SUB'");
    has(out, "STATUS\nA\n");
  }

  @Test
  void prepareSubscriberViewReturnsTheViewName() throws Exception
  {
    changeTable("CDCPUB", "PS", "PS_CT");
    Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'PS_SUB', 'SCOTT')",
        "call SubscribeApi.subscribe('PS_SUB', 'SCOTT', 'PS', 'A', 'PS_VIEW', 'SCOTT')");
    // The view call takes the handle rather than the name, and returns as out 4 the view name
    // given at subscribe time.
    has(Script.run("call SubscribeApi.prepareSubscriberView(" + handle("PS_SUB") + ", 'SCOTT', 'PS', ?)"), "out 4 = PS_VIEW\n");
  }

  @Test
  void prepareUnboundedViewDropsTheUpperBoundOfAMixedCaseChangeTable() throws Exception
  {
    // The quoted change-table name keeps its mixed case. Before any extend the view counts 0 rows;
    // after prepareUnboundedView both rows appear, ONE at 2001 and then TWO at 2002.
    changeTable("CDCPUB", "UB", "\"Ub_Ct\"");
    Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'UB_SUB', 'SCOTT')",
        "call SubscribeApi.subscribe('UB_SUB', 'SCOTT', 'UB', 'B', 'UB_VIEW', 'SCOTT')");
    String out = Script.run("SELECT COUNT(*) BOUNDED FROM SCOTT.UB_VIEW",
        "call SubscribeApi.prepareUnboundedView(" + handle("UB_SUB") + ", 'SCOTT', 'UB', ?)",
        "SELECT B FROM SCOTT.UB_VIEW ORDER BY CSCN$");
    has(out, "BOUNDED\n0\n", "out 4 = UB_VIEW\n", "B\nONE\nTWO\n(2 rows)");
  }

  @Test
  void dropSubscriberViewAsPublisherOrSubscriberDropsTheView() throws Exception
  {
    changeTable("CDCPUB", "DV", "DV_CT");
    Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DV_PUB', 'SCOTT')",
        "call SubscribeApi.subscribe('DV_PUB', 'SCOTT', 'DV', 'A', 'DV_V1', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DV_MINE', NULL)",
        "call SubscribeApi.subscribe('DV_MINE', 'SCOTT', 'DV', 'A', 'DV_V2', NULL)");
    // DV_MINE was made with a NULL owner, and its view is afterwards looked for in CDCPUB rather
    // than SCOTT. Both drops take a handle. The two catalog rows stay with VIEW_STATUS D, while
    // selecting either view fails with 942.
    String out = Script.run("call PublishApi.dropSubscriberView(" + handle("DV_PUB") + ", 'SCOTT', 'DV')",
        "call SubscribeApi.dropSubscriberView(" + handle("DV_MINE") + ", 'SCOTT', 'DV')",
        "SELECT VIEW_NAME, VIEW_STATUS FROM SYS.CDC_SUBSCRIBED_TABLES$ WHERE VIEW_NAME LIKE 'DV\\_V_' ORDER BY 1",
        "SELECT * FROM SCOTT.DV_V1", "SELECT * FROM CDCPUB.DV_V2");
    has(out, "DV_V1 | D\nDV_V2 | D\n", "> SELECT * FROM SCOTT.DV_V1\nerror 942", "> SELECT * FROM CDCPUB.DV_V2\nerror 942");
  }

  @Test
  void dropSubscriptionEachWayRemovesTheViewsAndTheRows() throws Exception
  {
    changeTable("CDCPUB", "DS", "DS_CT");
    Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DS_PUB', 'SCOTT')",
        "call SubscribeApi.subscribe('DS_PUB', 'SCOTT', 'DS', 'A', 'DS_V1', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DS_HANDLE', 'SCOTT')",
        "call SubscribeApi.subscribe('DS_HANDLE', 'SCOTT', 'DS', 'A', 'DS_V2', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DS_MINE', NULL)",
        "call SubscribeApi.subscribe('DS_MINE', 'SCOTT', 'DS', 'A', 'DS_V3', NULL)");
    // Each drop path is used once: the subscriber's by name with a NULL owner, and the publisher's
    // by handle and by name. LEFT_OVER adds four counts: subscribers, subscribed tables,
    // subscribed columns of DS_CT, and views named DS_. Any leftover of any kind makes it nonzero.
    String out = Script.run("call SubscribeApi.dropSubscription('DS_MINE', NULL)",
        "call PublishApi.dropSubscription(" + handle("DS_HANDLE") + ")",
        "call PublishApi.dropSubscription('DS_PUB')",
        "SELECT (SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME LIKE 'DS\\_%')"
            + " + (SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_TABLES$ WHERE VIEW_NAME LIKE 'DS\\_%')"
            + " + (SELECT COUNT(*) FROM SYS.CDC_SUBSCRIBED_COLUMNS$ C JOIN SYS.CDC_CHANGE_TABLES$ T ON T.OBJ# = C.CHANGE_TABLE_OBJ#"
            + " WHERE T.CHANGE_TABLE_NAME = 'DS_CT')"
            + " + (SELECT COUNT(*) FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME LIKE 'DS\\_%') LEFT_OVER");
    has(out, "LEFT_OVER\n0\n");
    assertTrue(exits(out).isEmpty(), out);
  }

  @Test
  void createSubscriptionRefusesBadNamesAnUnknownSetAndADuplicateName() throws Exception
  {
    // There are seven calls and six codes. Refused in order are a NULL name, a name starting with
    // CDC$, a 31-character name, a name with a quote and an unknown set. The first DUP_SUB on
    // SYNC_SET goes through, and dup_sub is refused as its duplicate despite the case.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', NULL, 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'CDC$MINE', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'S234567890123456789012345678901', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', '\"A\"B\"', 'SCOTT')",
        "call SubscribeApi.createSubscription('NO_SUCH_SET', 'd', 'DUP_SUB', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'DUP_SUB', 'SCOTT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'dup_sub', 'SCOTT')");
    assertEquals(Arrays.asList(31409, 31510, 31511, 31512, 31415, 31506), exits(out));
  }

  @Test
  void subscribeRefusesAnUnknownSubscriptionAMissingColumnATableTwiceAndBadViewNames() throws Exception
  {
    changeTable("CDCPUB", "SR", "SR_CT");
    // There are eight calls and six codes; the create and the subscribe of A with view SR_V go
    // through. Refused in turn are an unknown subscription, column C that the change table lacks,
    // and the three bad view names. Last comes a second subscribe to SR, refused even with another
    // column and view.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SR_SUB', 'SCOTT')",
        "call SubscribeApi.subscribe('NO_SUCH_SUB', 'SCOTT', 'SR', 'A', 'SR_V', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'C', 'SR_V', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'A', 'CDC$VIEW', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'A', 'V234567890123456789012345678901', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'A', 'V\"1', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'A', 'SR_V', 'SCOTT')",
        "call SubscribeApi.subscribe('SR_SUB', 'SCOTT', 'SR', 'B', 'SR_V2', 'SCOTT')");
    assertEquals(Arrays.asList(31425, 31428, 31510, 31511, 31512, 31427), exits(out));
  }

  @Test
  void activatingTwiceIsRefused() throws Exception
  {
    // Only the second activation may leave a code; the first must pass.
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'AT_SUB', 'SCOTT')",
        "call SubscribeApi.activateSubscription('AT_SUB', 'SCOTT')",
        "call SubscribeApi.activateSubscription('AT_SUB', 'SCOTT')");
    assertEquals(Arrays.asList(31426), exits(out));
  }

  @Test
  void dropSubscriptionRefusesAMissingALongAndAnUnknownName() throws Exception
  {
    // All seven calls are refused, in both the subscriber and publisher forms: NULL, 31 characters
    // and an unknown name. The publisher form also refuses handle 999.
    String out = Script.run("call SubscribeApi.dropSubscription(NULL, 'SCOTT')",
        "call SubscribeApi.dropSubscription('S234567890123456789012345678901', 'SCOTT')",
        "call SubscribeApi.dropSubscription('NO_SUCH_SUB', 'SCOTT')",
        "call PublishApi.dropSubscription(NULL)",
        "call PublishApi.dropSubscription('S234567890123456789012345678901')",
        "call PublishApi.dropSubscription('NO_SUCH_SUB')",
        "call PublishApi.dropSubscription(999)");
    assertEquals(Arrays.asList(31409, 31511, 31425, 31409, 31511, 31425, 31425), exits(out));
  }

  @Test
  void subscribingNeedsSelectOnTheChangeTableDirectlyOrThroughNestedRoles() throws Exception
  {
    // The change table is owned by SCOTT and the subscriptions have a NULL owner, so subscribing
    // depends on the privilege rows. The first subscribe has none and gives the only code, 31466.
    // The grant then reaches CDCPUB through two roles, SEC_R2 holding SEC_R1, which holds SELECT.
    // Once that role is removed, a direct grant serves SEC_SUB2. SUBSCRIBED 2 counts the two
    // successes, and SEC_V1 can be reused because the refused call recorded nothing.
    String objn = changeTable("SCOTT", "SEC", "SEC_CT");
    String out = Script.run("call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SEC_SUB', NULL)",
        "call SubscribeApi.subscribe('SEC_SUB', " + objn + ", 'A', 'SEC_V1', NULL)",
        "INSERT INTO SYS.DBA_TAB_PRIVS VALUES ('SEC_R1', 'SCOTT', 'SEC_CT', 'SELECT')",
        "INSERT INTO SYS.DBA_ROLE_PRIVS VALUES ('SEC_R2', 'SEC_R1'), ('CDCPUB', 'SEC_R2')",
        "call SubscribeApi.subscribe('SEC_SUB', " + objn + ", 'A', 'SEC_V1', NULL)",
        "DELETE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = 'CDCPUB'",
        "INSERT INTO SYS.DBA_TAB_PRIVS VALUES ('CDCPUB', 'SCOTT', 'SEC_CT', 'SELECT')",
        "call SubscribeApi.createSubscription('SYNC_SET', 'd', 'SEC_SUB2', NULL)",
        "call SubscribeApi.subscribe('SEC_SUB2', " + objn + ", 'A', 'SEC_V2', NULL)",
        "SELECT COUNT(*) SUBSCRIBED FROM SYS.CDC_SUBSCRIBED_TABLES$ WHERE CHANGE_TABLE_OBJ# = " + objn);
    assertEquals(Arrays.asList(31466), exits(out));
    has(out, "SUBSCRIBED\n2\n");
  }
}
