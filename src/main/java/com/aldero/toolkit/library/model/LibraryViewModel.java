/*
 * Keeps a filtered, sorted list of library folios for display and dispatches a changed signal when
 * its contents differ. The constructor injects its fields from the application graph, registers on
 * the operation manager's add signal and listens to LibraryModel changes. When the model's current
 * state-changing operation becomes a LibraryUpdate or SignOut, a one-shot handler waits for it to
 * finish. If it did not fail, the handler rebuilds the list on the background executor. A rebuild
 * copies the model's folios, drops those rejected by the mode-dependent rule or the filter
 * constraint, sorts them, and replaces the stored list only if the result differs.
 */
package com.aldero.toolkit.library.model;

import com.google.common.base.Strings;
import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.configuration.SettingsService;
import com.aldero.toolkit.library.operation.FolioArchive;
import com.aldero.toolkit.library.operation.FolioDownload;
import com.aldero.toolkit.library.operation.FolioDownloadProgress;
import com.aldero.toolkit.library.operation.LibraryUpdate;
import com.aldero.toolkit.library.operation.Operation;
import com.aldero.toolkit.library.operation.OperationManager;
import com.aldero.toolkit.library.operation.SignOut;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.PropertyChange;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.RenditionUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel {

    //Singleton Classes Needing Injection without constructor
    @Inject
    BackgroundExecutor _executor;
    /**
     * Field copy of LibraryModel. The constructor subscribes on its libraryModel parameter, while
     * the rebuild and the change handler read this field.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationManager _operationManager;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    SettingsService _settingsService;

    /**
     * Null until the first rebuild finishes, so getDisplayableFolios returns null before then.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * Null or empty means every folio passes the text filter.
     */
    private String _filterConstraint = null;

    //Handler to get updates for displayable folio changes
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes)
            {
                // A dispatch may carry several property changes, and only a change of the current
                // state-changing operation matters here.
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
                    // instanceof is false for null, so a cleared operation subscribes nothing.
                    if(currentStateChangingOperation instanceof LibraryUpdate || currentStateChangingOperation instanceof SignOut)
                    {
                        // addOnce attaches the done handler for this one operation's completion
                        // only, so handlers do not pile up across operations.
                        currentStateChangingOperation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // A failed update or sign-out leaves the displayed list as it was.
            if(operation.getThrowable() == null)
            {
                updateDisplayableFoliosAsync();
            }
        }
    };


    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> folioDownloadOperation) {
                    // Do nothing.
                }
            };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> folioArchiveOperation) {
            // Do nothing.
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @Override
        public void onDispatch(List<Operation<?>> operation) {
            // Only the first operation in the dispatched list is examined.
            Operation<?> sender = operation.get(0);
            if (sender != null) {
                if (sender instanceof FolioDownload) {
                    ((FolioDownload) sender).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (sender instanceof FolioArchive) {
                    ((FolioArchive) sender).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Orders by date, later first, with null dates ahead of dated folios. Ties go to magazine
     * title, then folio number, both ascending ignoring case with nulls first, then to the stage
     * flag. For example, with equal dates, "Alpha" sorts before "beta" because compareToIgnoreCase
     * of "beta" against "Alpha" is positive.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio lhs, Folio rhs) {
            int result = 0;
            Date lDate = lhs.getDate();
            Date rDate = rhs.getDate();
            if(lDate == null && rDate == null)
            {
                result = 0;
            }
            else if(lDate == null)
            {
                result = -1;
            }
            else if(rDate == null)
            {
                result = 1;
            }
            else                //Compare Date descending (later first)
            {
                // A later lDate gives a positive compareTo, which the negation turns negative, so
                // the later folio comes first.
                result = lDate.compareTo(rDate);
                result = result* -1;
            }
            if(result == 0)
            {
                String lMagazineTitle = lhs.getMagazineTitle();
                String rMagazineTitle = rhs.getMagazineTitle();
                if(lMagazineTitle == null && rMagazineTitle == null)
                {
                    result = 0;
                }
                else if(lMagazineTitle == null)
                {
                    result = -1;
                }
                else if(rMagazineTitle == null)
                {
                    result = 1;
                }
                else
                {
                    result = lMagazineTitle.compareToIgnoreCase(rMagazineTitle);
                }
                if(result == 0)
                {
                    String lFolioNumber = lhs.getFolioNumber();
                    String rFolioNumber = rhs.getFolioNumber();
                    if(lFolioNumber == null && rFolioNumber == null)
                    {
                        result = 0;
                    }
                    else if(lFolioNumber == null)
                    {
                        result = -1;
                    }
                    else if(rFolioNumber == null)
                    {
                        result = 1;
                    }
                    else
                    {
                        result = lFolioNumber.compareToIgnoreCase(rFolioNumber);
                    }
                }
                if(result == 0)
                {
                    // With a staged rhs and a production lhs this is true.compareTo(false) = 1, so
                    // on a full tie staged folios sort before production ones.
                    Boolean lStaged = lhs.isStage();
                    Boolean rStaged = rhs.isStage();
                    // Bias production over stage
                    result = Boolean.valueOf(rStaged).compareTo(lStaged);
                }
            }
            return result;
        }
    };
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) {
        // Fills the @Inject fields now, because the inject adapter assigns them only after this
        // constructor returns, and the next line already needs _operationManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();
        // Rebuilds start only from this subscription; the constructor itself builds no list.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    public SignalFactory.SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }

    public void updateDisplayableFoliosAsync()
    {
        // Returns at once. The rebuild and any changed-signal dispatch happen on the executor's
        // thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                updateDisplayableFolios();
            }
        });
    }

    public void updateDisplayableFolios()
    {
        // Read once through the synchronized getter, so the whole pass filters with one value even
        // if setFilterConstraint runs meanwhile.
        String filterConstraint = getFilterConstraint();

        // A copy, so removing through the iterator leaves the model's map untouched.
        List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());

        //Iterate through all of the folios and strip out those we are not displaying.
        Iterator<Folio> it = folios.iterator();
        Folio currentFolio;
        while(it.hasNext())
        {
            currentFolio = it.next();
            // In this mode a folio stays only if it is free or viewable and matches the
            // constraint.
            if(_settingsService.isAdobeContentViewer()) {
                //Remove the folios that are not downloaded or free and those that don't contain our constraint
                if((!currentFolio.isFree() && !currentFolio.isViewable()) || !folioMatchesConstraint(currentFolio, filterConstraint))
                {
                    it.remove();
                }
            }
            else {
                //Remove the folios that are not downloaded, in download process, or free
                if(((!currentFolio.isViewable() && currentFolio.getCurrentStateChangingOperation() == null)
                        && !currentFolio.isFree() && Strings.isNullOrEmpty(currentFolio.getEntitlementType())
                        && Strings.isNullOrEmpty(currentFolio.getPrice()))
                        || !folioMatchesConstraint(currentFolio, filterConstraint))
                {
                    // Reached when the folio fails the constraint, or when it is not viewable, has
                    // no state-changing operation, is not free, and has neither an entitlement
                    // type nor a price. A priced folio that is not downloaded therefore stays
                    // listed.
                    it.remove();
                }
            }
        }
        // Sorting before the comparison means a pure reordering also counts as a change.
        Collections.sort(folios, _folioComparator);
        // List.equals compares element by element in order. Because _displayableFolios starts
        // null, the first pass always stores its result and dispatches, even for an empty list.
        if(!folios.equals(_displayableFolios)) {
            _displayableFolios = folios;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Folio> getDisplayableFolios()
    {
        return _displayableFolios;
    }

    /**
     * A null or empty constraint matches every folio. Otherwise the folio matches when its
     * magazine title, folio number or product id contains the constraint ignoring case, and a null
     * field counts as no match. For example, "vol" matches folio number "Vol 3".
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) {
        boolean folioMatchesConstraint = true;
        if (constraint != null && constraint.length() != 0) {
            // Convert the constraint to uppercase (case-insensitive)
            String constraintUppercase = constraint.toString().toUpperCase();

            // Test to make sure the magazine title, product id, or folio number contains the constraint
            if (
                (folio.getMagazineTitle() == null || !folio.getMagazineTitle().toUpperCase().contains(constraintUppercase)) &&
                (folio.getFolioNumber() == null || !folio.getFolioNumber().toUpperCase().contains(constraintUppercase)) &&
                (folio.getProductId() == null || !folio.getProductId().toUpperCase().contains(constraintUppercase))) {
                folioMatchesConstraint = false;
            }
        }

        return folioMatchesConstraint;
    }

    /**
     * Only stores the value; the list is rebuilt with it on the next updateDisplayableFolios call.
     */
    public synchronized void setFilterConstraint(String constraint)
    {
        _filterConstraint = constraint;
    }

    public synchronized String getFilterConstraint()
    {
        return _filterConstraint;
    }
}
