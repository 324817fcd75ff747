/*
 * Checks that FolioXmlReader reads an article's Folio.xml stream into an ArticleDescriptor, with
 * each page source resolved against the article folder passed in. It also checks that unclosed
 * markup, a folio root where a contentStack is expected, and empty input all end in
 * FolioReaderException. Each test builds a new reader.
 */
package com.aldero.toolkit.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldero.toolkit.AppTestCase;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The reader of the per-article Folio.xml that ArticleParse runs (the reader is built by the graph
 * from its no-argument constructor and holds no state).
 */
public class FolioXmlReaderTest extends AppTestCase {

    /**
     * The cover article of the free-issue test folio. It holds both the manifest that is read and
     * the folder that relative page sources are resolved against.
     */
    private static final File COVER = new File("src/test/resources/folios/free-issue/cover");

    @Test
    public void pageAssetsResolveToFileUrisUnderTheArticleFolder() throws Exception {
        ArticleDescriptor article = new FolioXmlReader().readArticleFolioXml(
                new FileInputStream(new File(COVER, "Folio.xml")), COVER, false);
        assertEquals("Cover", article.title);
        assertEquals(1, article.portraitTiles.size());
        // The cast assumes the first portrait tile's content is a raster page.
        RasterAsset page = (RasterAsset) article.portraitTiles.get(0).content;
        assertEquals("file", page.uri.getScheme());
        // The relative source page1.png comes back as an absolute file path under COVER, not as
        // the bare name written in the manifest.
        assertEquals(new File(COVER, "page1.png").getAbsolutePath(), page.uri.getPath());
        assertEquals(1024, page.size.height);
    }

    @Test
    public void malformedOrForeignXmlFailsWithFolioReaderException() {
        // In order: a title element left open inside metadata, a well-formed folio root in place
        // of contentStack, and empty input.
        String[] documents = {
            "<contentStack id=\"a\"><metadata><title>Open</metadata></contentStack>",
            "<folio id=\"a\"/>",
            "",
        };
        for (String document : documents) {
            try {
                new FolioXmlReader().readArticleFolioXml(
                        new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), COVER, false);
                // fail throws an AssertionError, which the FolioReaderException catch below does
                // not take, so a document that reads cleanly fails the test.
                fail("read without error: " + document);
            } catch (FolioReaderException expected) {
                // Whatever the failure, the exception must carry either a message or a cause.
                assertTrue(expected.getMessage() != null || expected.getCause() != null);
            }
        }
    }
}
