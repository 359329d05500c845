/*
 * Wraps a named database lock. The constructor turns the resource name into a lock handle through
 * sys.dbms_cdc_utility.cdc_allocate_lock. lock, unlock and sleep then run sys.dbms_lock calls on
 * the default-context connection using that handle. Nonzero dbms_lock return codes become
 * CDCExceptions carrying the lock name. The one ocstmt field is reassigned by every call, so calls
 * on the same instance must not overlap.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleCallableStatement;

import sqlj.runtime.ref.DefaultContext;

public class CDCLock {

private Connection           conn;
private OracleCallableStatement ocstmt;
private String               lockName;
private String               lockHandle;

/**************************************************************************
 * Constructor (String lockname)
 *************************************************************************/
protected CDCLock(String  resourceName) throws SQLException {

// 864000 seconds is 10 days (10 × 86400).
int     expiration_secs = 864000;

  conn = DefaultContext.getDefaultContext().getConnection();

  // Upper-cased, so names that differ only in case name the same lock.
  this.lockName = resourceName.toUpperCase();

  /* Allocate Lock */
  ocstmt = (OracleCallableStatement) conn.prepareCall
    ("begin sys.dbms_cdc_utility.cdc_allocate_lock(" + 
    "lockname=>?, " +
    "lockhandle=>?, " +
    "expiration_secs=>?); " +
    "end;");
  ocstmt.setString(1, this.lockName);
  ocstmt.registerOutParameter(2, Types.VARCHAR);
  ocstmt.setInt(3, expiration_secs);
  ocstmt.execute();
  // The handle read from out parameter 2 is what every later request and release uses.
  this.lockHandle = ocstmt.getString(2);
  ocstmt.close();
}

/**************************************************************************
 * lock(int timeout, boolean ReleaseOnCommit)
 *************************************************************************/
protected void lock (int timeout, boolean releaseOnCommit) throws SQLException {

int     lockMode = 6; /* exclusive mode */
int     result = 0;

  // release_on_commit is a PL/SQL boolean literal written into the statement text rather than a
  // bound value, so each flag needs its own SQL string.
  if (releaseOnCommit) {
    ocstmt = (OracleCallableStatement) conn.prepareCall
      ("begin ? := sys.dbms_lock.request(" +
      "lockhandle =>?, " +
      "lockmode =>?, " +
      "timeout=>?, " +
      "release_on_commit=>true); " +
      "end;");
  } else {
    ocstmt = (OracleCallableStatement) conn.prepareCall
      ("begin ? := sys.dbms_lock.request(" +
      "lockhandle =>?, " +  
      "lockmode =>?, " +
      "timeout=>?, " +
      "release_on_commit=>false); " +
      "end;");
  }

  try {
    ocstmt.registerOutParameter(1, Types.INTEGER);
    ocstmt.setString(2, this.lockHandle);
    ocstmt.setInt(3, lockMode);
    ocstmt.setInt(4, timeout);
    ocstmt.execute();
    result = ocstmt.getInt(1);
  } finally {
    ocstmt.close();
  }
  
  // Return 0 falls through and the method returns normally. Codes 1, 2, 3 and 5 map to 31442
  // through 31445; for example, a timed-out request (1) throws CDCException(31442, lockName).
  // Other codes, such as 4, also return normally. Building the exception itself calls the
  // database, so an SQLException from that call may surface instead.
  switch (result) {
    case 1: throw new CDCException(31442, this.lockName);
    case 2: throw new CDCException(31443, this.lockName);
    case 3: throw new CDCException(31444, this.lockName);
    case 5: throw new CDCException(31445, this.lockName);
  }
}

/**************************************************************************
 * unlock()
 *************************************************************************/
protected void unlock () throws SQLException {

int    result = 0;

  ocstmt = (OracleCallableStatement) conn.prepareCall
     ("begin ? := sys.dbms_lock.release(" +
      "lockhandle =>?); " +
     "end;");

  ocstmt.registerOutParameter(1, Types.INTEGER);
  ocstmt.setString(2, this.lockHandle);
  ocstmt.execute();
  result = ocstmt.getInt(1);
  ocstmt.close();

  // Only codes 3 and 5 are mapped, to 31444 and 31445. Codes 0 and 4 return without error.
  switch (result) {
  case 3: throw new CDCException(31444, this.lockName);
  case 5: throw new CDCException(31445, this.lockName);
  }

}
/**************************************************************************
 * sleep(int seconds)
 *************************************************************************/
protected void sleep (int seconds) throws SQLException {

  // Sleeps inside the database session, so locks already granted on this connection stay held
  // meanwhile.
  ocstmt = (OracleCallableStatement) conn.prepareCall
    ("begin sys.dbms_lock.sleep(seconds=>?); " +
    "end;");
  ocstmt.setInt(1, seconds);
  ocstmt.execute();
  ocstmt.close();
}
/**************************************************************************
 * E N D  --  CDCLock
 *************************************************************************/
}
