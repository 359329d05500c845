/*
 * Unchecked exception carrying an Oracle error code, up to three message arguments and an optional
 * chained exception. The four code-and-argument constructors store their values and then call
 * passErrorToUser. That method prepares one of four forms of
 * dbms_cdc_sys_ipublish.raise_system_error on the default-context connection, binds the negated
 * code and the arguments, executes the call and closes it. The constructor taking a message and an
 * Exception skips the database entirely and only records the cause.
 */
package oracle.CDC;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import sqlj.runtime.ref.DefaultContext;

public class CDCException extends RuntimeException {

private CallableStatement err_stmt;
private Connection        db_conn;

private int       error_code;             /* Oracle-specific code */
private String    arg1;
private String    arg2;
private String    arg3;
private Exception next_ex;

/**************************************************************************
 * constructors
 *************************************************************************/

CDCException(int err_code) 
throws SQLException {
    error_code = err_code;
    next_ex = null;
    // The count passed always equals the number of message strings just stored. That count picks
    // the CALL form with one to four placeholders.
    passErrorToUser(0);
}
 
CDCException(int err_code, String msg1)
throws SQLException {
    arg1 = msg1;
    error_code = err_code;
    next_ex = null;
    passErrorToUser(1);
}

CDCException(int err_code, String msg1, String msg2)
throws SQLException {
    arg1 = msg1;
    arg2 = msg2;
    error_code = err_code;
    next_ex = null;
    passErrorToUser(2);
}

CDCException(int err_code, String msg1, String msg2, String msg3)
throws SQLException {
    arg1 = msg1;
    arg2 = msg2;
    arg3 = msg3;
    error_code = err_code;
    next_ex = null;
    passErrorToUser(3);
}

/**
 * Makes no database call, so it can be built even when no working default connection exists.
 */
CDCException(int err_code, String message, Exception exc) {
    super(message + "\n");
    error_code = err_code;
    next_ex = exc; 
}

/**************************************************************************
 * GETTING / SETTING ATTRIBUTES
 *************************************************************************/
public int getErrorCode() {
    return error_code;
}

public Exception getNextException() {
    return next_ex;
}

void setNextException(Exception exc) {
    next_ex = exc;
}


/**************************************************************************
 * passErrorToUser (int arg_cnt)
 *************************************************************************/
private void passErrorToUser(int arg_cnt) throws SQLException {

db_conn = DefaultContext.getDefaultContext().getConnection();

switch (arg_cnt) {
case 0: 
    err_stmt = db_conn.prepareCall
        ("{CALL dbms_cdc_sys_ipublish.raise_system_error(?)}");
    // The code is bound negated, for example 31442 is sent as -31442.
    err_stmt.setInt(1, 0 - error_code);
    break;
case 1: 
    err_stmt = db_conn.prepareCall
        ("{CALL dbms_cdc_sys_ipublish.raise_system_error(?,?)}");
    err_stmt.setInt(1, 0 - error_code);
    err_stmt.setString(2, arg1);
    break;
case 2: 
    err_stmt = db_conn.prepareCall
        ("{CALL dbms_cdc_sys_ipublish.raise_system_error(?,?,?)}");
    err_stmt.setInt(1, 0 - error_code);
    err_stmt.setString(2, arg1);
    err_stmt.setString(3, arg2);
    break;
case 3: 
    err_stmt = db_conn.prepareCall
        ("{CALL dbms_cdc_sys_ipublish.raise_system_error(?,?,?,?)}");
    err_stmt.setInt(1, 0 - error_code);
    err_stmt.setString(2, arg1);
    err_stmt.setString(3, arg2);
    err_stmt.setString(4, arg3);
    break;
// Every constructor passes 0 to 3, so this branch is reached only by a caller using another count.
default:
    /* ERROR condition */
    throw new SQLException("too many parameters");
}    
// The statement is closed whether execute returns or throws. An SQLException from execute leaves
// the constructor, so the caller sees it instead of this CDCException.
try {
    err_stmt.execute();
} finally {
    if (err_stmt != null) { err_stmt.close(); }
}
} 
/**************************************************************************
 * E N D  --  CDCException
 *************************************************************************/
}
