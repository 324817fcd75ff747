/*
 * Builds each kind of library operation with the same steps: construct it with its arguments,
 * optionally set its ID, inject its fields from the application graph, then call postConstruct.
 * Overloads without an ID pass null. OperationManager.registerOperation generates an ID for an
 * operation whose ID is null. Because injection always runs before postConstruct, injected fields
 * are already set when postConstruct runs. Some operations take their folio or section through a
 * setter, and that setter is called after postConstruct.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.FolioPart;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.purchasing.PurchasingActivity;
import com.aldero.toolkit.purchasing.PurchasingService;
import com.aldero.toolkit.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationFactory
{

	/**
	 * Set by the inject adapter; every factory method calls inject on it, so calling a factory
	 * method before injection throws a NullPointerException.
	 */
	@Inject
	ObjectGraph _applicationGraph;

	@Inject
	public OperationFactory()
	{
		
	}
	
	public LibraryUpdate createUpdate(String operationId, LibraryModel libraryModel)
	{
		LibraryUpdate retVal = new LibraryUpdate(libraryModel);
		retVal.setId(operationId);
		// Fills the new operation's @Inject fields, including inherited ones such as those
		// RegisterReceipt's adapter sets on the Operation supertype.
		_applicationGraph.inject(retVal);
		
		// Runs only after injection, so postConstruct can rely on injected fields being set.
		retVal.postConstruct();
		
		return retVal;
	}
	
	public GetFolioInfo createGetFolioInfo(String operationId, String folioId, LibraryModel libraryModel)
	{
		GetFolioInfo retVal = new GetFolioInfo(libraryModel, folioId);
		retVal.setId(operationId);
		_applicationGraph.inject(retVal);
		
		retVal.postConstruct();
		
		return retVal;
	}
	
	/**
	 * A null ID leaves the operation for OperationManager to assign one, such as "Native-"
	 * followed by a random UUID.
	 */
	public LibraryUpdate createUpdate(LibraryModel libraryModel)
	{
		return createUpdate(null, libraryModel);
	}

	public com.aldero.toolkit.library.operation.SignIn createSignIn(
			String operationId,
			String emailAddress,
			String password,
			String model)
	{
		SignIn retVal = new SignIn(emailAddress, password, model);
		retVal.setId(operationId);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}
	
	public com.aldero.toolkit.library.operation.SignIn createSignIn(
			String emailAddress,
			String password,
			String model)
	{
		return createSignIn(null, emailAddress, password, model);
	}

	public com.aldero.toolkit.library.operation.SignOut createSignOut(
			String operationId)
	{
		SignOut retVal = new SignOut();
		retVal.setId(operationId);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}
	
	public com.aldero.toolkit.library.operation.SignOut createSignOut()
	{
		return createSignOut(null);
	}
	
	public Subscribe createSubscribe(LibraryModel libraryModel,
			String productId, PurchasingService.PurchaseResponse purchaseResponse)
	{
		// Subscribe takes no ID, so no setId call is made here.
		Subscribe retVal = new Subscribe(libraryModel, productId, purchaseResponse);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}

	public FolioDownload createFolioDownload(String id, Folio folio)
	{
		FolioDownload retVal = new FolioDownload();
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		// The folio is set only after postConstruct, unlike operations that receive their folio
		// through the constructor.
		retVal.setFolio(folio);
		
		return retVal;
	}
	
	public FolioDownload createFolioDownload(Folio folio)
	{
		return createFolioDownload(null, folio);
	}

	public FolioUpdate createFolioUpdate(Folio folio)
	{
		return createFolioUpdate(null, folio);
	}
	
	public FolioUpdate createFolioUpdate(String id, Folio folio)
	{
		FolioUpdate retVal = new FolioUpdate();
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		retVal.setFolio(folio);
		
		return retVal;
	}
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchasingActivity)
	{
		return createFolioPurchase(null, folio, purchasingActivity);
	}
	
	public FolioPurchase createFolioPurchase(String id, Folio folio, final PurchasingActivity purchasingActivity)
	{
		FolioPurchase retVal = new FolioPurchase(folio, purchasingActivity);
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}
	
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
	{
		RegisterReceipt retVal = new RegisterReceipt(folio, receipt);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}

	public FolioArchive createFolioArchive(Folio folio)
	{
		return createFolioArchive(null, folio);
	}

	public FolioArchive createFolioArchive(String id, Folio folio)
	{
		FolioArchive retVal = new FolioArchive();
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		retVal.setFolio(folio);
		
		return retVal;
	}

	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height)
	{
		LoadPreview retVal = new LoadPreview(folio, orientation, width, height);
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}
	
	public ViewFolio createViewFolio(String id, Folio folio)
	{
		ViewFolio retVal = new ViewFolio(folio);
		retVal.setId(id);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();

		return retVal;
	}

	/**
	 * Section operations never call setId and receive their section after postConstruct.
	 */
	public SectionDownload createSectionDownload(Section section)
	{
		SectionDownload retVal = new SectionDownload();
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		retVal.setSection(section);
		
		return retVal;
	}
	
	public SectionUpdate createSectionUpdate(Section section)
	{
		SectionUpdate retVal = new SectionUpdate();
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		retVal.setSection(section);
		
		return retVal;
	}
	
	public PartDownload createPartDownload(FolioPart<?> part)
	{
		PartDownload retVal = new PartDownload(part);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}

	/**
	 * The flags value is passed through to FolioParse unchanged.
	 */
	public FolioParse createFolioParse(Folio folio, int flags)
	{
		FolioParse retVal = new FolioParse(folio, flags);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}

	public ArticleParse createArticleParse(Article article, boolean forceReparse)
	{
		ArticleParse retVal = new ArticleParse(article, forceReparse);
		_applicationGraph.inject(retVal);
		retVal.postConstruct();
		
		return retVal;
	}

}
