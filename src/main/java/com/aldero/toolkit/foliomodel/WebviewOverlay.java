package com.aldero.toolkit.foliomodel;

import android.net.Uri;

/**
 * An {@link Overlay} that renders an HTML file.
 *
 */
public class WebviewOverlay extends Overlay {

  /**
   * The {@link Uri} to the resource. The {@link Uri}
   * may be a local file or a remote resource.
   */
  public Uri uri;

  /**
   * <code>true</code> if this webview has a bottom alignment constraint and has
   * room for toolbar related soft keys below it.
   */
  public boolean hasSoftBottom = false;

  /**
   * <code>true</code> if the webview should initially be loading the HTML
   * page immediately after parsing the folio.  <code>false</code> if the
   * content should stay un-initialized until the user views the page.
   */
  public boolean autoStart = false;

  /**
   * Delay time with before webview starts automatically if
   * {@link WebviewOverlay#autoStart} is <code>true</code>.
   */
  public int autoStartDelay = 0;

  /**
   * <code>true</code> to use a transparent background color for the webview.
   */
  public boolean useTransparentBackground = false;

  /**
   * <code>false</code> to disallow touch interaction with the contents of the webview object
   * (i.e. links, buttons, and form controls reacting to input).  <code>true</code> to enable
   * normal webview interaction.
   */
  public boolean userInteractionEnabled = true;

  /**
   * <code>true</code> if the HTML content should be initially scaled
   * to fit the frame of the webview
   */
  public boolean scaleContentToFit = false;
  
  /**
   * <code>false</code> if the webview content <bold>is not</bold>
   * from a trusted source and should not be able to set anything in the
   * javascript interface 
   */
  public boolean isTrustedContent = false;

  /**
   * Construct a new {@link WebviewOverlay}
   * @param uid - the uid of the overlay
   */
  public WebviewOverlay(String uid) {
    // Defaults leave the content untrusted, not autostarted, opaque and interactive; a parser must
    // set isTrustedContent explicitly to widen access.
    super(uid);
  }
}
