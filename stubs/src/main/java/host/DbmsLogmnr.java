/*
 * Part of the stand-in host server (stubs/): the SQL functions of the
 * server's log-mining package (DBMS_LOGMNR) that the code calls inside its
 * INSERT ... SELECT from V$LOGMNR_CONTENTS (H2 aliases). The stand-in mines
 * no redo: the values of each redo record (REDO_VALUE) are the rows of
 * SYS.LOGMNR_REDO_VALUES$, one per column 'SCHEMA.TABLE.COLUMN', that a
 * script or test writes with the V$LOGMNR_CONTENTS rows.
 */
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbmsLogmnr
{
  /* MINE_VALUE(redo_value, 'S.T.C'): the column's value as text (dates DD-MON-YYYYHH24:MI:SS), NULL when absent */
  public static String mineValue(Connection conn, BigDecimal redoValue, String column) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
        "SELECT \"VALUE\" FROM SYS.LOGMNR_REDO_VALUES$ WHERE REDO_VALUE = ? AND COLUMN_NAME = ?");
    ps.setBigDecimal(1, redoValue);
    ps.setString(2, column);
    ResultSet rs = ps.executeQuery();
    String value = rs.next() ? rs.getString(1) : null;
    ps.close();
    return value;
  }

  /* COLUMN_PRESENT(redo_value, 'S.T.C'): 1 when the redo record holds the column, else 0 */
  public static int columnPresent(Connection conn, BigDecimal redoValue, String column) throws SQLException
  {
    return Host.count(conn, "SELECT COUNT(*) FROM SYS.LOGMNR_REDO_VALUES$ WHERE REDO_VALUE = ? AND COLUMN_NAME = ?",
        redoValue, column) > 0 ? 1 : 0;
  }
}
