/*
 * Part of the stand-ins for the two PDF engines (MuPDFCore and the engine under com.adobe.reader),
 * which do not ship with this build. It reads what the stand-ins need from the PDF file itself:
 * the pages in page-tree order with their MediaBox, CropBox and Rotate entries (inherited from
 * the parent page-tree nodes where a page has none). Files whose page tree sits in compressed
 * object streams fall back to the page tree's /Count and the first MediaBox found.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdfFileInfo
{
    /** US Letter, in points, for pages that declare no MediaBox at all. */
    private static final RectF DEFAULT_MEDIA_BOX = new RectF(0, 0, 612, 792);

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+\\d+\\s+\\d+\\s+R");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+(-?\\d+)");
    private static final String NUMBER = "\\s*([-+]?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    private static final Pattern CROP_BOX = Pattern.compile("/CropBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    /**
     * One page: its boxes in points, and its rotation in degrees.
     */
    public static final class Page
    {
        public final RectF mediaBox;
        public final RectF cropBox;
        public final int rotation;

        Page(RectF mediaBox, RectF cropBox, int rotation)
        {
            this.mediaBox = mediaBox;
            this.cropBox = cropBox;
            this.rotation = rotation;
        }

        /** The width of the page as shown, in points. */
        public float getWidth()
        {
            return isTurned() ? cropBox.height() : cropBox.width();
        }

        /** The height of the page as shown, in points. */
        public float getHeight()
        {
            return isTurned() ? cropBox.width() : cropBox.height();
        }

        private boolean isTurned()
        {
            return ((rotation % 180) + 180) % 180 == 90;
        }
    }

    private final List<Page> _pages;

    private PdfFileInfo(List<Page> pages)
    {
        _pages = pages;
    }

    /**
     * Reads the pages of a PDF file.
     *
     * @throws IOException if the file cannot be read, is no PDF file or has no pages
     */
    public static PdfFileInfo read(String path) throws IOException
    {
        if (path == null)
        {
            throw new IOException("No PDF file given.");
        }
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
        {
            throw new IOException("Not a PDF file: " + path);
        }

        // The dictionaries of all objects; stream data is cut off.
        Map<Integer, String> objects = new HashMap<Integer, String>();
        Matcher matcher = OBJECT.matcher(text);
        while (matcher.find())
        {
            String body = matcher.group(3);
            int stream = body.indexOf("stream");
            objects.put(Integer.valueOf(matcher.group(1)), stream >= 0 ? body.substring(0, stream) : body);
        }

        List<Page> pages = new ArrayList<Page>();
        Integer treeRoot = findPageTreeRoot(text, objects);
        if (treeRoot != null)
        {
            collectPages(objects, treeRoot, null, null, 0, new HashSet<Integer>(), pages);
        }
        if (pages.isEmpty())
        {
            int count = 0;
            Matcher countMatcher = COUNT.matcher(text);
            while (countMatcher.find())
            {
                count = Math.max(count, Integer.parseInt(countMatcher.group(1)));
            }
            if (count == 0)
            {
                Matcher pageMatcher = TYPE_PAGE.matcher(text);
                while (pageMatcher.find())
                {
                    count++;
                }
            }
            RectF mediaBox = parseBox(MEDIA_BOX, text);
            if (mediaBox == null)
            {
                mediaBox = DEFAULT_MEDIA_BOX;
            }
            for (int i = 0; i < count; i++)
            {
                pages.add(new Page(mediaBox, mediaBox, 0));
            }
        }
        if (pages.isEmpty())
        {
            throw new IOException("No pages in PDF file: " + path);
        }
        return new PdfFileInfo(pages);
    }

    public int getPageCount()
    {
        return _pages.size();
    }

    /**
     * @throws IndexOutOfBoundsException for a page number not in the document
     */
    public Page getPage(int pageNum)
    {
        return _pages.get(pageNum);
    }

    private static Integer findPageTreeRoot(String text, Map<Integer, String> objects)
    {
        // The catalog named by the last /Root entry (the latest update) points at the page tree.
        Matcher rootMatcher = ROOT.matcher(text);
        Integer catalog = null;
        while (rootMatcher.find())
        {
            catalog = Integer.valueOf(rootMatcher.group(1));
        }
        if (catalog != null && objects.containsKey(catalog))
        {
            Matcher pagesMatcher = PAGES_REF.matcher(objects.get(catalog));
            if (pagesMatcher.find())
            {
                return Integer.valueOf(pagesMatcher.group(1));
            }
        }
        // Otherwise, the page-tree node without a parent.
        for (Map.Entry<Integer, String> entry : objects.entrySet())
        {
            if (TYPE_PAGES.matcher(entry.getValue()).find() && !PARENT.matcher(entry.getValue()).find())
            {
                return entry.getKey();
            }
        }
        return null;
    }

    private static void collectPages(Map<Integer, String> objects, Integer node, RectF inheritedMediaBox,
            RectF inheritedCropBox, int inheritedRotation, Set<Integer> visited, List<Page> pages)
    {
        String body = objects.get(node);
        if (body == null || !visited.add(node))
        {
            return;
        }
        // Only the node's own entries count, not those of the kids listed in it.
        String ownEntries = KIDS.matcher(body).replaceAll("");
        RectF mediaBox = parseBox(MEDIA_BOX, ownEntries);
        if (mediaBox == null)
        {
            mediaBox = inheritedMediaBox;
        }
        RectF cropBox = parseBox(CROP_BOX, ownEntries);
        if (cropBox == null)
        {
            cropBox = inheritedCropBox;
        }
        Matcher rotateMatcher = ROTATE.matcher(ownEntries);
        int rotation = rotateMatcher.find() ? Integer.parseInt(rotateMatcher.group(1)) : inheritedRotation;

        if (TYPE_PAGES.matcher(body).find())
        {
            Matcher kidsMatcher = KIDS.matcher(body);
            if (kidsMatcher.find())
            {
                Matcher refMatcher = REF.matcher(kidsMatcher.group(1));
                while (refMatcher.find())
                {
                    collectPages(objects, Integer.valueOf(refMatcher.group(1)), mediaBox, cropBox, rotation, visited, pages);
                }
            }
        }
        else if (TYPE_PAGE.matcher(body).find())
        {
            RectF pageMediaBox = mediaBox != null ? mediaBox : DEFAULT_MEDIA_BOX;
            RectF pageCropBox = cropBox != null ? cropBox : pageMediaBox;
            pages.add(new Page(pageMediaBox, pageCropBox, rotation));
        }
    }

    private static RectF parseBox(Pattern pattern, String text)
    {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find())
        {
            return null;
        }
        try
        {
            float x0 = Float.parseFloat(matcher.group(1));
            float y0 = Float.parseFloat(matcher.group(2));
            float x1 = Float.parseFloat(matcher.group(3));
            float y1 = Float.parseFloat(matcher.group(4));
            return new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
