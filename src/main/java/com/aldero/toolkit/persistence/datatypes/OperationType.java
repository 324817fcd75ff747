/*
 * Lets ORMLite store an Operation field as a string column holding the operation's id, and rebuild
 * the object on read. Reading tries the SectionDownload, SectionUpdate, FolioDownload and
 * FolioUpdate DAOs in that order and takes the first match. It yields null when none of them has
 * the id. Writing stores an id only for operations that also implement Persistable. A single
 * shared instance is handed out through getSingleton.
 */
package com.aldero.toolkit.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.aldero.toolkit.library.operation.FolioDownload;
import com.aldero.toolkit.library.operation.FolioUpdate;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.SectionDownload;
import com.aldero.toolkit.library.operation.SectionUpdate;
import com.aldero.toolkit.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType
{
    /**
     * Returned by getSingleton, which ORMLite calls when a field names this class as its
     * persister.
     */
    private static final OperationType _singleton = new OperationType();
    private static final String[] _associatedClassNames = new String[] { "com.aldero.toolkit.utils.operation.Operation" };
    
    private OperationType()
    {
        // Columns are strings, matching the id text written by javaToSqlArg.
        super(SqlType.STRING, new Class[]{});
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static OperationType getSingleton()
    {
        return _singleton;
    }
    
    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#getAssociatedClassNames()
     */
    public String[] getAssociatedClassNames()
    {
        return _associatedClassNames;
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#sqlArgToJava(com.j256.ormlite.field.FieldType, java.lang.Object, int)
     */
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException
    {
        String selectionId = (String)sqlArg;
        
        // Order matters here: if the same id exists in more than one table, the earliest DAO in
        // this chain wins.
        Operation selection = SectionDownload.getDao().queryForId(selectionId);
        if (selection == null)
        {
            selection = SectionUpdate.getDao().queryForId(selectionId);
            if (selection == null)
            {
                selection = FolioDownload.getDao().queryForId(selectionId);
                if (selection == null)
                {
                    selection = FolioUpdate.getDao().queryForId(selectionId);
                    if (selection == null)
                    {
                        selection = null; // failed to find it
                    }
                }
            }
        }
        
        // Unlike FolioPartType, a missing id gives a null field rather than an exception.
        return selection;
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#javaToSqlArg(com.j256.ormlite.field.FieldType, java.lang.Object)
     */
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException
    {
        try
        {
            Operation operation = (Operation)javaObject;
            
            // An Operation that is not Persistable is written as a null column, and so is a null
            // reference. An object that is not an Operation fails the cast and is rethrown as an
            // SQLException.
            return operation instanceof Persistable ? operation.getId() : null;
        }
        catch (Exception exception)
        {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, exception);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#parseDefaultString(com.j256.ormlite.field.FieldType, java.lang.String)
     */
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        // Columns of this type cannot declare default values.
        throw new SQLException("Default values for Operation types are not supported");
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#resultToSqlArg(com.j256.ormlite.field.FieldType, com.j256.ormlite.support.DatabaseResults, int)
     */
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        // Hands the raw id string to sqlArgToJava for the DAO lookup.
        return results.getString(columnPos);
    }
    
    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isValidForField(java.lang.reflect.Field)
     */
    @Override
    public boolean isValidForField(Field field) 
    {
        // Any field typed as Operation or one of its subtypes is accepted.
        return Operation.class.isAssignableFrom(field.getType());
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isComparable()
     */
    @Override
    public boolean isComparable()
    {
        // Reports the column as not comparable, unlike FolioPartType.
        return false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isAppropriateId()
     */
    @Override
    public boolean isAppropriateId()
    {
        // An Operation reference cannot be the table's id column.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#getPrimaryClass()
     */
    @Override
    public Class<?> getPrimaryClass()
    {
        return Operation.class;
    }
}
