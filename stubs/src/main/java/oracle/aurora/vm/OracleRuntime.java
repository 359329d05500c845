/*
 * Stand-in for the host server's JVM runtime (stubs/): exitCall ends the
 * current call with a status, which whoever made the call reads.
 */
package oracle.aurora.vm;

public class OracleRuntime
{
  public static class CallExit extends RuntimeException
  {
    private final int status;

    public CallExit(int status)
    {
      super("exit " + status);
      this.status = status;
    }

    public int getStatus()
    {
      return status;
    }
  }

  public static void exitCall(int status)
  {
    throw new CallExit(status);
  }
}
