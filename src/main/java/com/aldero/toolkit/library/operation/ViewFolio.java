/*
 * Opens the folio it was created with through the injected FolioOpenController when the operation
 * runs; postConstruct makes that folio the operation's owner after the superclass setup.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.library.FolioOpenController;
import com.aldero.toolkit.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
    @Inject FolioOpenController _folioOpenController;

    Folio _folio;
    
    protected ViewFolio(Folio folio)
    {
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        _folioOpenController.openFolio(_folio);
    }
}
