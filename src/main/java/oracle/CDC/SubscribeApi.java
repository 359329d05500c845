/*
 * Static entry points for subscription work: creating, activating and dropping subscriptions,
 * subscribing by source table or by publication, preparing and dropping subscriber views, and
 * extending or purging a subscription window. Each method builds helper objects
 * (SubscriptionHandle, Subscription, ChangeView, SubscriptionWindow) and calls them in a fixed
 * order, usually after resolving the subscription name to a handle. Results come back through
 * single-element array parameters by writing element 0. Methods that take a SubscriptionOwner pass
 * it to CDCSystem.set_subscription_owner before any other work.
 */
package oracle.CDC;

import java.sql.SQLException;

import oracle.aurora.vm.OracleRuntime;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

public class SubscribeApi {
    /**
     * Drops the subscriber view of the source table as subscriber; getViewName looks up the change
     * table number that dropView needs.
     **/
    public static void dropSubscriberView(
        NUMBER dropHandle
      , String dropSourceSchema
      , String dropSourceTable
    ) throws SQLException
    {
       int error_code = 0;
       try {
           ChangeView cv = new ChangeView(dropHandle,dropSourceSchema,dropSourceTable);
           cv.getViewName();
           cv.dropView(ChangeView.SUBSCRIBER);
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            // Every method here handles SQLException the same way: it prints the stack trace and
            // hands the error code to OracleRuntime.exitCall instead of rethrowing.
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Resolves the name to a handle and drops the subscription with publisherDrop false. A null
     * name raises CDCException 31409 and a name over 30 characters raises 31511, both before any
     * lookup.
     */
    public static void dropSubscription(
        String newSubscriptionName, String SubscriptionOwner
    ) throws SQLException
    {
        // Set before validation, so the owner is recorded even when the name check fails.
        CDCSystem.set_subscription_owner(SubscriptionOwner);
        NUMBER dropHandle;
        boolean publisherDrop = false;
        int error_code = 0; 
        try {
            if ( newSubscriptionName == null ) {
                throw new CDCException(31409);
            } else if ( newSubscriptionName.length() > 30 ) {
                throw new CDCException(31511);
            }
            dropHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
            Subscription sub = new Subscription(dropHandle);
            sub.drop(publisherDrop);
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }       
    }

    /**
     * Only a null name is rejected here; unlike dropSubscription, no length check is made before
     * the handle is created.
     */
    public static void createSubscription(
        String newChangeSet
      , String newDescription
      , String newSubscriptionName
      , String SubscriptionOwner
     ) throws SQLException
    {
        CDCSystem.set_subscription_owner(SubscriptionOwner);
        int error_code = 0; 
        try {
           if ( newSubscriptionName == null ) {
              throw new CDCException(31409);
           }
           SubscriptionHandle sh = new SubscriptionHandle(newChangeSet,
                 newDescription, newSubscriptionName);
           sh.createSubscriptionHandle();
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }
    }

    /**
     * newSubscriptionName[0] is both input and output: it seeds the handle and is then overwritten
     * with getSubscriptionName() once creation succeeds. No owner is set on this path.
     */
    public static void getSubscriptionHandle(
        String newChangeSet
      , String newDescription
      , String[] newSubscriptionName
    ) throws SQLException
    {
        int error_code = 0;
        try {
            SubscriptionHandle sh = new SubscriptionHandle(newChangeSet,newDescription,newSubscriptionName[0]);
            sh.createSubscriptionHandle();
            newSubscriptionName[0] = sh.getSubscriptionName();            
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }        
    }

    /**
     * Only reads the view name into newViewName[0]; unlike prepareUnboundedView it does not call
     * prepareView first.
     */
    public static void prepareSubscriberView(
        NUMBER newHandle
      , String newSourceSchema
      , String newSourceTable
      , String[] newViewName
    ) throws SQLException
    {
       int error_code = 0;
       try {
           ChangeView cv = new ChangeView(newHandle,newSourceSchema,newSourceTable);
           newViewName[0] = cv.getViewName();
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    public static void prepareUnboundedView(
        NUMBER newHandle
      , String newSourceSchema
      , String newSourceTable
      , String[] newViewName
    ) throws SQLException
    {
       int error_code = 0;
       try {
           boolean unbounded = true;
           ChangeView cv = new ChangeView(newHandle,newSourceSchema,newSourceTable);
           // The unbounded view is prepared before its name is read into newViewName[0].
           cv.prepareView(unbounded);
           newViewName[0] = cv.getViewName();
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Subscribes by source schema and table: pubid is left null, Subscription gets mode 2 and the
     * caller's view name, and after doSubscribe the view is prepared for the ID from
     * sub.getPublicationID().
     */
    public static void subscribe(
        String newSubscriptionName
      , String newSourceSchema
      , String newSourceTable
      , String newColumnList
      , String newSubscriberView
      , String SubscriptionOwner
    ) throws SQLException
    {
      CDCSystem.set_subscription_owner(SubscriptionOwner);
      int error_code = 0;

      try {
           NUMBER pubid = null;
           NUMBER newHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
           Subscription sub = new Subscription(newHandle,newSourceSchema,newSourceTable,
                         newColumnList,pubid,2,newSubscriberView);
           sub.doSubscribe();
           ChangeView cv = new ChangeView(newHandle, sub.getPublicationID());
           cv.prepareView(false);
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Subscribes by publication ID instead: schema and table are null and Subscription gets mode
     * 1.
     */
    public static void subscribe(
        String newSubscriptionName
      , NUMBER newPubId
      , String newColumnList
      , String newSubscriberView
      , String SubscriptionOwner
    ) throws SQLException
    {
       CDCSystem.set_subscription_owner(SubscriptionOwner);
       int error_code = 0;
       try {
          String schema = null;
          String table  = null;
          NUMBER newHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
          Subscription sub = new Subscription(newHandle,schema,table,newColumnList,
                                              newPubId,1,newSubscriberView);
          sub.doSubscribe();
          ChangeView cv = new ChangeView(newHandle,sub.getPublicationID());
          cv.prepareView(false);
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Same flow as the schema/table overload with an owner, but it sets no owner and writes
     * sub.getViewName() into newSubscriberView[0] after the view is prepared.
     */
    public static void subscribe(
        String newSubscriptionName
      , String newSourceSchema
      , String newSourceTable
      , String newColumnList
      , String[] newSubscriberView
    ) throws SQLException
    {
      int error_code = 0;
      try {
           NUMBER pubid = null;
           NUMBER newHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
           Subscription sub = new Subscription(newHandle,newSourceSchema,newSourceTable,
                         newColumnList,pubid,2,newSubscriberView);
           sub.doSubscribe();
           ChangeView cv = new ChangeView(newHandle, sub.getPublicationID());
           cv.prepareView(false);
           newSubscriberView[0] = sub.getViewName();
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Publication-ID counterpart of the overload above: no owner is set, and the view name is
     * written back into newSubscriberView[0].
     */
    public static void subscribe(
        String newSubscriptionName
      , NUMBER newPubId
      , String newColumnList
      , String[] newSubscriberView
    ) throws SQLException
    {
       int error_code = 0;
       try {
          String schema = null;
          String table  = null;
          NUMBER newHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
          Subscription sub = new Subscription(newHandle,schema,table,newColumnList,
                                              newPubId,1,newSubscriberView);
          sub.doSubscribe();
          ChangeView cv = new ChangeView(newHandle,sub.getPublicationID());
          cv.prepareView(false);
          newSubscriberView[0] = sub.getViewName();
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Resolves the handle and activates it; only a null name is checked.
     */
    public static void activateSubscription(
        String newSubscriptionName
      , String SubscriptionOwner
     ) throws SQLException
    {
        CDCSystem.set_subscription_owner(SubscriptionOwner);
        NUMBER activeHandle;
        int error_code = 0; 
        try {
            if ( newSubscriptionName == null ) {
                throw new CDCException(31409);
            }
            activeHandle = SubscriptionHandle.querySubscriptionHandle(newSubscriptionName);
            Subscription sub = new Subscription(activeHandle);
            sub.activateHandle();
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }       
    }

    /**
     * The name is checked and resolved to a handle before handle and upper_date go to
     * SubscriptionWindow.extendWindow.
     */
    public static void extendWindow(
        String subscriptionName
      , DATE upper_date
      , String SubscriptionOwner
    ) throws SQLException
    {
        CDCSystem.set_subscription_owner(SubscriptionOwner);
        int error_code = 0;
        try {
            if ( subscriptionName == null ) {
                throw new CDCException(31409);
            }
            NUMBER handle = SubscriptionHandle.querySubscriptionHandle(subscriptionName);
            SubscriptionWindow sw = new SubscriptionWindow();
            sw.extendWindow(handle, upper_date);
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }
    }

    /**
     * The lists arrive as plain strings and go to a single SubscriptionWindow call; the three
     * outputs are read from that same instance afterwards. No owner is set here.
     */
    public static void extendWindowList(
        String subscriptionList
      , String sourceSchemaList
      , String sourceTableList
      , String rollbackSegmentList
      , String checkSource
      , String readConsistency
      , String[] timestampSCNList
      , String[] tablemodSCNList
      , NUMBER[] readConsistentSCN
    ) throws SQLException
    {
       int error_code = 0;
       try {
            SubscriptionWindow sw = new SubscriptionWindow();
            sw.extendWindowList(subscriptionList,
                 sourceSchemaList,sourceTableList,rollbackSegmentList,
                 checkSource,readConsistency);
            timestampSCNList[0] = sw.getTimestampSCNList();
            tablemodSCNList[0] = sw.getTablemodSCNList();
            readConsistentSCN[0] = sw.getReadConsistentSCN();
       } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
       }
    }

    /**
     * Mirrors extendWindow: null-name check, handle lookup, then SubscriptionWindow.purgeWindow
     * with lower_date.
     */
    public static void purgeWindow(
        String subscriptionName
      , DATE lower_date
      , String SubscriptionOwner
    ) throws SQLException
    {
        CDCSystem.set_subscription_owner(SubscriptionOwner);
        int error_code = 0;
        try {
            if ( subscriptionName == null ) {
                throw new CDCException(31409);
            }
            NUMBER handle = SubscriptionHandle.querySubscriptionHandle(subscriptionName);
            SubscriptionWindow sw = new SubscriptionWindow();
            sw.purgeWindow(handle,lower_date);
        } catch (SQLException e) {
            error_code = e.getErrorCode();
            e.printStackTrace();
            OracleRuntime.exitCall(error_code);
        }
    }

    /**
     * Package-private constructor; every entry point is static.
     */
    SubscribeApi() {}

}
