/*
 * Maps a FolioPart field to a string column for ORMLite. On write it stores the part's local
 * storage id. On read it takes that string from the result row and resolves it to an object,
 * asking the Article DAO first and the OtherFolioPart DAO second. One shared instance serves every
 * field that uses it, and such columns allow neither default values nor use as an id.
 */
package com.aldero.toolkit.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType
{
    /**
     * ORMLite obtains this instance through getSingleton when a field names this class as its
     * persister.
     */
    private static final FolioPartType _singleton = new FolioPartType();
    private static final String[] _associatedClassNames = new String[] { FolioPart.class.getName() };
    
    private FolioPartType()
    {
        // Columns are declared as strings so they can hold the storage id written by javaToSqlArg.
        super(SqlType.STRING, new Class[]{});
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes)
    {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton()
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
        
        // Article is searched first, so an id present in both tables resolves to the Article row.
        FolioPart selection = Article.getDao().queryForId(selectionId);
        if (selection == null)
        {
        	selection = OtherFolioPart.getDao().queryForId(selectionId);
        	if (selection == null)
        	{
        		// A dangling id fails the whole read with an SQLException instead of leaving the
        		// field null.
        		throw new SQLException( "Could not find FolioPart for id: " + selectionId );
        	}
        }
        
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
        	FolioPart folioPart = (FolioPart)javaObject;
            
            // A null part is stored as a null column. Any object that is not a FolioPart fails the
            // cast and is rethrown below as an SQLException.
            return folioPart == null ? null : folioPart.getLocalStorageId();
        }
        catch (Exception exception)
        {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, exception);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#parseDefaultString(com.j256.ormlite.field.FieldType, java.lang.String)
     */
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException
    {
        // Fields of this type therefore cannot declare a default value.
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#resultToSqlArg(com.j256.ormlite.field.FieldType, com.j256.ormlite.support.DatabaseResults, int)
     */
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException
    {
        // Returns the raw id string, which sqlArgToJava then turns into the object.
        return results.getString(columnPos);
    }
    
    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isValidForField(java.lang.reflect.Field)
     */
    @Override
    public boolean isValidForField(Field field) 
    {
        // Subclasses are accepted, so fields typed as Article or OtherFolioPart also qualify.
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isComparable()
     */
    @Override
    public boolean isComparable()
    {
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#isAppropriateId()
     */
    @Override
    public boolean isAppropriateId()
    {
        // A folio part reference cannot serve as the table's id column.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.j256.ormlite.field.types.BaseDataType#getPrimaryClass()
     */
    @Override
    public Class<?> getPrimaryClass()
    {
        return FolioPart.class;
    }
}
