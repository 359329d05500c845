/*
 * Creates, alters, drops, exports and imports CDC change tables by running DDL and PL/SQL calls on
 * one shared connection, and keeps the dictionary tables CDC_CHANGE_TABLES$ and
 * CDC_CHANGE_COLUMNS$ in step with the physical table. A constructor validates the caller's
 * arguments into instance fields. Each operation then takes its locks with the change set first
 * and the named change-table lock last, and only then issues DDL. The dictionary rows are written
 * by a separate step: create_Phase2, alter_Phase1 or drop_Phase1. Synchronous type 1 tables also
 * run sync-table procedures, while the other types also keep a streams structure, a cache entry
 * and a mapping table.
 */
package oracle.CDC;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

import sqlj.runtime.ref.DefaultContext;

/**
 * Holds one change table's dictionary row plus the working state of a single create, alter, drop
 * or export request; most methods read and write these fields rather than pass values. Static
 * state (conn, tables, DEBUG, ECHO, OLDDB, droppingChangeTable) is shared by every instance, so a
 * commit or rollback on conn affects whatever any instance has pending. Within this class,
 * alter_Phase1 and drop_Phase1 are called directly only where the physical columns or table are
 * already gone, and create_Phase2 only on the import path of createTable.
 */
class ChangeTable {
    // fields that correspond to the CDC Data Dictionary.
    private NUMBER obj_num;
    /**
     * Quoted and bare names are kept apart. getChangeTable stores change_table_schema,
     * change_table_name and the source names wrapped in double quotes for use in DDL text, while
     * change_set_name is kept as returned. The unquoted_* fields below carry the bare names used
     * for binds, dictionary lookups and the lock name.
     */
    private String change_set_name;
    private String source_schema_name;
    private String source_table_name;
    private String change_table_schema;
    private String change_table_name;
    private DATE created;
    /**
     * SCN stamped on every required control column when columns are recorded. create takes it from
     * the change set freshness, create_Phase2 takes the system SCN for type 1 tables, and on
     * import it comes from the export string.
     */
    private NUMBER created_scn;
    /**
     * Read from the dictionary by getChangeTable. alter only tests whether bit 0x80 is set, and
     * together with an object-id argument of N that picks the control-column check;
     * insertTableMetadata writes NULL for it.
     */
    private NUMBER mvl_flag;
    private String captured_values;
    private String mvl_temp_log;
    private String mvl_v7trigger;
    private DATE last_altered;
    private NUMBER lowest_scn;
    private NUMBER highest_scn;
    /**
     * Holds 1 (MVL_STYLE_SYNCHRONOUS) or 2 (ASYNCHRONOUS) when a constructor sets it, or whatever
     * the dictionary holds when getChangeTable loads it. Nearly every choice between synchronous
     * and asynchronous handling compares this value with 1.
     */
    private NUMBER change_table_type;
    private NUMBER major_version;
    private NUMBER minor_version;
    private String column_type_list;
    /**
     * Optional control column switches. validateParameters sets them from the caller's Y/N
     * arguments and create appends a column for each true one; export instead sets them from the
     * column names it finds in CDC_CHANGE_COLUMNS$.
     */
    private boolean rsid;
    private boolean row_id;
    private boolean user_id;
    private boolean timestamp;
    private boolean object_id;
    private boolean source_colmap;
    private boolean target_colmap;
    private boolean ddl_markers;
    /**
     * Storage clause appended verbatim after the column list in CREATE TABLE; it is a single blank
     * when the caller gives none and uppercased otherwise.
     */
    private String options_string;
    /**
     * True when the creation flag is 0 and false when it is 7. It enables range partitioning in
     * createTable, makes purge-job creation errors fatal in checkPurgeJob and gates
     * insertExportAction.
     */
    private boolean gcr;

    // intermediate variables
    private String temp_columns;
    /**
     * Holds a copy of the DROP list built in temp_columns, taken before alter's retry path can
     * shorten it; alter_Phase1 deletes metadata for this full copy and compares the count with
     * column_count. temp_columns carries names with datatypes for create and ADD and bare names
     * for DROP, and recordNewColumns parses that same string again, so the DDL and the metadata
     * see one list.
     */
    private String dropping_columns;
    /**
     * Set by alter from the operation argument and never cleared here; alter_Phase1 tests only
     * dropping, so any call that is not a drop is handled as an add.
     */
    private boolean adding;
    private boolean dropping;
    /**
     * Expected number of names in a DROP: each user column, one per control column and three for
     * DDL markers.
     */
    private int column_count;
    /**
     * Change set freshness read by alter; for type 1 tables alter_Phase1 replaces it with the sync
     * SCN before stamping newly added columns.
     */
    private NUMBER freshness_SCN;
    /**
     * Named lock taken by lockChangeTable; reacquireLock reuses it, so it must be set before that
     * call.
     */
    private CDCLock cdclock;
    /**
     * Bare names with one leading and one trailing double quote removed when the name starts with
     * a quote; for example "Sales" becomes Sales while SALES stays SALES.
     */
    private String unquoted_source_schema_name;
    private String unquoted_source_table_name;
    private String unquoted_change_table_schema;
    private String unquoted_change_table_name;
    private String unquoted_change_set_name;

    // import processing
    private boolean importing;
    /**
     * Map from column name to its imported SCN string, filled by importChangeTable, which also
     * sets importing. Required control columns get the table's created SCN, optional ones their
     * OPT_CREATED value and user columns their COL_CREATED value. While importing is true, create
     * and create_Phase2 keep the imported SCNs and object number, and recordNewColumns reads each
     * SCN from this map.
     */
    private Hashtable  columnImpTable;
    /**
     * Becomes true once updateChangeTableRows has stamped pending rows, which tells updateMetadata
     * to also write HIGHEST_SCN and HIGHEST_TIMESTAMP.
     */
    private boolean created_batch = false;

    // other variables
    private  boolean haveTable = false; 
    /**
     * Static and visible to the package; dropTable raises it just before DROP TABLE and lowers it
     * after the statement.
     */
    protected  static boolean droppingChangeTable = false; 

    // shared default connection and control column definitions
    private static Connection conn =
        DefaultContext.getDefaultContext().getConnection();
    /**
     * The connection above is taken once, at class load, from the SQLJ default context. Every
     * instance and static helper therefore shares one transaction, and a commit or rollback by one
     * affects work left pending by another.
     */
    private static ControlColumns cc = ControlColumns.getInstance();

    //hashtables to connect locks and tables
    protected static Hashtable tables = new Hashtable();

    //development time debugging
    protected static boolean DEBUG = false;
    /**
     * Within this class only getRuntimeOptions changes DEBUG and ECHO, and only to true. ECHO
     * prints the call arguments and DEBUG adds step tracing.
     */
    private static boolean ECHO = false;

    //ChangeTable definitions
    private static final boolean LOCKED = true;
    /**
     * LOCKED and UNLOCKED are passed as getChangeTable's locked argument, which is sent as 1 or 0;
     * LOCKED is also the mode given to CDCLock.lock.
     */
    private static final boolean UNLOCKED = false;
    /**
     * Arguments to countChangeTables; both purge-job removal methods pass ALL_TABLES.
     */
    private static final boolean NON_MVL_ONLY = true;
    private static final boolean ALL_TABLES = false;

    // tracing
    private static final int CDCTRACE = 10983;
    /**
     * Bits of the CDCTRACE trace level read by getRuntimeOptions: 0x0001 turns on ECHO and 0x0002
     * turns on DEBUG, so level 3 enables both.
     */
    private static final int CDCTRACEECHO = 0x0001;
    private static final int CDCTRACEDEBUG = 0x0002;

    // Lock token timeout values
    private static final int CREATEWAIT = 3;
    /**
     * Wait values passed to the change-set and change-table locks for create (3), alter (4) and
     * drop (5), and to the job-queue lock (6).
     */
    private static final int ALTERWAIT = 4;
    private static final int DROPWAIT = 5;
    private static final int JOBQWAIT = 6;

    // Syncset
    private static final String SYNC_SET = "SYNC_SET";

    // SYSTEM CONSTANTS
    private static final String COLUMN_NAME = "COLUMN_NAME";
    /**
     * Punctuation pieces used to assemble SQL, PL/SQL and the export call text; for example
     * OWNERPARM + ASSIGN + value + SQCOMMA produces OWNER=>'value',.
     */
    private static final String BLANK = " ";
    private static final String COMMA = ",";
    private static final String SQCOMMA = "',";
    private static final String SQCOMMASQ = "','";
    private static final String COMMABLANK = ", ";
    private static final String SQBLANK = "' ";

    private static final String DOT = ".";
    private static final String OBJ = "OBJ#";
    private static final String DQUOTE = "\"";
    private static final String SQUOTE = "'";
    private static final String Y = "Y";
    private static final String N = "N";
    private static final String LP = "(";
    private static final String RP = ")";
    private static final String SQRPTERM = "'); ";

    /**
     * Name of the named lock taken around purge-job counting, creation and removal.
     */
    private static final String JOBQLOCK = "SYS.DBMS_CDC_PUBLISH_JOBQLOCK";
    /**
     * Purge call used as the job action. tryRemoveAllPurgeJobs matches scheduler jobs by this
     * exact text, which it repeats as a literal.
     */
    private static final String PURGEJOB = "SYS.DBMS_CDC_PUBLISH.PURGE();";
    private static final String NULLCOMMA = "NULL,";
    private static final String BEGIN = "BEGIN ";
    private static final String END = "END;";
    private static final String VALUES = "VALUES(";
    /**
     * Marker held in CSCN$ by rows not yet stamped with a sync SCN. updateChangeTableRows replaces
     * it, and the partition bound in createTable is one above it.
     */
    private static final String MAXSCN = "281474976710655";

    /**
     * Optional control column names as they appear in change tables and in CDC_CHANGE_COLUMNS$;
     * export matches dictionary rows against these exact strings.
     */
    private static final String RSID = "RSID$";
    private static final String ROW_ID = "ROW_ID$";
    private static final String USERNAME = "USERNAME$";
    private static final String TIMESTAMP = "TIMESTAMP$";
    private static final String OBJECT_ID = "SYS_NC_OID$";
    private static final String SOURCE_COLMAP = "SOURCE_COLMAP$";
    private static final String TARGET_COLMAP = "TARGET_COLMAP$";
    private static final String DDLOPR = "DDLOPER$";
    private static final String DDLDESC = "DDLDESC$";
    private static final String DDLPDOBJN = "DDLPDOBJN$";

    // ChangeTable Procedure Parameter Names
    private static final String OWNERPARM = "OWNER";
    /**
     * Parameter names, used as labels when arguments are wrapped and as the named arguments of the
     * export call.
     */
    private static final String CHANGETABLENAMEPARM = "CHANGE_TABLE_NAME";
    private static final String CHANGESETNAMEPARM = "CHANGE_SET_NAME";
    private static final String SOURCESCHEMAPARM = "SOURCE_SCHEMA";
    private static final String SOURCETABLEPARM = "SOURCE_TABLE";
    private static final String COLUMNTYPELISTPARM = "COLUMN_TYPE_LIST";
    private static final String CAPTUREVALUESPARM = "CAPTURE_VALUES";
    private static final String ROWIDPARM = "ROW_ID";
    private static final String RSIDPARM = "RS_ID";
    private static final String USERIDPARM = "USER_ID";
    private static final String TIMESTAMPPARM = "TIMESTAMP";
    private static final String OBJECTIDPARM = "OBJECT_ID";
    private static final String SOURCECOLMAPPARM = "SOURCE_COLMAP";
    private static final String TARGETCOLMAPPARM = "TARGET_COLMAP";
    private static final String DDLMARKERSPARM = "DDL_MARKERS";
    private static final String OPTIONSSTRINGPARM = "OPTIONS_STRING";
    private static final String FORCEPARM = "FORCE";
    private static final String OPERATIONPARM = "OPERATION";
    private static final String CHANGETABLETYPEPARM = "CHANGE_TABLE_TYPE";
    private static final String MAJORVERSIONPARM = "MAJOR_VERSION";
    private static final String MINORVERSIONPARM = "MINOR_VERSION";
    private static final String DATABASENAMEPARM = "DATABASE_NAME";
    private static final String LOWESTSCNPARM = "LOWEST_SCN";
    private static final String HIGHESTSCNPARM = "HIGHEST_SCN";
    private static final String CREATEDSCNPARM = "CREATED_SCN";
    private static final String COLCREATEDLISTPARM = "COL_CREATED";
    private static final String OPTCREATEDLISTPARM = "OPT_CREATED";


    // tokens and keywords
    private static final String ASSIGN = "=>'";
    /**
     * Operation keywords accepted by alter, which matches them ignoring case.
     */
    private static final String ADD = "ADD";
    private static final String DROP = "DROP";
    private static final String OPERATIONS = "ADD or DROP";
    private static final String SYS = "SYS";

    /**
     * Passing this null to deleteChangeColumns means every column row of the table.
     */
    private static final String ALL_COLUMNS = null;
    /**
     * Change table type codes stored in CHANGE_TABLE_TYPE; the constructors assign 1 or 2, and
     * most branching compares against 1.
     */
    private static final int MVL_STYLE_SYNCHRONOUS = 1;
    private static final int ASYNCHRONOUS = 2;
    private static final int IMPROVED_SYNCHRONOUS = 3;
    private static final String CREATE = "CREATE";
    private static final String ALTER = "ALTER";
    /**
     * Source type returned by changeSourceType that makes a new table type 1.
     */
    private static final int SYNC_SOURCE_TYPE = 8;

    /**
     * Length limit for bare names; a quoted name may be two characters longer to hold its quotes.
     */
    private static final int IDENLEN = 30;

    /**
     * Set by changeSourceType. While it is true, create and alter refuse ROW_ID$, USERNAME$,
     * SYS_NC_OID$ and SOURCE_COLMAP$ with 31486.
     */
    private static boolean OLDDB = false;

    // stuff to do at construction time
    protected ChangeTable()
        throws SQLException {
        // This form serves the static helpers checkPurge and exportChangeTable. It still
        // re-enables triggers first but skips validation, so the name fields and change_table_type
        // stay null until getChangeTable fills them.
        enableDisabledTriggers();
    }

    // stuff to do at construction time
    protected ChangeTable(String newOwner,
                          String newChange_Table_Name,
                          String newChange_Set_Name,
                          String newSource_Schema,
                          String newSource_Table,
                          String newColumn_Type_List,
                          String newCapture_Values,
                          String newRs_ID,
                          String newRow_ID,
                          String newUser_ID,
                          String newTimestamp,
                          String newObject_ID,
                          String newSource_Colmap,
                          String newTarget_Colmap,
                          String newDDL_Markers,
                          String newOptions_String)
        throws SQLException {
        // Order matters: validateParameters must run before changeSourceType because it fills
        // unquoted_change_set_name, and changeSourceType also refreshes the static OLDDB flag that
        // create checks when optional columns are requested.
        enableDisabledTriggers();
        validateParameters(newOwner,
                           newChange_Table_Name,
                           newChange_Set_Name,
                           newSource_Schema,
                           newSource_Table,
                           newColumn_Type_List,
                           newCapture_Values,
                           newRs_ID,
                           newRow_ID,
                           newUser_ID,
                           newTimestamp,
                           newObject_ID,
                           newSource_Colmap,
                           newTarget_Colmap,
                           newDDL_Markers,
                           newOptions_String,
                           0);
        // A change source of type 8 yields a type 1 table and any other source type yields type 2,
        // so this constructor never produces type 3.
        if (changeSourceType(unquoted_change_set_name) == SYNC_SOURCE_TYPE)
            {
                change_table_type = new NUMBER(MVL_STYLE_SYNCHRONOUS);
            }
        else
            {
                change_table_type = new NUMBER(ASYNCHRONOUS);
            }
        // The running CDC versions are stored in CDC_CHANGE_TABLES$ by insertTableMetadata and
        // written into the export string.
        major_version = CDCSystem.getCDCMajorVersion();
        minor_version = CDCSystem.getCDCMinorVersion();
    }

    // stuff to do at construction time
    protected ChangeTable(String newOwner,
                          String newChange_Table_Name,
                          String newChange_Set_Name,
                          String newSource_Schema,
                          String newSource_Table,
                          String newColumn_Type_List,
                          String newCapture_Values,
                          String newRs_ID,
                          String newRow_ID,
                          String newUser_ID,
                          String newTimestamp,
                          String newObject_ID,
                          String newSource_Colmap,
                          String newTarget_Colmap,
                          String newOptions_String,
                          int newGCR)
        throws SQLException {
        // This variant fixes DDL markers to N and passes the caller's creation flag through.
        // validateParameters accepts only 0 (gcr true) or 7 (gcr false) and rejects any other
        // value with 31402; the other constructor always passes 0.
        String newDDL_Markers = N;
        enableDisabledTriggers();
        validateParameters(newOwner,
                           newChange_Table_Name,
                           newChange_Set_Name,
                           newSource_Schema,
                           newSource_Table,
                           newColumn_Type_List,
                           newCapture_Values,
                           newRs_ID,
                           newRow_ID,
                           newUser_ID,
                           newTimestamp,
                           newObject_ID,
                           newSource_Colmap,
                           newTarget_Colmap,
                           newDDL_Markers,
                           newOptions_String,
                           newGCR);
        if (changeSourceType(unquoted_change_set_name) == SYNC_SOURCE_TYPE)
            {
                change_table_type = new NUMBER(MVL_STYLE_SYNCHRONOUS);
            }
        else
            {
                change_table_type = new NUMBER(ASYNCHRONOUS);
            }
        major_version = CDCSystem.getCDCMajorVersion();
        minor_version = CDCSystem.getCDCMinorVersion();
    }

    /**
     * Adds columns to an existing change table: owner S, table CT and the list "A NUMBER, B DATE"
     * produce ALTER TABLE S.CT ADD (A NUMBER, B DATE). The statement is closed on every path
     * before the method returns or throws.
     */
    private void addColumns(String owner,
                            String tableName,
                            String temp_Columns)
        throws SQLException
    {
        String sqltext =
            (new StringBuffer()).append("ALTER TABLE ")
                .append(owner).append(ChangeTable.DOT)
                .append(tableName)
                .append(" ADD (")
                .append(temp_Columns).append(ChangeTable.RP)
                .toString();

        if (DEBUG)
            {
                System.out.println("CDCdebug:ChangeTable: about to issue DDL " +
                            sqltext);
            }
        // For type 1 tables, rows still holding the MAXSCN marker are stamped with the sync SCN
        // before the DDL runs. This sets highest_scn and created_batch, which updateMetadata later
        // writes to the dictionary.
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS) {
            updateChangeTableRows ();
        }
        Statement stmt = conn.createStatement();
        try
            {
                // add the column
                stmt.execute(sqltext);
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    {
                        System.out.print ("CDCdebug:ChangeTable: exception");
                        System.out.println (" during alter = " +
                                            e.getErrorCode() + " " + 
                                            e.getMessage());
                    }
                CDCConnection.tryStmtClose(stmt);
                // On error code 1430 or 1, the listed columns are checked against
                // CDC_CHANGE_COLUMNS$. If findExistingColumn reports 31403, that error replaces
                // the DDL error; any other failure of the check is discarded, and when the check
                // passes the original DDL error is rethrown. Other codes go straight to the final
                // throw.
                if (e.getErrorCode() == 1430 || 
                    e.getErrorCode() == 1)
                    // column is already added
                    try  
                        {
                            findExistingColumn(temp_Columns);
                        }
                    catch (SQLException sqltmp)
                        {
                            if (sqltmp.getErrorCode() == 31403)
                                throw sqltmp; // check for incompatible change
                        }
                throw e;
            }
        CDCConnection.tryStmtClose(stmt);
    }

    /**
     * Adds or drops user columns and optional control columns on an existing change table. It
     * commits first so the work starts in a fresh transaction, checks the arguments, and loads the
     * dictionary row with the change-table lock flag set. It then locks the change set, the source
     * table for type 1, and the named change-table lock before building and running ALTER TABLE.
     * Failures before the DDL roll back. Metadata is left to alter_Phase1, except on the drop
     * retry path, where it is written and committed here.
     */
    protected void alter (String alterOwner,
                          String alterTable_Name,
                          String alterOperation,
                          String alterColumn_List,
                          String alterRs_ID,
                          String alterRow_ID,
                          String alterUser_ID,
                          String alterTimestamp,
                          String alterObject_ID,
                          String alterSource_Colmap,
                          String alterTarget_Colmap,
                          String alterDDL_Markers)
        throws SQLException
    {
        // start a new transaction
        conn.commit ();
        //
        // get runtime options
        //
        getRuntimeOptions();
        //
        // if echo or debug is on, display parameters
        //
        if (ECHO | DEBUG)
            {
                // Trace output treats null and empty arguments alike; it only prints and changes
                // no value.
                if (alterOwner == null || alterOwner.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterOwner is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterOwner ....... = " +
                                            alterOwner + " length = " +
                                            alterOwner.length());
                    }
                if (alterTable_Name == null || alterTable_Name.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterTable_Name is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterTable_Name .. = " +
                                            alterTable_Name + " length = " +
                                            alterTable_Name.length());
                    }
                if (alterOperation == null || alterOperation.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterOperation is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterOperation ... = " +
                                            alterOperation + " length = " +
                                            alterOperation.length());
                    }
                if (alterColumn_List == null ||
                    alterColumn_List.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterColumn_List is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterColumn_List . = " +
                                            alterColumn_List + " length = " +
                                            alterColumn_List.length());
                    }
                if (alterRs_ID == null || alterRs_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterRs_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterRs_ID ....... = " +
                                            alterRs_ID + " length = " +
                                            alterRs_ID.length());
                    }
                if (alterRow_ID == null || alterRow_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterRow_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterRow_ID ...... = " +
                                            alterRow_ID + " length = " +
                                            alterRow_ID.length());
                    }
                if (alterUser_ID == null || alterUser_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterUser_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterUser_ID ..... = " +
                                            alterUser_ID + " length = " +
                                            alterUser_ID.length());
                    }
                if (alterTimestamp == null || alterTimestamp.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterTimestamp is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterTimestamp ... = " +
                                            alterTimestamp + " length = " +
                                            alterTimestamp.length());
                    }
                if (alterObject_ID == null || alterObject_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterObject_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterObject_ID ... = " +
                                            alterObject_ID + " length = " +
                                            alterObject_ID.length());
                    }
                if (alterSource_Colmap == null || 
                    alterSource_Colmap.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterSource_Colmap is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterSource_Colmap = " +
                                            alterSource_Colmap + " length = " +
                                            alterSource_Colmap.length());
                    }
                if (alterTarget_Colmap == null ||
                    alterTarget_Colmap.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterTarget_Colmap is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterTarget_Colmap = " +
                                            alterTarget_Colmap + " length = " +
                                            alterTarget_Colmap.length());
                    }    
                if (alterDDL_Markers == null || alterDDL_Markers.length() == 0)
                    {
                        System.out.println ("CDCdebug:alterDDL_Markers is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:alterDDL_Markers = " +
                                            alterDDL_Markers + " length = " +
                                            alterDDL_Markers.length());
                    }    
            }

        //
        //test for non-null parameters
        //
        NNUString ownernnu = new NNUString(alterOwner,OWNERPARM);
        // Required names are wrapped with their parameter names; only value() is read from the
        // wrappers later.
        NNUString tablennu = new NNUString(alterTable_Name,CHANGETABLENAMEPARM);
        NNUString operationnnu =
            new NNUString(alterOperation,OPERATIONPARM);
        // columnList becomes a single blank when the argument is null, empty or only whitespace,
        // and that blank is the sentinel tested below to tell whether any user columns were named.
        // Otherwise it is the ColumnList's upper-cased form.
        String columnList;
        // test for null or empty column list and return quoted commalist
        if ( alterColumn_List == null || alterColumn_List.length() == 0 )
            {
                columnList = BLANK;
            }
        else
            {
                alterColumn_List = alterColumn_List.trim();

                if (alterColumn_List == null ||
                    alterColumn_List.length() == 0 )
                    {
                        columnList = BLANK;
                    }
                else
                    {
                        ColumnList cl =
                            new ColumnList(alterColumn_List);
                        columnList = cl.toUpperCase();
                    }
            }

        // Each control-column switch is parsed once: isY decides what is added or dropped, and isN
        // drives the check for an empty request.
        YNString rsidyn = new YNString(alterRs_ID,RSIDPARM);
        YNString rowidyn = new YNString(alterRow_ID,ROWIDPARM);
        YNString useridyn = new YNString(alterUser_ID,USERIDPARM);
        YNString timestampyn = new YNString(alterTimestamp,TIMESTAMPPARM);
        YNString objectidyn = new YNString(alterObject_ID,OBJECTIDPARM);
        YNString sourcecolmapyn =
            new YNString(alterSource_Colmap,SOURCECOLMAPPARM);
        YNString targetcolmapyn =
            new YNString(alterTarget_Colmap,TARGETCOLMAPPARM);
        YNString ddlmarkersyn =
            new YNString(alterDDL_Markers,DDLMARKERSPARM);
        //
        //change_table_name changed, table name w/o schema
        //
        String owner = ownernnu.value();
        // owner and tableName keep any double quotes because they are pasted into DDL text; the
        // stripped copies below feed lookups and the lock name.
        String tableName = tablennu.value();

        // Only the first character is tested. When it is a quote, one character is removed from
        // each end, so "Sales" becomes Sales; the same stripping is repeated for every name in
        // this class.
        unquoted_change_table_schema = ownernnu.value();
        if (ownernnu.value().startsWith (DQUOTE) == true)
            {
                unquoted_change_table_schema =
                    ownernnu.value().substring (DQUOTE.length(),
                                                ownernnu.value().length() -
                                                DQUOTE.length()); // remove quotes
            }
        unquoted_change_table_name = tablennu.value();
        if (tablennu.value().startsWith (DQUOTE) == true)
            {
                unquoted_change_table_name =
                    tablennu.value().substring (DQUOTE.length(),
                                                tablennu.value().length() -
                                                DQUOTE.length()); // remove quotes
            }
        //
        //test for enumerated values.
        //
        if (operationnnu.value().equalsIgnoreCase(ADD))
            {
                // create boolean for adding
                adding = true;
            }
        else if (operationnnu.value().equalsIgnoreCase(DROP))
            {
                // create boolean for dropping
                dropping = true;
            }
        else
            {
                // ADD and DROP are matched ignoring case; any other value, such as MODIFY, raises
                // 31454 naming what was given.
                CDCException ex = new CDCException(31454,operationnnu.value());
                throw ex;
            }

        // change to boolean
        boolean alteringRs_ID = rsidyn.isY();
        boolean alteringRow_ID = rowidyn.isY();
        boolean alteringUser_ID = useridyn.isY();
        boolean alteringTimestamp = timestampyn.isY();
        boolean alteringObject_ID = objectidyn.isY();
        boolean alteringSource_Colmap = sourcecolmapyn.isY();
        boolean alteringTarget_Colmap = targetcolmapyn.isY();
        boolean alteringDDL_Markers = ddlmarkersyn.isY();

        //
        // reject an empty column list when no control column is requested
        //
        if (columnList.equals (BLANK))
            {
                // With no user columns named, every control switch being N means nothing would
                // change, so 31455 is raised before any lock is taken.
                if (rsidyn.isN() && rowidyn.isN() && useridyn.isN() &&
                    timestampyn.isN() && objectidyn.isN() &&
                    sourcecolmapyn.isN() && targetcolmapyn.isN() &&
                    ddlmarkersyn.isN())
                    {
                        // something special must be requested
                        CDCException ex =
                            new CDCException(31455);
                        throw ex;
                    }
            }
        // check for valid table
        try
            {
                // check for locked or non-existent
                if (!getChangeTable(unquoted_change_table_schema,
                                    unquoted_change_table_name,
                                    LOCKED))
                    {
                        // getChangeTable is called with LOCKED and returns false when the physical
                        // table has no object number, which gives 31421. A failure of the
                        // dictionary call inside it also arrives as 31421, and the catch rolls
                        // back before rethrowing.
                        CDCException ex = 
                        new CDCException(31421, unquoted_change_table_schema, unquoted_change_table_name);
                        throw ex;
                    }
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // ddl markers and multiple values do not coexist
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS && adding && ddlmarkersyn.isY())
            {
                // Type 1 tables cannot gain DDL marker columns and get 31489, the same code create
                // raises for that combination.
                CDCException ex =
                    new CDCException(31489);
                throw ex;
            }

        // do not allow control column names
        try
            {
                // The MV variant of the control-column check is chosen only when mvl_flag has bit
                // 0x80 set and the object-id argument starts with N. For example, a flag of 129
                // gives 129 & 0x80 = 128, so the bit test passes; otherwise the plain
                // rejectControlColumns check applies.
                int mvl_flag_int = 0;
                if (mvl_flag != null)
                    mvl_flag_int = NUMBER.toInt(mvl_flag.toBytes());

                // validate change table name and columns
                if ((mvl_flag != null) &&
                    ((mvl_flag_int & 0x80) != 0) && 
                    alterObject_ID.toUpperCase().startsWith("N"))
                    {
                        cc.rejectControlColumnsMV (columnList);
                    }
                else
                    {
                        cc.rejectControlColumns (columnList);
                    }
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }
        // Source names loaded by getChangeTable always carry added double quotes, so this
        // stripping recovers the bare form that objectColExists and checkEncryptedColList pass as
        // bind values.
        unquoted_source_schema_name = source_schema_name;
        if (source_schema_name.startsWith (DQUOTE) == true)
            {
                unquoted_source_schema_name = 
                    source_schema_name.substring(DQUOTE.length(),
                                                 source_schema_name.length() -
                                                 DQUOTE.length()); // remove quotes
            }
        unquoted_source_table_name = source_table_name;
        if (source_table_name.startsWith (DQUOTE) == true)
            {
                unquoted_source_table_name = 
                    source_table_name.substring(DQUOTE.length(), 
                                            source_table_name.length() -
                                            DQUOTE.length());  // remove quotes
            }
        //
        // lock the associated change set
        //
        try
            {
                // Locks the change set with the alter wait value; checkAdvancing returns at once
                // for type 1 tables.
                checkAdvancing(change_set_name, ALTERWAIT);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }
        //
        // get the freshness SCN
        // for synchronous change table, this is ignored
        //
        try
            {
                // For type 1 tables getFreshness returns zero without a database call;
                // alter_Phase1 later replaces that value with the sync SCN.
                freshness_SCN = getFreshness(change_set_name);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }
        //
        // get the change source type
        try
            {
                // The returned source type is discarded. The call matters for refreshing the
                // static OLDDB flag checked when control columns are added, and for raising 31415
                // when the set cannot be resolved.
                changeSourceType(change_set_name);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // if synchronous, do some extra checking
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                // check that none of the listed columns is encrypted
                if (!(columnList.equals (BLANK)))
                    {
                        // Each listed user column is checked against the source table's encryption
                        // state before the source table is locked.
                        checkEncryptedColList (columnList);
                    }
                // lock the source table - prevent anyone from using the table. 
                try
                    {
                        // LOCK TABLE in exclusive mode on the source holds until the transaction
                        // ends, so no other writer can change the source while the change table's
                        // shape changes.
                        lockTable(source_schema_name, source_table_name);
                    }
                catch (SQLException e)
                    {
                        CDCConnection.tryRollback();
                        throw (e);
                    }
            }

        //lock the change table
        try
            {
                // The named change-table lock comes last, after the change-set and source locks;
                // lockChangeTable also registers this instance in the static tables map under
                // schema.table.
                lockChangeTable(ALTERWAIT);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }
        //
        // build table alter DDL statement and execute it
        //
                    
        // set up separator variables
        String separator = BLANK;
        // separator starts as a blank when no user columns were given, so the first control column
        // follows a single space, as in " RSID$", rather than a leading comma.
        if (!(columnList.equals (BLANK)))
            {
                separator = COMMABLANK;
            }
        temp_columns = columnList;
        // For DROP, bare names are appended and counted. User columns "A, B" with RS_ID and
        // DDL_MARKERS set give "A, B, RSID$, DDLOPER$, DDLDESC$, DDLPDOBJN$" and column_count 2 +
        // 1 + 3 = 6, the figure alter_Phase1 compares with the number of metadata rows deleted.
        if (dropping)
            {
                // build column count from input quoted comma separated list
                ColumnList cl = new ColumnList(temp_columns); // ALTER column list
                column_count = cl.getCount();
                if (alteringRs_ID)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + RSID;
                        separator = COMMABLANK;
                    }
                if (alteringRow_ID)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + ROW_ID;
                        separator = COMMABLANK;
                    }
                if (alteringUser_ID)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + USERNAME;
                        separator = COMMABLANK;
                    }
                if (alteringTimestamp)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + TIMESTAMP;
                        separator = COMMABLANK;
                    }
                if (alteringObject_ID)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + OBJECT_ID;
                        separator = COMMABLANK;
                    }
                if (alteringSource_Colmap)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + SOURCE_COLMAP;
                        separator = COMMABLANK;
                    }
                if (alteringTarget_Colmap)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + TARGET_COLMAP;
                        separator = COMMABLANK;
                    }
                if (alteringDDL_Markers)
                    {
                        column_count++;
                        temp_columns = temp_columns + separator + DDLOPR;
                        // append a comma
                        separator = COMMABLANK;
                        column_count++;
                        temp_columns = temp_columns + separator + DDLDESC;
                        column_count++;
                        temp_columns = temp_columns + separator + DDLPDOBJN;
                        separator = COMMABLANK;
                    }
                // The full list is saved before the retry path can shorten temp_columns, so the
                // metadata step still removes every requested name.
                dropping_columns = temp_columns;
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: about to issue ALTER TABLE DROP " + temp_columns);
                    }
                try
                    {
                        dropColumns(owner, tableName, temp_columns);
                    }
                catch (SQLException e)
                    {
                        if (DEBUG)
                            {
                                System.out.print ("CDCdebug:ChangeTable: in ALTER DROP");
                                System.out.println (" column catch block: e = " +
                                            e.getErrorCode() + e.getMessage());
                            }
                        // Error 904 from the DROP starts the recovery. findNonExistentColumn first
                        // requires every requested name to have metadata (otherwise 31423); then
                        // only the names still present in SYS.COL$ are kept for a retry. Any other
                        // error propagates unchanged.
                        if (e.getErrorCode() == 904)
                            {
                                // find the invalid column
                                findNonExistentColumn (temp_columns);
                                if (DEBUG)
                                    {
                                        System.out.print ("CDCdebug:ChangeTable: after");
                                        System.out.println (" findNonExistentColumn: temp_columns = " + temp_columns);
                                    }
                                // get the valid columns
                                temp_columns = findAllExistingColumns (dropping_columns);
                                if (DEBUG)
                                    {
                                        System.out.print ("CDCdebug:ChangeTable: after");
                                        System.out.println (" findALLExistingColumns: temp_columns = " + temp_columns);
                                    }
                                ColumnList cl2 = new ColumnList(temp_columns);
                                // When some columns remain, the instance is put back in tables
                                // under its lock name and the DROP is retried with only those
                                // names. When none remain, alter_Phase1 deletes the metadata for
                                // the full list at once and the work is committed here, with a
                                // rollback if that step fails.
                                int column_Count2 = cl2.getCount();
                                if (DEBUG)
                                    {
                                        System.out.println ("CDCdebug:ChangeTable: column_Count2 = " +
                                                            column_Count2);
                                    }
                                // check to see if DB columns dropped by other means.
                                if (column_Count2 > 0)
                                    {
                                        // try again with just the valid columns.
                                        tables.put(getLockName(), this);
                                        dropColumns(owner, tableName, temp_columns);
                                    }
                                    else
                                    {
                                        // none of the columns exist any more:
                                        // only update the change table metadata
                                        try
                                            {
                                                //finish with change table metadata
                                                alter_Phase1(unquoted_change_table_schema,
                                                             unquoted_change_table_name);
                                            }
                                        catch (SQLException e2)
                                            {
                                                CDCConnection.tryRollback();
                                                throw (e2);
                                            }
                                        //all metadata has been successfully written
                                        conn.commit();
                                    }
                            }
                        else
                            {
                                // Errors other than 904 leave without a rollback in this method.
                                throw (e);
                            }
                    }
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: after ALTER TABLE DROP DDL");
                    }
            }
        else
            {
                try
                    {
                        // For ADD, each requested control column is appended with its datatype
                        // from cc.getDatatype. When OLDDB is set, ROW_ID$, USERNAME$, SYS_NC_OID$
                        // and SOURCE_COLMAP$ are refused with 31486. SYS_NC_OID$ and
                        // SOURCE_COLMAP$ also require a type 1 table, else 31471 or 31416.
                        if (alteringRs_ID)
                            {
                                temp_columns = temp_columns + separator +
                                    RSID + BLANK + cc.getDatatype(RSID);
                                separator = COMMABLANK;
                            }
                        if (alteringRow_ID)
                            {
                                if (ChangeTable.OLDDB)
                                    throw new CDCException(31486, ROWIDPARM);
                                temp_columns = temp_columns + separator +
                                    ROW_ID + BLANK + cc.getDatatype(ROW_ID);
                                separator = COMMABLANK;
                            }
                        if (alteringUser_ID)
                            {
                                if (ChangeTable.OLDDB)
                                    throw new CDCException(31486, USERIDPARM);
                                temp_columns = temp_columns + separator +
                                    USERNAME + BLANK + cc.getDatatype(USERNAME);
                                separator = COMMABLANK;
                            }
                        if (alteringTimestamp)
                            {
                                temp_columns = temp_columns + separator +
                                    TIMESTAMP + BLANK + cc.getDatatype(TIMESTAMP);
                                separator = COMMABLANK;
                            }
                        if (alteringObject_ID)
                            {
                                if (ChangeTable.OLDDB)
                                    throw new CDCException(31486, OBJECTIDPARM);
                                if (change_table_type.intValue() !=
                                    ChangeTable.MVL_STYLE_SYNCHRONOUS)
                                    {
                                        // object id selected for asynchronous CT
                                        CDCException ex =
                                            new CDCException(31471);
                                        throw ex;
                                    }
                                // check that the object_id column exists for the source table
                                objectColExists (unquoted_source_schema_name,
                                                 unquoted_source_table_name);
                                temp_columns = temp_columns + separator +
                                    OBJECT_ID + BLANK + cc.getDatatype(OBJECT_ID);
                                separator = COMMABLANK;
                            }
                        if (alteringSource_Colmap)
                            {
                                if (ChangeTable.OLDDB)
                                    throw new CDCException(31486, SOURCECOLMAPPARM);
                                if (change_table_type.intValue() !=
                                    ChangeTable.MVL_STYLE_SYNCHRONOUS)
                                    {
                                        // source colmap selected for asynchronous CT
                                        CDCException ex =
                                            new CDCException(31416);
                                        throw ex;
                                    }
                                temp_columns = temp_columns + separator +
                                    SOURCE_COLMAP + BLANK + cc.getDatatype (SOURCE_COLMAP);
                                separator = COMMABLANK;
                            }
                        if (alteringTarget_Colmap)
                            {
                                temp_columns = temp_columns + separator +
                                    TARGET_COLMAP + BLANK + cc.getDatatype (TARGET_COLMAP);
                                separator = COMMABLANK;
                            }
                        if (alteringDDL_Markers)
                            {
                                // DDL markers add three columns, each followed by its datatype;
                                // the separator is already a comma after the first, so the three
                                // are joined by commas.
                                temp_columns = temp_columns + separator +
                                    DDLOPR + BLANK + cc.getDatatype (DDLOPR);
                                separator = COMMABLANK;
                                temp_columns = temp_columns + separator +
                                    DDLDESC + BLANK + cc.getDatatype (DDLDESC);
                                temp_columns = temp_columns + separator +
                                    DDLPDOBJN + BLANK + cc.getDatatype (DDLPDOBJN);
                                separator = COMMABLANK;
                            }
                    }
                catch (SQLException e)
                    {
                        // unlock change table
                        clearHashtableEntry();
                        // A failure while the list is being built removes this instance from
                        // tables before rolling back, so the registration made by lockChangeTable
                        // does not outlive the failed request.
                        CDCConnection.tryRollback();
                        throw (e);
                    }
                if (DEBUG)
                    {
                        System. out.println ("CDCdebug:ChangeTable: about to issue ALTER TABLE ADD DDL");
                    }
                // Unlike the steps above, errors from addColumns are not rolled back here; they go
                // straight to the caller.
                addColumns(owner, tableName, temp_columns);
            }

        // Update the cache once the change table is altered.
        // Only needs to be done for ASYNC or IMPROVED SYNC
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:AlterTable: setting of KGL stuff");
                    }
                try
                    {
                        // Only tables other than type 1 have a cache entry, and it is told of the
                        // ALTER only after the DDL succeeds.
                        changeCache(change_set_name, 
                                     unquoted_change_table_schema,
                                     unquoted_change_table_name,
                                     ChangeTable.ALTER);
                    }
                catch (SQLException e)
                    {
                        throw (e);
                    }
            }
    }

    /**
     * Records the outcome of alter in the dictionary. For a drop it deletes the
     * CDC_CHANGE_COLUMNS$ rows of dropping_columns; for an add it inserts rows for temp_columns
     * stamped with freshness_SCN, or with the sync SCN for type 1. Type 1 tables then get the
     * sync-table adjustment, and LAST_ALTERED is updated last. It relies on obj_num, the two
     * column lists and column_count set by alter.
     */
    protected void alter_Phase1 (String owner, 
                                 String tableName)
        throws SQLException
    {
        if (dropping)
            {
                if (DEBUG)
                    {
                        System.out.print ("CDCdebug:ChangeTable: in alter_Phase1 dropping: column_count = ");
                        System.out.println (column_count);
                        System.out.println ("CDCdebug:ChangeTable: dropping_columns = " + dropping_columns);
                    }
                // A deleted-row count that differs from column_count means some names had no
                // metadata row; findNonExistentColumn then decides whether that is an error.
                if (deleteChangeColumns (dropping_columns) != column_count)
                    {
                        // check that the columns we were trying to 
                        // drop have already been removed.
                        if (DEBUG)
                            {
                                System. out.println ("CDCdebug:ChangeTable: counts differ");
                            }
                        try
                            {
                                findNonExistentColumn (dropping_columns);
                            }
                        catch (SQLException sqlex)
                            {
                                // 31423 from the check is rethrown as is, and any other failure is
                                // reported as 31423 for the whole drop list. If the check finds
                                // metadata for every name, processing continues.
                                if (sqlex.getErrorCode() == 31423)
                                    {
                                        throw sqlex;
                                    }
                                throw new CDCException(31423,
                                                       change_table_name,
                                                       dropping_columns);
                            }
                        if (DEBUG)
                            {
                                System.out.println ("CDCdebug:ChangeTable: after catch block");
                            }
                    }
            }
        else
            {
                // the columns have just been created
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: in alter_Phase 1 adding" );
                    }
                // For type 1 tables, new columns are stamped with the sync SCN rather than the
                // freshness value.
                if (change_table_type.intValue() ==
                    ChangeTable.MVL_STYLE_SYNCHRONOUS)
                    {
                        freshness_SCN = getSyncSCN ();
                    }
                // recordNewColumns substitutes created_scn when the SCN passed in is zero.
                recordNewColumns(temp_columns, freshness_SCN);
            }

        // fix up the sync table for synchronous change tables
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                // qccsfst ignores every SQL error, so a failed sync-table adjustment does not stop
                // the step. updateMetadata then sets LAST_ALTERED and, when rows were stamped, the
                // highest SCN.
                qccsfst (owner, // change table owner
                         tableName);    // change table name
            }
        // finish with change table metadata
        updateMetadata();
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: leaving alter_Phase1");
            }
    }

    /**
     * Runs a SYS procedure that re-enables table triggers; every constructor calls it first. A
     * failure prints its message even when DEBUG is off and is rethrown, so no instance is built.
     */
    private void enableDisabledTriggers()
        throws SQLException
    {
        OracleCallableStatement ocstmt = null;

        try
        {
            String sqltext =
                ChangeTable.BEGIN +
                " SYS.DBMS_CDC_SYS_IPUBLISH.ENABLE_TABLE_TRIGGER; " +
                ChangeTable.END;
            ocstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
            ocstmt.execute();
        }
        catch (SQLException e)
        {
            System.out.print ("CDCdebug:in ChangeTable.java ");
            System.out.println ("enableDisabledTriggers: " + e.getMessage());
            throw e;
        }
        finally
        {
            CDCConnection.tryCallablestmtClose(ocstmt);
        }
    }

    // lock the change set against advancing (asynchronous only)
    private void checkAdvancing(String setName, int timeout)
        throws SQLException
    {
        // Type 1 tables have no change-set advancing to block, so nothing is locked for them.
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                return;
            }

        // Other types lock the named change set through AdvanceChangeSet, using the wait value of
        // the calling operation: 3 for create, 4 for alter, 5 for drop.
        AdvanceChangeSet acs = new AdvanceChangeSet(setName);

        acs.lock(timeout);
    }

    /**
     * Counts scheduler jobs for PURGEJOB through a utility procedure; the count comes from OUT
     * parameter 2, and the statement is closed on every path.
     */
    private int countPurgeJob() throws SQLException
    {
        OracleCallableStatement ocstmt = null;
        int job_cnt = 0;

        String sqltext =
            ChangeTable.BEGIN +
            "SYS.DBMS_CDC_UTILITY.COUNT_PURGE_JOB(:purge_job, :job_cnt); " +
            ChangeTable.END;
        ocstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
        try
            {
                ocstmt.setString(1, ChangeTable.PURGEJOB);
                ocstmt.registerOutParameter(2, Types.INTEGER);
                ocstmt.execute();
                job_cnt = ocstmt.getInt(2);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return (job_cnt);
    }

    /**
     * Static entry point that builds an anonymous instance and asks for the default purge job with
     * errors tolerated; it returns true only if this call created the job.
     */
    public static boolean checkPurge()
        throws SQLException
    {
        // create anonymous ChangeTable
        ChangeTable ct = new ChangeTable();
        return ct.checkPurgeJob (false);
    }
    
    /**
     * Creates the default daily purge job when none exists. The job-queue lock is taken before
     * counting, so the count and the CREATE_JOB run under that lock. With
     * garbageCollectionRequired false, every creation error is ignored. With it true, 27486
     * becomes 31539, 1031 is ignored and other codes are rethrown. The result is true only when
     * CREATE_JOB ran without error in this call.
     */
    protected boolean checkPurgeJob (boolean  garbageCollectionRequired)
        throws SQLException
    {
        OracleCallableStatement ocstmt = null;      
        boolean purge_job_submitted = false;

        // The job runs PURGEJOB as a PL/SQL block, starting one day after SYSDATE and repeating
        // daily; tryRemoveAllPurgeJobs later finds it by this action text.
        String sqltext =
            ChangeTable.BEGIN +
            "SYS.DBMS_SCHEDULER.CREATE_JOB" +
            "(job_name=> 'cdc$_default_purge_job', " +
            "job_type => 'PLSQL_BLOCK', " +
            "job_action=>'" +
            ChangeTable.PURGEJOB + "' , " +
            "start_date=>SYSDATE+1, " +
            "repeat_interval=> 'FREQ=DAILY; INTERVAL=1', " +
            "enabled => TRUE); " +
            ChangeTable.END;


        lockJobQueue ();
        if (countPurgeJob () == 0) // no purge job yet
            {
                ocstmt = (OracleCallableStatement) conn.prepareCall(sqltext);
                try
                    {
                        if (DEBUG)
                            {
                                System.out.print ("CDCDebug: CheckPurgeJob -->");
                                System.out.println (sqltext);
                            }
                        ocstmt.execute();
                        purge_job_submitted = true;
                    }
                catch (SQLException e)
                    {
                        if (DEBUG)
                            {
                                System.out.println ("CDCDebug: CheckPurgeJob --> Exception");
                            }
                        if (garbageCollectionRequired)
                            {
                                CDCConnection.tryCallablestmtClose(ocstmt);

                                // user needs to be granted more privs
                                if (e.getErrorCode() == 27486)
                                    {
                                        throw
                                            new CDCException(31539);
                                    }

                                // should not happen, either wrong privileges
                                // or incorrect use case
                                if (e.getErrorCode() != 1031)
                                    {
                                        throw (e);
                                    }
                            }
                        // allow it to be a nop
                    }
                // Closes the statement after success or a tolerated error; the rethrowing paths
                // closed it above.
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return (purge_job_submitted);
    }

    /**
     * Removes this instance from the static tables map under its schema.table lock name; a missing
     * entry is only reported in DEBUG mode and is never raised.
     */
    protected void clearHashtableEntry ()
        throws SQLException
    {
        // Hashtable.remove is considered to be an atomic operation.
        if (tables.remove (getLockName()) == null && DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: hashtable entry to clear not found");
            }
    }

    /**
     * Counts change tables through a SYS procedure that receives the boolean as 1 or 0; the count
     * is read from OUT parameter 2.
     */
    private int countChangeTables(boolean nonMVLOnly) throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN +
             "SYS.DBMS_CDC_SYS_IPUBLISH.COUNT_CHANGE_TABLE   (:nonMVLOnly, :count); " +
             ChangeTable.END);
        int count = 0;

        try
            {
                if (nonMVLOnly)
                    {
                        ocstmt.setInt(1, 1);        //TRUE
                    }
                else
                    {
                        ocstmt.setInt(1, 0);        //FALSE
                    }
                ocstmt.registerOutParameter(2, Types.INTEGER);

                ocstmt.execute();

                count = ocstmt.getInt(2);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return count;
    }

    /**
     * Returns the change source type of the named set. As a side effect it sets the static OLDDB
     * flag, which becomes true only when the distribution and version outputs are both 1. Any
     * failure, including an unknown set, surfaces as 31415 with the set name, and the statement is
     * closed either way.
     */
    private int changeSourceType(String set_name) throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN +
             "SYS.DBMS_CDC_SYS_IPUBLISH.GET_CHGSRC_TYPE   " +
             "(:set_name, :srctype, :dist, :dbver); " +
             ChangeTable.END);
        int srctype = 0;
        int dist = 0;
        int dbver = 0;

        try
            {
                ocstmt.setString(1, set_name);
                ocstmt.registerOutParameter(2, Types.INTEGER);
                ocstmt.registerOutParameter(3, Types.INTEGER);
                ocstmt.registerOutParameter(4, Types.INTEGER);

                ocstmt.execute();

                srctype = ocstmt.getInt(2);
                dist = ocstmt.getInt(3);
                dbver = ocstmt.getInt(4);
                // OLDDB is shared by all instances, so the set looked up last decides the flag for
                // every later check.
                ChangeTable.OLDDB = (dist == 1) && (dbver == 1);
            }
        catch (SQLException e)
            {
                throw (new CDCException (31415, set_name));
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return srctype;
    }


    /**
     * Counts subscribers of the table identified by obj_num, so getChangeTable must have run
     * first; drop refuses a drop without force when the count is positive.
     */
    private int countSubscribers() throws SQLException
    {
        int count = 0;
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN +
             "SYS.DBMS_CDC_UTILITY.COUNT_SUBSCRIBERS   " +
             "(:tabobjn, :count); " +
             ChangeTable.END);

        try
            {
                ocstmt.setNUMBER(1, obj_num);
                ocstmt.registerOutParameter(2, Types.INTEGER);

                ocstmt.execute();

                count = ocstmt.getInt(2);
            }
        catch (SQLException e)
            {
                throw e;
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return count;
    }

    /**
     * First phase of creation. It checks the edition or the DDL-marker rule, locks the change set,
     * reads the freshness SCN, validates the source and builds the full column list. It then makes
     * sure a purge job exists, takes the change-table lock and issues CREATE TABLE. Tables other
     * than type 1 then get a cache entry, a streams structure and a mapping table. Dictionary rows
     * are written by create_Phase2.
     */
    protected void create() throws SQLException
    {
        // This local shadows the freshness_SCN field; only created_scn receives its value.
        NUMBER freshness_SCN = NUMBER.zero();

        // all previous work is committed at this point.
        conn.commit();

        // Tables other than type 1 require the enterprise edition check to pass; type 1 tables
        // instead reject DDL markers with 31489.
        if (change_table_type.intValue() != 
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                try { CDCSystem.assertEnterpriseEdition(); }
                catch (SQLException e) { throw (e); }
            }
        else if (ddl_markers)
            {
                CDCException ex = new CDCException(31489);
                throw ex;
            }
            
        try
            {
                // create uses the bare set name from validateParameters for the change-set lock
                // and the freshness lookup, whereas alter passes change_set_name as loaded from
                // the dictionary.
                checkAdvancing(unquoted_change_set_name, CREATEWAIT);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // get the freshness row
        try
            {
                freshness_SCN = getFreshness(unquoted_change_set_name);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                try
                    {
                        // For type 1 tables the source table must resolve to an object number.
                        // After a rollback, error 31422 from the lookup becomes 31418 naming the
                        // schema, and any other failure becomes 31419 naming the table.
                        getTableObjNum (unquoted_source_schema_name,unquoted_source_table_name);
                    }
                catch (SQLException e)
                    {
                        CDCConnection.tryRollback();
                        if (e.getErrorCode() == 31422)
                            {
                                throw new CDCException(31418, unquoted_source_schema_name);
                            }
                        else
                            {
                                throw new CDCException(31419, unquoted_source_table_name);
                            }
                    }
                // check that none of the listed columns is encrypted
                if (!(column_type_list == null))
                    {
                        // Encrypted source columns are checked only for type 1 tables and only
                        // when user columns were given.
                        checkEncryptedColList (column_type_list);
                    }
            }
        else
            {
                // Other types limit the bare source schema and table names to IDENLEN (30)
                // characters, so a 31-character name raises 31409.
                if (unquoted_source_schema_name.length() > ChangeTable.IDENLEN || unquoted_source_table_name.length() > ChangeTable.IDENLEN)
                    {
                        throw new CDCException(31409);
                    }
            }
        // Allocate the list of required columns
        temp_columns = ControlColumns.getRequiredNamesWithDatatypesList();
        // The required control columns always open the list, and tables other than type 1 append a
        // second required set, so every optional column after them is preceded by a comma.
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                temp_columns += ", " + 
                    ControlColumns.getRequiredAsyncNamesWithDatatypesList();
            }

        // set up separator variable
        String separator = COMMABLANK;

        try
            {
                if (rsid)
                    {
                        temp_columns += separator + RSID + BLANK +
                            cc.getDatatype(RSID);
                        separator = COMMABLANK;
                    }
                if (row_id)
                    {
                        temp_columns += separator + ROW_ID + BLANK +
                            cc.getDatatype(ROW_ID);
                        separator = COMMABLANK;
                        if (ChangeTable.OLDDB)
                            throw new CDCException(31486, ROWIDPARM);
                    }
                if (user_id)
                    {
                        temp_columns += separator + USERNAME + BLANK +
                            cc.getDatatype(USERNAME);
                        separator = COMMABLANK;
                        if (ChangeTable.OLDDB)
                            throw new CDCException(31486, USERIDPARM);
                    }
                if (timestamp)
                    {
                        temp_columns += separator + TIMESTAMP + BLANK +
                            cc.getDatatype(TIMESTAMP);
                        separator = COMMABLANK;
                    }
                if (object_id)
                    {
                        if (ChangeTable.OLDDB)
                            throw new CDCException(31486, OBJECTIDPARM);
                        // The object-id column is refused on old databases and on tables other
                        // than type 1 (31471). The source table must also report an object-id
                        // column, or objectColExists raises 31467.
                        if (change_table_type.intValue() !=
                            ChangeTable.MVL_STYLE_SYNCHRONOUS)
                            {
                                // object id selected for asynchronous CT
                                CDCException ex =
                                    new CDCException(31471);
                                throw ex;
                            }
                        // check that the object_id column exists for the source table
                        objectColExists (unquoted_source_schema_name,
                                         unquoted_source_table_name);
                        temp_columns += separator + OBJECT_ID + BLANK +
                            cc.getDatatype(OBJECT_ID);
                        separator = COMMABLANK;
                    }

                if (source_colmap)
                    {
                        if (ChangeTable.OLDDB)
                            throw new CDCException(31486, SOURCECOLMAPPARM);
                        if (change_table_type.intValue() !=
                            ChangeTable.MVL_STYLE_SYNCHRONOUS)
                            {
                                CDCException ex =
                                    new CDCException(31416);
                                throw ex;
                            }
                        temp_columns += separator + SOURCE_COLMAP + BLANK +
                            cc.getDatatype(SOURCE_COLMAP);
                        separator = COMMABLANK;
                    }

                if (target_colmap)
                    {
                        temp_columns += separator + TARGET_COLMAP + BLANK +
                            cc.getDatatype(TARGET_COLMAP);
                        separator = COMMABLANK;
                    }
                // DDL markers always add their three columns together.
                if (ddl_markers)
                    {
                        temp_columns += separator + DDLOPR + BLANK +
                            cc.getDatatype(DDLOPR);
                        temp_columns += separator + DDLDESC + BLANK +
                            cc.getDatatype(DDLDESC);
                        temp_columns += separator + DDLPDOBJN + BLANK +
                            cc.getDatatype(DDLPDOBJN);
                        separator = COMMABLANK;
                    }
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // User columns come last, after every control column, exactly as given in
        // column_type_list.
        if (!(column_type_list == null))
            {
                temp_columns += separator + column_type_list;
                separator = COMMABLANK;
            }

        boolean purge_job_submitted = false;
        // start and commit default DBMS_SCHEDULER purge job if it is necessary.
        try
            {
                // gcr decides whether purge-job creation errors are fatal. purge_job_submitted
                // records whether this call created the job, so later failures can try to remove
                // it.
                purge_job_submitted = checkPurgeJob (gcr); 
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        try
            {
                // The change-table lock is taken only after the purge job exists; a lock failure
                // rolls back and removes a job this call created.
                lockChangeTable (CREATEWAIT); // exclusive
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                if (purge_job_submitted)
                    {
                        tryRemovePurgeJob();
                    }
                throw (e);
            }

        // Outside import, created_scn takes the freshness value read above, which is zero for type
        // 1 tables until create_Phase2 replaces it with the system SCN.
        if (!importing)
            {
                //record freshness scn as CREATED_SCN
                created_scn = freshness_SCN;
            }
            
        //
        // create the change table with all of the required columns
        //
        try
            {
                // A CREATE TABLE failure removes the tables entry and any purge job made here, but
                // nothing is rolled back in this method.
                createTable(temp_columns);
            }
        catch (SQLException e)
            {
                clearHashtableEntry();
                if (purge_job_submitted)
                    {
                        tryRemovePurgeJob ();
                    }
                throw (e);
            }

        // Set up cache once the change table is in place.  
        // Only needs to be done for ASYNC or IMPROVED SYNC
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: setting of KGL stuff");
                    }
                try
                    {
                        // The cache entry, streams structure and mapping table are set up only for
                        // tables other than type 1, and only after the physical table exists.
                        changeCache(unquoted_change_set_name, 
                                 unquoted_change_table_schema,
                                 unquoted_change_table_name,
                                 ChangeTable.CREATE);
                    }
                catch (SQLException e)
                    {
                        throw (e);
                    }
            }

        // Create underlying publisher streams structure
        // Only needs to be done for ASYNC or IMPROVED SYNC
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: about to call createStreams");
                    }
                try
                    {
                        createStreams (unquoted_change_table_schema,
                                       unquoted_change_table_name);
                    }
                catch (SQLException e)
                    {
                        // If the streams structure cannot be built, any partial structure is
                        // dropped before the original error is rethrown; an error from dropStreams
                        // itself replaces it.
                        dropStreams (unquoted_change_table_schema,
                                     unquoted_change_table_name);
                        throw (e);
                    }
            }
        // create mapping table for asynchronous change sources.
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: create mapping table");
                    }
                try
                    {
                        conn.commit();
                        createMapTable(change_set_name);
                    }
                catch (SQLException e)
                    {
                        throw (e);
                    }
            }

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: leaving create (phase1)");
            }
    }
    
    /**
     * Second phase of creation, which writes the dictionary. Outside import it looks up the new
     * table's object number (31421 if missing), sets created_scn to the system SCN for type 1 and
     * zeroes the lowest and highest SCNs. It then inserts the CDC_CHANGE_TABLES$ row and one
     * CDC_CHANGE_COLUMNS$ row per entry of temp_columns. Type 1 tables get the sync table, and
     * SYNC_SET tables with gcr on get an export action. It relies on create having filled
     * temp_columns.
     */
    protected void  create_Phase2() throws SQLException
    {
        // finish processing and transaction
        if (DEBUG)
            {
                System.out.println("CDCdebug:ChangeTable: entering create_Phase2"); 
            }

        // On import the object number and SCNs were restored by importChangeTable, so this block
        // is skipped to keep them.
        if ( !importing)
            {
                try
                    {
                        // get object number 
                        obj_num = getTableObjNum(unquoted_change_table_schema,
                                                 unquoted_change_table_name);
                    }
                catch (SQLException e)
                    {
                        throw new CDCException(31421, unquoted_change_table_schema, unquoted_change_table_name);
                    }
                // record current DB scn as CREATED_SCN for synchronous
                if (change_table_type.intValue() ==
                    ChangeTable.MVL_STYLE_SYNCHRONOUS)
                    {
                        // Type 1 tables take the current system SCN as created_scn, replacing the
                        // zero freshness value that create recorded.
                        created_scn = CDCSystem.getSystemSCN();
                    }
                lowest_scn = NUMBER.zero();
                highest_scn = NUMBER.zero();
            }

        //
        // insert table metadata into CDC_CHANGE_TABLES$
        //
        insertTableMetadata();
        //
        // record the successfully created change columns
        //
        recordNewColumns(temp_columns, created_scn);
        // Initialize metadata required for synchronous change tables
        initSyncTable();
        // insertExportAction does nothing unless gcr is on and the set is SYNC_SET.
        insertExportAction ();
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: leaving create_Phase2");
            }
    }

    /**
     * Issues CREATE TABLE from the stored names, the column list and options_string, as in CREATE
     * TABLE S.CT ( columns ) followed by the options. A name clash while importing an existing
     * physical table is completed through create_Phase2 instead of failing.
     */
    private void createTable(String temp_Columns)
        throws SQLException
    {
        // The single range partition's bound is one above MAXSCN (281474976710655 + 1), so rows
        // holding the MAXSCN marker still fall in p1.
        String part_opt1 = " PARTITION BY RANGE (cscn$) ";
        String part_opt2 = "(PARTITION p1 VALUES LESS THAN "+
            "(281474976710656))";

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: entering createTable");
            }
        Statement stmt = conn.createStatement();
        String sqltext =
            (new StringBuffer()).append("CREATE TABLE ")
                .append(change_table_schema)
                .append(DOT).append(change_table_name)
                .append(" ( ").append(temp_Columns)
                .append(" ) ").append(options_string)
                .toString();
        
        // Partitioning is appended only when checkPartitioning reports true and gcr is set.
        if (CDCSystem.checkPartitioning (false, 	change_table_schema,
                                         change_table_name) && gcr)
            {
                sqltext += part_opt1 + part_opt2;
            }
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: about to issue " +
                                    sqltext);
            }
                
        try
            {
                stmt.execute(sqltext);
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    {
                        System.out.print ("CDCdebug:ChangeTable: ");
                        System.out.println ("exception during CREATE TABLE = " +
                                            e.getErrorCode()+ " " + 
                                            e.getMessage());
                    }
                CDCConnection.tryStmtClose(stmt);
                // Error 955 means the name is in use. If the dictionary lookup then succeeds, the
                // change table already exists and 31438 is raised. If the lookup fails while
                // importing and the physical table exists, the import is completed here by
                // create_Phase2 and the tables entry is removed. Every other case rethrows the
                // original DDL error.
                if (e.getErrorCode() == 955)  
                    // name already used: if the change table metadata
                    // exists, the change table already exists
                    {
                        try
                            {
                                // UNLOCKED, because this probe only asks whether the dictionary
                                // row exists and must not request the change-table lock.
                                getChangeTable(unquoted_change_table_schema, 
                                               unquoted_change_table_name,
                                               UNLOCKED);
                            }
                        catch (SQLException sqlex)
                            {
                                if (importing && haveTable)
                                    {
                                        // finish import processing
                                        create_Phase2();
                                        clearHashtableEntry();
                                        return;
                                    }
                                else
                                    {
                                        throw (e);
                                    }
                            }
                        throw new CDCException(31438,
                                               change_table_name);
                    }
                else
                    {
                        throw (e);
                    }
            }
        CDCConnection.tryStmtClose(stmt);
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: leaving createTable");
            }
    }

    /**
     * Deletes CDC_CHANGE_COLUMNS$ rows for obj_num and returns how many were removed. ALL_COLUMNS
     * deletes every row of the table; a list adds a filter on the ColumnList's quoted name list,
     * as in CHANGE_TABLE_OBJ# = 74001 AND COLUMN_NAME IN (quoted names).
     */
    private int deleteChangeColumns(String temp_Columns)
        throws SQLException
    {
        Statement stmt = conn.createStatement();
        String sqltext = (new StringBuffer()).append("DELETE FROM SYS.CDC_CHANGE_COLUMNS$")
                            .append(" WHERE CHANGE_TABLE_OBJ# = ")
                            .append(obj_num.stringValue())
                            .toString();
        int rowCount = 0;
        String quoted_column_list;

        // ALL_COLUMNS is null, so any non-null list adds the name filter.
        if (temp_Columns != ALL_COLUMNS)
            {
                // column list was passed in
                ColumnList cl = new ColumnList (temp_Columns);
                quoted_column_list = cl.getQuotedNameList(); // default
                sqltext = new StringBuffer().append(sqltext).append(" AND COLUMN_NAME IN (")
                    .append(quoted_column_list).append(")").toString();
            }

        try
            {
                // delete the columns' metadata
                rowCount = stmt.executeUpdate(sqltext);
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }

        return rowCount;
    }


    /**
     * Removes the export action of a change table. Only SYNC_SET tables get one from
     * insertExportAction, so for other sets it only closes the prepared statement and returns.
     */
    private void deleteExportAction ()
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN + "SYS.DBMS_CDC_UTILITY.DELETE_EXPORT_ACTION " +
             "  (:change_table_owner, :change_table_name); " +
             ChangeTable.END);

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: in deleteExportAction");
            }

        if (!change_set_name.equals (SYNC_SET))
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
                return;
            }

        try
            {
                // pass in sync set action owner and name
                ocstmt.setString (1, unquoted_change_table_schema);
                ocstmt.setString (2, unquoted_change_table_name);
                ocstmt.execute();
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    {
                        System.out.print ("CDCdebug: ChangeTable deleteExportAction ");
                        System.out.println (e.getMessage());
                    }
                throw (e);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
            
    }

    /**
     * Removes all dictionary data for obj_num through one SYS procedure; errors are traced in
     * DEBUG mode and rethrown.
     */
    private void deleteAllMetadata ()
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN + "SYS.DBMS_CDC_SYS_IPUBLISH.REMOVE_CHGTAB   " +
             "(:change_table_objn); " +
             ChangeTable.END);

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: in deleteAllMetadata");
            }

        try
            {
                ocstmt.setNUMBER (1, obj_num);
                ocstmt.execute();
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    {
                        System.out.print ("CDCdebug: ChangeTable deleteAllMetadata ");
                        System.out.println (e.getMessage());
                    }
                throw (e);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }


    /**
     * Drops a change table. It commits, validates the arguments and loads the dictionary row
     * without the lock flag. Without force it refuses while subscribers exist. It locks the change
     * set, checks publisher privileges, locks the physical table if present, then takes the named
     * lock. With force the metadata is removed first. An existing physical table is dropped, after
     * its streams structure for types other than 1; otherwise the metadata is removed here and
     * committed. Purge jobs are then dropped if no change tables remain, and the cache is told.
     */
    protected void drop (String dropOwner,
                         String dropTable_Name,
                         String dropForce) 
        throws SQLException
    {
        conn.commit();
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: entering drop ");
            }
        //get runtime options
        getRuntimeOptions();
        //display echo parms
        if (ECHO | DEBUG)
            {
                if (dropOwner == null || dropOwner.length() == 0)
                    {
                        System.out.println ("CDCdebug:dropOwner is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:dropOwner ........... = " +
                                            dropOwner + " length = " +
                                            dropOwner.length());
                    }
                if (dropTable_Name == null || dropTable_Name.length() == 0)
                    {
                        System.out.println ("CDCdebug:dropTable_Name is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:dropTable_Name ...... = " +
                                            dropTable_Name + " length = " +
                                            dropTable_Name.length());
                    }
                if (dropForce == null || dropForce.length() == 0)
                    {
                        System.out.println ("CDCdebug:dropForce is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:dropForce ........... = " +
                                            dropForce + " length = " +
                                            dropForce.length());
                    }
            }
        NNUString ownernnu = new NNUString(dropOwner,OWNERPARM);
        NNUString changetablennu =
            new NNUString(dropTable_Name,CHANGETABLENAMEPARM);
        YNString dropforceyn = new YNString(dropForce,FORCEPARM);

        // force is set only when the FORCE argument tests as Y.
        String owner = ownernnu.value();
        String table = changetablennu.value();
        boolean force = dropforceyn.isY();

        // remove quotes
        unquoted_change_table_schema = owner;
        if (owner.startsWith (DQUOTE) == true)
            {
                unquoted_change_table_schema = 
                    owner.substring(DQUOTE.length(),
                                    owner.length() - DQUOTE.length());
            }
        unquoted_change_table_name = table;
        if (table.startsWith (DQUOTE) == true)
            {
                unquoted_change_table_name = 
                    table.substring(DQUOTE.length(),
                                    table.length() - DQUOTE.length());
            }

        //
        //check for locked or non-existent change table
        //
        try
            {
                // getChangeTable fails with 31421 when the dictionary row cannot be read. If the
                // physical table still exists, that case becomes 31441 after a rollback; every
                // other failure is rethrown.
                getChangeTable(unquoted_change_table_schema,
                               unquoted_change_table_name,
                               UNLOCKED);
            }
        catch (SQLException e)
            {
                if (haveTable && e.getErrorCode() == 31421)
                    {
                        CDCConnection.tryRollback();
                        throw new CDCException(31441, owner, table);
                    }
                else
                    {
                        throw (e);
                    }
            }

        // Without force, any subscriber blocks the drop with 31424.
        if (!force)
            {
                //
                // check for no subscribers
                if (countSubscribers () > 0)
                    {
                        CDCConnection.tryRollback();
                        throw new CDCException(31424);
                    }
            }
        try
            {
                //check if change set exists, lock the change set 
                checkAdvancing(change_set_name, DROPWAIT);
                // needDBA checks only tables other than type 1; a failure of either call rolls
                // back.
                needDBA ();
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // lock the change table exclusively if it exists
        if (haveTable)
            {
                try
                    {
                        // Locking the physical table exclusively keeps a second drop of the same
                        // table from running at the same time. Error 942 means the table is
                        // already gone, so haveTable is cleared and drop switches to removing
                        // metadata only.
                        lockTable (owner, table); // make sure it is not dropped twice, etc.
                    }
                catch (SQLException e)
                    {
                        if (e.getErrorCode() == 942) // missing table
                            {
                                // keep change table metadata
                                haveTable = false;
                            }
                        else
                            {
                                throw e;
                            }
                    }
            }
        try
            {
                lockChangeTable (DROPWAIT);
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        // With force, the dictionary metadata for obj_num is removed before any DDL, with the
        // object number pasted into the call text; a failure prints a stack trace, rolls back and
        // rethrows.
        if (force)
            {
                // remove the change table metadata
                OracleResultSet orset = null;
                        
                OracleCallableStatement ocstmt = null;

                try
                    {
                        ocstmt =
                            (OracleCallableStatement) conn.prepareCall
                            (new StringBuffer()
                             .append(ChangeTable.BEGIN)
                             .append("SYS.DBMS_CDC_SYS_IPUBLISH.REMOVE_CHGTAB_METADATA")
                             .append("(").append(obj_num.stringValue()).append(")")
                             .append("; ")
                             .append(ChangeTable.END).toString()
                             );
                        ocstmt.execute();
                    }
                catch (SQLException e)
                    {
                        System.out.print ("CDCdebug:in ChangeTable.java ");
                        System.out.println ("remove chgtab metadat: " +
                                            e.getMessage());
                        e.printStackTrace ();
                        CDCConnection.tryRollback();
                        throw (e);
                    }
                finally
                    {
                        CDCConnection.tryCallablestmtClose(ocstmt);
                        CDCConnection.tryOrsetClose(orset);
                    }
            }
        // For tables other than type 1, the streams structure is dropped before the table; DROP
        // TABLE errors are not rolled back in this method.
        if (haveTable)
            {
                // Drop underlying publisher structure first
                if (change_table_type.intValue() !=
                    ChangeTable.MVL_STYLE_SYNCHRONOUS)
                    {
                        if (DEBUG)
                            {
                                System.out.println ("CDCdebug:ChangeTable: about to call dropStreams");
                            }
                        try
                            {
                                dropStreams (unquoted_change_table_schema, 
                                             unquoted_change_table_name);
                            }
                        catch (SQLException e)
                            {
                                CDCConnection.tryRollback();
                                throw (e);
                            }
                    }
                //
                // build table drop DDL statement and execute it
                //
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: about to call dropTable");
                    }
                dropTable(owner, table);
            }
        else
            {
                // ChangeTable object is in hashtable
                // will have to remove it before calling drop_Phase1
                //unlock change table
                clearHashtableEntry ();

                // delete rows from repository
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: manually calling drop_Phase1");
                    }
                // Without a physical table no DROP TABLE runs, so the tables entry is cleared,
                // drop_Phase1 runs directly and the result is committed; a failure rolls back and
                // rethrows.
                try
                    {
                        drop_Phase1 (unquoted_change_table_schema,
                                     unquoted_change_table_name);
                    }
                catch (SQLException e)
                    {
                        CDCConnection.tryRollback();
                        throw (e);
                    }
                //all metadata has been successfully removed
                conn.commit();
            }

        // try to drop the purge jobs if this was the last change table
        tryRemoveAllPurgeJobs();

        // Clear the cache once the change table is gone
        // Only needs to be done for ASYNC or IMPROVED SYNC
        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                // tryRemoveAllPurgeJobs above declares no exceptions; the cache update for tables
                // other than type 1 is the last step, and its errors propagate.
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:ChangeTable: setting of KGL stuff");
                    }
                try
                    {
                        changeCache(change_set_name, 
                                     unquoted_change_table_schema,
                                     unquoted_change_table_name,
                                     ChangeTable.DROP);
                    }
                catch (SQLException e)
                    {
                        throw (e);
                    }
            }
    }

    /**
     * Issues ALTER TABLE owner.table DROP (names), as in ALTER TABLE S.CT DROP (A, RSID$). The
     * statement is closed even on error, so alter can retry with a shorter list.
     */
    private void dropColumns(String owner, String tableName, String temp_Columns)
        throws SQLException
    {
        Statement stmt = conn.createStatement();
        String sqltext =
            (new StringBuffer()).append("ALTER TABLE ")
                .append(owner).append(ChangeTable.DOT)
                .append(tableName)
                .append(" DROP (")
                .append(temp_Columns).append(ChangeTable.RP)
                .toString();


        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: about to issue " +
                                    sqltext);
            }
        try
            {
                stmt.execute(sqltext);
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }
    }
            
    /**
     * Removes the dictionary side of a drop: the sync table for type 1 through qccscst, then the
     * SYNC_SET export action, then all metadata for obj_num. Errors propagate without a rollback
     * here.
     */
    protected void drop_Phase1 (String owner, 
                                String tableName)
        throws SQLException
    {
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: entering drop_Phase1");
            }

        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                qccscst (owner, // change table owner
                         tableName);    // change table name
            }
        deleteExportAction();
        //
        // remove metadata
        //
        deleteAllMetadata();
    }

    /**
     * Drops the table with CASCADE CONSTRAINTS PURGE, so it skips the recycle bin. The static
     * droppingChangeTable flag is raised just before the statement and lowered after it.
     */
    private void dropTable(String owner, String table)
        throws SQLException
    {
        Statement stmt = conn.createStatement();
        String sqltext_DropTable =
            (new StringBuffer()).append("DROP TABLE ")
                .append(owner)
                .append(ChangeTable.DOT).append(table)
                .append(" CASCADE CONSTRAINTS PURGE")
                .toString();
        droppingChangeTable = true;
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: in dropTable: About to issue " +
                                    sqltext_DropTable);
            }
        try
            {
                stmt.execute(sqltext_DropTable);
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }
        droppingChangeTable = false;
    }

    /**
     * Builds the text of an IMPORT_CHANGE_TABLE call that recreates this table's metadata. The
     * text holds the table type, CDC versions, database name, names escaped as literals and the
     * three SCNs. It also holds the user columns with their creation SCNs, the capture values, the
     * Y/N switches and each optional control column's creation SCN. If the table, its schema or
     * its set cannot be found, it returns a do-nothing anonymous block instead.
     */
    private String export(String schema_comma_table)
        throws SQLException
    {
        getRuntimeOptions();
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: Exporting");
            }

        if (ECHO | DEBUG)
            {
                if (schema_comma_table == null ||
                    schema_comma_table.length()==0)
                    {
                        System.out.println ("CDCdebug:schema_comma_table is NULL");
                    }
                else
                    {
                    System.out.println ("CDCdebug:schema_comma_table = " +
                                        schema_comma_table + " length = " +
                                        schema_comma_table.length());
                    }
            }

        StringTokenizer st = null;

        String command = "SYS.DBMS_CDC_UTILITY.IMPORT_CHANGE_TABLE(";
        String token = null;       
        // break tokens by comma and return delim
        st = new StringTokenizer (schema_comma_table, COMMA, true);
        // The tokenizer returns delimiters as tokens, so a valid "schema,table" argument gives
        // exactly three: "Sch", ",", "CT". A missing comma (one token) or an extra one, as in
        // "A,B,C" (five tokens), raises 31402.
        if (st.countTokens() != 3)
            {
                CDCException ex =
                    new CDCException(31402,
                                     schema_comma_table);
                throw ex;
            }
        
        // Each part is trimmed and, when it starts with a quote, loses one character at each end;
        // the middle token, the comma, is skipped.
        token = st.nextToken().trim();
        if (token.startsWith (DQUOTE) == true)
            {
                unquoted_change_table_schema =
                    token.substring (DQUOTE.length(),
                                         token.length() -
                                DQUOTE.length()); // remove quotes
            }
        else
            {
                unquoted_change_table_schema = token;
            }
        token = st.nextToken();
        token = st.nextToken().trim();
        if (token.startsWith (DQUOTE) == true)
            {
                unquoted_change_table_name =
                    token.substring (DQUOTE.length(),
                                     token.length() -
                                     DQUOTE.length()); // remove quotes
            }
        else
            {
                unquoted_change_table_name = token;
            }
        // validate change table
        try
            {
                // check for non-existent change table of passed in name
                if (!getChangeTable(unquoted_change_table_schema, 
                                    unquoted_change_table_name, 
                                    UNLOCKED))
                    {
                        CDCException ex = 
                            new CDCException(31421, unquoted_change_table_schema, unquoted_change_table_name);
                        throw ex;
                    }
            }
        catch (SQLException e)
            {
                //some kind of trouble, send back a nop package
                int errno = e.getErrorCode();
                // A missing table (31421), schema (31422) or set (31415) yields a complete
                // anonymous block that only assigns 1 to a local, so the returned text still
                // executes; other errors propagate.
                if           ((errno == 31421) ||
                              (errno == 31422) ||
                              (errno == 31415))
                    {
                        return ("DECLARE nop int; " +
                                ChangeTable.BEGIN +
                                "nop:=1; " +
                                ChangeTable.END);
                    }
                else throw (e);
            }

        // export command values
        String dbName = CDCSystem.getDatabaseName();
        // captured_values is passed through ONBString.decode before being written as the
        // CAPTURE_VALUES argument.
        String captured = ONBString.decode(captured_values);

        // Each argument is written as NAME=>'value', for example OWNER=>'Sch',; names pass through
        // AdvanceChangeSet.escapeLiteral, and numbers are written as their string values.
        command = new StringBuffer()
            .append(command)
            //change_table_type
            .append(ChangeTable.CHANGETABLETYPEPARM).append (ASSIGN).append(change_table_type.stringValue()).append(SQCOMMA)
            //major_version and minor_version, checked by the import procedure
            .append(ChangeTable.MAJORVERSIONPARM).append (ASSIGN).append(major_version.stringValue()).append(SQCOMMA)
            .append(ChangeTable.MINORVERSIONPARM).append (ASSIGN).append(minor_version.stringValue()).append(SQCOMMA)
            //database
            .append(ChangeTable.DATABASENAMEPARM).append (ASSIGN).append(dbName).append(SQCOMMA)
            //owner
            .append(ChangeTable.OWNERPARM).append (ASSIGN).append(AdvanceChangeSet.escapeLiteral(change_table_schema)).append(SQCOMMA)
            //change_table_name
            .append(ChangeTable.CHANGETABLENAMEPARM).append (ASSIGN).append(AdvanceChangeSet.escapeLiteral(change_table_name)).append(SQCOMMA)
            //change_set_name
            .append(ChangeTable.CHANGESETNAMEPARM).append (ASSIGN).append(AdvanceChangeSet.escapeLiteral(change_set_name)).append(SQCOMMA)
            //source_schema
            .append(ChangeTable.SOURCESCHEMAPARM).append (ASSIGN).append(AdvanceChangeSet.escapeLiteral(source_schema_name)).append(SQCOMMA)
            //source_table
            .append(ChangeTable.SOURCETABLEPARM).append (ASSIGN).append(AdvanceChangeSet.escapeLiteral(source_table_name)).append(SQCOMMA)
            // created_scn
            .append(ChangeTable.CREATEDSCNPARM).append(ChangeTable.ASSIGN).append(created_scn.stringValue()).append(ChangeTable.SQCOMMA)
            //, lowest_scn 
            .append(ChangeTable.LOWESTSCNPARM).append(ChangeTable.ASSIGN).append(lowest_scn.stringValue()).append(ChangeTable.SQCOMMA)
            //, highest_scn 
            .append(ChangeTable.HIGHESTSCNPARM).append(ChangeTable.ASSIGN).append(highest_scn.stringValue()).append(ChangeTable.SQCOMMA)
            .toString();

        
        // get all columns except the required control columns
        String req_ctl_cols = ControlColumns.getRequiredNameList();
        // Required control columns are left out of the query because importChangeTable stamps them
        // with the table's created SCN.
        ColumnList cl = new ColumnList (req_ctl_cols);
        String req_collist = cl.getQuotedNameList();
        Statement stmt = conn.createStatement();
        OracleResultSet orset = null;
        // The column names in this SELECT must match the labels read by getString and getNUMBER in
        // the loop below.
        String sqltext =
            (new StringBuffer())
                .append ("SELECT ")
                // column name must match variable below !!!
                .append ("COLUMN_NAME").append (", ")
                .append ("CREATED").append (", ")
                .append ("CREATED_SCN")
                .append (" FROM ")
                .append ("CDC_CHANGE_COLUMNS$")
                .append (" WHERE ")
                .append ("CHANGE_TABLE_OBJ# = ")
                .append (obj_num.stringValue())
                .append (" AND COLUMN_NAME NOT IN (")
                .append (req_collist)
                .append (")")
                .toString();
        String col_name = null;
        NUMBER col_created_scn = null;
        // SCNs of optional control columns default to zero, so absent columns are exported as 0.
        NUMBER rsid_scn = NUMBER.zero ();
        NUMBER rowid_scn = NUMBER.zero ();
        NUMBER userid_scn = NUMBER.zero ();
        NUMBER timestamp_scn = NUMBER.zero ();
        NUMBER objectid_scn = NUMBER.zero ();
        NUMBER sourcecolmap_scn = NUMBER.zero ();
        NUMBER targetcolmap_scn = NUMBER.zero ();
        NUMBER ddlmarkers_scn = NUMBER.zero ();


        // column_type_list is reused as an accumulator starting from a single blank. Each user
        // column is written as its quoted name with the literal type INT, and its creation SCN is
        // added to col_created_list in the same position.
        String col_created_list = BLANK;
        column_type_list = BLANK;


        // select the column metadata
        try
            {
                orset = (OracleResultSet) stmt.executeQuery(sqltext);
            }
        catch (SQLException e)
            {
                CDCConnection.tryStmtClose(stmt);
                throw (e);
            }
        
        try
            {
                while (orset.next())
                    {
                        // extract column_name
                        col_name = orset.getString("COLUMN_NAME");
                                        
                        // extract created scn
                        col_created_scn = orset.getNUMBER("CREATED_SCN");
                                        
                        // Optional control columns stay out of the column list; they set their
                        // switch and keep their SCN. The three DDL marker columns share one
                        // switch, and whichever is read last supplies ddlmarkers_scn.
                        if (col_name.equals (RSID))
                            {
                                rsid = true;
                                rsid_scn = col_created_scn;
                            }
                        else if (col_name.equals (ROW_ID))
                            {
                                row_id = true;
                                rowid_scn = col_created_scn;
                            }
                        else if (col_name.equals (USERNAME))
                            {
                                user_id = true;
                                userid_scn = col_created_scn;
                            }
                        else if (col_name.equals (TIMESTAMP))
                            {
                                timestamp = true;
                                timestamp_scn = col_created_scn;
                            }
                        else if (col_name.equals (OBJECT_ID))
                            {
                                object_id = true;
                                objectid_scn = col_created_scn;
                            }
                        else if (col_name.equals (SOURCE_COLMAP))
                            {
                                source_colmap = true;
                                sourcecolmap_scn = col_created_scn;
                            }
                        else if (col_name.equals (TARGET_COLMAP))
                            {
                                target_colmap = true;
                                targetcolmap_scn = col_created_scn;
                            }
                        else if ( col_name.equals (DDLOPR) ||
                                  col_name.equals (DDLDESC) ||
                                  col_name.equals (DDLPDOBJN) )
                            {
                                ddl_markers = true;
                                ddlmarkers_scn = col_created_scn;
                            }
                        else
                            {
                                column_type_list += DQUOTE + col_name + DQUOTE + " INT" + COMMA;
                                col_created_list += col_created_scn.stringValue() + COMMA;
                            }     
                    }
                // Both lists lose their final comma: ' "A" INT,"B" INT,' becomes ' "A" INT,"B"
                // INT' and ' 100,200,' becomes ' 100,200'; the leading blank stays.
                column_type_list = 
                    column_type_list.substring (0,
                                                column_type_list.length() -
                                                COMMA.length()); // remove comma
                col_created_list = 
                    col_created_list.substring (0,
                                                col_created_list.length() -
                                                COMMA.length()); // remove comma
                // COL_CREATED carries one SCN per user column, in the order of COLUMN_TYPE_LIST,
                // which is how importChangeTable pairs them.
                command = new StringBuffer().append(command)
                    .append(ChangeTable.COLUMNTYPELISTPARM).append(ChangeTable.ASSIGN).append(column_type_list).append(SQCOMMA)
                    .append(ChangeTable.COLCREATEDLISTPARM).append(ChangeTable.ASSIGN).append(col_created_list).append(SQCOMMA)
                    .append(ChangeTable.CAPTUREVALUESPARM).append(ChangeTable.ASSIGN).append(captured).append(SQCOMMA)
                    .toString();

                //*rs_id  Y/N
                if (rsid)
                    {
                        // Each switch is written as Y or N, for example RS_ID=>'Y',; all eight are
                        // always present.
                        command = new StringBuffer().append(command).append(ChangeTable.RSIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.RSIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*row_id  Y/N
                if (row_id)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.ROWIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.ROWIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*user_id  Y/N
                if (user_id)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.USERIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.USERIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*timestamp  Y/N
                if (timestamp)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.TIMESTAMPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.TIMESTAMPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*object_id  Y/N
                if (object_id)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.OBJECTIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.OBJECTIDPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*source_colmap  Y/N
                if (source_colmap)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.SOURCECOLMAPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.SOURCECOLMAPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*target_colmap  Y/N
                if (target_colmap)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.TARGETCOLMAPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.TARGETCOLMAPPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }
                //*ddl markers Y/N
                if (ddl_markers)
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.DDLMARKERSPARM).append(ChangeTable.ASSIGN).append(ChangeTable.Y).append(ChangeTable.SQCOMMA).toString();
                    }
                else
                    {
                        command = new StringBuffer().append(command).append(ChangeTable.DDLMARKERSPARM).append(ChangeTable.ASSIGN).append(ChangeTable.N).append(ChangeTable.SQCOMMA).toString();
                    }

                // created scns of the optional control columns
                command = new StringBuffer().append(command).append(ChangeTable.OPTCREATEDLISTPARM).append(ChangeTable.ASSIGN).toString();

                // OPT_CREATED lists eight SCNs in a fixed order: RSID$, ROW_ID$, USERNAME$,
                // TIMESTAMP$, SYS_NC_OID$, SOURCE_COLMAP$, TARGET_COLMAP$, then the DDL markers,
                // with zero for absent columns, for example '0,0,0,412,0,0,0,0'. The eight values
                // and seven commas are the 15 tokens importChangeTable requires.
                command = new StringBuffer().append(command).append(rsid_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(rowid_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(userid_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(timestamp_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(objectid_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(sourcecolmap_scn.stringValue()).append(COMMA).toString();
                command = new StringBuffer().append(command).append(targetcolmap_scn.stringValue()).append(COMMA).toString();
                // The last value closes the quoted OPT_CREATED argument with a single quote
                // instead of a comma.
                command = new StringBuffer().append(command).append(ddlmarkers_scn.stringValue()).append(SQUOTE).toString();

                // The call text ends with '); and carries no BEGIN or END, unlike the do-nothing
                // fallback.
                command = new StringBuffer().append(command).append(RP).append(";").toString();
            }
        finally
            {
                CDCConnection.tryOrsetClose(orset);
                CDCConnection.tryStmtClose(stmt);
            }
        if (DEBUG)
            {
                System.out.println ("CDCdebug:length = " + command.length() +
                                    " command = " + command);
            }
        return command;
    }
    
    /**
     * Static entry point for export; an anonymous instance is enough because export loads every
     * field it needs through getChangeTable.
     */
    public static String exportChangeTable(String schema_comma_table)
        throws SQLException
    {
        // create anonymous ChangeTable
        ChangeTable ct = new ChangeTable();

        // issue Table export call
        return ct.export(schema_comma_table);
    }
    /**
     * Returns the given names that exist as columns of obj_num in SYS.COL$, in input order, joined
     * with ", ". The result starts with two blanks, so for "A, B, C" where only A and C exist it
     * is "  A, C"; importChangeTable trims it before comparing, and alter parses it with
     * ColumnList. No match gives a single blank.
     */
    private String findAllExistingColumns(String columnList)
        throws SQLException
    {
        ColumnList cl = new ColumnList (columnList);

        String column_Name = null;
        String inTable = BLANK;
        String separator = BLANK;
        OraclePreparedStatement pstmt = null;
        OracleResultSet orset = null;
                
        String sqltext =
            (new StringBuffer()).append("SELECT COUNT(*) FROM SYS.COL$ WHERE")
                .append(" OBJ# = ").append(obj_num.stringValue())
                .append(" AND NAME = ?").toString();
                
        pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);
        try
            {
                while (cl.next())
                    {
                        // get the next name from the list
                        orset = null;
                        column_Name = cl.getName();
                                        
                        // set columnname value 
                        pstmt.setString(1, column_Name); 

                        // execute query
                        orset = (OracleResultSet) pstmt.executeQuery();
                        orset.next();
                        // The count is positive only when the column exists; each result set is
                        // closed before the next name is queried.
                        if (orset.getInt(1) > 0)
                            {
                                // append to in table list of column names
                                inTable = new StringBuffer().append(inTable).append(separator).append(column_Name).toString();
                                separator = COMMABLANK;
                            }
                        //recycle result sets
                        CDCConnection.tryOrsetClose(orset);
                    }
            }
        finally
            {
                // close the result set and prepared statement
                if (orset != null)
                    CDCConnection.tryOrsetClose(orset);
                CDCConnection.tryPstmtClose(pstmt);
            } 
        return inTable;
    } 

    /**
     * Throws 31403 naming the first listed column that already has a CDC_CHANGE_COLUMNS$ row for
     * obj_num, and returns normally when none do; addColumns calls it after a failed ADD.
     */
    private void findExistingColumn(String columnList)
        throws SQLException
    {
        ColumnList cl = new ColumnList (columnList);
        String column_Name = null;
        // count of existing columns
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (BEGIN + "SYS.DBMS_CDC_UTILITY.COUNT_EXISTING_COL   " +
             "(:tabobjn, :colnam, :count); " +
             ChangeTable.END);

        try
            {
                while (cl.next ())
                    {

                        // get the next name from the list
                        column_Name = cl.getName();

                        // pass in obj_num 
                        // pass in column_name
                        ocstmt.setNUMBER (1, obj_num);
                        ocstmt.setString (2, column_Name);
                        ocstmt.registerOutParameter(3, Types.INTEGER);
                        ocstmt.execute();

                        // column found, abort
                        if (ocstmt.getInt(3) > 0)
                            {
                                CDCException ex = new CDCException
                                    (31403,
                                     change_table_name,column_Name);
                                throw ex;
                            }
                        // keep checking columns
                    }
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        // all of the columns are free
        return;
    } 

    /**
     * Throws 31423 naming the first listed column with no CDC_CHANGE_COLUMNS$ row for obj_num, and
     * returns normally when every name has one.
     */
    private void findNonExistentColumn(String columnList)
        throws SQLException
    {
        ColumnList cl = new ColumnList (columnList);

        String column_Name = null;
        OraclePreparedStatement pstmt = null;
        OracleResultSet orset = null;
                
        String sqltext = (new StringBuffer())
                                .append("SELECT COUNT(*) FROM SYS.CDC_CHANGE_COLUMNS$ WHERE")
                                .append(" CHANGE_TABLE_OBJ# = ").append(obj_num.stringValue())
                                .append(" AND COLUMN_NAME = ?")
                                .toString();
                
        pstmt = (OraclePreparedStatement)conn.prepareStatement(sqltext);

        try
            {

                while (cl.next ())
                    {

                        // get the next name from the list
                        orset = null;
                        column_Name = cl.getName();

                        // set columnname value 
                        pstmt.setString(1, column_Name); 

                        // execute query
                        orset = (OracleResultSet) pstmt.executeQuery();
                        orset.next();
                        if (orset.getInt(1) == 0)
                            {
                                throw new CDCException(31423,
                                                       change_table_name,
                                                       column_Name);
                            }
                        // keep checking columns
                        CDCConnection.tryOrsetClose(orset);
                    }
            }
        finally
            {
                // close the result set and prepared statement
                if (orset != null)
                    CDCConnection.tryOrsetClose(orset); // in case of exception
                CDCConnection.tryPstmtClose(pstmt);
            }

        // all of the columns have metadata
        return;
    } 

    /**
     * Loads this table's dictionary row into the fields and returns whether the physical table
     * exists. The object number is looked up first; a failure or a zero sets haveTable false
     * without stopping the call. The dictionary procedure then runs with locked sent as 1 or 0,
     * and any failure there becomes 31421. So the return value reflects the physical table, while
     * a missing dictionary row shows up as the exception.
     */
    private boolean getChangeTable(String getOwner, String getTable, boolean locked)
        throws SQLException
    {
        if (DEBUG)
            {
                System.out.print ("CDCdebug:in getChangeTable: owner = " + getOwner);
                System.out.println (" table = " + getTable);
            }

        try
            {
                // A failed object-number lookup is recorded as null rather than thrown, so the
                // dictionary row of a change table whose physical table is gone can still be
                // loaded.
                obj_num = getTableObjNum (getOwner, getTable);
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    System.out.println ("CDCdebug:no objnum: errorcode = " +  e.getErrorCode ());
                obj_num = null;
            }

        // haveTable is true only for a non-null, nonzero object number.
        if ((obj_num == null) || (obj_num.intValue () == 0))
            haveTable = false;
        else
            haveTable = true;

        if (DEBUG)
            if (haveTable)
                System.out.println ("CDCdebug:got objnum = " + obj_num.stringValue() + " for change table " + getOwner + "." + getTable);
            else
                System.out.println ("CDCdebug:physical change table does not exist!!!");
            
        String sqltext =
            BEGIN +
            "SYS.DBMS_CDC_SYS_IPUBLISH.GET_CHANGE_TABLE   " +
            "(:change_table_name, :change_table_schema, :locked, :change_set_name,    " +
            ":source_schema_name, :source_table_name, :created, :created_scn,    " +
            ":mvl_flag, :captured_values, :mvl_temp_log, :mvl_v7trigger, :last_altered,    " +
            ":lowest_scn, :highest_scn, :change_table_type, :major_verion,    " +
            ":minor_verion, :change_table_objn); " +
            END;
        
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall (sqltext);
        try
            {
                // pass the change table name
                //
                ocstmt.setString(1, getTable);  // pass in table separately

                //  pass the schema
                //
                ocstmt.setString(2, getOwner);

                
                //  pass the locked variables
                //
                if (locked)
                    {
                        ocstmt.setInt(3, 1);        //TRUE
                    }
                else
                    {
                        ocstmt.setInt(3, 0);        //FALSE
                    }

                ocstmt.registerOutParameter(4, Types.VARCHAR);
                ocstmt.registerOutParameter(5, Types.VARCHAR);
                ocstmt.registerOutParameter(6, Types.VARCHAR);
                ocstmt.registerOutParameter(7, Types.DATE);
                ocstmt.registerOutParameter(8, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(9, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(10, Types.VARCHAR);
                ocstmt.registerOutParameter(11, Types.VARCHAR);
                ocstmt.registerOutParameter(12, Types.VARCHAR);
                ocstmt.registerOutParameter(13, Types.DATE);
                ocstmt.registerOutParameter(14, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(15, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(16, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(17, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(18, OracleTypes.NUMBER);
                ocstmt.registerOutParameter(19, OracleTypes.NUMBER);

                ocstmt.execute();

                // values from out parameter list
                change_set_name = ocstmt.getString(4);
                // Source and change-table names are stored wrapped in double quotes for later DDL,
                // so Sales becomes "Sales"; change_set_name stays bare.
                source_schema_name =
                    DQUOTE + ocstmt.getString(5) + DQUOTE; // requires quoting
                source_table_name =
                    DQUOTE + ocstmt.getString(6) + DQUOTE; // requires quoting
                change_table_schema = DQUOTE + getOwner + DQUOTE; //quote
                change_table_name = DQUOTE + getTable + DQUOTE; //quote
                created = ocstmt.getDATE(7);
                created_scn = ocstmt.getNUMBER(8);
                mvl_flag = ocstmt.getNUMBER(9);
                captured_values = ocstmt.getString(10);
                mvl_temp_log = ocstmt.getString(11);
                mvl_v7trigger = ocstmt.getString(12);
                last_altered = ocstmt.getDATE(13);
                lowest_scn = ocstmt.getNUMBER(14);
                highest_scn = ocstmt.getNUMBER(15);
                change_table_type = ocstmt.getNUMBER(16);
                major_version = ocstmt.getNUMBER(17);
                minor_version = ocstmt.getNUMBER(18);
                obj_num = ocstmt.getNUMBER(19);
            }
        catch (SQLException e)
            {
                if (DEBUG)
                    System.out.println ("CDCdebug: getChangeTable error code = " + e.getMessage());
                // Any failure of the dictionary call, whatever its code, is reported as 31421 with
                // owner and table; drop and export both test for that code.
                throw new CDCException(31421, getOwner, getTable);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return haveTable;
    }

    /**
     * Reads only CHANGE_SET_NAME and OBJ# straight from CDC_CHANGE_TABLES$. No row raises 31421
     * and a null set name raises 31415; importChangeTable relies on 31421 to mean the metadata is
     * absent.
     */
    private void getChangeTableSlow(String getOwner, String getTable)
        throws SQLException
    {
        OracleResultSet orset = null;

        String sqltext = (new StringBuffer())
                             .append("SELECT CHANGE_SET_NAME, ")
                             .append(OBJ)
                             .append(" FROM SYS.CDC_CHANGE_TABLES$ WHERE CHANGE_TABLE_NAME = ? ")
                             .append("AND CHANGE_TABLE_SCHEMA = ?")
                             .toString();
        OraclePreparedStatement stmt =
            (OraclePreparedStatement) conn.prepareStatement(sqltext);

        try
            {
                stmt.setString(1, getTable);
                stmt.setString(2, getOwner);
                orset =
                    (OracleResultSet) stmt.executeQuery();
            }
        catch (SQLException e)
            {
                CDCConnection.tryStmtClose(stmt);
                throw (e);
            }
        
        try
            {
                if (!orset.next())
                    {
                        throw new CDCException(31421, getOwner, getTable);
                    }
                if ((change_set_name = orset.getString("CHANGE_SET_NAME")) == null)
                    {
                        throw new CDCException(31415, change_set_name);
                    }
                obj_num = orset.getNUMBER("OBJ#");
            }
        catch (SQLException e)
            {
                CDCConnection.tryOrsetClose(orset);
                CDCConnection.tryStmtClose(stmt);
                throw (e);
            }
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }

    /**
     * Returns the change set's freshness SCN. It returns zero for type 1 tables without a database
     * call. Error 1403 from the lookup becomes 31415 naming the set.
     */
    private NUMBER getFreshness(String setName)
        throws SQLException
    {
        if (change_table_type.intValue() ==
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                return NUMBER.zero();
            }

        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN +
             "SYS.DBMS_CDC_SYS_IPUBLISH.GET_FRESHNESS   " +
             "(:setname, :freshness); " +
             ChangeTable.END);

        NUMBER freshness_SCN = NUMBER.zero();

        try
            {
                ocstmt.setString(1, setName);
                ocstmt.registerOutParameter(2, OracleTypes.NUMBER);

                ocstmt.execute();
                freshness_SCN = ocstmt.getNUMBER(2);
                // A null freshness is reported as zero, the same value type 1 tables get.
                if (freshness_SCN == null)
                    freshness_SCN = NUMBER.zero();
            }
        catch (SQLException e)
            {
                // cannot locate this set name
                if (e.getErrorCode() == 1403)
                    {
                        throw new CDCException(31415, setName);
                    }
                else
                    {
                        throw (e);
                    }
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return freshness_SCN;
    }

    /**
     * Returns the imported SCN string for a column, or null when the column has no entry; it is
     * only meaningful after importChangeTable has filled columnImpTable.
     */
    private String getImportColSCN(String columnName)
    {
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable.getImportSCN: column = " + columnName);
                System.out.println ("CDCdebug:scn = " + (String) columnImpTable.get(columnName));
            }

        return (String) columnImpTable.get (columnName);
    }

    /**
     * Key for the named lock and the tables map, built from the bare names: schema App and table
     * CT1 give App.CT1. The unquoted fields must be set before it is called.
     */
    private String getLockName() 
    {
        return new StringBuffer().append(unquoted_change_table_schema).append(DOT).append(unquoted_change_table_name).toString();
    }

    /**
     * Reads the CDCTRACE level and turns on ECHO for bit 0x0001 and DEBUG for bit 0x0002; it never
     * turns either off.
     */
    private void getRuntimeOptions()
        throws SQLException
    {
        // get tracing level
        int level = CDCSystem.getTraceLevel(CDCTRACE);

        if ((level & CDCTRACEECHO) != 0)
            {
                // turn on echo
                ECHO = true;
            }

        if ((level & CDCTRACEDEBUG) != 0)
            {
                // turn on debug
                DEBUG = true;
            }
    }

    /**
     * Asks a utility function for the sync SCN based on highest_scn, as in SELECT
     * SYS.DBMS_CDC_UTILITY.GETSYNCSCN(500,0) FROM DUAL. Error 904 from the query becomes 31456,
     * and highest_scn must be loaded first.
     */
    private NUMBER getSyncSCN() throws SQLException
    {
        NUMBER scn = NUMBER.zero ();

        Statement stmt = conn.createStatement();
        OracleResultSet orset = null;
        String sqltext = (new StringBuffer())
            .append("SELECT ")
            .append("SYS.DBMS_CDC_UTILITY.GETSYNCSCN")
            .append("(").append(highest_scn.stringValue())
            .append(",")
            .append("0")
            .append(")")
            .append(" FROM DUAL")
            .toString();

        if (DEBUG)
            {
                System.out.println ("CDCdebug:getsyncscn: highest = " +
                                    highest_scn.stringValue());
            }

        try
            {
                orset = (OracleResultSet) stmt.executeQuery(sqltext);
            }
        catch (SQLException e)
            {
                CDCConnection.tryStmtClose(stmt);
                if (e.getErrorCode() == 904)
                    {
                        throw new CDCException(31456);
                    }
                else
                    throw e;
            }

        try
            {
                orset.next();
                scn = orset.getNUMBER (1);
            }
        finally
            {
                CDCConnection.tryOrsetClose(orset);
                CDCConnection.tryStmtClose(stmt);
            }
        return scn;
    }

    /**
     * Returns the object number for owner.table from a utility procedure's OUT parameter, which
     * may be null; errors propagate after the statement is closed.
     */
    private  NUMBER getTableObjNum
        (
         String owner,
         String table) throws SQLException
    {
        NUMBER obj_Num = null;
        OracleCallableStatement ocstmt = (OracleCallableStatement) conn.prepareCall
            (ChangeTable.BEGIN + 
             "SYS.DBMS_CDC_UTILITY.GET_TABLE_OBJN   " +
             "(:owner, :tabnam, :tabobjn); " +
             ChangeTable.END);

        try
            {
                ocstmt.setString(1, owner);
                ocstmt.setString(2, table);
                ocstmt.registerOutParameter(3, OracleTypes.NUMBER);
                ocstmt.execute();
                obj_Num = ocstmt.getNUMBER(3);
            }
        catch (SQLException e)
            {
                throw (e);
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
        return obj_Num;
    }

    /**
     * Recreates dictionary metadata for a change table whose physical table was imported. It
     * rejects exports from a newer CDC version and requires the physical table and its required
     * control columns. It also requires that no CDC_CHANGE_TABLES$ row exists yet. It then sets
     * importing, restores the exported SCNs, maps each column to its creation SCN and calls
     * create. When createTable meets the existing name, it completes the import through
     * create_Phase2 because importing is set.
     */
    protected void importChangeTable (String impChangeTableType,
                                      String impMajorVersion,
                                      String impMinorVersion,
                                      String impDbName,
                                      String impCreated_SCN,
                                      String impLowest_SCN,
                                      String impHighest_SCN,
                                      String impColCreated,
                                      String impOptCreated)
        throws SQLException
    {
        NUMBER curMajorVersion = CDCSystem.getCDCMajorVersion();
        NUMBER curMinorVersion = CDCSystem.getCDCMinorVersion();
        String curDatabase = CDCSystem.getDatabaseName();

        getRuntimeOptions();

        if (DEBUG)
            {
                System.out.print ("CDCdebug:ChangeTable: Importing: running version: ");
                System.out.println  ("major = " + curMajorVersion.stringValue());
                System.out.println ("CDCdebug:minor = " + curMinorVersion.stringValue());
                System.out.println ("CDCdebug:Running database = " + curDatabase);
            }

        if (ECHO | DEBUG)
            {
                System.out.println ("CDCdebug:majorversion = " + impMajorVersion);
                System.out.println ("CDCdebug:minorversion = " + impMinorVersion);
                System.out.println ("CDCdebug:database     = " + impDbName);
                System.out.println ("CDCdebug:created      = " + impCreated_SCN);
                System.out.println ("CDCdebug:lowest       = " + impLowest_SCN);
                System.out.println ("CDCdebug:highest      = " + impHighest_SCN);
                System.out.println ("CDCdebug:colcreated   = " + impColCreated);
                System.out.println ("CDCdebug:optcreated   = " + impOptCreated);
            }

        // if majorversion error or minorversion error, fail, return
        NUMBER majorVers = new NUMBER (impMajorVersion);
        NUMBER minorVers = new NUMBER (impMinorVersion);
        // a minor version of "0" is treated as zero
        if (impMinorVersion.equals ("0"))
            minorVers = NUMBER.zero ();

        // An export is refused with 31472 when its major version is above the running one, or the
        // same with a higher minor. With 10.2 running, an export of 10.3 or 11.0 fails while 10.1
        // or 9.5 passes.
        if (majorVers.compareTo (curMajorVersion) == 1 ||
            (majorVers.compareTo (curMajorVersion) == 0 &&
             minorVers.compareTo (curMinorVersion) == 1))
            throw (new CDCException (31472, impMajorVersion, impMinorVersion));
        
        // then it is ok to create the change table
        //
        // check that change table schema.name exists.
        //
        try
            {
                // get object number of importing change table
                    obj_num = getTableObjNum(unquoted_change_table_schema,
                                             unquoted_change_table_name);
            }
        catch (SQLException e)
            {
                throw new CDCException(31421, unquoted_change_table_schema, unquoted_change_table_name);
            }
        if (DEBUG)
            System.out.println ("CDCdebug:found container table");
            
        // check that columns exist in table container
        String req_ctl_cols = ControlColumns.getRequiredNameList();
        // Every required control column must exist physically. The comparison is textual, so it
        // passes only when the trimmed found list equals getRequiredNameList character for
        // character; otherwise 31441 is raised.
        String fnd_ctl_cols = findAllExistingColumns (req_ctl_cols);

        if (!(req_ctl_cols.equals (fnd_ctl_cols.trim())))
            {
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:req cols = " + req_ctl_cols);
                        System.out.println ("CDCdebug:fnd cols = " + fnd_ctl_cols.trim());
                    }
                // not all of the required columns were found, fail
                throw new CDCException(31441, change_table_schema, change_table_name);
            }
        // check that metadata does not exist in catalog
        boolean bad_metadata = true;

        // Here a missing row is the wanted outcome: 31421 clears bad_metadata, success leaves it
        // set and leads to 31438, and other errors propagate.
        try
            {

                getChangeTableSlow (unquoted_change_table_schema,
                                    unquoted_change_table_name);
                
                // if no exception happened, change table metadata was found.
            }
        catch (SQLException sqlex)
            {
                if (sqlex.getErrorCode() == 31421)
                    {
                        // stop checking.
                        bad_metadata = false;
                    }
                else
                    {
                        // if some other error happened, throw it
                        throw (sqlex);
                    }
            }

        if (bad_metadata)
            throw new CDCException(31438, change_table_name);

        // initialize states to EXPORTED values
        // importing tells create() not to reset them
        importing = true;

        // Exported SCN strings become NUMBER values, with "0" mapped to NUMBER.zero(); importing,
        // set just above, keeps create and create_Phase2 from overwriting them.
        created_scn = new NUMBER (impCreated_SCN);
        lowest_scn = new NUMBER (impLowest_SCN);
        highest_scn = new NUMBER (impHighest_SCN);
        // values of "0" are treated as zero
        if (impCreated_SCN.equals ("0"))
            created_scn = NUMBER.zero ();
        if (impLowest_SCN.equals ("0"))
            lowest_scn = NUMBER.zero ();
        if (impHighest_SCN.equals ("0"))
            highest_scn = NUMBER.zero ();
        columnImpTable = new Hashtable ();

        // Every required control column is stamped with the table's created SCN.
        ColumnList cl = new ColumnList (ControlColumns.getRequiredNameList());

        // mark all of the required control columns with the created_scn
        while (cl.next())
            {
                String column_Name = cl.getName();
                columnImpTable.put (column_Name, created_scn.stringValue());
            }

        // check that optcreated has 15 tokens
        StringTokenizer st;

        // OPT_CREATED must hold eight values, which together with the seven commas returned as
        // tokens make 15 tokens; any other count raises 31402.
        st = new StringTokenizer(impOptCreated, COMMA, true);
        if (st.countTokens() != 15)
            {
                // not all of the optionals were found, fail
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:opt token count = " + st.countTokens());
                    }
                throw new CDCException(31402, impOptCreated);
            }

            
        // Values are read in export order, each followed by skipping its comma. The eighth value
        // has no comma after it, and the three DDL marker columns share it.
        String token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (RSID, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (ROW_ID, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (USERNAME, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (TIMESTAMP, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (OBJECT_ID, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (SOURCE_COLMAP, token);

        token = st.nextToken().trim();
        st.nextToken();
        columnImpTable.put (TARGET_COLMAP, token);

        token = st.nextToken().trim();
        columnImpTable.put (DDLOPR,token);
        columnImpTable.put (DDLDESC,token);
        columnImpTable.put (DDLPDOBJN,token);

        // check that colcreated has two tokens per column
        cl = new ColumnList (column_type_list);
        // User column names come from column_type_list, parsed again down to bare names. One comma
        // is appended to COL_CREATED so that N columns give exactly 2N tokens: " 100,200" becomes
        // " 100,200,", four tokens for two columns. A mismatch raises 31402.
        cl = new ColumnList (cl.getNameList());

        impColCreated += COMMA;

        st = new StringTokenizer(impColCreated, COMMA, true);
            // two tokens for every column, one for the scn, one for the delimiter.
        if (st.countTokens() != cl.getCount() * 2)
            {
                // not all of the column scns were found, fail
                if (DEBUG)
                    {
                        System.out.println ("CDCdebug:tokenCount = " + st.countTokens());
                        System.out.println ("CDCdebug:expecting " + cl.getCount());
                    }
                throw new CDCException(31402, impColCreated);
            }
        // SCNs are paired with names by position. For a DDL marker name, DDLOPER$ takes a value
        // without a following comma, and DDLDESC$ and DDLPDOBJN$ reuse the token read before them.
        while (cl.next())
            {
                String column_Name = cl.getName();
                if (column_Name != DDLOPR &&
                    column_Name != DDLDESC &&
                    column_Name != DDLPDOBJN)
                    {
                        token = st.nextToken().trim();
                        st.nextToken();
                    }
                else
                    {
                        if (column_Name == DDLOPR)
                            {
                                // only one scn for the ddl marker columns
                                token = st.nextToken().trim();
                            }
                    }
                columnImpTable.put (column_Name, token);
            }
        // All fields are in place to call the creation procedure.
        create ();
        return;
    }

    /**
     * Runs the sync-table setup for type 1 tables only. If the setup fails, qccscst removes
     * whatever was set up, its own errors are ignored, and the setup error is rethrown.
     */
    private void initSyncTable() throws SQLException
    {
        if (!(change_table_type.intValue() ==
              ChangeTable.MVL_STYLE_SYNCHRONOUS))
            {
                return;
            }
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: in initSyncTable");
            }
        try
            {
                qccssst (unquoted_change_table_schema, 
                         unquoted_change_table_name);
            }
        catch (SQLException e)
            {
                // remove part of the sync set.
                try
                    {
                        qccscst (unquoted_change_table_schema, 
                                 unquoted_change_table_name);
                    }
                // ignore errors - no point in logging
                catch (SQLException sqlex)
                    {
                    }
                throw (e);
            }
    }

    /**
     * Adds a SYS.EXPACT$ row naming DBMS_CDC_UTILITY.EXPORT_CHANGE_TABLE for this table, only for
     * SYNC_SET tables with gcr on. user_arg is the stored schema and table joined by ", ", for
     * example S, CT, the schema,table form that export parses.
     */
    private void insertExportAction () throws SQLException
    {
        if (DEBUG)
            {
                System.out.print ("CDCdebug:ChangeTable: in insertExportAction");
                System.out.println (": gcr = " + gcr);
            }
        // no need to create an export action if gcr has been turned off
        if (!gcr)
            return;

        if (!unquoted_change_set_name.equals (SYNC_SET))
            return;
        OraclePreparedStatement stmt = (OraclePreparedStatement) conn.prepareStatement(
                             (new StringBuffer()).append("INSERT INTO SYS.EXPACT$ ")
                             .append("(owner, name, ")
                             .append("func_schema, func_package, func_proc, code, ")
                             .append(" callorder, callarg, obj_type, user_arg)")
                             .append(" VALUES(?,?,")
                             .append("'SYS',")
                             .append("'DBMS_CDC_UTILITY',")
                             .append("'EXPORT_CHANGE_TABLE',")
                             .append("2,")
                             .append("1,")
                             .append("'Y',")
                             .append("2,?")
                             .append(")")
                             .toString());
        try
            {
                // any sql error is rolled back by calling routine
                stmt.setString(1, unquoted_change_table_schema);
                stmt.setString(2, unquoted_change_table_name);
                stmt.setString(3, change_table_schema + ", " + change_table_name);
                stmt.execute();
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }
    }

    /**
     * Inserts the CDC_CHANGE_TABLES$ row. The object number, SCNs, type and versions are pasted
     * into the text, while the five names and captured_values are bound, the names in bare form.
     * CREATED and HIGHEST_TIMESTAMP take SYSDATE, and MVL_FLAG, MVL_TEMP_LOG, MVL_V7TRIGGER and
     * LAST_ALTERED are written as NULL.
     */
    private void insertTableMetadata()
        throws SQLException
    {
        OraclePreparedStatement stmt = (OraclePreparedStatement) conn.prepareStatement(
                             (new StringBuffer()).append("INSERT INTO SYS.CDC_CHANGE_TABLES$").append(" ( ")
                             .append("OBJ#")
                             .append(", CHANGE_SET_NAME")
                             .append(", SOURCE_SCHEMA_NAME")
                             .append(", SOURCE_TABLE_NAME")
                             .append(", CHANGE_TABLE_SCHEMA")
                             .append(", CHANGE_TABLE_NAME")
                             .append(", CREATED")
                             .append(", CREATED_SCN")
                             .append(", MVL_FLAG")
                             .append(", CAPTURED_VALUES")
                             .append(", MVL_TEMP_LOG")
                             .append(", MVL_V7TRIGGER")
                             .append(", LAST_ALTERED")
                             .append(", LOWEST_SCN")
                             .append(", HIGHEST_SCN")
                             .append(", HIGHEST_TIMESTAMP")
                             .append(", CHANGE_TABLE_TYPE")
                             .append(", MAJOR_VERSION")
                             .append(", MINOR_VERSION")
                             .append(")")
                             .append(VALUES)
                             .append(obj_num.stringValue())
                             .append(",?,?,?,?,?,")
                             .append("SYSDATE")
                             .append(",").append(created_scn.stringValue())
                             .append(",").append("NULL")
                             .append(",?,")
                             .append("NULL")
                             .append(",").append("NULL")
                             .append(",").append("NULL")
                             .append(",").append(lowest_scn.stringValue())
                             .append(",").append(highest_scn.stringValue())
                             .append(",").append("SYSDATE")
                             .append(",").append(change_table_type.stringValue())
                             .append(",").append(major_version.stringValue())
                             .append(",").append(minor_version.stringValue())
                             .append(")")
                             .toString());

        try
            {
                // any sql error is rolled back by calling routine
                stmt.setString(1, unquoted_change_set_name);
                stmt.setString(2, unquoted_source_schema_name);
                stmt.setString(3, unquoted_source_table_name);
                stmt.setString(4, unquoted_change_table_schema);
                stmt.setString(5, unquoted_change_table_name);
                stmt.setString(6, captured_values);
                stmt.execute();
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }
    }

    /**
     * Takes the exclusive named lock for schema.table with the given wait, then records this
     * instance in tables under the same key; if the lock throws, nothing is recorded.
     */
    protected void lockChangeTable (int timeout)
        throws SQLException
    {
        String lockName = getLockName ();

        if (DEBUG)
            System.out.println ("CDCdebug:ChangeTable: locking change table");

        // place exclusive lock on the change table
        cdclock = new CDCLock(lockName);

        cdclock.lock(timeout, LOCKED);
        // put the change table in the hashtable
        tables.put(lockName, this);
    }

    /**
     * Takes the named job-queue lock with wait value 6 before purge-job counting, creation or
     * removal.
     */
    private void lockJobQueue ()
        throws SQLException
    {
        //Get the job queue lock name, timeout, & request
        CDCLock joblock = new CDCLock(JOBQLOCK);
        joblock.lock(JOBQWAIT, LOCKED);
    }

    /**
     * Locks schema.table in exclusive mode with a plain LOCK TABLE statement; the names are pasted
     * in the same form used in DDL, with any quotes kept.
     */
    private void lockTable(String schema, String table)
        throws SQLException
    {
        Statement stmt = conn.createStatement();
        String sqltext =
            (new StringBuffer()).append("LOCK TABLE ")
                .append(schema).append(DOT)
                .append(table)
                .append(" IN EXCLUSIVE MODE")
                .toString();
                
        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: about to issue " + 
                                    sqltext);
            }
        try
            {
                // lock the table
                stmt.execute(sqltext);
            }
        finally
            {
                CDCConnection.tryStmtClose(stmt);
            }
    }

    /**
     * Checks that the source table has an object-id column, raising 31467 when the count is zero.
     */
    private void objectColExists(String schema, String table)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (
             BEGIN +
             "SYS.DBMS_CDC_UTILITY.COUNT_OBJECT_COL   " +
             "(:owner, :tabnam, :count); " +
             ChangeTable.END );
        try
            {
                // set schema name
                ocstmt.setString(1, schema);
                // set table name
                ocstmt.setString(2, table);
                ocstmt.registerOutParameter(3, Types.INTEGER);

                ocstmt.execute();
                // if the object id column is not found
                if ((ocstmt.getInt(3)) == 0)
                    {
                        CDCException ex;

                        ex = new CDCException(31467);
                        throw ex;
                    }
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Runs the sync-table teardown procedure for schema and table, pasting both names between
     * single quotes in the call text; errors propagate.
     */
    private void qccscst(String schema, String table)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_UTILITY.CLEANUP_SYNC_TABLE('")
             .append(schema).append("','").append(table)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling CLEANUP_SYNC_TABLE");
            }

        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Runs the sync-table adjustment procedure for schema and table. Unlike qccscst and qccssst,
     * it declares no exceptions and ignores every SQL failure.
     */
    private void qccsfst(String schema, String table)
    {
        // eat the exceptions
        OracleCallableStatement ocstmt = null;

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling FIXUP_SYNC_TABLE");
            }
        try
        {
            ocstmt =
                (OracleCallableStatement) conn.prepareCall
                (new StringBuffer()
                 .append(ChangeTable.BEGIN)
                 .append("SYS.DBMS_CDC_UTILITY.FIXUP_SYNC_TABLE('")
                 .append(schema).append("','").append(table)
                 .append("'); ")
                 .append(ChangeTable.END).toString()
                 );
            ocstmt.execute();
        }
        catch (SQLException e)
            {
                // failures are ignored
            }
        finally
        {
            CDCConnection.tryCallablestmtClose(ocstmt);
        }
    }

    /**
     * Runs the sync-table setup procedure for schema and table, pasting both names into the call
     * text; errors propagate to initSyncTable.
     */
    private void qccssst(String schema, String table)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_UTILITY.SETUP_SYNC_TABLE('")
             .append(schema).append("','").append(table)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling SETUP_SYNC_TABLE");
            }
        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Locks the change table again through the existing cdclock with a wait of 2. Error 31446 is
     * ignored and any other is rethrown; cdclock is only ever assigned by lockChangeTable.
     */
    protected void reacquireLock () throws SQLException
    {
        if (DEBUG)
            System.out.println ("CDCdebug:ChangeTable: reacquiring lock on change table");
        // reacquire the lock after metadata cleanup has happened
        try
            {
                cdclock.lock (2, LOCKED);
            }
        catch (SQLException e)
            {
                if (e.getErrorCode () != 31446)
                    throw e;
            }
    }
                                     

    /**
     * Inserts one CDC_CHANGE_COLUMNS$ row per name parsed from temp_Columns, each with CREATED set
     * to SYSDATE. The SCN is created_SCN, or the field created_scn when created_SCN is zero; while
     * importing, each column's SCN comes from columnImpTable instead.
     */
    private void recordNewColumns(String temp_Columns, NUMBER created_SCN)
        throws SQLException
    {
        String sCreatedSCN;

        // For example, a freshness of 0 with created_scn 900 records 900, and a freshness of 950
        // records 950.
        if (created_SCN.compareTo (NUMBER.zero()) == 0)
            {
                sCreatedSCN = created_scn.stringValue();
            }
        else
            {
                sCreatedSCN = created_SCN.stringValue();
            }
        OraclePreparedStatement pstmt = null;
        // The object number is pasted into the text; the column name and the SCN are bound, the
        // SCN as a string.
        String sqltext = (new StringBuffer())
                             .append("INSERT INTO SYS.CDC_CHANGE_COLUMNS$")
                             .append("( ")
                             .append("CHANGE_TABLE_OBJ#")
                             .append(", ")
                             .append(ChangeTable.COLUMN_NAME)
                             .append(", ")
                             .append("CREATED")
                             .append(", ")
                             .append("CREATED_SCN")
                             .append(" )")
                             .append("VALUES(")
                             .append(obj_num.stringValue())
                             .append(",")
                             .append("?,")
                             .append("SYSDATE, ")
                             .append("?")
                             .append(")").toString();

        String column_Name = null;
             
        pstmt = (OraclePreparedStatement)
            conn.prepareStatement(sqltext);

        ColumnList cl = new ColumnList(temp_Columns);
        try
            {
                while (cl.next())
                    {
                        // get the next name from the list
                        column_Name = cl.getName();

                        // set columnname value 
                        pstmt.setString(1, column_Name);
                        // set the created scn
                        if (importing)
                            sCreatedSCN = getImportColSCN (column_Name);
                        pstmt.setString (2, sCreatedSCN);
                        // execute update
                        pstmt.executeUpdate();
                    }
            }
        finally
            {
                CDCConnection.tryPstmtClose(pstmt);
            }
    }

    /**
     * Removes the default purge job, on a best-effort basis, after a failed create. It takes the
     * job-queue lock and, only when no change tables remain, drops the job and commits. Every
     * failure is printed and swallowed, so the caller still throws its original error.
     */
    private void tryRemovePurgeJob ()
    {
        if (DEBUG)
            System.out.println ("CDCdebug:ChangeTable: tryRemovePurgeJob:");
        Statement stmt = null;
        //grab the job queue lock
        //if the lock fails, just log the error & exit
        try { lockJobQueue (); }
        catch (SQLException ljqe)
        {
            System.out.print ("CDCdebug:in ChangeTable.java RemovePurgeJob: ");
            System.out.println ("lockJobQueue failed: " + ljqe.getErrorCode() +
                                ljqe.getMessage());
            return;
        }
        //drop the default purge job once no change tables remain
        try
        {
            if (countChangeTables(ALL_TABLES) == 0) // all change tables
            {
                try
                {
                    stmt = conn.createStatement ();
                    stmt.execute ("CALL SYS.DBMS_SCHEDULER.DROP_JOB('cdc$_default_purge_job')");
                }
                catch (SQLException e)
                    {
                        System.out.print ("CDCdebug:in ChangeTable.java ");
                        System.out.println ("RemovePurgeJob failed: " +
                                            e.getErrorCode() + e.getMessage());
                    }
                CDCConnection.tryStmtClose(stmt);
                    // The commit runs only when no change tables remained; otherwise this method
                    // leaves the transaction open.
                    CDCConnection.tryCommit (); // release locks
                }
        }
        catch (SQLException ccte)
        {
            System.out.print ("CDCdebug:in ChangeTable.java RemovePurgeJob: ");
            System.out.println ("countChangeTables failed: " + 
                                ccte.getErrorCode() + ccte.getMessage());
            return;
        }
    }

    /**
     * Removes, on a best-effort basis after a drop, every scheduler job whose action is the purge
     * call, but only when no change tables remain. A failure of the lock, the count or the query
     * ends the method early. A failure to drop one job is printed and the loop continues, and the
     * method commits at the end.
     */
    private void tryRemoveAllPurgeJobs()
    {
        String jobName;
        Statement stmt = null;
        Statement stmt2 = null;
        OracleResultSet orset = null;


        //grab the job queue lock
        //if the lock fails just log the error & exit
        try
        {
            lockJobQueue ();
        }
        catch (SQLException ljqe)
        {
            System.out.print ("CDCdebug:in ChangeTable.java RemoveAllPurgeJobs: ");
            System.out.println  ("lockJobQueue failed: " + ljqe.getErrorCode() + 
                                 ljqe.getMessage());
            return;
        }

        //count the existing change tables
        //if there is at least one change table, then just return
        try
        {
            // While any change table remains the jobs stay, and the commit ends the transaction
            // before returning.
            if (countChangeTables(ALL_TABLES) != 0) // all change tables
            {
                    CDCConnection.tryCommit (); // release locks
                return;
            }
        }
        catch (SQLException ccte)
        {
            System.out.print ("CDCdebug:in ChangeTable.java RemoveAllPurgeJobs: ");
            System.out.println ("countChangeTables failed: " + 
                                ccte.getErrorCode() + ccte.getMessage());
            return;
        }
        //look up the purge jobs in the all_scheduler_jobs view
        try
        {
            stmt = conn.createStatement();
            // The action text must equal PURGEJOB exactly, since checkPurgeJob creates the default
            // job with that action.
            String sqltext =
                (new StringBuffer())
                                .append("SELECT JOB_NAME ")
                                .append("FROM SYS.ALL_SCHEDULER_JOBS ")
                                .append("WHERE JOB_ACTION = 'SYS.DBMS_CDC_PUBLISH.PURGE();'")
                                .toString();

            orset = (OracleResultSet) stmt.executeQuery (sqltext); 
        }
        catch (SQLException e)
        {
                CDCConnection.tryCommit (); // release locks
            if (stmt != null) //in case the CreateStatement call failed
            CDCConnection.tryStmtClose(stmt);
            System.out.print ("CDCdebug:in ChangeTable.java RemoveAllPurgeJobs1 ");
            System.out.println ("failed: " + e.getErrorCode() + e.getMessage());
            return;
        }
        //for any row returned in the result set, call dbms_scheduler.drop_job
        try
        {
            stmt2 = conn.createStatement ();
            String sqltextRemove = "CALL SYS.DBMS_SCHEDULER.DROP_JOB('";
            // Each job name found is dropped by a CALL with the name pasted between single quotes.
            while (orset.next ())
                {
                    try
                    {
                        jobName = orset.getString ("JOB_NAME");
                        if (DEBUG)
                            System.out.println ("CDCdebug:ChangeTable: tryRemoveAllPurgeJobs:" + sqltextRemove + jobName + "'" + ")");
                        stmt2.execute (sqltextRemove + jobName + "'" + ")");
                    }
                catch (SQLException e)
                        {
                                System.out.print ("CDCdebug:in ChangeTable.java ");
                                System.out.println ("RemoveAllPurgeJobs2 failed: " +
                                                    e.getErrorCode() +
                                                    e.getMessage());
                        }
                }
        }
        catch (SQLException e)
        {
            System.out.print ("CDCdebug:in ChangeTable.java RemoveAllPurgeJobs3 failed: ");
            System.out.println (e.getErrorCode () + e.getMessage());
        }
        CDCConnection.tryCommit ();
        if (stmt2 != null)
            CDCConnection.tryStmtClose(stmt2);
        CDCConnection.tryOrsetClose(orset);
        CDCConnection.tryStmtClose(stmt);
    }

    /**
     * Stamps pending rows of a type 1 table: rows whose CSCN$ still holds MAXSCN get the sync SCN
     * and SYSDATE, as in UPDATE S.CT SET CSCN$ = 500, COMMIT_TIMESTAMP$ = SYSDATE WHERE CSCN$ =
     * 281474976710655. highest_scn becomes that sync SCN, and created_batch is set for
     * updateMetadata.
     */
    private void updateChangeTableRows ()
        throws SQLException
    {
        // mark the change table rows still at MAXSCN with the sync scn
        highest_scn = getSyncSCN ();
        Statement stmt = conn.createStatement ();

        String sqltext = (new StringBuffer())
                             .append("UPDATE ")
                             .append(change_table_schema)
                             .append(DOT)
                             .append(change_table_name)
                             .append(" SET CSCN$             = ").append(highest_scn.stringValue())
                             .append(",    COMMIT_TIMESTAMP$ = SYSDATE ")
                             .append("WHERE CSCN$ = ")
                             .append(ChangeTable.MAXSCN)
                             .toString();

        if (DEBUG)
            System.out.println ("CDCdebug:in updateChangeTableRows: sqltext = " + 
                                sqltext);
        try
            {
                stmt.executeUpdate(sqltext);
            }
        finally
            {
                CDCConnection.tryStmtClose (stmt);
            }
        created_batch = true;
    }

    /**
     * Updates the CDC_CHANGE_TABLES$ row for obj_num. LAST_ALTERED is always set; HIGHEST_SCN and
     * HIGHEST_TIMESTAMP are set only after updateChangeTableRows ran, giving for example SET
     * LAST_ALTERED = SYSDATE, HIGHEST_SCN = 500, HIGHEST_TIMESTAMP = SYSDATE WHERE OBJ# = 74001.
     */
    private void updateMetadata ()
        throws SQLException
    {
        // begin entry
        Statement stmt = conn.createStatement ();
        String sqltext = "UPDATE SYS.CDC_CHANGE_TABLES$ SET LAST_ALTERED      = SYSDATE";


        if (created_batch)
            {
                sqltext +=
                    (new StringBuffer())
                        .append (", HIGHEST_SCN       = ")
                        .append (highest_scn.stringValue())
                        .append (", HIGHEST_TIMESTAMP = SYSDATE")
                        .toString();
            }

        sqltext +=
            (new StringBuffer())
            .append (" WHERE ")
            .append (OBJ)
            .append (" = ")
            .append (obj_num.stringValue())
            .toString();


        if (DEBUG)
            System.out.println ("CDCdebug:in updateMetadata: sqltext = " + 
                                sqltext);
        try
            {
                stmt.executeUpdate(sqltext);
            }
        finally
            {
                CDCConnection.tryStmtClose (stmt);
            }
    }

    /**
     * Checks and stores the creation arguments: Y/N switches, required names, schema validity, the
     * column type list, captured values and the creation flag. Names are kept as given in the main
     * fields and also in bare form. Failures map to CDCException codes: 31447 for a SYS owner,
     * 31422 for an unknown schema, 31450 for a bad table name, 31513 for unsupported column types
     * and 31402 for a bad flag.
     */
    private void validateParameters (String newOwner,
                                     String newChange_Table_Name,
                                     String newChange_Set_Name,
                                     String newSource_Schema,
                                     String newSource_Table,
                                     String newColumn_Type_List,
                                     String newCapture_Values,
                                     String newRs_ID,
                                     String newRow_ID,
                                     String newUser_ID,
                                     String newTimestamp,
                                     String newObject_ID,
                                     String newSource_Colmap,
                                     String newTarget_Colmap,
                                     String newDDL_Markers,
                                     String newOptions_String,
                                     int newGCR)
        throws SQLException
    {
        boolean unsupportedTypes = false;
        OracleCallableStatement cstmt = null;

        // Trace flags are read before the arguments are echoed.
        getRuntimeOptions();

        if (ECHO | DEBUG)
            {
                if (newOwner == null || newOwner.length() == 0)
                    {
                        System.out.println ("CDCdebug:newOwner is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newOwner ........... = " +
                                            newOwner + " length = " +
                                            newOwner.length());
                    }
                if (newChange_Table_Name == null ||
                    newChange_Table_Name.length() == 0)
                    {
                        System.out.println ("CDCdebug:newChange_Table_Name is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newChange_Table_Name = " +
                                            newChange_Table_Name + " length = " +
                                            newChange_Table_Name.length());
                    }
                if (newChange_Set_Name == null ||
                    newChange_Set_Name.length() == 0)
                    {
                        System.out.println ("CDCdebug:newChange_Set_Name is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newChange_Set_Name . = " +
                                            newChange_Set_Name + " length = " +
                                            newChange_Set_Name.length());
                    }
                if (newSource_Schema == null ||
                    newSource_Schema.length() == 0)
                    {
                        System.out.println ("CDCdebug:newSource_Schema is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newSource_Schema ... = " +
                                            newSource_Schema + " length = " +
                                            newSource_Schema.length());
                    }
                if (newSource_Table == null ||
                    newSource_Table.length() == 0)
                    {
                        System.out.println ("CDCdebug:newSource_Table is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newSource_Table .... = " +
                                            newSource_Table + " length = " +
                                            newSource_Table.length());
                    }
                if (newColumn_Type_List == null ||
                    newColumn_Type_List.length() == 0)
                    {
                        System.out.println ("CDCdebug:newColumn_Type_List is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newColumn_Type_List  = " +
                                            newColumn_Type_List + " length = " +
                                            newColumn_Type_List.length());
                    }
                if (newCapture_Values == null ||
                    newCapture_Values.length() == 0)
                    {
                        System.out.println ("CDCdebug:newCapture_Values is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newCapture_Values .. = " +
                                            newCapture_Values + " length = " +
                                            newCapture_Values.length());
                    }
                if (newRs_ID == null || newRs_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:newRs_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newRs_ID ........... = " +
                                            newRs_ID + " length = " +
                                            newRs_ID.length());
                    }
                if (newRow_ID == null || newRow_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:newRow_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newRow_ID .......... = " +
                                            newRow_ID + " length = " +
                                            newRow_ID.length());
                    }
                if (newUser_ID == null || newUser_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:newUser_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newUser_ID ......... = " +
                                            newUser_ID + " length = " +
                                            newUser_ID.length());
                    }
                if (newTimestamp == null || newTimestamp.length() == 0)
                    {
                        System.out.println ("CDCdebug:newTimestamp is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newTimestamp ....... = " +
                                            newTimestamp + " length = " +
                                            newTimestamp.length());
                    }
                if (newObject_ID == null || newObject_ID.length() == 0)
                    {
                        System.out.println ("CDCdebug:newObject_ID is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newObject_ID ....... = " +
                                            newObject_ID + " length = " +
                                            newObject_ID.length());
                    }
                if (newSource_Colmap == null || 
                    newSource_Colmap.length() == 0)
                    {
                        System.out.println ("CDCdebug:newSource_Colmap is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newSource_Colmap ... = " +
                                            newSource_Colmap + " length = " +
                                            newSource_Colmap.length());
                    }
                if (newTarget_Colmap == null || 
                    newTarget_Colmap.length() == 0)
                    {
                        System.out.println ("CDCdebug:newTarget_Colmap is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newTarget_Colmap ... = " +
                                            newTarget_Colmap + " length = " +
                                            newTarget_Colmap.length());
                    }    
                if (newDDL_Markers == null || newDDL_Markers.length() == 0)
                    {
                        System.out.println ("CDCdebug:newDDL_Markers is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newDDL_Markers ... = " +
                                            newDDL_Markers + " length = " +
                                            newDDL_Markers.length());
                    }    
                if (newOptions_String == null || 
                    newOptions_String.length() == 0)
                    {
                        System.out.println ("CDCdebug:newOptions_String is NULL");
                    }
                else
                    {
                        System.out.println ("CDCdebug:newOptions_String .. = " +
                                            newOptions_String + " length = " +
                                            newOptions_String.length());
                    }
                System.out.println ("CDCdebug:newGCR ............. = " + newGCR);

            }
        YNString rsidyn = new YNString(newRs_ID,RSIDPARM);
        YNString rowidyn = new YNString(newRow_ID,ROWIDPARM);
        YNString useridyn = new YNString(newUser_ID,USERIDPARM);
        YNString timestampyn =
            new YNString(newTimestamp,TIMESTAMPPARM);        
        YNString objectidyn = new YNString(newObject_ID,OBJECTIDPARM);
        YNString sourcecolmapyn =
            new YNString(newSource_Colmap,SOURCECOLMAPPARM);
        YNString targetcolmapyn =
            new YNString(newTarget_Colmap,TARGETCOLMAPPARM);
        YNString ddlmarkersyn =
            new YNString(newDDL_Markers,DDLMARKERSPARM);
        
        // An owner exactly equal to SYS is refused with 31447.
        NNUString ownernnu =
            new NNUString(newOwner,OWNERPARM);
        // change tables may not be created in SYS
        if (ownernnu.value().equals(SYS))
            {
                CDCException ex =
                    new CDCException(31447);
                throw ex;
            }

        //remove quotes for the schema check
        String noq_name;
        if (newOwner.startsWith (DQUOTE) == false)
            {
                noq_name = ownernnu.value ();
            }
        else
            {
                noq_name= ownernnu.value().substring (DQUOTE.length(),
                                                      ownernnu.value().length()-
                                                      DQUOTE.length());
                // remove quotes
            }
        // The schema is checked in bare form. dbms_assert.schema_name only has to succeed; its
        // result is discarded, and any failure becomes 31422.
        String sqltext = "{ ? = call sys.dbms_assert.schema_name(?) }";
        cstmt = (OracleCallableStatement) conn.prepareCall (sqltext);

        cstmt.registerOutParameter (1, Types.VARCHAR);        
        cstmt.setString (2, noq_name);
        try
            {
                cstmt.execute ();
                cstmt.getString (1);
                CDCConnection.tryCallablestmtClose(cstmt);
            }
        catch (SQLException e)
            {
                CDCConnection.tryCallablestmtClose(cstmt);
                CDCException ex =
                    new CDCException(31422);
                throw ex;
            }
        // Any failure while wrapping the table name is reported as 31450.
        NNUString changetablennu;
        try
            {
                changetablennu =
                    new NNUString(newChange_Table_Name,CHANGETABLENAMEPARM);
            }
        catch (SQLException e)
            {
                CDCException ex =
                    new CDCException(31450);
                throw ex;
            }

        NNUString changesetnnu =
            new NNUString(newChange_Set_Name,CHANGESETNAMEPARM);

        NNUString sourceschemannu =
            new NNUString(newSource_Schema,SOURCESCHEMAPARM);

        NNUString sourcetablennu =
            new NNUString(newSource_Table,SOURCETABLEPARM);

        // an empty column type list is treated as null
        if (newColumn_Type_List != null && newColumn_Type_List.length() == 0)
            {
                newColumn_Type_List = null;
            }
        // An empty column type list is stored as null, which the checks below and create treat as
        // having no user columns.
        column_type_list = newColumn_Type_List;
        if (!(column_type_list == null)) {
            //check the column type list for unsupported types
            ColumnList verifyColumns =
                new ColumnList(column_type_list);
            // The list is parsed here only to detect unsupported datatypes, which raise 31513.
            unsupportedTypes = verifyColumns.unsupportedType();
        }

        if (unsupportedTypes)
            {
                CDCException ex =
                    new CDCException(31513);
                throw ex;
            }

        ONBString capturevaluesonb =
            new ONBString(newCapture_Values,CAPTUREVALUESPARM);        
        // The main name fields take the names exactly as passed; no quotes are added here, unlike
        // in getChangeTable.
        change_table_schema = ownernnu.value();
        change_table_name = changetablennu.value();
        change_set_name = changesetnnu.value();
        source_schema_name = sourceschemannu.value();
        source_table_name = sourcetablennu.value();
        captured_values = capturevaluesonb.value();

        // 30 characters max
        sqltext = "{ ? = call sys.dbms_assert.simple_sql_name(?) }";
        // The name must pass simple_sql_name and fit IDENLEN: a quoted name may have 32 characters
        // including its quotes and a bare one 30, so a quoted name of 33 characters fails. Every
        // failure in this block ends as 31450.
        cstmt = (OracleCallableStatement) conn.prepareCall (sqltext);

        cstmt.registerOutParameter (1, Types.VARCHAR);        
        cstmt.setString (2, change_table_name);
        try
            {
                cstmt.execute ();
                cstmt.getString (1);
                if (change_table_name.startsWith (DQUOTE) == true)
                    {
                        if (change_table_name.length () > 
                            (DQUOTE.length () + IDENLEN + DQUOTE.length()))
                            {
                                CDCException ex =
                                    new CDCException(31450);
                                throw ex;
                            }
                    }
                else
                    {
                        if (change_table_name.length () >  IDENLEN)
                            {
                                CDCException ex =
                                    new CDCException(31450);
                                throw ex;
                            }
                }   
                CDCConnection.tryCallablestmtClose(cstmt);    
            }
        catch (SQLException e)
            {
                CDCConnection.tryCallablestmtClose(cstmt);
                // not exactly correct, but close enough.
                throw new CDCException(31450);
            }

        // fill in the unquoted name values from the extant values of the
        // change table and source table
        unquoted_change_table_schema = change_table_schema;
        // Bare forms of all five names are derived for binds, lookups and the lock name.
        if (change_table_schema.startsWith (DQUOTE))
            {
                unquoted_change_table_schema = 
                    change_table_schema.substring (DQUOTE.length(),
                                                   change_table_schema.length()
                                                   - DQUOTE.length()); // strip quotes
            }
        unquoted_change_table_name = change_table_name;
        if (change_table_name.startsWith (DQUOTE))
            {
                unquoted_change_table_name = 
                    change_table_name.substring (DQUOTE.length(),
                                                 change_table_name.length()
                                                 - DQUOTE.length()); // strip quotes
            }
        unquoted_source_schema_name = source_schema_name;
        if (source_schema_name.startsWith (DQUOTE))
            {
                unquoted_source_schema_name = 
                    source_schema_name.substring (DQUOTE.length(),
                                                  source_schema_name.length()-
                                                  DQUOTE.length()); 
                // remove quotes
            }
        unquoted_source_table_name = source_table_name;
        if (source_table_name.startsWith (DQUOTE))
            {
                unquoted_source_table_name = 
                    source_table_name.substring (DQUOTE.length(),
                                                 source_table_name.length()-
                                                 DQUOTE.length()); 
                // remove quotes
            }
        unquoted_change_set_name = change_set_name;
        if (change_set_name.startsWith (DQUOTE))
            {
                unquoted_change_set_name = 
                    change_set_name.substring (DQUOTE.length(),
                                               change_set_name.length()-
                                               DQUOTE.length()); 
                // remove quotes
            } 

        //
        //reject control column names in the column type list
        //
        try
            {
                // The MV variant of the control-column check applies only when the flag is 7 and
                // the object-id argument starts with N; alter makes the same choice from mvl_flag.
                if (column_type_list != null)
                    {
                        // if MVL, ensure ok to be capturing SYS_NC_OID column
                        if ((newGCR == 7) &&
                            newObject_ID.toUpperCase().startsWith("N"))
                            cc.rejectControlColumnsMV (column_type_list);
                        else
                            cc.rejectControlColumns (column_type_list);
                    }
            }
        catch (SQLException e)
            {
                CDCConnection.tryRollback();
                throw (e);
            }

        //
        //test for Y/N column inclusion parameters
        //
        rsid = rsidyn.isY();
        row_id = rowidyn.isY();
        user_id = useridyn.isY();
        timestamp = timestampyn.isY();
        object_id = objectidyn.isY();
        source_colmap = sourcecolmapyn.isY();
        target_colmap = targetcolmapyn.isY();
        ddl_markers = ddlmarkersyn.isY();

        // options_string defaults to a single blank, so the CREATE TABLE text still ends cleanly
        // after the column list; a given value is uppercased before use.
        if (newOptions_String == null || newOptions_String.length() == 0)
            {
                options_string = BLANK;
            }
        else
            {
                options_string = newOptions_String.toUpperCase();
            }
        // define gcr ( defaults to generate)
        if ( newGCR == 7 )
            gcr = false;
        else if ( newGCR != 0 )
            {
                // Only 0 and 7 are accepted; any other flag, such as 3, raises 31402 carrying the
                // value.
                CDCException ex = 
                    new CDCException(31402,
                                     String.valueOf(newGCR));
                throw ex;
            }
        else
            gcr = true;
    }
    
    /**
     * Drops the instance's references before calling the superclass finalizer; static state is
     * untouched.
     */
    protected void finalize() throws Throwable
    {
        obj_num = null;
        change_set_name = null;
        source_schema_name = null;
        source_table_name = null;
        change_table_schema = null;
        change_table_name = null;
        created = null;
        created_scn = null;
        mvl_flag = null;
        captured_values = null;
        mvl_temp_log = null;
        mvl_v7trigger = null;
        last_altered = null;
        lowest_scn = null;
        highest_scn = null;
        column_type_list = null;
        options_string = null;
        temp_columns = null;
        dropping_columns = null;
        freshness_SCN = null;
        cdclock = null;
        unquoted_source_schema_name = null;
        unquoted_source_table_name = null;
        unquoted_change_table_schema = null;
        unquoted_change_table_name = null;
        unquoted_change_set_name = null;
        columnImpTable = null;

        super.finalize();
    }

    /**
     * Creates the streams structure for a table other than type 1 through a SYS procedure, with
     * both names pasted between single quotes; create calls dropStreams if this fails.
     */
    private void createStreams(String ct_schema, String change_table)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_IPUBLISH.CREATE_CHGTAB_STRUCT('")
             .append(ct_schema).append("','").append(change_table)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling CREATE_CHGTAB_STRUCT");
            }
        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Drops the streams structure of a change table; drop calls it before DROP TABLE, and create
     * calls it after a failed createStreams.
     */
    private void dropStreams(String ct_schema, String change_table)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_IPUBLISH.DROP_CHGTAB_STRUCT('")
             .append(ct_schema).append("','").append(change_table)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling DROP_CHGTAB_STRUCT");
            }
        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Tells the cache about a change-table event, where oper is CREATE, ALTER or DROP, as in
     * CHGTAB_CACHE('CS1','S','CT','ALTER'); it is called only for tables other than type 1.
     */
    private void changeCache(String cs_name, String ct_schema,
                             String change_table, String oper)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_IPUBLISH.CHGTAB_CACHE('")
             .append(cs_name).append("','")
             .append(ct_schema).append("','")
             .append(change_table).append("','")
             .append(oper)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling CHGTAB_CACHE");
            }
        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    /**
     * Requires the session user to meet the publisher requirements, for tables other than type 1
     * only; a result of 0 raises CDCException 1031. The prepared call is closed on both branches.
     */
    private void needDBA() throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (
             BEGIN + 
             "SYS.DBMS_CDC_IPUBLISH.CHECK_PUBLISHER_REQ " +
             "(sys_context('USERENV','SESSION_USER'), :ok);" +
             END
             );
        int ok = 0;

        if (change_table_type.intValue() !=
            ChangeTable.MVL_STYLE_SYNCHRONOUS)
            {
                // check that the session user meets the publisher requirements
                try
                    {
                        ocstmt.registerOutParameter(1, OracleTypes.INTEGER);
                        ocstmt.execute();
                        ok = ocstmt.getInt(1);
                        if (ok == 0)
                            {
                                if (DEBUG)
                                    System.out.println ("CDCdebug:ChangeTable missing DBA role");
                                throw new CDCException(1031);
                            }
                    }
                finally
                    {
                        CDCConnection.tryCallablestmtClose(ocstmt);
                    }
            }
        else
            CDCConnection.tryCallablestmtClose(ocstmt);
    }
    /**
     * Runs the encryption check procedure for each listed column against the source table's object
     * number. The procedure has no OUT value, so only an error it raises stops the create or
     * alter.
     */
    private void checkEncryptedColList(String columnlist)
        throws SQLException
    {
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (
             BEGIN +"SYS.DBMS_CDC_IPUBLISH.IS_COLUMN_ENCRYPTED" +
             "(:tabobjn, :colnam); " +
             ChangeTable.END
             );
        // get object number of source_table
        ColumnList cl = new ColumnList(columnlist);
        // The source object number is looked up once before the loop, and one prepared call is
        // reused for every column.
        NUMBER source_table_objn =
            getTableObjNum(unquoted_source_schema_name,unquoted_source_table_name);
        try
            {
                // check each name from the list
                while (cl.next())
                    {
                        String column_name = cl.getName();

                        ocstmt.setNUMBER(1, source_table_objn);
                        ocstmt.setString(2, column_name);
                        ocstmt.execute();
                    }
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }

    private void createMapTable(String cs_name)
        throws SQLException
    {
        // Creates the mapping table for a change set with the set name pasted into the call text;
        // create calls it only for tables other than type 1, after a commit.
        OracleCallableStatement ocstmt =
            (OracleCallableStatement) conn.prepareCall
            (new StringBuffer()
             .append(ChangeTable.BEGIN)
             .append("SYS.DBMS_CDC_IPUBLISH.CREATE_MAP_TABLE('")
             .append(cs_name)
             .append("'); ")
             .append(ChangeTable.END).toString()
             );

        if (DEBUG)
            {
                System.out.println ("CDCdebug:ChangeTable: calling CREATE_MAP_TABLE");
            }
        try
            {
                ocstmt.execute();
            }
        finally
            {
                CDCConnection.tryCallablestmtClose(ocstmt);
            }
    }
}
