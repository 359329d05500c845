/*
 * Part of the stand-in host server (stubs/): its console, which does the
 * host's part. It opens the stand-in server and reads statements, one per
 * line, from a file or standard input:
 *   call Class.method(args)   calls a public static method of a class of
 *                             oracle.CDC, as the server's call specs do, with
 *                             literal arguments: 'text', numbers, NULL,
 *                             DATE 'YYYY-MM-DD HH24:MI:SS', and ? for an OUT
 *                             array element; prints the OUT values, a result,
 *                             and exit N when the call ends with a status;
 *   any other line            runs as SQL in the same session; a query
 *                             prints its rows.
 * Blank lines and lines starting with -- are skipped. What the code prints
 * to standard error goes to a trace file, as in the server (the property
 * host.trace names it; by default host-trace.log in the temporary folder).
 */
package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.aurora.vm.OracleRuntime;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public class Console
{
  private static final Pattern CALL = Pattern.compile("(?is)\\s*call\\s+([A-Za-z_][A-Za-z0-9_]*)\\.([A-Za-z_][A-Za-z0-9_]*)\\s*\\((.*)\\)\\s*;?\\s*");
  private static final Object OUT = new Object();

  private final PrintStream out;

  public Console(PrintStream out)
  {
    this.out = out;
  }

  public static void main(String[] args) throws Exception
  {
    // as in the server, what the code prints to standard error goes to a trace file
    System.setErr(new PrintStream(new java.io.FileOutputStream(
        System.getProperty("host.trace", new java.io.File(System.getProperty("java.io.tmpdir"), "host-trace.log").getPath()), true), true));
    Reader in = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in);
    new Console(System.out).run(new BufferedReader(in));
  }

  public void run(BufferedReader in) throws Exception
  {
    Host.start();
    String line;
    while ((line = in.readLine()) != null)
    {
      String t = line.trim();
      if (t.length() == 0 || t.startsWith("--"))
        continue;
      out.println("> " + t);
      execute(t);
    }
  }

  /* one console line */
  public void execute(String line)
  {
    try {
      Matcher m = CALL.matcher(line);
      if (m.matches())
        call(m.group(1), m.group(2), m.group(3));
      else
        sql(line.endsWith(";") ? line.substring(0, line.length() - 1) : line);
    } catch (OracleRuntime.CallExit e) {
      out.println("exit " + e.getStatus());
    } catch (SQLException e) {
      out.println("error " + e.getErrorCode() + ": " + e.getMessage());
    } catch (Throwable e) {
      out.println("error: " + e);
    }
  }

  private void sql(String text) throws SQLException
  {
    Connection c = Host.start();
    Statement s = c.createStatement();
    try {
      if (s.execute(text))
        print(s.getResultSet());
      else
        out.println("ok " + s.getUpdateCount());
    } finally {
      s.close();
    }
  }

  private void print(ResultSet rs) throws SQLException
  {
    ResultSetMetaData md = rs.getMetaData();
    StringBuffer head = new StringBuffer();
    for (int i = 1; i <= md.getColumnCount(); i++)
      head.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
    out.println(head);
    int rows = 0;
    while (rs.next())
    {
      StringBuffer row = new StringBuffer();
      for (int i = 1; i <= md.getColumnCount(); i++)
        row.append(i > 1 ? " | " : "").append(show(rs.getObject(i)));
      out.println(row);
      rows++;
    }
    out.println("(" + rows + " rows)");
  }

  private static String show(Object v)
  {
    if (v instanceof BigDecimal)
      return new NUMBER((BigDecimal) v).stringValue();
    if (v instanceof byte[])
    {
      StringBuffer hex = new StringBuffer();
      for (byte b : (byte[]) v)
        hex.append(String.format("%02X", b));
      return hex.toString();
    }
    return String.valueOf(v);
  }

  private void call(String className, String methodName, String argText) throws Throwable
  {
    Host.start();
    List<String> texts = new ArrayList<String>();
    for (String a : PlsqlCall.split(argText, ','))
      if (a.trim().length() > 0 || texts.size() > 0)
        texts.add(a.trim());
    if (texts.size() == 1 && texts.get(0).length() == 0)
      texts.clear();
    List<Object> values = new ArrayList<Object>();
    for (String a : texts)
      values.add(value(a));
    Class<?> c = Class.forName("oracle.CDC." + className);
    Method chosen = null;
    Object[] args = null;
    for (Method m : c.getDeclaredMethods())
    {
      if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
          || m.getParameterCount() != values.size())
        continue;
      Object[] a = convert(m.getParameterTypes(), values);
      if (a != null)
      {
        chosen = m;
        args = a;
        break;
      }
    }
    if (chosen == null)
      throw new NoSuchMethodException(className + "." + methodName + " with " + values.size() + " such arguments");
    chosen.setAccessible(true);
    Object result;
    try {
      result = chosen.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } finally {
      for (int i = 0; i < args.length; i++)
        if (values.get(i) == OUT)
          out.println("out " + (i + 1) + " = " + show(((Object[]) args[i])[0]));
    }
    if (chosen.getReturnType() != void.class)
      out.println("= " + show(result));
    else
      out.println("done");
  }

  private static final Pattern DATE_LITERAL = Pattern.compile("(?i)DATE\\s*'([^']*)'");

  /* a literal: 'text', a number, NULL, DATE '...', or ? for an OUT array element;
     an empty text is NULL, as the server hands it to a routine */
  private static Object value(String a)
  {
    if (a.equals("?"))
      return OUT;
    if (a.equalsIgnoreCase("NULL") || a.equals("''"))
      return null;
    Matcher d = DATE_LITERAL.matcher(a);
    if (d.matches())
      return Timestamp.valueOf(d.group(1));
    if (a.startsWith("'") && a.endsWith("'") && a.length() >= 2)
      return a.substring(1, a.length() - 1).replace("''", "'");
    return new BigDecimal(a);
  }

  /* the arguments for one overload, or null when the literals do not fit it */
  private static Object[] convert(Class<?>[] types, List<Object> values)
  {
    Object[] a = new Object[types.length];
    for (int i = 0; i < types.length; i++)
    {
      Object v = values.get(i);
      Class<?> t = types[i];
      if (v == OUT)
      {
        if (!t.isArray())
          return null;
        a[i] = java.lang.reflect.Array.newInstance(t.getComponentType(), 1);
      }
      else if (v == null)
      {
        if (t.isPrimitive())
          return null;
        a[i] = null;
      }
      else if (v instanceof String && t == String.class)
        a[i] = v;
      else if (v instanceof Timestamp && t == DATE.class)
        a[i] = new DATE((Timestamp) v);
      else if (v instanceof BigDecimal && t == NUMBER.class)
        a[i] = new NUMBER((BigDecimal) v);
      else if (v instanceof BigDecimal && (t == int.class || t == Integer.class))
        a[i] = Integer.valueOf(((BigDecimal) v).intValueExact());
      else if (v instanceof BigDecimal && (t == long.class || t == Long.class))
        a[i] = Long.valueOf(((BigDecimal) v).longValueExact());
      else
        return null;
    }
    return a;
  }
}
