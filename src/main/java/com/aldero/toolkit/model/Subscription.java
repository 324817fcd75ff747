/*
 * Stores a purchased subscription as a database row with a generated id, unique on product id plus
 * start date, and an end date that can change. Objects come either from the ORM through the
 * no-argument constructor, marked persisted, or from a subscription Receipt, marked unpersisted.
 * postConstruct must then run to cache rows that have an id, build the hash key and create the
 * change signal. updateWith accepts only a receipt with the same product and start date and
 * dispatches a change list when the end date moves; persist writes only while the object is marked
 * unpersisted.
 */
package com.aldero.toolkit.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.persistence.ModelObjectCache;
import com.aldero.toolkit.persistence.Persistable;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.persistence.PostConstruct;
import com.aldero.toolkit.purchasing.Product;
import com.aldero.toolkit.purchasing.Receipt;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Subscription implements Persistable, PostConstruct {

    @Inject static PersistenceManager _persistenceManager;
    static Dao<Subscription,Integer> _dao = null;
    /**
     * Creates the DAO with Integer ids on the first call and reuses it afterwards; needs
     * _persistenceManager injected first.
     */
    public static Dao<Subscription,Integer> getDao() throws SQLException{
        if (null == _dao) {
            _dao = _persistenceManager.createDao(Subscription.class, Integer.class);
        }
        return _dao;
    }

    private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
    /**
     * Built in postConstruct from productId and startDate; null before that.
     */
    private SubscriptionHashKey _hashKey;
    
    /*
     * These have to change so they are not final
     */
    
    @Inject LibraryModel _libraryModel;
    @Inject SignalFactory _signalFactory;
    
    @DatabaseField(generatedId = true)
    private int _id = -1;
    
    private final Object _persistenceLock = new Object();
    /**
     * True when there is nothing to write: ORM-loaded objects start true, receipt-built ones
     * false, and persist sets it true before writing.
     */
    protected AtomicBoolean _persisted =  new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;

    @DatabaseField(columnName = "productId", uniqueCombo = true)
    protected String _productId;
    @DatabaseField(columnName = "startDate", uniqueCombo = true)
    protected Date _startDate;
    @DatabaseField(columnName = "endDate")
    protected Date _endDate; 
    
    /**
     * Marking the object persisted keeps persist from writing a row that was just read from the
     * database.
     */
    Subscription(){
    	
    	// ORMlite leaves the properties are all null initially except for id, which is usually -1.
    	
        _persisted.set(true);
    }
    
    // NOTE: The creation of a subscription does NOT persist it.  That is left to the creator of the subscription.
    Subscription(Receipt receipt) {
    	
    	// Only subscription receipts are accepted; other product types raise
    	// IllegalArgumentException.
    	if (receipt.type != Product.Type.SUBSCRIPTION) {
    		throw new IllegalArgumentException("Subscription receipt needed.");
    	}
    	
    	_productId = 		receipt.productId;
    	_startDate = 		receipt.subscriptionStartDate;
    	_endDate = 			receipt.subscriptionEndDate;
        
    	// Set persisted to false so persist can be called
    	
        _persisted.set(false);
    }
    
    @Override
    public void postConstruct() {
        
        _hasPostConstructed = true;
        
        // -1 means no id has been generated yet, so only objects with a stored row go into the
        // object cache.
        if (_id != -1) {
	        try {
	            ModelObjectCache objectCache = (ModelObjectCache) getDao().getObjectCache();
	            objectCache.silentPut(Subscription.class, _id, this);
	        } catch (SQLException e) {
	            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding a Subscription to the database cache");
	        }
        }
        
        // Uses only productId and startDate, which updateWith never changes, so the key stays
        // valid after end-date updates.
        _hashKey = new SubscriptionHashKey(_productId, _startDate);

        // Needs _signalFactory injected before this call; until then getChangedSignal returns
        // null.
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct(){
        return !_hasPostConstructed;
    }
    
	public boolean updateWith(ModificationKey modificationKey, Receipt receiptForSubscription) {
	    
		if (!validateKey(modificationKey)){
            throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
        }
		
	    List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
	    boolean answer = false;
	    
		// For example, a receipt with the same product and start date but a later end date records
		// one endDate change, dispatches it and returns true; a null or equal end date changes
		// nothing and returns false.
		if (receiptForSubscription.productId.equals(_productId) && receiptForSubscription.subscriptionStartDate.equals(_startDate) ) {
	        
	        // If the endDate changes then add a change and change
            if (receiptForSubscription.subscriptionEndDate != null && !receiptForSubscription.subscriptionEndDate.equals(_endDate)) {
                changes.add(new PropertyChange<Subscription>(this,"endDate",_endDate,receiptForSubscription.subscriptionEndDate));
                _endDate = receiptForSubscription.subscriptionEndDate;
            }
	        
            // If anything changed, send a signal
	        if (changes.size() > 0) {
		        _changedSignal.dispatch(changes);
		        answer = true;
		    }
	    } else {
	    	// A different product or start date is refused because both are part of the unique row
	    	// key and the hash key.
	    	throw new IllegalArgumentException("A subscription's productId and startDate cannot change!");
	    }
		
		return answer;
	}
    
    // Getters
    
    public Date getEndDate() {

        return _endDate;
    }

    public SubscriptionHashKey getHashKey() {
    	
    	return _hashKey;
    }
    
    public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
    	
    	return _changedSignal;
    }

    // Persistence
    
    public void persist() throws SQLException {
    	
    	// We don't persist anything that has already been persisted
    	
        if (!_persisted.getAndSet(true)) {
            
            synchronized(_persistenceLock) {
                
                // Create/Update the subscription itself
                
                Subscription.getDao().createOrUpdate(this);
        
            }
        }
    }
    
    public void unpersist() throws SQLException {
        synchronized(_persistenceLock) {
            // Deletes the row under the same lock as persist; the persisted flag is left as it is.
            Subscription.getDao().delete(this);
        }
    }
    
	// Override of toString() for debugging
	
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("productId", _productId)
			.add("startDate", _startDate)
			.add("endDate", _endDate)
			.toString();
	}
	
	// Override of hashCode() and equals()
	
    @Override
    public int hashCode() {

        // Includes endDate, matching equals, so subscriptions that differ only by end date are
        // unequal; SubscriptionHashKey matches by product and start date alone.
        int hash = Objects.hashCode(_productId, _startDate, _endDate);
        
        return hash;
    }

	@Override
	public boolean equals(Object obj) {

		boolean isEqual = false;
		
		if (obj instanceof Subscription) {
		    
		    Subscription rhs = (Subscription)obj;
		    
		    if ( 	Objects.equal(this._productId, rhs._productId) &&
		    		Objects.equal(this._startDate, rhs._startDate) &&
		    		Objects.equal(this._endDate, rhs._endDate) ) {
		    	
		    	isEqual = true;
		    }
		}    
				
		return isEqual;
	}
	
    /**
     * Identifies a subscription by product id and start date only; null fields still compare
     * through Objects.equal.
     */
    public static class SubscriptionHashKey {
		
		protected final String _productId;
		protected final Date _startDate;
		
		public SubscriptionHashKey(String productId, Date startDate) {
			
			_productId = productId;
			_startDate = startDate;
		}
		
	    @Override
	    public int hashCode() {

	        int hash = Objects.hashCode(_productId, _startDate);
	        
	        return hash;
	    }

		@Override
		public boolean equals(Object obj) {

			boolean isEqual = false;
			
			if (obj instanceof SubscriptionHashKey) {
			    SubscriptionHashKey rhs = (SubscriptionHashKey)obj;
			    
			    if ( 	Objects.equal(this._productId, rhs._productId) &&
			    		Objects.equal(this._startDate, rhs._startDate) ) {
			    	
			    	isEqual = true;
			    }
			}    
					
			return isEqual;
		}
    }

	/**
	 * Modification rights come entirely from the injected library model.
	 */
	public boolean validateKey(ModificationKey modificationKey) {
	    
		return _libraryModel.validateKey(modificationKey);
	}

}
