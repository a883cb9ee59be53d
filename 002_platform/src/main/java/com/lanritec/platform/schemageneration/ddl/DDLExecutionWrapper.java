package com.lanritec.platform.schemageneration.ddl;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.EmptyUtils;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.List;

/**
 * This wrapper class will be used to hold all the SQL statements and will also require an int to
 * hold as which user the statement should be executed
 */
@Deprecated
public class DDLExecutionWrapper implements IDDLExecutionWrapper
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLExecutionWrapper.java 186628 2016-04-11 08:43:18Z jdoe $");
  public static final int EXECUTE_AS_USER = 0;

  public static final int EXECUTE_AS_ADMIN = 1;
  public static final int UNKNOWN_DB_TYPE = -1;

  private String mStatement;
  private boolean mStatementExecuted;

  /**
   * Fixed at construction; there is no setter for the execution user.
   */
  private final int mExecuteAs;
  private final boolean mUsePreparedStatement;

  /**
   * The list is held by reference as passed in, and subclasses can reach it directly.
   */
  protected List<Object> mInserts;

  private boolean mTypeChange = false;

  private boolean mNewColumn = false;

  private String mNewColumnName;

  private boolean mIsGrantFromOtherDB = false;

  /**
   * If a type change of a column is identified, then list of classes that will be affected by this change are captured during
   * scrubbing in this property
   */
  private List<String> mAffectedClassList;

  private String mTableName = null;
  private String mColumnName = null;
  private String mOperation = null;
  private String mIndexName = null;
  private List<String> mColumnsForIndex = null;
  private String mExecutionSource = null;
  private String mTargetSchemaName = null;
  /**
   * Defaults to true, so a statement counts as accessible until told otherwise.
   */
  private boolean mChangeInAccessibleSchema = true; // by default consider that change is in accessible schema
  private String mMissingDB2DatabaseName = null;  // used in viewChanges file for DB2 non accessible schemas
  private boolean mRequired = false;
  private String mDatabaseName = null;
  private boolean mContainsNonImportableObjects = false;

  private String mOrigin = null;

  /**
   * -1 matches UNKNOWN_DB_TYPE until a setter stores a platform value.
   */
  private int mSourceDBType = -1;
  private int mTargetDBType = -1;
  private String mGenerationError = null;
  private boolean mIsConstraintChange = false;

  private boolean mIsView = false;

  public static final String QUESTION_MARK = "?";
  public static final String QUOTATION = "'";

  /**
   * In case of failure, this will be the indicator that the vendor does not support the statement because it execeeds the max page size
   */
  private boolean exceedsPageSize = false;

  /**
   * Simple comments to be appended to the ddl statement while writing to the file
   */
  private String mComment = "";
  /**
   * Stays false unless setNoSourceFoundDuringGeneration is called.
   */
  private boolean noSourceFound = false;

  /**
   * Creates an instance of the DDLExecutionWrapper. This constructor will set the statement as non prepared
   * statement and with the default execution user (admin).
   * 
   * @param aStatement
   */
  public DDLExecutionWrapper(String aStatement)
  {
    // With no user given, the statement runs as admin.
    this(aStatement, EXECUTE_AS_ADMIN);
  }

  /**
   * Creates an instance of the DDLExecutionWrapper. This constructor will set the
   * statement as non prepared statement
   * 
   * @param aStatement
   *          the ddl statement which needs to be fired into db
   * @param aExecuteAs
   *          say which user should execute the ddl
   */
  public DDLExecutionWrapper(String aStatement, int aExecuteAs)
  {
    // With no inserts, the statement is never treated as prepared.
    this(aStatement, aExecuteAs, null);
  }

  /**
   * Creates an instance of the DDLExecutionWrapper
   * 
   * @param aStatement
   *          the ddl statement which needs to be fired into db
   * @param aExecuteAs
   *          say which user should execute the ddl
   * @param aInsertValues
   *          list of values which needs to be updated in place of '?' in case prepared statement is used
   */
  public DDLExecutionWrapper(String aStatement, int aExecuteAs, List<Object> aInsertValues)
  {
    super();
    mStatement = aStatement;
    mExecuteAs = aExecuteAs;
    mInserts = aInsertValues;
    // The prepared flag is fixed here: a null or empty insert list means the statement is treated
    // as plain SQL. Later changes to mInserts do not update it.
    mUsePreparedStatement = !(mInserts == null || mInserts.isEmpty());
  }

  @Override
  public String getStatement()
  {
    return mStatement;
  }

  /**
   * @return the statement with all the parameters / inserts included. 
   */
  public String getStatementWithParameters()
  {
    // The values come through getInserts, so a subclass overriding it changes what gets
    // substituted.
    List<Object> parameters = getInserts();

    // If using prepared statement and we have a statement
    if (mUsePreparedStatement && !EmptyUtils.isNullOrEmpty(mStatement))
    {
      
      // Every '?' in the statement is counted, including any inside literals or an added prefix.
      // If the count is not exactly the number of inserts, the raw statement is returned
      // unchanged.
      int count = countOccurrencesOf(mStatement, QUESTION_MARK);

      // findbugs ignore since we have explicit if check
      if (count != 0 && count == parameters.size())
      {
        StringBuilder statementObj = new StringBuilder(mStatement);
        int searchFrom = 0;

        for (Object value : parameters)
        {
          // This index is never -1: the count check guarantees one '?' per remaining value,
          // searched left to right.
          int index = statementObj.indexOf(QUESTION_MARK, searchFrom);
          int lengthBefore = statementObj.length();
          fillParameter(statementObj, index, value);
          // continue after the inserted value so that a '?' inside it is not replaced
          searchFrom = index + 1 + (statementObj.length() - lengthBefore);
        }

        return statementObj.toString();
      }
    }

    // Reached when there are no inserts, the statement is null or empty, or the placeholder count
    // does not match.
    return mStatement;
  }

  /**
   * Replaces the placeholder at the given index with the value of the parameter. Strings are quoted, integers are inserted as is.
   * 
   * @param statement
   *          the statement being filled
   * @param index
   *          the position of the placeholder
   * @param parameter
   *          the value to insert
   */
  private void fillParameter(StringBuilder statement, int index, Object parameter)
  {
    if (parameter instanceof String)
    {
      // Single quotes inside the value are doubled and the result is wrapped in quotes, so "it's"
      // becomes 'it''s'.
      String value = QUOTATION + ((String) parameter).replace(QUOTATION, QUOTATION + QUOTATION) + QUOTATION;
      // Replaces exactly the one-character placeholder at index.
      statement.replace(index, index + 1, value);
    }
    else
    {
      // Only String and Integer are supported. A null value fails at getClass() with a
      // NullPointerException before this exception is built.
      if (!(parameter instanceof Integer))
      {
        throw new UnsupportedOperationException("Support for the following parameter type is not supported: "
            + parameter.getClass());
      }
      // Integers are written unquoted, using their decimal form.
      statement.replace(index, index + 1, String.valueOf(parameter));
    }
  }

  /**
   * @return the number of non overlapping occurrences of sub in str, or 0 if either is null or empty
   */
  private int countOccurrencesOf(String str, String sub)
  {
    // A null or empty input on either side counts as zero occurrences.
    if (str != null && sub != null && str.length() != 0 && sub.length() != 0)
    {
      int count = 0;
      int idx;
      // Matches do not overlap because the search restarts after the whole match. For a
      // one-character sub every character matches, so "??" counts 2.
      for (int pos = 0; (idx = str.indexOf(sub, pos)) != -1; pos = idx + sub.length())
      {
        count++;
      }
      return count;
    }
    return 0;
  }

  /**
   * Indicates which user should be used to execute the statement, one of &lt;code&gt;EXECUTE_AS_ADMIN&lt;/code&gt; or &lt;code&gt;EXECUTE_AS_USER&lt;/code&gt;
   * 
   * @return
   *          an integer representing the user used for executing the statement
   */
  @Override
  public int getExecuteAs()
  {
    return mExecuteAs;
  }

  /**
   * It will evaluate to &lt;code&gt;true&lt;/code&gt; only if the values for parameters is provided
   * 
   * @return
   *          &lt;code&gt;true&lt;/code&gt; if the statement is a prepared statements else &lt;code&gt;false&lt;/code&gt;
   */
  @Override
  public boolean usePreparedStatement()
  {
    return mUsePreparedStatement;
  }

  /**
   * @return list of inserts (in order) for the statement, or &lt;code&gt;null&lt;/code&gt; if none were provided
   */
  @Override
  public List<Object> getInserts()
  {
    return mInserts;
  }

  @Override
  public String toString()
  {
    // Any value other than EXECUTE_AS_ADMIN, including an unexpected int, prints as
    // EXECUTE_AS_USER.
    String userStatement = (mExecuteAs == EXECUTE_AS_ADMIN) ? "EXECUTE_AS_ADMIN" : "EXECUTE_AS_USER";
    return "(" + userStatement + ", \"" + mStatement + "\")";
  }

  /**
   * Flag indicating that the statement is related to type change part of SHUTDOWN.DDL file
   * 
   * @return
   *          &lt;code&gt;true&lt;/code&gt; if the statement is used to changing the type of a column else &lt;code&gt;false&lt;/code&gt; if is not type change or if we do not care about it!
   */
  @Override
  public boolean isTypeChange()
  {
    return mTypeChange;
  }

  /**
   * Flag indicating that the statement is related to type change part of SHUTDOWN.DDL file
   * 
   * @param aTypeChange if true, the statement is used to changing the type of a column 
   */
  @Override
  public void setTypeChange(boolean aTypeChange)
  {
    mTypeChange = aTypeChange;
  }

  /**
   * Captures the list of classes that will be affected by a type change of a column. This list is captured during the scrubbing of DDL
   * 
   * @param aClassList
   */
  @Override
  public void setAffectedClasses(List<String> aClassList)
  {
    // The list is stored as given and may stay null when scrubbing did not determine it.
    mAffectedClassList = aClassList;
  }

  /**
   * Note: This may return &lt;code&gt;null&lt;/code&gt; in certain scenarios, like if the affected class list is not determined during the scrubbing
   * 
   * @return
   *          a list of classes that will be affected by a column type change, or may return &lt;code&gt;null&lt;/code&gt;
   */
  public List<String> getAffectedClasses()
  {
    return mAffectedClassList;
  }

  /**
   * @return
   *          &lt;code&gt;true&lt;/code&gt; if a new column is added as part of the SQL statement, else &lt;code&gt;false&lt;/code&gt;
   */
  public boolean isNewColumn()
  {
    return mNewColumn;
  }

  /**
   * Sets a flag to indicate if the SQL fired has introduced a new column.
   * 
   * @param aNewColumn if true, a new column is added as part of the SQL statement
   */
  @Override
  public void setNewColumn(boolean aNewColumn)
  {
    mNewColumn = aNewColumn;
  }

  /**
   * @return the name of the new column added by the statement or &lt;code&gt;null&lt;/code&gt; if the statement does not add a new column
   */
  public String getNewColumnName()
  {
    return mNewColumnName;
  }

  /**
   * @param aColName the name of a new column added by the statement
   */
  @Override
  public void setNewColumnName(String aColName)
  {
    mNewColumnName = aColName;
  }

  /**
   * To hold the name of the table on which this statement is fired.
   * 
   * @param aTableName the name of the table on which the statement is fired
   */
  public void setTableName(String aTableName)
  {
    mTableName = aTableName;
  }

  /**
   * @return
   *          a string representing the name of the table on which this statement is fired, or &lt;code&gt;null&lt;/code&gt; if the information was not provided
   */
  public String getTableName()
  {
    return mTableName;
  }

  /**
   * To hold the column affected for this statement.
   * 
   * @return
   *          a string representing the affected column or &lt;code&gt;null&lt;/code&gt; if it was not set
   */
  public String getColumnName()
  {
    return mColumnName;
  }

  /**
   * To hold the operation (ADD, ALTER, DROP, CREATE...) on for this statement.
   * 
   * @return
   *          a string representing the operation on which this statement is fired.
   */
  @Override
  public String getOperation()
  {
    return mOperation;
  }

  /**
   * @param aColumnName
   *          the name of the column on which the statement is fired
   */
  public void setColumnName(String aColumnName)
  {
    mColumnName = aColumnName;
  }

  /**
   * @param aOperation
   *          a string representing the operation to be performed
   */
  public void setOperation(String aOperation)
  {
    mOperation = aOperation;
  }

  /**
   * Get the name of index for which this statement is generated
   * 
   * @return
   *          a string representing the index name or &lt;code&gt;null&lt;/code&gt; it it was not provided
   */
  @Override
  public String getIndexName()
  {
    return mIndexName;
  }

  public void setIndexName(String aIndexName)
  {
    mIndexName = aIndexName;
  }

  /**
   * Returns a list of column names for which this index is created.
   * 
   * @return
   *          a list of column names comprising the index or &lt;code&gt;null&lt;/code&gt; if no value was provided
   */
  @Override
  public List<String> getColumnsForIndex()
  {
    return mColumnsForIndex;
  }

  /**
   * @param aColumnsForIndex
   *          a list with the columns which will determine a key in the index created by this statement
   */
  public void setColumnsForIndex(List<String> aColumnsForIndex)
  {
    mColumnsForIndex = aColumnsForIndex;
  }

  /**
   * Indicates the origin of this statement, to distinguish whether the statement was generated for shutdown.ddl or from ldd.ddl
   * 
   * @return
   *          a string corresponding to the origin of the statement or &lt;code&gt;null&lt;/code&gt; if no value was provided
   */
  @Override
  public String getExecutionSource()
  {
    return mExecutionSource;
  }

  /**
   * @param aExecutionSource
   *          a string representing the origin of the statement (shown use the constants)
   */
  @Override
  public void setExecutionSource(String aExecutionSource)
  {
    mExecutionSource = aExecutionSource;
  }

  public String getTargetSchemaName()
  {
    return mTargetSchemaName;
  }

  /**
   * Returns the flag indicating if the schema to which this DDL statement applies is accessible.
   * 
   * @return
   *          true if the change is in an accessible schema, which is the default
   */
  public boolean isChangeInAccessibleSchema()
  {
    return mChangeInAccessibleSchema;
  }

  /**
   * Sets the schema name to which the statement applies on.
   * 
   * @param aSchemaName
   *          the name of the schema
   */
  @Override
  public void setTargetSchemaName(String aSchemaName)
  {
    mTargetSchemaName = aSchemaName;
  }

  /**
   * Indicates if the statement at hand can be executed in the schema used during generation or not.
   *
   * @param aAccessibleSchema
   *          the flag indicating if the statement can be executed in this schema.
   */
  @Override
  public void setChangeInAccessibleSchema(boolean aAccessibleSchema)
  {
    mChangeInAccessibleSchema = aAccessibleSchema;
  }

  /**
   * Only applicable for DB2 schemas that are missing. Used in viewChanges files only
   * 
   * @return the database name in which the table of the current statement will be created or null
   */
  public String getMissingDB2DatabaseName()
  {
    return mMissingDB2DatabaseName;
  }

  /**
   * During view changes generation, it sets the name to which the table creation / alter DDL was eliminated to avoid schema issues. The DDL eliminated only
   * for DB2.
   * 
   * @param dbName
   *          the name of the missing database (if any)
   */
  public void setMissingDB2DatabaseName(String dbName)
  {
    mMissingDB2DatabaseName = dbName;
  }

  /**
   * Flag indicating if this statement was marked as required during the scrubbing phase
   * 
   * @return
   *          &lt;code&gt;true&lt;/code&gt; if the statement was marked as required, else &lt;code&gt;false&lt;/code&gt;
   */
  @Override
  public boolean isRequiredChange()
  {
    return mRequired;
  }
  
  /**
   * @param aRequired true if the statement is required
   */
  public void setRequiredChange(boolean aRequired)
  {
    mRequired = aRequired;
  }

  @Override
  public String getDatabaseName()
  {
    return mDatabaseName;
  }

  /**
   * @param aDatabaseName the database name
   */
  public void setDatabaseName(String aDatabaseName)
  {
    mDatabaseName = aDatabaseName;
  }
  
  @Override
  public boolean containsNonImportableObjects()
  {
    return mContainsNonImportableObjects;
  }

  public void setContainsNonImportableObjects(boolean containsDBSpecificObjects)
  {
    mContainsNonImportableObjects = containsDBSpecificObjects;
  }

  /**
   * Returns the source database type to which the DDL is generated for
   * 
   * @return
   *          One of the values among &lt;code&gt;DBPlatform&lt;/code&gt;, representing the type of source DB
   */
  @Override
  public int getSourceDBType()
  {
    return mSourceDBType;
  }

  /**
   * @param aSourceDBType
   *          One of the values among &lt;code&gt;DBPlatform&lt;/code&gt;, representing the type of source DB
   */
  @Override
  public void setSourceDBType(int aSourceDBType)
  {
    mSourceDBType = aSourceDBType;
  }

  /**
   * @param aSourceDBType
   *          One of the values among &lt;code&gt;DBPlatform&lt;/code&gt;, representing the type of source DB
   */
  @Override
  public void setSourceDBType(DBPlatform aSourceDBType)
  {
    // Only the legacy int of the platform is kept, so the int and DBPlatform setters write the
    // same field.
    mSourceDBType = aSourceDBType.getLegacyInt();
  }

  /**
   * Returns the target database type for which the DDL is generated for.
   * 
   * @return
   *          One of the values among &lt;code&gt;DBPlatform&lt;/code&gt;, representing the type of target DB
   */
  @Override
  public int getTargetDBType()
  {
    return mTargetDBType;
  }

  /**
   * @param aTargetDBType
   *          an int representing the target DB for which the DDL is generated
   */
  @Override
  public void setTargetDBType(int aTargetDBType)
  {
    mTargetDBType = aTargetDBType;
  }

  /**
   * @param aTargetDBType
   *          the platform of the target DB for which the DDL is generated
   */
  @Override
  public void setTargetDBType(DBPlatform aTargetDBType)
  {
    // Stores the same legacy int form as the int overload.
    mTargetDBType = aTargetDBType.getLegacyInt();
  }
  
  @Override
  public boolean wasExportedFromSameDBVendor()
  {
    // Both types start at -1, the value of UNKNOWN_DB_TYPE. If neither was set, or both were set
    // to the same value, this returns true.
    return mTargetDBType == mSourceDBType;
  }
  
  /**
   * By default this method will return &lt;code&gt;false&lt;/code&gt;.
   * 
   * @return
   *          &lt;code&gt;true&lt;/code&gt; if the ddl statement was marked as a grant that needs to be executed from other database,
   *          else &lt;code&gt;false&lt;/code&gt;
   */
  @Override
  public boolean isGrantFromOtherDB()
  {
    return mIsGrantFromOtherDB;
  }

  /**
   * Marks the statement as a grant that need to be executed from other DB
   */
  public void setIsGrantFromOtherDB()
  {
    // This flag can only be switched on; nothing in this class clears it.
    mIsGrantFromOtherDB = true;
  }

  /**
   * Always throws, since this wrapper is not a hotfix.
   */
  public String getHotfixID()
  {
    // Callers must not call this on this type; it throws on every call.
    throw new UnsupportedOperationException("This DDLExecutionWrapper is not a hotfix");
  }

  /**
   * @return
   *          a string representing the origin of this statement (shown use the constants)
   */
  public String getOrigin()
  {
    return mOrigin;
  }

  @Override
  public void setOrigin(String aOrigin)
  {
    mOrigin = aOrigin;
  }
  
  public boolean isStatementExecuted()
  {
    return mStatementExecuted;
  }

  public void setStatementExecuted(boolean aStatementExecuted)
  {
    mStatementExecuted = aStatementExecuted;
  }

  /**
   * Sets the error encountered in generation, if any.
   */
  public void setGenerationError(String aErrorMsg)
  {
    mGenerationError = aErrorMsg;
  }

  public String getGenerationError()
  {
    return mGenerationError;
  }

  public boolean isConstraintChange()
  {
    return mIsConstraintChange;
  }

  public void setIsConstraintChange(boolean isConstraint)
  {
    mIsConstraintChange = isConstraint;
  }

  public void setIsView(boolean isView)
  {
    mIsView = isView;
  }

  public boolean isView()
  {
    return mIsView;
  }

  /**
   * 
   * @return true if the target DB did NOT support the statement because it execeeds the page size
   */
  public boolean exceedsPageSize()
  {
    return exceedsPageSize;
  }

  /**
   * @param aExceedsPageSize if true, this statement DIDN'T execute correctely on the target DB
   */
  @Override
  public void setExceedsPageSize(boolean aExceedsPageSize)
  {
    exceedsPageSize = aExceedsPageSize;
  }

  /**
   * Adds the given string in front of the statement, keeping the existing statement after it.
   * 
   * @param prefix
   *          the string to be added upfront.
   */
  public void prependToStatement(String prefix)
  {
    // No separator is added. A '?' in the prefix also changes the placeholder count used by
    // getStatementWithParameters.
    mStatement = prefix + mStatement;
  }

  public void addComments(String comments)
  {
    // This replaces any earlier comment rather than appending to it.
    mComment = comments;
  }

  public String getComments()
  {
    return mComment;
  }

  /**
   * Set/ reset source of this index creation statement.
   * 
   * @param noSource
   *          - true if this index statement was generated for from a metadata entry that doesn't contain column details of the index.
   */
  public void setNoSourceFoundDuringGeneration(boolean noSource)
  {
    // The flag can be both set and cleared.
    noSourceFound = noSource;
  }

  /**
   * Check if this index statement was generated for from a metadata entry that doesn't contain column details of the index.
   * 
   * @return true if the metadata entry for this index doesn't forsee any columns.
   */
  public boolean noSourceFoundDuringGeneration()
  {
    return noSourceFound;
  }

}
