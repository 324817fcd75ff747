/*
 * Injected singleton that picks the PDF engine from the PdfUtils.enableMuPDF flag and returns the
 * matching library. Each library lives in its own holder class, so it is created with the
 * application context only when that engine is first requested.
 */
package com.aldero.toolkit.pdf;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.utils.PdfUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class will obtain and return the current instance of the {@link PdfLibrary}.
 *
 */
@Singleton
public class PdfManager {
    
    @Inject
    public PdfManager() {
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
    }
    
    /**
     * Returns the current instance of {@link PdfLibrary}
     * @return {@link PdfLibrary}
     */
    public PdfLibrary getPdfLibrary() {
        // The flag is read on each call, so the engine returned follows the flag's current value.
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }
    
    @Inject
    BackgroundExecutor _backgroundExecutor;
    PrioritizedTaskScheduler<Integer> _taskScheduler;
    
    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }
    
    private static class TetraPdfLibraryHolder {
       public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
   }
}
