/*
 * Part of the stand-in host server (stubs/): the server's JDBC layer. It
 * wraps H2's connection, statements and result sets in the driver types the
 * code casts to (OracleCallableStatement, OracleResultSet), converts NUMBER
 * and DATE both ways, sends call texts to the interceptor, applies the few
 * text rewrites H2 needs (Rewrite), fires the DDL trigger, releases the
 * session's transaction locks at commit and rollback, and turns H2's error
 * codes for the cases the callers test into the server's.
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

/**
 * Proxies wrap the H2 connection, its statements and its result sets, all served by this one
 * handler. invoke sends each call through handle, which passes call texts to PlsqlCall, rewrites
 * other SQL, converts NUMBER and DATE, and hands everything else to the H2 object; execute adds
 * the DDL trigger, object numbers and lock release, and translate maps H2 error codes on every
 * SQLException thrown.
 */
class Jdbc implements InvocationHandler
{
  private static final String NAME = "(?:\"[^\"]+\"|[A-Za-z0-9_$#]+)";
  private static final Pattern DDL = Pattern.compile("(?is)\\s*(CREATE|ALTER|DROP)\\s+(?:OR\\s+REPLACE\\s+)?(?:FORCE\\s+)?(TABLE|VIEW)\\s+("
      + NAME + ")(?:\\s*\\.\\s*(" + NAME + "))?.*");
  private static final Pattern TRANSACTION_END = Pattern.compile("(?is)\\s*(COMMIT|ROLLBACK)\\b.*");

  /* H2 error code -> the server's, for the codes the callers test */
  private static final int[][] CODES = {
    { 23505, 1 }, { 42102, 942 }, { 42104, 942 }, { 42122, 904 }, { 90022, 904 }, { 42101, 955 },
    { 42121, 1430 }, { 50200, 54 }
  };

  private final Object target;
  private final String sql;

  private Jdbc(Object target, String sql)
  {
    this.target = target;
    this.sql = sql;
  }

  static Connection wrap(Connection c)
  {
    return (Connection) Proxy.newProxyInstance(Jdbc.class.getClassLoader(),
        new Class<?>[] { Connection.class }, new Jdbc(c, null));
  }

  private static Object statement(Statement s, String sql)
  {
    return Proxy.newProxyInstance(Jdbc.class.getClassLoader(),
        new Class<?>[] { OracleCallableStatement.class }, new Jdbc(s, sql));
  }

  private static Object resultSet(ResultSet rs)
  {
    return rs == null ? null : Proxy.newProxyInstance(Jdbc.class.getClassLoader(),
        new Class<?>[] { OracleResultSet.class }, new Jdbc(rs, null));
  }

  static SQLException translate(SQLException e)
  {
    // Only the H2 codes listed in CODES are mapped; any other error keeps H2's own code, unlike
    // the server's driver, which reports the server's error number.
    for (int[] c : CODES)
      if (e.getErrorCode() == c[0])
      {
        return new SQLException(e.getMessage(), e.getSQLState(), c[1], e);
      }
    return e;
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    try {
      return handle(m, args);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      throw t instanceof SQLException ? translate((SQLException) t) : t;
    } catch (SQLException e) {
      throw translate(e);
    }
  }

  private Object handle(Method m, Object[] args) throws Throwable
  {
    String n = m.getName();
    if (target instanceof Connection)
    {
      Connection c = (Connection) target;
      if ((n.equals("prepareStatement") || n.equals("prepareCall")) && args.length >= 1)
      {
        String text = (String) args[0];
        if (PlsqlCall.isCall(text))
          return PlsqlCall.create(text);
        text = Rewrite.sql(text);
        return statement(n.equals("prepareCall") ? c.prepareCall(text) : c.prepareStatement(text), text);
      }
      if (n.equals("createStatement"))
        return statement((Statement) m.invoke(c, args), null);
      if (n.equals("commit") || n.equals("rollback"))
      {
        try {
          return m.invoke(c, args);
        } finally {
          DbmsLock.transactionEnd();
        }
      }
      return m.invoke(c, args);
    }
    if (target instanceof ResultSet)
    {
      ResultSet rs = (ResultSet) target;
      if (n.equals("getNUMBER"))
      {
        BigDecimal b = args[0] instanceof Integer ? rs.getBigDecimal((Integer) args[0]) : rs.getBigDecimal((String) args[0]);
        return b == null ? null : new NUMBER(b);
      }
      if (n.equals("getDATE"))
      {
        Timestamp t = args[0] instanceof Integer ? rs.getTimestamp((Integer) args[0]) : rs.getTimestamp((String) args[0]);
        return t == null ? null : new DATE(t);
      }
      return m.invoke(rs, args);
    }
    Statement s = (Statement) target;
    if (n.equals("setNUMBER"))
    {
      java.sql.PreparedStatement ps = (java.sql.PreparedStatement) s;
      if (args[1] == null)
        ps.setNull((Integer) args[0], Types.NUMERIC);
      else
        ps.setBigDecimal((Integer) args[0], ((NUMBER) args[1]).bigDecimalValue());
      return null;
    }
    if (n.equals("setDATE"))
    {
      java.sql.PreparedStatement ps = (java.sql.PreparedStatement) s;
      if (args[1] == null)
        ps.setNull((Integer) args[0], Types.TIMESTAMP);
      else
        ps.setTimestamp((Integer) args[0], ((DATE) args[1]).timestampValue());
      return null;
    }
    if (n.equals("getNUMBER") || n.equals("getDATE"))
      return PlsqlCall.convert(((java.sql.CallableStatement) s).getObject((Integer) args[0]), m.getReturnType());
    boolean withText = args != null && args.length >= 1 && args[0] instanceof String;
    if (n.startsWith("execute") || n.equals("addBatch"))
    {
      String text = withText ? (String) args[0] : sql;
      if (withText && PlsqlCall.isCall(text))
      {
        PlsqlCall.run(text);
        return m.getReturnType() == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
      }
      if (withText)
        args[0] = text = Rewrite.sql(text);
      return execute(s, m, args, text);
    }
    Object r = m.invoke(s, args);
    return r instanceof ResultSet ? resultSet((ResultSet) r) : r;
  }

  /* a statement as the server runs it: DDL trigger, object numbers, locks at transaction end */
  private static Object execute(Statement s, Method m, Object[] args, String text) throws Throwable
  {
    Matcher d = text == null ? null : DDL.matcher(text);
    String op = null, kind = null, schema = null, name = null;
    if (d != null && d.matches())
    {
      op = d.group(1).toUpperCase();
      kind = d.group(2).toUpperCase();
      schema = d.group(4) == null ? Host.raw().getSchema() : dictionaryName(d.group(3));
      name = dictionaryName(d.group(4) == null ? d.group(3) : d.group(4));
      if (op.equals("DROP") && kind.equals("TABLE"))
        Host.fireTrigger(schema, name, op);
    }
    Object r = m.invoke(s, args);
    if (op != null)
    {
      if (op.equals("DROP"))
        Host.forgetObject(schema, name);
      else if (op.equals("CREATE"))
        Host.objectNumber(schema, name);
      if (kind.equals("TABLE") && !op.equals("DROP"))
        Host.fireTrigger(schema, name, op);
      // as in the server, a DDL statement ends in a commit that takes its trigger's work along
      Host.raw().commit();
      DbmsLock.transactionEnd();
    }
    if (text != null && TRANSACTION_END.matcher(text).matches())
      DbmsLock.transactionEnd();
    return r instanceof ResultSet ? resultSet((ResultSet) r) : r;
  }

  /* a name as the dictionary holds it: quoted as written, unquoted in upper case */
  static String dictionaryName(String n)
  {
    n = n.trim();
    return n.startsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase();
  }
}
