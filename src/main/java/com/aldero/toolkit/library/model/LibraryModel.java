/*
 * Singleton library state: lazily loaded maps of folios and subscriptions, the currently active
 * subscription, and bookkeeping for running operations. Writes to the maps and to the server date
 * require the ModificationKey. registerOperation hands that key only to the single state-changing
 * operation, and operationComplete replaces it, so a finished operation's key stops working.
 * update, signIn, signOut and subscribe start an operation on the background executor only when no
 * state-changing operation is registered. Changes to sign-in state, the active operation and
 * subscription state are announced through _changedSignal.
 */
package com.aldero.toolkit.library.model;

import com.aldero.toolkit.auth.AuthenticationProvider;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.library.operation.LibraryUpdate;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationFactory;
import com.aldero.toolkit.library.operation.OperationOwner;
import com.aldero.toolkit.library.operation.SignIn;
import com.aldero.toolkit.library.operation.SignOut;
import com.aldero.toolkit.library.operation.Subscribe;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.model.Subscription;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.purchasing.PurchasingService;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.signal.collection.SignalingHashMap;
import com.aldero.toolkit.signal.collection.SignalingMap;
import com.aldero.toolkit.utils.AssetUtils;
import com.aldero.toolkit.utils.ModificationKey;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner {

	// --------------------------------------------------------------------------------------------------------------
	// Private Data Members

	@Inject PersistenceManager _persistenceManager;
    /**
     * These are field-injected after the constructor returns, so none of them may be used from the
     * constructor.
     */
    @Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject FolioFactory _folioFactory;
	@Inject AssetUtils _assetUtils;
	@Inject SettingsService _settingsService;

	/**
	 * Compared by identity in validateKey; operationComplete swaps in a fresh instance, so a copy
	 * held by a finished operation no longer matches.
	 */
	protected ModificationKey _modificationKey = new ModificationKey();
    /**
     * Every registered operation, keyed by its id, and removed again in operationComplete.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * At most one state-changing operation exists at a time; registerOperation throws if a second
     * one registers.
     */
    protected Operation<?> _currentStateChangingOperation = null;
	/**
	 * Each flag is set before its first database read, so each map is read from the database at
	 * most once, even if that read fails.
	 */
	private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
	protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
	private final SignalingHashMap<String,Folio> _folios = new SignalingHashMap<String, Folio>();
	private final SignalingHashMap<Subscription.SubscriptionHashKey,Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();
	private String _serverLastModifiedDate = null;
	/**
	 * Holds the first subscription found with no end date, or null when none has one;
	 * isCurrentlySubscribed is derived from it.
	 */
	private Subscription _activeSubscription = null;

	/**
	 * signOut attaches this once to a cancelled update's removed signal, so the sign out starts
	 * after the update is gone.
	 */
	private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> voidOperation) {
			_signOut();
		}
	};

	/**
	 * Only an endDate change can alter which subscription is active, so other property changes are
	 * ignored.
	 */
	private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Subscription>> changes) {
			for(PropertyChange<Subscription> change : changes) {
				if (change.getPropertyName().equals("endDate")) {
					refreshIsCurrentlySubscribed();
				}
			}
		}
	};

	private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean authenticated) {
			authenticated = authenticated.booleanValue();
			// The old value is taken to be the opposite of the new one; for example, true gives
			// the change false to true.
			_changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !authenticated, authenticated));
		}
	};

	// --------------------------------------------------------------------------------------------------------------
	// Signal Implementations

	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

	// --------------------------------------------------------------------------------------------------------------
	// Extension Point Data Members

	final AuthenticationProvider _authenticationProvider;

	// --------------------------------------------------------------------------------------------------------------
	// Public Properties

	/**
	 * Gets all folio objects from the database
	 * 从数据库中获取folio对象，如果已经加载过，则直接返回缓存的数据。
	 */
	public SignalingMap<String, Folio> getFolios() {
		// Starts as the cached map so the caller still gets a map, possibly empty, if loading
		// throws.
		SignalingMap<String, Folio> result = _folios;
		try {
			result = _getFolios();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
		}
		return result;
	}

	private SignalingHashMap<String, Folio> _getFolios() throws SQLException {

		synchronized (_haveLoadedFolios) {
			// getAndSet lets only the first caller load; other callers block on the flag lock and
			// then get the filled map.
			if(!_haveLoadedFolios.getAndSet(true)) {
				synchronized(this) {
					try {
						for(Folio folio : Folio. getDao()) {
							// A folio is kept if it should persist or has an installed version of
							// 0 or more. For example, shouldPersist false with version -1 means
							// the folio is unpersisted and left out of the map.
							if(folio.shouldPersist() || folio.getInstalledVersion() > -1) {
								this._folios.put(folio.getId(), folio);
							} else {
								folio.unpersist();
							}
						}
					} catch(SQLException ex) {
						DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
					}
				}
			}
		}
		return _folios;
	}

	/**
	 * Gets all subscription objects from the database
	 */
	public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
		return _getSubscriptions();
	}

	private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
		synchronized (_haveLoadedSubscriptions) {
			if(!_haveLoadedSubscriptions.getAndSet(true)) {
				try {
					synchronized(this) {
						for(Subscription subscription : Subscription. getDao()) {
							this._subscriptions.put(subscription.getHashKey(), subscription);
						}

						// Computed once the map is filled; the nested _getSubscriptions call
						// returns at once because the flag is already set and this thread already
						// holds its lock.
						refreshIsCurrentlySubscribed();
					}
				} catch(SQLException ex) {
					DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
				}
			}
		}

		return this._subscriptions;
	}

	/**
	 * Gets the SignalRO for when properties of the class change
	 */
	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() { return _changedSignal; }

	// --------------------------------------------------------------------------------------------------------------
	// Constructor

	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
		// Created here rather than field-injected, because the field is final and the handlers
		// below dispatch through it.
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		// From now on, every authentication change is re-sent as an isSignedIn change on this
		// model.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}

	// --------------------------------------------------------------------------------------------------------------
	// Public Methods: State modification

	/**
	 * 批量的把新的folio添加到其中并更新数据
	 * @param key
	 * @param foliosToAdd
	 */
	public void addFolios(ModificationKey key, List<Folio> foliosToAdd) {

		// Only the holder of the current key, which is given to the state-changing operation, may
		// add folios.
		if (!this.validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		try {
			// Collected first so that duplicate ids keep the last folio in the list and the shared
			// map gets a single putAll.
			Map<String, Folio> foliosToAddMap = new HashMap<String, Folio>();
			for(Folio folio : foliosToAdd) {
				foliosToAddMap.put(folio.getId(), folio);
			}

			// Loading from the database first means a later first load cannot put stored folios
			// over the ones added here.
			SignalingHashMap<String, Folio> folios = _getFolios();
			synchronized (this) {
				folios.putAll(foliosToAddMap);
			}
		} catch(SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
		}
	}

	/**
	 * 批量的把已经添加的folio 删除
	 * @param key
	 * @param removeFolios
	 */
	public void removeFolios(ModificationKey key, List<Folio> removeFolios) {

		boolean hasKey = this.validateKey(key);
		if(!hasKey) {
			// Without the model's key, every folio must accept the key
			for(Folio folio : removeFolios) {
				hasKey = folio.validateKey(key);
				if (!hasKey) {
					break;
				}
			}
		}
		// With an empty list and a wrong model key, the loop never runs, so hasKey stays false and
		// the call throws.
		if (!hasKey) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		try {
			List<String> foliosToRemove = new ArrayList<String>();
			for(Folio folio : removeFolios) {
				foliosToRemove.add(folio.getId());
			}
			SignalingHashMap<String, Folio> folios = _getFolios();
			synchronized (this) {
				// Removal is by id, so a different Folio object with the same id is removed as
				// well.
				folios.removeAll(foliosToRemove);
			}
		} catch(SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
		}
	}

	/**
	 * Add subscriptions to this library.
	 * @param key
	 * @param subscriptions
	 */
	public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		Map<Subscription.SubscriptionHashKey, Subscription> subscriptionMap = new HashMap<Subscription.SubscriptionHashKey,Subscription>();
		for(Subscription subscription : subscriptions) {
			// Keyed by hash key, so two subscriptions with the same key collapse to the last one
			// in the list.
			subscriptionMap.put(subscription.getHashKey(), subscription);
		}

		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionsDictionary = _getSubscriptions();
		synchronized (this) {
			subscriptionsDictionary.putAll(subscriptionMap);
			// Called while still holding the model lock, so any isCurrentlySubscribed change is
			// dispatched with that lock held.
			refreshIsCurrentlySubscribed();
		}
	}

	/**
	 * Remove subscriptions from this library.
	 * @param key
	 * @param subscriptions
	 */
	public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
		if (!this.validateKey(key))
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");

		List<Subscription.SubscriptionHashKey> subscriptionsToRemove = new ArrayList<Subscription.SubscriptionHashKey>();
		for(Subscription subscription : subscriptions) {
			subscriptionsToRemove.add(subscription.getHashKey());
		}
		SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionsDictionary = _getSubscriptions();
		synchronized (this) {
			subscriptionsDictionary.removeAll(subscriptionsToRemove);
			refreshIsCurrentlySubscribed();
		}
	}

	/**
	 * Kick off an update library operation.
	 * @return library update operation object.
	 * 更新
	 */
	public LibraryUpdate update() {
		LibraryUpdate op = null;
		// Returns null without starting anything while another state-changing operation is
		// registered, so callers must check the result.
		if(getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createUpdate(this);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException dse) {
				// Shouldn't happen
				DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
				op = null;
			}
		}
		return op;
	}

	/**
	 * Kick off a sign in operation.
	 * @param username
	 * @param password
	 * @return sign in operation object.
	 */
	public SignIn signIn(String username, String password) {
		SignIn op = null;
		if(getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createSignIn(username, password, null);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException dse) {
				// Shouldn't happen
				DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
				op = null;
			}
		}
		return op;
	}

	/**
	 * Kick off a sign out operation.
	 * @return sign out operation object.
	 */
	public SignOut signOut() {
		SignOut op = null;
		Operation<?> stateChangingOperation = getCurrentStateChangingOperation();
		// With no blocking operation, the sign out starts now and is returned.
		if(stateChangingOperation == null) {
			op = _signOut();
		} else {
			// A running update is cancelled and the sign out is chained to its removal, so null is
			// returned even though a sign out will follow. Any other kind of state-changing
			// operation leaves this call doing nothing and returning null.
			if(stateChangingOperation instanceof LibraryUpdate) {
				LibraryUpdate update = (LibraryUpdate)stateChangingOperation;
				update.getRemovedSignal().addOnce(_chainedSignOutHandler);
				stateChangingOperation.cancel();
			}
		}
		return op;
	}

	private SignOut _signOut() {
		SignOut op = null;
		// Checked again because the chained handler runs later, when another operation may have
		// registered; if one has, no sign out starts.
		if(getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createSignOut();
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException dse) {
				// Shouldn't happen
				DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
				op = null;
			}
		}
		return op;
	}

	/**
	 * Kick off a subscription operation.
	 * @return subscribe operation object.
	 */
	public Subscribe subscribe(String userId, PurchasingService.PurchaseResponse response) {
		Subscribe op = null;
		if(getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createSubscribe(this, userId, response);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException dse) {
				// Shouldn't happen
				DpsLog.w(DpsLogCategory.MODEL, dse, "Unexpected double start");
			}
		}
		return op;
	}

// --------------------------------------------------------------------------------------------------------------
	// Public Methods: Operation key management

	/**
	 * Returns true if the passed ModificationKey is valid
	 * @param key
	 */
	public synchronized boolean validateKey(ModificationKey key) {
		// Uses identity, not equals: only the exact instance handed out by registerOperation
		// passes.
		return key == _modificationKey;
	}

	/**
	 * Gets the operation that currently has exclusive access to modifying the model.
	 * @return the operation that currently has exclusive access, null if there is none.
	 */
	public synchronized Operation<?> getCurrentStateChangingOperation() {
		return _currentStateChangingOperation;
	}

	/**
	 * Called by an operation to register itself to the OperationOwner
	 * @param op
	 */
	@Override
	public synchronized void registerOperation(Operation<?> op) {
		List<PropertyChange<LibraryModel>> changes = null;
		// Only state-changing operations receive the key and the exclusive slot; other operations
		// are just tracked in _currentOperations.
		if(op.isStateChanging()) {
			if(this._currentStateChangingOperation != null) {
				throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
			}
			this._currentStateChangingOperation = op;
			op.provideKey(_modificationKey);
			changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
		}

		// The operation is put in the map before the change is dispatched, so listeners already
		// see it there.
		this._currentOperations.put(op.getId(), op);
		if(changes != null) {
			this._changedSignal.dispatch(changes);
		}
	}

	/**
	 * Called by an operation to unregister itself from the OperationOwner
	 * @param op
	 */
	@Override
	public synchronized void operationComplete(Operation<?> op) {
		this._currentOperations.remove(op.getId());
		if(this._currentStateChangingOperation == op) {
			this._currentStateChangingOperation = null;
			// A fresh key revokes the one the finished operation held, before listeners learn that
			// the slot is free.
			this._modificationKey = new ModificationKey();

			List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", op, null);
			this._changedSignal.dispatch(changes);
		}
	}

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

	public void setServerLastModifiedDate(ModificationKey key, String serverLastModifiedDate) {
		// The same key check as the map writers, made before the lock is taken.
		if (!this.validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		synchronized (this) {
			this._serverLastModifiedDate = serverLastModifiedDate;
		}
	}

	/**
	 * @return true if user is signed in.
	 */
	public boolean isSignedIn() {
		// Not cached here; each call asks the authentication provider.
		return _authenticationProvider.isAuthenticated();
	}

	/**
	 * @return true if the user is currently subscribed
	 */
	public boolean isCurrentlySubscribed() {
		// The first call triggers the lazy load, which also computes the active subscription.
		if (!this._haveLoadedSubscriptions.get()) {
			this._getSubscriptions();
		}
		return this._activeSubscription != null;
	}

	private void refreshIsCurrentlySubscribed()  {
		// This also makes sure the subscriptions are loaded before they are scanned.
		SignalingMap<Subscription.SubscriptionHashKey, Subscription> Subscriptions = _getSubscriptions();
		boolean isSubscribed = false;
		boolean dispatch = false;
		synchronized (this) {
			for(Subscription subscription : Subscriptions.values()) {
				// The first subscription with no end date wins; when several have none, the map's
				// iteration order decides which one.
				if (subscription.getEndDate() == null) {
					isSubscribed = true;
					// The end-date handler moves from the old active subscription to the new one,
					// so only the active subscription is watched.
					if (this._activeSubscription != subscription) {
						if (this._activeSubscription != null) {
							this._activeSubscription.getChangedSignal().remove(this._subscriptionChangedHandler);
						}
						this._activeSubscription = subscription;
						this._activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
						dispatch = true;
					}
					break;
				}
			}

			// Example: the active subscription gets an end date, its handler calls this method,
			// and no open-ended subscription remains, so the active subscription is cleared and
			// false is dispatched.
			if (!isSubscribed && this._activeSubscription != null) {
				_activeSubscription = null;
				dispatch = true;
			}
		}
		// Dispatched outside this method's own lock. Switching from one open-ended subscription to
		// another also dispatches, reporting false to true.
		if (dispatch) {
			this._changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !isSubscribed, isSubscribed));
		}
	}

    // --------------------------------------------------------------------------------------------------------------
	// Persistence

	public void persist() {
		try {
			// Subscriptions are written before folios. A SQLException ends both loops, so items
			// after the failing one are not persisted in this call.
			for (Subscription subscription : this._getSubscriptions().values()) {
				subscription.persist();
			}

			for (Folio folio : this._getFolios().values()) {
				folio.persist();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
		}
	}
}
