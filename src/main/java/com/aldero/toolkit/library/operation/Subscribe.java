/*
 * Handles the result of a subscription purchase. An OK response's receipt becomes a Subscription,
 * which is added to or merged into the library model and then persisted. Other known responses are
 * only logged. A missing response, a missing receipt, an unknown response or a failed receipt
 * registration ends the operation with a PurchasingException.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.ViewerException;
import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.library.operation.exceptions.PurchasingException;
import com.aldero.toolkit.model.FolioFactory;
import com.aldero.toolkit.model.Subscription;
import com.aldero.toolkit.purchasing.PurchasingService;
import com.aldero.toolkit.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
  * Processes the response of a subscription purchase
  */
public class Subscribe extends Operation<Void>
{
    @Inject EntitlementService _entitlementService;
    @Inject FolioFactory _folioFactory;

    /**
     * Owner of the operation, set in postConstruct; its subscription map decides between adding a
     * new subscription and updating a stored one.
     */
    private LibraryModel _libraryModel;
    private String _productId;
    private PurchasingService.PurchaseResponse _response;
    
    protected Subscribe(LibraryModel libraryModel, String productId,
                        PurchasingService.PurchaseResponse response)
    {
        super(true);
        _libraryModel = libraryModel;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable
    {
        if (_response == null)
        {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
        }
        
        if (_response.response == PurchasingService.Response.OK)
        {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

            // An OK response without a receipt counts as a failure, because the receipt is what
            // the Subscription is built from and what gets registered.
            if (_response.receipt == null)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }
            
            Subscription subscription = _folioFactory.createSubscription(_response.receipt);
            // Subscriptions are matched by hash key: a key not yet in the model means a new
            // subscription, and any other key updates the stored one.
            if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
            {
                // Registration runs before the model is changed, so if validation throws, nothing
                // is added or persisted.
                registerSubscriptionReceipt(_response.receipt);
                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                subscription.persist();
            }
            else
            {
                // The stored subscription applies the operation key and the new receipt; persist
                // runs only when updateWith returns true.
                if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt))
                {
                    subscription.persist();
                }
            }
        }
        else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
        {
            // This branch and the two below only log, so the operation ends normally with no
            // subscription change.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
        }
        else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
        }
        else if (_response.response == PurchasingService.Response.ERROR)
        {
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
        }
        else
        {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: " + _response);
        }
    }

    /**
     * Catches every Exception from the entitlement service and rethrows a PurchasingException; the
     * original is logged but not attached as the cause.
     */
    private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
    {
        try
        {
            _entitlementService.registerSubscriptionReceipt(receipt);
        }
        catch (Exception e)
        {
            // INVALID_PURCHASE and PUBLICATION_CONFIGURATION each get their own non-zero alert
            // message id and a null cause, which PurchasingException replaces with its default
            // text.
            if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                throw new PurchasingException(null, 2131296357);
            }
            else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(null, 2131296360);
            }
            else if (e instanceof ViewerException && ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                // NOT_FOUND and all other failures carry only text, so their alert message id is
                // 0.
                throw new PurchasingException("Account ID not found");
            }
            else
            {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
                throw new PurchasingException("Subscription receipt validation failed.");
            }
        }
    }
}
