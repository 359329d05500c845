package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

/** Test helper: runs console lines against the stand-in server and returns what the console printed. */
public class Script
{
  public static String run(String... lines) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new Console(new PrintStream(bytes, true)).run(new BufferedReader(new StringReader(String.join("\n", lines))));
    return bytes.toString();
  }
}
