/*
 * Builds folios, articles, other folio parts, sections and subscriptions by the same three steps:
 * construct the object, inject its fields from the application object graph, then call
 * postConstruct. Folios and articles get one extra step when their descriptor shows the content is
 * already present locally.
 */
package com.aldero.toolkit.model;

import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.model.vo.SectionDescriptor;
import com.aldero.toolkit.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
	/**
	 * The graph that fills the injected fields of every object built here.
	 */
	@Inject ObjectGraph applicationGraph;
	
	@Inject
	public FolioFactory() {
	}

	public Folio createFolio(final FolioDescriptor folioDescriptor) {
		Folio result = new Folio(folioDescriptor, this);

		// Injection comes before postConstruct, so that step already sees the injected fields.
		applicationGraph.inject(result);
		result.postConstruct();
		// A descriptor read from a folio directory (a sideloaded folio) brings its articles.
		if (!folioDescriptor.articleDescriptors.isEmpty()) {
			// Uses the folio's own modificationKey. A descriptor with no articles skips this
			// update.
			result.updateWith(result.modificationKey, folioDescriptor);
		}
		return result;
	}

	public Article createArticle(final ArticleDescriptor articleDescriptor, final Folio folio) {
		Article result = new Article(articleDescriptor, folio);

		applicationGraph.inject(result);
		result.postConstruct();
		// An article whose folder is given is on disk already (a sideloaded folio).
		if (articleDescriptor.root != null) {
			// The fields are set directly, with no key, so the article counts as installed at the
			// given folder.
			result._root = articleDescriptor.root;
			result._isInstalled = true;
		}
		return result;
	}
	
	public OtherFolioPart createOtherFolioPart(final ArticleDescriptor articleDescriptor, final Folio folio) {
		OtherFolioPart result = new OtherFolioPart(articleDescriptor, folio);

		applicationGraph.inject(result);
		result.postConstruct();
		return result;
	}

	public Section createSection(final SectionDescriptor sectionDescriptor, final Folio folio) {
		Section result = new Section(sectionDescriptor, folio);

		applicationGraph.inject(result);
		result.postConstruct();
		return result;
	}

	public Subscription createSubscription(final Receipt receipt) {
		Subscription result = new Subscription(receipt);

		applicationGraph.inject(result);
		result.postConstruct();
		return result;
	}
}
