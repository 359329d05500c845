/*
 * Stand-in for the host server driver's DATE type (stubs/): a date and time
 * to the second, with only the members the CDC code calls.
 */
package oracle.sql;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DATE implements Comparable<DATE>
{
  private final Timestamp value;

  public DATE()
  {
    this(new Timestamp(0));
  }

  public DATE(Timestamp value)
  {
    this.value = new Timestamp(value.getTime() / 1000 * 1000);
  }

  public Timestamp timestampValue()
  {
    return new Timestamp(value.getTime());
  }

  /* MM/DD/YYYY HH24:MI:SS: the code feeds this text back into TO_DATE */
  public String stringValue()
  {
    return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(value);
  }

  public String toString()
  {
    return stringValue();
  }

  public int compareTo(DATE other)
  {
    return Integer.signum(value.compareTo(other.value));
  }
}
