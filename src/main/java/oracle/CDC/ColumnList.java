package oracle.CDC;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Utility class to work with column lists.<p>
 *
 * Use this to count, extract and verify entries.
 */

public class ColumnList
{
	private  String         column_list;
  private  StreamTokenizer st;

	private String stoken	 = null;
  private String column_name = null;
	private int		 count		 = -1;
	private boolean have_count = false;

	private int      tokent;
	private String   column_type= null;

	private static final String BLANK = " ";
	private static final String COMMA = ",";
	private static final String QUOTE =	"'";
	private static final String DQUOTE = "\"";
	private static final String LPAREN = "(";
	private static final String RPAREN = ")";
	private static final String START_DELIMETERS = " ,";
	/* 
	 * column types that are not supported
	 */

	private static Hashtable<String, String> badTypes = new 
                                               Hashtable<String, String>();

  /**
   * Only the values are matched, with containsValue on an upper-cased type; the numeric keys are
   * not used for lookup.
   */
  static
  {
	  badTypes.put("1", "LONG");
	  badTypes.put("2", "BFILE");
	  badTypes.put("3", "ROWID");
	  badTypes.put("4", "XMLTYPE");
	  badTypes.put("5", "SYS.XMLTYPE");
  }

	/**
	 * Constructs a ColumnList object where the work may be done.
	 * @param  columnList 	- blank or comma delimited list of columns
	 */
	public ColumnList( String columnList ){
		column_list = columnList;
		/*
		 * The stream tokenizer takes the string and chunks it out
		 * into tokens at delimeters
		 */
		st = new StreamTokenizer(new StringReader(columnList));
		// The tokenizer syntax must be set before the first read, since StreamTokenizer's default
		// syntax treats characters differently.
		resetTokenizer();
	}

	/**
	 * Returns a count of the number of entries in the configured list.
	 */
	protected int count(){
		// The count is computed once and cached; reading all entries consumes the tokenizer, so a
		// fresh one is created afterwards.
		if( have_count ){
			return count;
		}
		else{
			// Initialize the counter and the flag.
			count = 0;
			have_count = true;
			
	  		//	Increment the counter while there are values to read.
			while ( next() ) count++;
      
			/*
			 * Start a new tokenizer so the list can be read again.
			 */
      st = new StreamTokenizer(new StringReader(column_list));
      resetTokenizer();

			return count;
		}
	} 

	/**
	 * Returns the column_list count for outside callers. 
	 */
  public int getCount(){
    return count();
  }

	/**
	 * Returns the current word from the column_list
	 */
	public String getName() {
    	return column_name;
	 }

	/**
	 * Extracts the names from the column_list without quotes
	 */
	public String getNameList() {
		String name_List = "";

    while(this.next()){
		 	name_List = new StringBuffer()
							   .append(name_List)
					    	 .append(this.getName())
					    	 .append(COMMA)
								 .append(BLANK)
							 .toString();
    }
    st = new StreamTokenizer(new StringReader(column_list));
    resetTokenizer();

		// The trailing comma and blank are removed; an empty list stays an empty string.
		name_List = name_List.length() == 0 ? "" :
                name_List.substring(0, name_List.length()-
                (COMMA.length() + BLANK.length()));
    
		return name_List;
 	}
	
	/**
	 * Extracts the names from the column_list with quotes
	 */
	public String getQuotedNameList() {
		// Each name is closed with a quote and the next is opened, e.g. A and B give 'A', 'B'; the
		// final comma, blank and opening quote are cut off.
		String name_List = QUOTE;

    while(this.next()){
		 	name_List = new StringBuffer()
							   .append(name_List)
					    	 .append(this.getName())  
					    	 .append(QUOTE)
					    	 .append(COMMA)     
								 .append(BLANK)
							 .append(QUOTE)
							 .toString();
    }
    st = new StreamTokenizer(new StringReader(column_list));
    resetTokenizer();

		// An empty list gives an empty string.
		name_List = name_List.length() == QUOTE.length() ? "" :
                name_List.substring(0, name_List.length()-
                (QUOTE.length() + COMMA.length() + BLANK.length()));
    
		return name_List;
 	}
	
	/**
	 * Extracts next word from the column_list 
	 * @return true if <b>word</b> was set; false otherwise
	 */
	public boolean next() { 
  	
     // Success is detected by a name being found; the count is left to count().
     boolean found = false;
		 column_name = BLANK;
 		
		try{
   		while ( (tokent = st.nextToken()) != StreamTokenizer.TT_EOF ) { 
     		if (tokent == st.TT_WORD ){
    		 	found = true;
         	column_name = st.sval;
         	// unquoted names are upper case
         	column_name = column_name.toUpperCase();
         	break;
      	}
      	else if( tokent == '"' ){
				 	found = true;
			  	column_name = st.sval;
         	break;
			  }
    	}
	  	/*
     	 * Skip the rest of the entry up to the next comma, swallowing
       * everything inside parentheses so that (precision,scale) values
       * containing a ',' do not end the entry.
     	 */
     	st.ordinaryChar('(');
     	st.ordinaryChar(')');

    	// Everything after the name up to a top-level comma is skipped, such as a type and its
    	// size, so each call returns one column name.
    	while ( (tokent=st.nextToken()) != StreamTokenizer.TT_EOF && tokent != ','){
				if ( tokent == '(' ) {
					// Swallow characters up to the right paren.
		  		tokent = st.nextToken();
			  	while (tokent != ')' && tokent != StreamTokenizer.TT_EOF) {
		  			tokent = st.nextToken();
		  		}
	   		}
    	}	
     	// The syntax is restored because parentheses were made ordinary for the skip.
     	resetTokenizer();
  	}
		catch( IOException e )
		{
			// An I/O error from the string reader is turned into NoSuchElementException.
			throw new java.util.NoSuchElementException();
    }
  	if ( !found )
    	return( false );
  	else
    	return( true );
	}


	/*
	 * Tokenizer setup:
	 *		Printable characters are word characters.
	 *		Double quotes delimit quoted names.
	 *		Blanks and commas are ordinary characters.
	 */
	protected void resetTokenizer(){

		st.resetSyntax();
  	// Control characters and bytes 127 to 255 are whitespace, printable ASCII forms words, and
  	// blanks and commas end words as single tokens.
  	st.whitespaceChars(0,31);
    st.whitespaceChars(127,255);
  	st.wordChars(33,126);
  	st.quoteChar('"');
  	st.ordinaryChar(32);
    st.ordinaryChar(',');
	}

  /**
   * Returns the list with the parts outside double quotes in upper case.
   */
  public String toUpperCase()
  {
		String remainder=column_list;
		String output="";
		int index=0;
		String left;
		
		for(;;){
			// Text outside double quotes is upper cased and text inside quotes is kept, e.g. a,
			// "Bc" d becomes A, "Bc" D; an unclosed quote leaves the rest unchanged.
			index=remainder.indexOf(DQUOTE);
			if(index<0){
				output=output + remainder.toUpperCase(); //rest of list
				return output;
			}
			index++;
			left=remainder.substring(0,index);
			output=output + left.toUpperCase(); 
			remainder=remainder.substring(index);
			index=remainder.indexOf(DQUOTE);
			if(index<0){
				output=output+remainder;
				return output;
			}
			index++;
			left=remainder.substring(0,index);
			output=output + left;
			if(index>=remainder.length()){
				break;
			}
			remainder=remainder.substring(index);
		}
		return output;
  }

	/**
	 * Check list for unsupported type columns 
	 * @return true if restricted columns were found; false otherwise
	 */
	public boolean unsupportedType() {

    boolean alldone = false;
    boolean foundtype = false;
    boolean restricted = false;
		  try{
			  while ( !alldone ){
				  foundtype = false;
  			  column_type = BLANK;
    			while ( (tokent = st.nextToken()) != StreamTokenizer.TT_EOF ) { 
      		  if( tokent == st.TT_WORD ){
               break;
      	    }
      	    else if( tokent == '"' ){
			         break;
			      }
	  	   }
      	 if( st.ttype == StreamTokenizer.TT_EOF ){
      	   alldone = true;
      	 }
    	   /*
        * make ( and ) ordinary characters
     	  */
        st.ordinaryChar('(');
     	  st.ordinaryChar(')');

        while ( (tokent=st.nextToken()) != StreamTokenizer.TT_EOF && 
                                               alldone == false){
				  /*
           * The first word after the column name holds the column_type
           */ 
          if ( tokent == st.TT_WORD && foundtype == false){
		  	    foundtype = true;
		  	    column_type = st.sval;
			      restricted = badTypes.containsValue(column_type.toUpperCase());
	   	    }
	        if(restricted){
	    	    alldone = true;
            break;
	        }
					if( tokent == ','){
						break;
					}

				  if ( tokent == '(' ) {
				 	  /*
             * swallow characters up to the right paren
             */
		  	  	tokent = st.nextToken();
			       while (tokent != ')' && tokent != StreamTokenizer.TT_EOF) {
					       tokent = st.nextToken();
				       }
			      }
    	     }
        // The loop ends at end of input.
        if( st.ttype == StreamTokenizer.TT_EOF ){
          alldone = true;
        }
        resetTokenizer();
       }   // while !alldone
      }
		  catch( IOException e )
		  {
			  throw new java.util.NoSuchElementException();
      }
      // Start a new tokenizer so the list can be read again.
      st = new StreamTokenizer(new StringReader(column_list));
      resetTokenizer();
	
    	if (restricted)	     
				return true;
    	else
      	return false;
  	}




}
