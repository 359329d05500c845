/*
 * Part of the stand-in host server (stubs/): the server's CDC publish
 * package (DBMS_CDC_PUBLISH), with only the function the code calls from
 * SQL (an H2 alias).
 */
package host;

public class DbmsCdcPublish
{
  /* GET_DIRECTORY_ROOT: the server's directory root, which relative log file locations start from (its working directory) */
  public static String getDirectoryRoot()
  {
    return System.getProperty("user.dir");
  }
}
