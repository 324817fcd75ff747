package com.aldero.toolkit.library.preview;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.Orientation;

/**
 * A minimal object for describing a preview. Useful to ensure you don't keep around
 * references to Folio objects.
 *
 */
public class PreviewDescriptor
{
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    /**
     * Create a preview descriptor for the given folio and orientation with the desired width.
     * The height will be extrapolated with an assumed ratio of 16:9 if the folio doesn't
     * provide a target dimensions object.
     * 
     * @param folio
     * @param orientation
     * @param width
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int width)
    {
        this.folio = folio;
        this.orientation = orientation;

        // Zero and negative widths are rejected before the height is derived from them.
        if (width <= 0)
        {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }
        TargetDimension targetDimension = folio.getTargetDimensions();
        if (targetDimension != null)
        {
            // A worked example: with narrowDimension 768, wideDimension 1024 and width 384, the
            // ratio is 2.0 and the height is 512, so the target's aspect ratio is kept.
            double ratio = (double) targetDimension.narrowDimension / width;
            int height = (int) ((double) targetDimension.wideDimension / ratio);
            this.dimensions = new Dimension(width, height);
        }
        else
        {
            // Without target dimensions, a width of 900 gives int(900 * 1.777) = 1599.
            this.dimensions = new Dimension(width, (int) (width * 1.777));
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        else if (obj == this) return true;
        else if (obj instanceof PreviewDescriptor)
        {
            PreviewDescriptor descriptor = (PreviewDescriptor) obj;
            // Only the width is compared, since the height is derived from the folio and width.
            return descriptor.folio.equals(folio) &&
                descriptor.orientation.equals(orientation) &&
                    (descriptor.dimensions.width == dimensions.width);
        }
        else return false;
    }

    @Override
    public int hashCode()
    {
        // The shifts mix the three hashes. Equal descriptors have equal dimensions, so the result
        // stays consistent with equals.
        return (((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode();
    }

    @Override
    public String toString()
    {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }

}
