/*
 * Checks altering, exporting and importing change tables on SYNC_SET over SCOTT.EMP, each table
 * made by create() through the console. The dictionary is read back with PreparedStatements in
 * rows(), and hasColumn() tests those rows. Export goes through ChangeTable.exportChangeTable. Its
 * text is turned back into an importChangeTable call by importCall(), which lets a test drop a
 * table and rebuild its metadata. One test reads ColumnList directly.
 */
package oracle.CDC;

import static host.Script.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.Script;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Change tables on SYNC_SET: alter, export and import, through the entries the host calls. */
class ChangeTableAlterTest
{
  /**
   * The eight Y/N flags that alterChangeTable takes after the column list. The only difference in
   * TIMESTAMP is the fourth flag, and that is what adds or removes TIMESTAMP$.
   */
  private static final String NONE = "'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'";
  private static final String TIMESTAMP = "'N', 'N', 'N', 'Y', 'N', 'N', 'N', 'N'";
  /**
   * Each statement binds the change-table name as its only parameter, as rows() needs.
   */
  private static final String COLUMNS = "SELECT C.COLUMN_NAME, C.CREATED_SCN FROM SYS.CDC_CHANGE_COLUMNS$ C"
      + " JOIN SYS.CDC_CHANGE_TABLES$ T ON T.OBJ# = C.CHANGE_TABLE_OBJ# WHERE T.CHANGE_TABLE_NAME = ? ORDER BY 1";
  private static final String TABLE = "SELECT CHANGE_SET_NAME, SOURCE_SCHEMA_NAME, SOURCE_TABLE_NAME, CREATED_SCN,"
      + " CAPTURED_VALUES, LOWEST_SCN, HIGHEST_SCN, CHANGE_TABLE_TYPE, MAJOR_VERSION, MINOR_VERSION"
      + " FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = ?";
  private static final String PHYSICAL = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
      + " WHERE TABLE_SCHEMA = 'CDCPUB' AND TABLE_NAME = ? ORDER BY 1";

  @BeforeAll
  static void source() throws Exception
  {
    Script.scott();
  }

  private static String create(String table) throws Exception
  {
    // Every table made here starts with EMPNO and ENAME, captures both values, and has RSID$.
    return Script.run("call PublishApi.createChangeTable('CDCPUB', '" + table + "', 'SYNC_SET', 'SCOTT', 'EMP',"
        + " 'EMPNO NUMBER(4), ENAME VARCHAR2(10)', 'BOTH', 'Y', 'N', 'N', 'N', 'N', 'N', 'Y', NULL, 0)");
  }

  private static String alter(String table, String operation, String columns, String flags)
  {
    // columns is pasted in as given, so callers must pass it quoted or as NULL.
    return "call PublishApi.alterChangeTable('CDCPUB', '" + table + "', '" + operation + "', " + columns + ", "
        + flags + ")";
  }

  /* the export text's 24 values, in the order importChangeTable takes them */
  private static String importCall(String exported)
  {
    // Takes every value written as =>'...', in order. A value that holds a quote would split, so
    // the count check of 24 catches an export text of another shape.
    List<String> values = new ArrayList<String>();
    Matcher m = Pattern.compile("=>'([^']*)'").matcher(exported);
    while (m.find())
      values.add(m.group(1));
    assertEquals(24, values.size(), exported);
    return "call PublishApi.importChangeTable('" + String.join("', '", values) + "')";
  }

  /* a query's rows, each as its values joined by | */
  private static List<String> rows(String sql, String table) throws Exception
  {
    PreparedStatement ps = Host.start().prepareStatement(sql);
    ps.setString(1, table);
    ResultSet rs = ps.executeQuery();
    ResultSetMetaData md = rs.getMetaData();
    List<String> rows = new ArrayList<String>();
    while (rs.next())
    {
      // StringBuffer.append of a null String adds "null", so SQL NULLs compare as that text.
      StringBuffer row = new StringBuffer();
      for (int i = 1; i <= md.getColumnCount(); i++)
        row.append(i > 1 ? "|" : "").append(rs.getString(i));
      rows.add(row.toString());
    }
    ps.close();
    return rows;
  }

  /**
   * A row matches when it is exactly the name or begins with the name and "|". That lets "SAL"
   * match "SAL|123" but not "SALARY|123".
   */
  private static boolean hasColumn(List<String> rows, String column)
  {
    for (String r : rows)
      if (r.equals(column) || r.startsWith(column + "|"))
        return true;
    return false;
  }

  @Test
  void alterAddsThenDropsColumnsWithTheirRows() throws Exception
  {
    // Adding with the fourth flag set makes three new columns: SAL, HIREDATE and TIMESTAMP$. Each
    // must be both listed in the dictionary and present in the physical table.
    create("CT_ALTER");
    String out = Script.run(alter("CT_ALTER", "ADD", "'SAL NUMBER(7,2), HIREDATE DATE'", TIMESTAMP));
    assertTrue(out.endsWith("done\n"), out);
    List<String> columns = rows(COLUMNS, "CT_ALTER");
    for (String c : new String[] { "SAL", "HIREDATE", "TIMESTAMP$" })
    {
      assertTrue(hasColumn(columns, c), c + " " + columns);
      assertTrue(hasColumn(rows(PHYSICAL, "CT_ALTER"), c), c);
    }
    // An alter stamps LAST_ALTERED and raises HIGHEST_SCN above 0.
    assertEquals("1", rows("SELECT COUNT(*) FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = ?"
        + " AND LAST_ALTERED IS NOT NULL AND HIGHEST_SCN > 0", "CT_ALTER").get(0));

    // Dropping HIREDATE with the same flags also drops TIMESTAMP$, while SAL stays.
    out = Script.run(alter("CT_ALTER", "DROP", "'HIREDATE'", TIMESTAMP));
    assertTrue(out.endsWith("done\n"), out);
    columns = rows(COLUMNS, "CT_ALTER");
    assertTrue(hasColumn(columns, "SAL"), columns.toString());
    for (String c : new String[] { "HIREDATE", "TIMESTAMP$" })
    {
      assertTrue(!hasColumn(columns, c), c + " " + columns);
      assertTrue(!hasColumn(rows(PHYSICAL, "CT_ALTER"), c), c);
    }
  }

  @Test
  void alterRefusesABadRequestAColumnThatExistsOrATableThatDoesNot() throws Exception
  {
    create("CT_BAD");
    // Six refusals: an operation other than ADD or DROP, a blank column list, a bad flag, a
    // control column's name, a column the table already has, and a table that does not exist.
    has(Script.run(alter("CT_BAD", "MODIFY", "'JOB VARCHAR2(9)'", NONE),
        alter("CT_BAD", "ADD", "'   '", NONE),
        alter("CT_BAD", "ADD", "'JOB VARCHAR2(9)'", "'maybe', 'N', 'N', 'N', 'N', 'N', 'N', 'N'"),
        alter("CT_BAD", "ADD", "'CSCN$ NUMBER'", NONE),
        alter("CT_BAD", "ADD", "'ENAME VARCHAR2(10)'", NONE),
        alter("NO_SUCH_CT", "ADD", "'JOB VARCHAR2(9)'", NONE)),
        "exit 31454", "exit 31455", "exit 31452", "exit 31417", "exit 31403", "exit 31421");
  }

  @Test
  void exportFedBackThroughImportGivesTheSameMetadata() throws Exception
  {
    create("CT_EXP");
    Script.run(alter("CT_EXP", "ADD", "'SAL NUMBER(7,2)'", NONE));
    // The argument is owner and table joined by a comma.
    String exported = ChangeTable.exportChangeTable("CDCPUB,CT_EXP");
    List<String> table = rows(TABLE, "CT_EXP"), columns = rows(COLUMNS, "CT_EXP");

    // the round trip: the change table and its metadata go, the import's table comes back bare
    String columnList = exported.replaceFirst(".*COLUMN_TYPE_LIST=>'([^']*)'.*", "$1");
    // The metadata goes with the drop, and the table is made again bare, with the five control
    // columns and the exported column types, since import brings back only metadata.
    Script.run("call PublishApi.dropChangeTable('CDCPUB', 'CT_EXP', 'N')",
        "CREATE TABLE CDCPUB.CT_EXP (OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE, RSID$ NUMBER,"
        + " TARGET_COLMAP$ RAW(128), " + columnList + ")");
    assertTrue(rows(TABLE, "CT_EXP").isEmpty());

    String out = Script.run(importCall(exported));
    assertTrue(out.endsWith("done\n"), out);
    // Whole-row equality, so CREATED_SCN and the version numbers must come back unchanged too.
    assertEquals(table, rows(TABLE, "CT_EXP"));
    assertEquals(columns, rows(COLUMNS, "CT_EXP"));
    // An unknown table exports as a PL/SQL block that does nothing.
    assertEquals("DECLARE nop int; BEGIN nop:=1; END;", ChangeTable.exportChangeTable("CDCPUB,NO_SUCH_CT"));

    // a quoted name may hold a single quote
    Script.run("CREATE TABLE CDCPUB.\"CT'Q\" (OPERATION$ CHAR(2), CSCN$ NUMBER, COMMIT_TIMESTAMP$ DATE, RSID$ NUMBER,"
        + " TARGET_COLMAP$ RAW(128), " + columnList + ")");
    // Inside the SQL literal the quote is doubled, and the quoted name keeps the single quote, as
    // the lookup by CT'Q shows.
    out = Script.run(importCall(exported).replace("\"CT_EXP\"", "\"CT''Q\""));
    assertTrue(out.endsWith("done\n"), out);
    assertEquals(table, rows(TABLE, "CT'Q"));
    // Export writes the quote doubled inside its literal, so its text can be fed back as SQL.
    assertTrue(ChangeTable.exportChangeTable("CDCPUB,\"CT'Q\"").contains("CHANGE_TABLE_NAME=>'\"CT''Q\"',"));
  }

  @Test
  void aColumnListCountsAndListsTheSameAfterAnyRead()
  {
    // Count and name list must not depend on which was read first, nor on an earlier
    // unsupportedType call.
    ColumnList cl = new ColumnList("EMPNO NUMBER(4), ENAME VARCHAR2(10)");
    assertEquals(2, cl.getCount());
    assertEquals("EMPNO, ENAME", cl.getNameList());
    assertEquals(2, cl.getCount());
    cl = new ColumnList("EMPNO NUMBER(4), ENAME VARCHAR2(10)");
    assertTrue(!cl.unsupportedType());
    assertEquals("EMPNO, ENAME", cl.getNameList());
    assertEquals(2, cl.getCount());
  }

  @Test
  void importRefusesExistingMetadataANewerVersionOrAMissingControlColumn() throws Exception
  {
    create("CT_IMP");
    // The export of a table that exists is fed back while its metadata is still there.
    String call = importCall(ChangeTable.exportChangeTable("CDCPUB,CT_IMP"));
    // In order: a repeat over the existing metadata, the second exported value raised from 10 to
    // 11, and a bare table with no OPERATION$ control column.
    String out = Script.run(call,
        call.replace("importChangeTable('1', '10',", "importChangeTable('1', '11',"),
        "CREATE TABLE CDCPUB.CT_BARE (CSCN$ NUMBER, EMPNO INT, ENAME INT)",
        call.replace("\"CT_IMP\"", "\"CT_BARE\""));
    has(out, "exit 31438", "exit 31472", "exit 31441");
  }
}
