/*
 * Part of the stand-in host server (stubs/): the call interceptor. H2 runs
 * no PL/SQL, so every begin ... end; block, {call ...} / {? = call ...} text
 * and CALL statement the code sends is parsed here and handed to a Java
 * method of the stand-in (see Routines). This class is also the callable
 * statement the code gets for such a text: it keeps the IN binds, the
 * registered OUT binds and the values the routine set.
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

/**
 * Parses each intercepted call text into a Call of a name and its arguments and hands it to
 * Routines.dispatch. As a proxied callable statement, it keeps set* values by position in ins,
 * lets the routine fill outs, and converts them on get*. Binds are numbered in text order, and a
 * leading "? =" result takes position 1.
 */
class PlsqlCall implements InvocationHandler
{
  private static final Pattern BLOCK = Pattern.compile(
      "(?is)\\s*(?:begin\\s+(.*?);?\\s*end\\s*;?|\\{\\s*(.*?)\\s*\\}|(call\\s+.*?));?\\s*");
  private static final Pattern RESULT = Pattern.compile("(?s)\\s*\\?\\s*:?=\\s*(.*)");
  private static final Pattern NAMED = Pattern.compile("(?s)\\s*([A-Za-z_][A-Za-z0-9_$#]*)\\s*=>\\s*(.*)");

  final Map<Integer, Object> ins = new HashMap<Integer, Object>();
  final Map<Integer, Object> outs = new HashMap<Integer, Object>();
  private final String text;
  private Object last;

  private PlsqlCall(String text)
  {
    this.text = text;
  }

  /* is this text a call the interceptor takes? */
  static boolean isCall(String sql)
  {
    String s = sql.trim().toUpperCase();
    return (s.startsWith("BEGIN") && !s.startsWith("BEGIN TRANSACTION")) || s.startsWith("{")
        || s.startsWith("CALL ") || s.startsWith("DECLARE");
  }

  static OracleCallableStatement create(String sql)
  {
    return (OracleCallableStatement) Proxy.newProxyInstance(PlsqlCall.class.getClassLoader(),
        new Class<?>[] { OracleCallableStatement.class }, new PlsqlCall(sql));
  }

  /* runs a call text with no binds (Statement.execute) */
  static void run(String sql) throws SQLException
  {
    new PlsqlCall(sql).execute();
  }

  private void execute() throws SQLException
  {
    String t = text.trim();
    // A DECLARE block runs nothing here and raises nothing, unlike the server, which executes the
    // block.
    if (t.toUpperCase().startsWith("DECLARE"))
      return;                   // the export no-op block: nothing to do
    Matcher m = BLOCK.matcher(t);
    if (!m.matches())
      throw Host.error(6550, "cannot parse call: " + text);
    String body = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
    body = body.trim();
    int[] bind = { 0 };
    int resultBind = 0;
    Matcher r = RESULT.matcher(body);
    if (r.matches())
    {
      resultBind = ++bind[0];
      body = r.group(1).trim();
    }
    if (body.regionMatches(true, 0, "call ", 0, 5))
      body = body.substring(5).trim();
    while (body.endsWith(";"))
      body = body.substring(0, body.length() - 1).trim();
    int paren = body.indexOf('(');
    String name = (paren < 0 ? body : body.substring(0, paren)).trim();
    Call call = new Call(name, this);
    call.resultBind = resultBind;
    if (paren >= 0)
    {
      String list = body.substring(paren + 1, body.lastIndexOf(')'));
      for (String piece : split(list, ','))
      {
        if (piece.trim().length() == 0)
          continue;
        Call.Arg a = new Call.Arg();
        Matcher n = NAMED.matcher(piece);
        String expr = piece;
        if (n.matches())
        {
          a.name = n.group(1);
          expr = n.group(2);
        }
        expr = expr.trim();
        if (expr.equals("?") || expr.matches(":[A-Za-z_][A-Za-z0-9_]*"))
          a.bind = ++bind[0];
        else
          a.value = literal(expr);
        call.args.add(a);
      }
    }
    Routines.dispatch(call);
  }

  /* splits at top-level separators, outside quotes and parentheses */
  static List<String> split(String s, char sep)
  {
    List<String> parts = new ArrayList<String>();
    int depth = 0;
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')')
        depth--;
      else if (!quoted && depth == 0 && c == sep)
      {
        parts.add(s.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(s.substring(start));
    return parts;
  }

  /* a literal argument: text, number, TRUE/FALSE/NULL, SYSDATE[+n], sys_context(...), constants and sums */
  static Object literal(String expr) throws SQLException
  {
    String e = expr.trim();
    if (e.startsWith("'") && e.endsWith("'") && e.length() >= 2)
      return e.substring(1, e.length() - 1).replace("''", "'");
    String u = e.toUpperCase();
    if (u.equals("NULL"))
      return null;
    if (u.equals("TRUE") || u.equals("FALSE"))
      return Boolean.valueOf(u.equals("TRUE"));
    // Every sys_context(...) argument yields the publisher name whatever it asks for, unlike the
    // server's function.
    if (u.startsWith("SYS_CONTEXT"))
      return Host.user();
    if (u.matches("-?\\s*[0-9.]+"))
      return new BigDecimal(u.replace(" ", ""));
    List<String> terms = split(e, '+');
    if (u.startsWith("SYSDATE"))
    {
      double days = terms.size() > 1 ? Double.parseDouble(terms.get(1).trim()) : 0;
      return new Timestamp(System.currentTimeMillis() / 1000 * 1000 + (long) (days * 86400000L));
    }
    if (terms.size() > 1)
    {
      BigDecimal sum = BigDecimal.ZERO;
      for (String term : terms)
        sum = sum.add((BigDecimal) literal(term));
      return sum;
    }
    return Routines.constant(e);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String n = method.getName();
    if (n.equals("execute") || n.equals("executeUpdate"))
    {
      outs.clear();
      execute();
      return n.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
    }
    if (n.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer)
    {
      ins.put((Integer) args[0], n.equals("setNull") ? null : args[1]);
      return null;
    }
    // Registered OUT types are ignored, so getters convert whatever the routine stored; close is
    // ignored too and isClosed stays false, unlike a driver statement.
    if (n.equals("registerOutParameter") || n.equals("clearParameters") || n.equals("close")
        || n.equals("setEscapeProcessing") || n.equals("setQueryTimeout"))
      return null;
    if (n.equals("isClosed"))
      return Boolean.FALSE;
    if (n.equals("wasNull"))
      return Boolean.valueOf(last == null);
    if (n.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer)
    {
      last = outs.get(args[0]);
      return convert(last, method.getReturnType());
    }
    if (n.equals("toString"))
      return "call: " + text;
    if (n.equals("hashCode"))
      return Integer.valueOf(System.identityHashCode(proxy));
    if (n.equals("equals"))
      return Boolean.valueOf(proxy == args[0]);
    throw new SQLException("not supported on a server call: " + n);
  }

  /* an OUT value as the getter's type */
  static Object convert(Object v, Class<?> type)
  {
    if (v instanceof NUMBER)
      v = ((NUMBER) v).bigDecimalValue();
    if (v instanceof DATE)
      v = ((DATE) v).timestampValue();
    if (v instanceof Boolean)
      v = ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    if (type == int.class || type == long.class)
    {
      long l = v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
      return type == int.class ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
    }
    if (v == null)
      return null;
    if (type == String.class)
      return v instanceof BigDecimal ? new NUMBER((BigDecimal) v).stringValue() : v.toString();
    if (type == NUMBER.class)
      return new NUMBER(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim()));
    if (type == BigDecimal.class)
      return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
    if (type == DATE.class)
      return new DATE((Timestamp) v);
    return v;
  }
}
