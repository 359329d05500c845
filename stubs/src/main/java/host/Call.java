/*
 * Part of the stand-in host server (stubs/): one call of a server routine,
 * as the call interceptor parsed it from a begin ... end; block or a
 * {call ...} text. A routine reads its arguments by position (0-based, in
 * the order written) or by name where the caller used named notation, and
 * sets its OUT arguments and its function result here.
 */
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public class Call
{
  /* one argument: a literal value, or a bind (its JDBC index) */
  static class Arg
  {
    String name;
    Object value;
    int bind;
  }

  final String routine;
  final List<Arg> args = new ArrayList<Arg>();
  final PlsqlCall statement;
  int resultBind;

  Call(String routine, PlsqlCall statement)
  {
    this.routine = routine;
    this.statement = statement;
  }

  public Connection conn()
  {
    return Host.raw();
  }

  public int count()
  {
    return args.size();
  }

  /* the position of a named argument, or the given position */
  public int index(String name, int position)
  {
    for (int i = 0; i < args.size(); i++)
      if (name.equalsIgnoreCase(args.get(i).name))
        return i;
    return position;
  }

  public Object in(int i)
  {
    if (i >= args.size())
      return null;
    Arg a = args.get(i);
    Object v = a.bind > 0 ? statement.ins.get(a.bind) : a.value;
    if (v instanceof NUMBER)
      return ((NUMBER) v).bigDecimalValue();
    if (v instanceof DATE)
      return ((DATE) v).timestampValue();
    return v;
  }

  public String string(int i)
  {
    Object v = in(i);
    if (v instanceof BigDecimal)
      return new NUMBER((BigDecimal) v).stringValue();
    return v == null ? null : v.toString();
  }

  public BigDecimal number(int i)
  {
    Object v = in(i);
    if (v == null)
      return null;
    if (v instanceof BigDecimal)
      return (BigDecimal) v;
    if (v instanceof Boolean)
      return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    return new BigDecimal(v.toString().trim());
  }

  public int integer(int i)
  {
    BigDecimal v = number(i);
    return v == null ? 0 : v.intValue();
  }

  public boolean bool(int i)
  {
    Object v = in(i);
    if (v instanceof Boolean)
      return ((Boolean) v).booleanValue();
    return v != null && number(i).signum() != 0;
  }

  public Timestamp date(int i)
  {
    return (Timestamp) in(i);
  }

  /* sets an OUT argument */
  public void out(int i, Object value) throws SQLException
  {
    int bind = i < args.size() ? args.get(i).bind : 0;
    if (bind <= 0)
      throw Host.error(6550, "argument " + (i + 1) + " of " + routine + " is not a bind");
    statement.outs.put(bind, value);
  }

  /* sets a function's result */
  public void result(Object value) throws SQLException
  {
    if (resultBind > 0)
      statement.outs.put(resultBind, value);
  }
}
