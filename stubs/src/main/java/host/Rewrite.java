/*
 * Part of the stand-in host server (stubs/): the text rewrites for the SQL
 * forms H2 rejects, each the smallest change that makes H2 run the
 * statement the code sent; every other text passes unchanged.
 */
package host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Rewrite
{
  private static final Pattern CREATE_TABLE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+[^(\\s]+\\s*\\(.*");
  /* the multi-table INSERT ALL WHEN ... THEN INTO t (cols) VALUES (aliases) ... SELECT ... */
  private static final Pattern INSERT_ALL = Pattern.compile("(?is)\\s*INSERT\\s+(?:/\\*.*?\\*/\\s*)?ALL\\s+(WHEN\\s.*?)\\s(SELECT\\s.*)");
  private static final Pattern WHEN_INTO = Pattern.compile(
      "(?is)WHEN\\s+(.*?)\\s+THEN\\s+INTO\\s+(\\S+)\\s*(\\([^)]*\\))\\s*VALUES\\s*\\(([^)]*)\\)");
  /* the nested-role query (CONNECT BY) as a recursive query; the same 4 binds in the same order */
  private static final String NESTED_ROLES = "WITH RECURSIVE R (P1, P2, OBJ, OWN, TYP) AS ("
      + " SELECT CAST(NULL AS VARCHAR2(128)), CAST(NULL AS VARCHAR2(128)), OBJECT_NAME, OWNER, OBJECT_TYPE FROM DBA_OBJECTS"
      + "  WHERE OWNER = ? AND OBJECT_NAME = ? AND OBJECT_TYPE = 'TABLE'"
      + " UNION ALL"
      + " SELECT X.P1, X.P2, X.OBJ, X.OWN, X.TYP FROM R JOIN"
      + " (SELECT TABLE_NAME P1, OWNER P2, GRANTEE OBJ, GRANTEE OWN, PRIVILEGE TYP FROM DBA_TAB_PRIVS"
      + "   WHERE OWNER = ? AND TABLE_NAME = ? AND PRIVILEGE = 'SELECT'"
      + "  UNION SELECT GRANTED_ROLE, GRANTED_ROLE, GRANTEE, GRANTEE, NULL FROM DBA_ROLE_PRIVS) X"
      + " ON X.P1 = R.OBJ AND X.P2 = R.OWN)"
      + " SELECT COUNT(*) COUNT_STAR FROM R WHERE TYP IS NULL AND OBJ = USER AND OWN = USER";

  static String sql(String text)
  {
    // LOCK TABLE becomes an empty query that takes no lock, and WITH READ ONLY is dropped, leaving
    // the view writable; the server honours both.
    String t = text;
    // parameterless functions called without ()
    t = t.replaceAll("(?i)(SYS\\.DBMS_CDC_UTILITY\\.GET_CURRENT_SCN)(?!\\s*\\()", "$1()");
    t = t.replaceAll("(?i)(dbms_cdc_publish\\.get_directory_root)(?!\\s*\\()", "$1() GET_DIRECTORY_ROOT");
    // USER keeps its label
    t = t.replaceAll("(?i)^(\\s*SELECT\\s+USER)(\\s+FROM\\s+DUAL\\s*)$", "$1 \"USER\"$2");
    // UROWID
    t = t.replaceAll("(?i)\\bUROWID\\b", "VARCHAR2(4000)");
    // storage options after the column list of CREATE TABLE
    Matcher m = CREATE_TABLE.matcher(t);
    if (m.matches())
      t = t.substring(0, closingParen(t) + 1);
    // DROP TABLE ... PURGE
    t = t.replaceAll("(?is)^(\\s*DROP\\s+TABLE\\s.*?)\\s+PURGE\\s*$", "$1");
    // LOCK TABLE s.t IN EXCLUSIVE MODE
    t = t.replaceAll("(?is)^\\s*LOCK\\s+TABLE\\s+(.*?)\\s+IN\\s+\\w+\\s+MODE\\s*$", "SELECT 1 FROM $1 WHERE 1=0");
    // NOFORCE views, WITH READ ONLY
    if (t.matches("(?is)\\s*CREATE\\s+OR\\s+REPLACE\\s+NOFORCE\\s+VIEW\\s.*"))
      t = t.replaceFirst("(?i)\\s+NOFORCE\\s+", " ").replaceFirst("(?is)\\s+WITH\\s+READ\\s+ONLY\\s*$", "");
    // INSERT ALL, one INSERT ... SELECT per WHEN over the same SELECT, run as one command list
    m = INSERT_ALL.matcher(t);
    if (m.matches())
    {
      // Each INSERT re-runs the SELECT, which the server runs once.
      StringBuffer split = new StringBuffer();
      Matcher w = WHEN_INTO.matcher(m.group(1));
      while (w.find())
        split.append(split.length() > 0 ? "; " : "").append("INSERT INTO ").append(w.group(2)).append(" ").append(w.group(3))
            .append(" SELECT ").append(w.group(4)).append(" FROM (").append(m.group(2)).append(") WHERE ").append(w.group(1));
      t = split.toString();
    }
    // CONNECT BY
    if (t.contains("connect by p1 = prior obj and p2 = prior own"))
      t = NESTED_ROLES;
    return t;
  }

  /* the position of the parenthesis that closes the first one, outside quotes */
  private static int closingParen(String t)
  {
    int depth = 0;
    boolean quoted = false;
    for (int i = 0; i < t.length(); i++)
    {
      char c = t.charAt(i);
      if (c == '\'' || c == '"')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')' && --depth == 0)
        return i;
    }
    return t.length() - 1;
  }
}
