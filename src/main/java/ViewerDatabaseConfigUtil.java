/*
 * Generates an OrmLite table configuration file for the viewer's persisted model, preview and
 * operation classes. Running main writes one entry for each class in the array to a text file, so
 * tables can be configured at runtime without reading annotations.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.aldero.toolkit.library.operation.FolioArchive;
import com.aldero.toolkit.library.operation.FolioDownload;
import com.aldero.toolkit.library.operation.FolioUpdate;
import com.aldero.toolkit.library.operation.SectionDownload;
import com.aldero.toolkit.library.operation.SectionUpdate;
import com.aldero.toolkit.library.preview.FolioPreviewRecord;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.OtherFolioPart;
import com.aldero.toolkit.model.Section;
import com.aldero.toolkit.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Any class stored through OrmLite must be listed here, since a class left out gets no entry
     * in the generated file.
     */
    private static final Class<?>[] CLASSES =
    {
        FolioPreviewRecord.class,
        Folio.class,
        Article.class,
        Section.class,
        OtherFolioPart.class,
		SectionDownload.class,
		FolioDownload.class,
		FolioUpdate.class,
		FolioArchive.class,
		SectionUpdate.class,
        Subscription.class,
    };

    public static void main(String[] args) throws Exception {
    	// OrmLiteConfigUtil resolves this relative name by locating the project's res/raw
    	// directory and writing the file there.
    	writeConfigFile("ormliteconfig.txt", CLASSES);
    }

}
