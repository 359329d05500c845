package oracle.CDC;

import java.sql.SQLException;

/**
 * Holds a validated capture-values option as a one-letter code: "O", "N" or "B".
 */
class ONBString {
    private String string;
    private static final String OLD = "OLD",
	NEW = "NEW",
        BOTH = "BOTH",
	O = "O",
        N = "N",
        B = "B",
        NULL = "null",
        EMPTYSTRING = "''",
        VALUES="OLD, NEW, or BOTH";

    protected ONBString(String parameterValue,
		      String parameterName)
	throws SQLException
    {
        /**
         * This must be "OLD", "NEW" or "BOTH", in any letter case
         * */
	if (parameterValue == null)
        {
	    // A null value is reported as the text "null", and an empty one as "''", so error 31451
	    // always carries something readable.
	    throw new CDCException(31451, NULL);
        }
        if (parameterValue.length() == 0)
	{
	    throw new CDCException(31451,
                                 EMPTYSTRING);
	}
	// Matching ignores case, so "both" and "Both" both store "B".
	if (parameterValue.equalsIgnoreCase(OLD)) {
	    string = O;
	}
	else if (parameterValue.equalsIgnoreCase(NEW)) {
	    string = N;
	}
        else if (parameterValue.equalsIgnoreCase(BOTH))
        {
            string = B;
        }
        else
	{
	    throw new CDCException(31451,
                                 parameterValue);
	}
    }
    /**
     * @methodtype shared SETUP
     */
    protected ONBString() {

    }

    /**
     *@methodtype return string
     *@return String
     */
    protected String value() {
	return string;
    }


    /**
     *@methodtype translate
     * @param code input ONB code "O", "N" or "B"
     * @return String "OLD", "NEW" or "BOTH"
     */
    protected static String decode(String code)
	throws SQLException
    {
        // Reverses the constructor's mapping; the match is case-sensitive, so "o" is rejected with
        // 31451, and a null code throws NullPointerException.
        String captured=null;
	if (code.equals(O)) {
	    captured=OLD;
	}
	else if (code.equals(N)) {
	    captured=NEW;
	}
	else if (code.equals(B)) {
	    captured=BOTH;
	}
	else {
	    throw new CDCException(31451, code);
	}
	return captured;
    }
}
