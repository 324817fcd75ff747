/*
 * Persists content collections as Base64 text that holds only each item's local storage ID,
 * written with ObjectOutputStream. It restores them by looking each ID up through a Queryable. It
 * can also serialize and deserialize whole objects. The read methods take an ObjectInputStream
 * over the decoded bytes, and each must read fields in the same order its matching writer wrote
 * them. Errors while writing are logged and give a null result; IDs that cannot be found while
 * reading are logged and skipped.
 */
package com.aldero.toolkit.library.operation;

import android.util.Base64;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
	
	@Inject
	public PersistenceUtils()
	{
		
	}

	public <T> void readPersistedObjectCollection(ObjectInputStream stream, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException
	{
		// Reads one block written by writeObjectCollectionsForPersistence: an int count followed
		// by that many IDs. That writer emits one such block per collection and no total, so this
		// method is called once per block.
		int size = stream.readInt();
		for(int i = 0; i < size; i++)
		{
			String id = stream.readUTF();
			// If the lookup returns null, the ID is skipped, so the collection can end up with
			// fewer items than the count read.
			T part = queryable.queryForId(id);
			if(part != null)
			{
				collection.add(part);
			}
			else
			{
				DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
			}
		}
	}

	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections)  throws IOException
	{
		String retVal = null;
		
		try
		{
		
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
					
			for(Collection<? extends Content<?>> coll : collections)
			{
				// Holding the collection's monitor keeps the written count equal to the number of
				// IDs written, as long as any code that changes the collection holds the same
				// lock.
				synchronized(coll)
				{
					objectOutputStream.writeInt(coll.size());
					
					for(Content<?> part: coll)
					{
						objectOutputStream.writeUTF(part.getLocalStorageId());
					}
				}
			}
			// Closing flushes the object stream's buffered data into the byte array; calling
			// toByteArray before this could lose the trailing bytes.
			objectOutputStream.close();
			retVal = Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);
			byteArrayOutputStream.close();
			
		}
		catch (IOException e)
		{
			// An IOException while writing is logged and swallowed, so the caller receives null
			// instead of an exception.
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		
		return retVal;
	}
	
	/**
	 * Reads a map of collections written by writeObjectMapForPersistence, looking up each entry by its ID.
	 * @param stream
	 * @param map
	 * @param queryable
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream stream, Map<String, ArrayList<T>> map, Queryable<T> queryable) throws IOException, SQLException
	{
		// The format is the entry count, then for each entry its item count, its key, and the IDs.
		// For example, {"a": [x, y]} is written as 1, 2, "a", x, y.
		int collectionCount = stream.readInt();
		for(int i = 0; i < collectionCount; i++)
		{
			int collectionSize = stream.readInt();
			String mapKey = stream.readUTF();
			ArrayList<T> coll = new ArrayList<T>();
			for(int j = 0; j < collectionSize; j++)
			{
				// FolioParts are all defined by their ID, so the localStorageId is the proper
				// way to identify them.
				String id = stream.readUTF();
				T part = queryable.queryForId(id);
				if(part != null)
				{
					coll.add(part);
				}
				else
				{
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
				}
			}
			// Every key read is put into the map, even when none of its IDs were found, and then
			// maps to an empty list.
			map.put(mapKey, coll);
		}
		
	}

	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map)  throws IOException
	{
		String retVal = null;
		
		try
		{
		
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
					
			objectOutputStream.writeInt(map.size());
			for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : map.entrySet())
			{
				// Locks the map entry, not its collection, so it does not exclude code that locks
				// the collection itself.
				synchronized(entry)
				{
					Collection<? extends Content<?>> coll = entry.getValue();
					// The item count is written before the key, which is the order
					// readPersistedObjectMap reads them in.
					objectOutputStream.writeInt(coll.size());
					objectOutputStream.writeUTF(entry.getKey());
					
					for(Content<?> part: coll)
					{
						objectOutputStream.writeUTF(part.getLocalStorageId());
					}
				}
			}
			objectOutputStream.close();
			retVal = Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);
			byteArrayOutputStream.close();
			
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		}
		
		return retVal;
	}

	public Object readPersistedObject(ObjectInputStream stream) throws IOException
	{
		Object retVal = null;
		
		try
		{
			// A ClassNotFoundException is logged and null is returned; any IOException still
			// propagates to the caller.
			retVal = stream.readObject();
			if(retVal == null)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		}
		catch (ClassNotFoundException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		
		return retVal;
	}

	public <T> String writeObjectForPersistence(T object) throws IOException
	{
		String retVal = null; 
		try
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(
					byteArrayOutputStream);
	
			// A non-serializable object raises NotSerializableException, an IOException, which is
			// logged below, so null is returned.
			objectOutputStream.writeObject(object);
			objectOutputStream.close();
			retVal = Base64.encodeToString(
					byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT);
			byteArrayOutputStream.close();
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}
		return retVal;
	}

}
