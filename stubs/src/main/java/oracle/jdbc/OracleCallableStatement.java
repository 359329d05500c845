/*
 * Stand-in for the host server driver's callable statement type (stubs/).
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  NUMBER getNUMBER(int parameter) throws SQLException;
  DATE getDATE(int parameter) throws SQLException;
}
