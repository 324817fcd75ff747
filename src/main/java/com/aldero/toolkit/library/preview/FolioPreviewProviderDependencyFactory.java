package com.aldero.toolkit.library.preview;

import android.content.Context;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.image.BitmapFactory;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.persistence.ApplicationOpenHelper;
import com.aldero.toolkit.signal.SignalFactory;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;
import com.aldero.toolkit.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * I encapsulate the creation of the internal dependencies of the {@link FolioPreviewProvider}.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory
{

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;
    @Inject ApplicationOpenHelper _helper;

    @Inject
    public FolioPreviewProviderDependencyFactory(
            SignalFactory signalFactory,
            BackgroundExecutor executor,
            FileUtils fileUtils,
            BitmapFactory bitmapFactory,
            StreamFactory streamFactory,
            DistributionService distributionService)
    {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    /**
     * I return the directory to put the cache in. This is instantiated from
     * the application context.
     */
    private static File getCacheDirectory()
    {
        File cacheDirectory = MainApplication.getAppContext()
                .getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
        // Every disk cache created here shares this directory.
        return cacheDirectory;
    }

    /**
     * I create a disk-based preview cache.
     */
    public PreviewCache createDiskCache()
    {
        return new DiskPreviewCache(
                        getCacheDirectory(),
                        new DiskPreviewCache.RecordManager(_helper),
                        _fileUtils,
                        _streamFactory,
                        _bitmapFactory,
                        _executor);
    }

    /**
     * I create a memory-based preview cache.
     */
    public PreviewCache createMemoryCache()
    {
        // Each call returns a separate, empty cache.
        return new MemoryPreviewCache();
    }

    /**
     * I create a preview provider that downloads previews remotely.
     */
    public PreviewProvider createRemotePreviewProvider()
    {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * I create a PreviewPrefetcher instance.
     * 
     * @param cache the cache to hold the images in
     * @param fulfillerProvider the {@link FolioPreviewProvider} instance the prefetcher works with
     * @param priorityGenerator the generator for the load priorities
     * @param portraitWidth the width to load portrait preview images at
     * @param landscapeWidth the width to load landscape preview images at
     * @param folios the set of folios that will be loaded
     * @param highPriorityOrientation the orientation to prefetch first
     * @return a new {@link PreviewPrefetcher} instance ready to go.
     */
    public PreviewPrefetcher createPreviewPrefetcher(
            PreviewCache cache,
            FolioPreviewProvider fulfillerProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
            int portraitWidth,
            int landscapeWidth,
            List<Folio> folios,
            Orientation highPriorityOrientation)
    {
        return new PreviewPrefetcher(
                cache,
                fulfillerProvider,
                priorityGenerator,
                portraitWidth,
                landscapeWidth,
                folios,
                highPriorityOrientation,
                _signalFactory,
                _executor);
    }
}
