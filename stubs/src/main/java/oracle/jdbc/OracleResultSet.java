/*
 * Stand-in for the host server driver's result set type (stubs/).
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public interface OracleResultSet extends ResultSet
{
  NUMBER getNUMBER(int column) throws SQLException;
  NUMBER getNUMBER(String column) throws SQLException;
  DATE getDATE(int column) throws SQLException;
  DATE getDATE(String column) throws SQLException;
}
