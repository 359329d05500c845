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

  static String sql(String text)
  {
    String t = text;
    // G3: parameterless functions called without ()
    t = t.replaceAll("(?i)(SYS\\.DBMS_CDC_UTILITY\\.GET_CURRENT_SCN)(?!\\s*\\()", "$1()");
    t = t.replaceAll("(?i)(dbms_cdc_publish\\.get_directory_root)(?!\\s*\\()", "$1() GET_DIRECTORY_ROOT");
    // G4: USER keeps its label
    t = t.replaceAll("(?i)^(\\s*SELECT\\s+USER)(\\s+FROM\\s+DUAL\\s*)$", "$1 \"USER\"$2");
    // G10: UROWID
    t = t.replaceAll("(?i)\\bUROWID\\b", "VARCHAR2(4000)");
    // G11: storage options after the column list of CREATE TABLE
    Matcher m = CREATE_TABLE.matcher(t);
    if (m.matches())
      t = t.substring(0, closingParen(t) + 1);
    // G13: DROP TABLE ... PURGE
    t = t.replaceAll("(?is)^(\\s*DROP\\s+TABLE\\s.*?)\\s+PURGE\\s*$", "$1");
    // G14: LOCK TABLE s.t IN EXCLUSIVE MODE
    t = t.replaceAll("(?is)^\\s*LOCK\\s+TABLE\\s+(.*?)\\s+IN\\s+\\w+\\s+MODE\\s*$", "SELECT 1 FROM $1 WHERE 1=0");
    // G15: NOFORCE views, WITH READ ONLY
    if (t.matches("(?is)\\s*CREATE\\s+OR\\s+REPLACE\\s+NOFORCE\\s+VIEW\\s.*"))
      t = t.replaceFirst("(?i)\\s+NOFORCE\\s+", " ").replaceFirst("(?is)\\s+WITH\\s+READ\\s+ONLY\\s*$", "");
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
