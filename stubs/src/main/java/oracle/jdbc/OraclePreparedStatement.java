/*
 * Stand-in for the host server driver's prepared statement type (stubs/).
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setNUMBER(int parameter, NUMBER value) throws SQLException;
  void setDATE(int parameter, DATE value) throws SQLException;
}
