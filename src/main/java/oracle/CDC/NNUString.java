package oracle.CDC;

import java.sql.SQLException;

class NNUString  
{
  private String string;

  private static final String DQUOTE = "\"";

  /**
   * A name that must be given: null or empty raises 31409. An unquoted name is
   * upper-cased; a quoted name is kept as given, quotes and case, since the
   * callers strip the quotes themselves. parameterName is not used.
   */
  protected NNUString(String parameterValue, String parameterName) throws SQLException
  {
    if (parameterValue == null || parameterValue.length() == 0)
    {
       throw new CDCException(31409);
    }

    // Only the first character is checked, so a name with a double quote later on is upper-cased
    // like any other.
    if (parameterValue.startsWith(DQUOTE))
    {
      this.string = parameterValue;
    }
    else
    {
      this.string = parameterValue.toUpperCase();
    }
  }

  protected String value()
  {
    return(this.string);
  }
}
