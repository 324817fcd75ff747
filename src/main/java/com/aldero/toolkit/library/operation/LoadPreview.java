/*
 * Background operation that makes sure a folio's library preview image for one orientation is on
 * local disk and records that file's path. The distribution service supplies the image URL and the
 * image loader's disc cache maps it to a file. A download is attempted only when that file is
 * absent. The path is read back through getPreviewImagePath once the operation has run.
 */
package com.aldero.toolkit.library.operation;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.distribution.DistributionService;
import com.aldero.toolkit.folioview.controller.FolioViewUtils;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>
{
  @Inject
  DistributionService _distributionService;
  @Inject
  LibraryModel        _libraryModel;
  @Inject
  FolioViewUtils      _folioViewUtils;

  private Folio       _folio;
  private Orientation _orientation;

  /**
   * Holds the absolute local file path, not a URL, and stays null until doWork finishes without
   * throwing.
   */
  private String      _previewImageURL;

  @Inject
  ImageLoader         _imageloader;

  protected LoadPreview(Folio folio, Orientation orientation, int width, int height)
  {
    super(false);
    _folio = folio;
    _orientation = orientation;
    // Any later injection by the adapter overwrites this value.
    _imageloader = ImageLoader.getInstance();
  }

  @Override
  public void postConstruct()
  {
    super.postConstruct();
    // Runs after the superclass has created its signals and registered with the manager; it then
    // also registers this operation with the folio.
    setOwner(_folio);
  }

  @Override
  protected void doWork() throws Throwable
  {
    String previewImageUrl = _distributionService.getLibraryPreviewURL(_folio, _orientation);
    // Looks up the cache file for this URL so the existence check below can skip the download.
    File f = _imageloader.getDiscCache().get(previewImageUrl);

    if (!f.exists())
    {

      DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());

      // Blocks the worker thread until the load returns.
      Bitmap bmp = _imageloader.loadImageSync(previewImageUrl);

      if (bmp == null)
      {
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
        // Operation.run catches this as a generic Throwable, stores it and moves the state to
        // FAILED.
        throw new FileNotFoundException(_folio.getId() + " download failed.");
      }
      else
      {
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
      }

    }

    // Set on both paths: a file that already existed, or one after a download that succeeded.
    _previewImageURL = f.getAbsolutePath();
  }

  public String getPreviewImagePath()
  {
    return _previewImageURL;
  }
}
