package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: runs console lines against the stand-in server and returns what the console printed. */
public class Script
{
  public static String run(String... lines) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The lines are joined with newlines, so each argument is read as one console line; autoflush
    // puts all output in the buffer before it is read.
    new Console(new PrintStream(bytes, true)).run(new BufferedReader(new StringReader(String.join("\n", lines))));
    return bytes.toString();
  }

  /* schema SCOTT with the source tables EMP and DEPT */
  public static String scott() throws Exception
  {
    return run("CREATE SCHEMA SCOTT",
        "CREATE TABLE SCOTT.EMP (EMPNO NUMBER(4), ENAME VARCHAR2(10), HIREDATE DATE, SAL NUMBER(7,2))",
        "CREATE TABLE SCOTT.DEPT (DEPTNO NUMBER(2), DNAME VARCHAR2(14))");
  }

  public static void has(String out, String... parts)
  {
    for (String p : parts)
      assertTrue(out.contains(p), "missing [" + p + "] in\n" + out);
  }

  /* the statuses the calls ended with, in order */
  public static List<Integer> exits(String out)
  {
    List<Integer> codes = new ArrayList<Integer>();
    // Multiline mode anchors each match to one whole printed line, so only lines that are exactly
    // "exit N" count.
    Matcher m = Pattern.compile("(?m)^exit (\\d+)$").matcher(out);
    while (m.find())
      codes.add(Integer.valueOf(m.group(1)));
    return codes;
  }

  /* the first value of a query's first row, null without a row */
  public static String scalar(String sql) throws Exception
  {
    Statement s = Host.start().createStatement();
    ResultSet rs = s.executeQuery(sql);
    // Only column 1 of the first row is read; any later rows are ignored.
    String v = rs.next() ? rs.getString(1) : null;
    s.close();
    return v;
  }

  public static String handle(String subscription) throws Exception
  {
    // The name is pasted into the SQL as it is, so it must hold no single quote.
    return scalar("SELECT HANDLE FROM SYS.CDC_SUBSCRIBERS$ WHERE SUBSCRIPTION_NAME = '" + subscription + "'");
  }
}
