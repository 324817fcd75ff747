/*
 * Registers a purchase receipt with the entitlement service, either as a subscription or against a
 * single folio. It then records the entitlement type on the folio and saves the folio. The folio
 * is set as the operation's owner after the base postConstruct has run.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.entitlement.EntitlementService;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.purchasing.Product;
import com.aldero.toolkit.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {

	@Inject
	EntitlementService _entitlementService;
	
	private Receipt _receipt;
	private Folio _folio;
	
	
	protected RegisterReceipt(Folio folio, Receipt receipt)
	{
		super(true);
		_folio = folio;
		_receipt = receipt;
		
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Runs after super.postConstruct, so the owner is set only after the base setup has
		// finished.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Subscription receipts are registered without a folio ID, and every other product type is
		// registered against this folio's ID.
		if(_receipt.type == Product.Type.SUBSCRIPTION)
		{
			_entitlementService.registerSubscriptionReceipt(_receipt);
		}
		else
		{
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}
		
		// Record the entitlement type on the folio and persist it.
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		// For example, a SUBSCRIPTION receipt records "subscription", and any other type records
		// "receipt".
		descriptor.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? 
				"subscription" :
					"receipt";
		_folio.updateWith(_key, descriptor);
		try
		{
			_folio.persist();
		}
		catch (SQLException e)
		{
			// A database failure is logged and not rethrown, so doWork still returns normally
			// after the receipt has been registered.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}

}
