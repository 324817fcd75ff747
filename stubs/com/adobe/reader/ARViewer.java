/*
 * Stand-in for the PDF engine's viewer, which does not ship with this build. It runs the engine's
 * work (opening documents, rendering pages) on one worker thread, in the order posted. The
 * stand-in keeps no cache of rendered pages, so there is nothing to trim.
 */
package com.adobe.reader;

import android.content.Context;

import com.aldero.toolkit.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
    private final ExecutorService _workerThread;

    public ARViewer(Context context, TetraPdfLibrary pdfLibrary)
    {
        _workerThread = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable runnable)
            {
                Thread thread = new Thread(runnable, "ARViewerWorkerThread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void postToWorkerThread(Runnable runnable)
    {
        _workerThread.execute(runnable);
    }

    /**
     * @param docViewManager the document whose cached views may go, or null for all documents
     */
    public void trimCache(ARDocViewManager docViewManager)
    {
        // No rendered pages are cached by the stand-in.
    }
}
