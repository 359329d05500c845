/*
 * Stand-in for the host server driver's NUMBER type (stubs/): an immutable
 * decimal number with only the members the CDC code calls.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class NUMBER implements Comparable<NUMBER>
{
  private final BigDecimal value;

  public NUMBER(BigDecimal value)
  {
    this.value = value;
  }

  public NUMBER(int value)
  {
    this(BigDecimal.valueOf(value));
  }

  public NUMBER(long value)
  {
    this(BigDecimal.valueOf(value));
  }

  public NUMBER(String value) throws SQLException
  {
    this(parse(value));
  }

  public NUMBER(String value, int scale) throws SQLException
  {
    this(parse(value));
  }

  private static BigDecimal parse(String value) throws SQLException
  {
    try {
      return new BigDecimal(value.trim());
    } catch (RuntimeException e) {
      throw new SQLException("invalid number: " + value, "22018", 1722);
    }
  }

  public static NUMBER zero()
  {
    return new NUMBER(0);
  }

  public BigDecimal bigDecimalValue()
  {
    return value;
  }

  /* plain digits: the code pastes this text into SQL */
  public String stringValue()
  {
    return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
  }

  public String toString()
  {
    return stringValue();
  }

  public int intValue()
  {
    return value.intValue();
  }

  public long longValue()
  {
    return value.longValue();
  }

  public int compareTo(NUMBER other)
  {
    return value.compareTo(other.value);
  }

  public boolean equals(Object other)
  {
    return other instanceof NUMBER && compareTo((NUMBER) other) == 0;
  }

  public int hashCode()
  {
    return value.stripTrailingZeros().hashCode();
  }

  public NUMBER add(NUMBER other)
  {
    return new NUMBER(value.add(other.value));
  }

  /* the number's text as bytes; toInt reads it back */
  public byte[] toBytes()
  {
    // Unlike the driver's NUMBER, whose bytes are the server's internal number format, this stub's
    // bytes are the ASCII text, so toInt reads back only bytes made here.
    return stringValue().getBytes(StandardCharsets.US_ASCII);
  }

  public static int toInt(byte[] bytes)
  {
    return new BigDecimal(new String(bytes, StandardCharsets.US_ASCII)).intValue();
  }

  /*
   * Formats the number with a mask of X (hexadecimal digits) or 9 (decimal
   * digits), right-justified to the mask's width; a decimal mask keeps one
   * more position for the sign. A number too wide for the mask gives #s.
   */
  public String toFormattedText(String format, String language) throws SQLException
  {
    boolean hex = format.indexOf('X') >= 0 || format.indexOf('x') >= 0;
    String digits;
    int width = format.length();
    if (hex)
    {
      BigInteger integer = value.setScale(0, java.math.RoundingMode.HALF_UP).toBigInteger();
      if (integer.signum() < 0)
        throw new SQLException("invalid number for a hexadecimal format", "22018", 1722);
      digits = integer.toString(16).toUpperCase();
    }
    else
    {
      digits = value.setScale(0, java.math.RoundingMode.HALF_UP).toPlainString();
      width = width + 1;
    }
    if (digits.length() > width)
      return "#".repeat(width + (hex ? 1 : 0));
    return " ".repeat(width - digits.length() + (hex ? 1 : 0)) + digits;
  }
}
