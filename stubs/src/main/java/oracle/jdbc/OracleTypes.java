/*
 * Stand-in for the host server driver's type codes (stubs/).
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes
{
  public static final int NUMBER = Types.NUMERIC;
  public static final int INTEGER = Types.INTEGER;
}
