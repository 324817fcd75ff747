/*
 * Operation that reads the Folio.xml file in an article's root directory into an ArticleDescriptor
 * and applies it to that article. The injected fields are set only by member injection, after the
 * caller constructs the operation with an Article and a binding flag. A missing file or a reader
 * failure sends a VIEWER_ARTICLE_ERROR log event with MISSING_DATA or XML_PARSE as the error type.
 * It then writes a debug log entry and rethrows, so the failure reaches whoever runs the
 * operation.
 */
package com.aldero.toolkit.library.operation;

import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.parser.FolioReaderException;
import com.aldero.toolkit.foliomodel.parser.FolioXmlReader;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.persistence.PersistenceManager;
import com.aldero.toolkit.utils.FileUtils;
import com.aldero.toolkit.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void>
{
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    LoggingService _loggingService;
    private Article _article;
    /**
     * Forwarded unchanged to readArticleFolioXml.
     */
    boolean _isRightBinding = false;

    public ArticleParse(Article article, boolean isRightBinding)
    {
        super(true);
        _article = article;
        this._isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        try
        {
            File articleRoot = _article.getRoot();
            // For a root at /data/a1 this builds /data/a1/Folio.xml.
            File articleXmlFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream articleXmlStream = _streamFactory.createFileInputStream(articleXmlFile);
            ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(articleXmlStream, articleRoot,_isRightBinding);
            // _key is inherited from Operation and passed to the article together with the parsed
            // descriptor.
            _article.updateWith(this._key, articleDescriptor);
        }
        catch (FileNotFoundException e)
        {
            // The event identifies both the folio, through the article's folio id, and the article
            // itself.
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).
                setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR).
                setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA).
                setArticleId(_article.getId()).
                setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).
                send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", new Object[]{null});
            // Rethrown after logging. Other exception types from doWork propagate without a log
            // event.
            throw e;
        }
        catch (FolioReaderException e)
        {
            _loggingService.createLogBuilder().setIssueId(_article.getFolio().getId()).
                setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR).
                setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE).
                setArticleId(_article.getId()).
                setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE).
                send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }

    }
}
