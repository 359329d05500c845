/*
 * Parses a yes or no parameter by its first letter, ignoring case, so yes and Yep count as yes and
 * no as no. Null, empty or other text raises 31452 with the offending value, or with null or '' as
 * the shown value for the first two cases.
 */
package oracle.CDC;

import java.sql.SQLException;

class YNString  
{
  private boolean yes;

  private static final String Y = "Y";
  private static final String N = "N";
  private static final String YORN  = "Y or N";
  private static final String NULL = "null";
  private static final String EMPTYSTRING = "''";

  protected YNString(String parameterValue, String parameterName) throws SQLException
  {
    if (parameterValue == null)
    {
       throw new CDCException(31452, NULL);
    }

    if (parameterValue.length() == 0)
    {
       throw new CDCException(31452, EMPTYSTRING);
    }

    if (parameterValue.toUpperCase().startsWith(Y))
    {
      this.yes = true;
    }
    else if (parameterValue.toUpperCase().startsWith(N))
    {
      this.yes = false;
    }
    else
    {
       throw new CDCException(31452, parameterValue);  
    }
  }

  protected boolean isY()
  {
    return(this.yes);
  }

  protected boolean isN()
  {
    return(!this.yes);
  }
}
