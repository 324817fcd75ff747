/*
 * Builds EntitlementXmlParser instances for Dagger's runtime graph. The linker calls attach first
 * to fill both binding fields; until then get and injectMembers would dereference null. get passes
 * the resolved LoggingService to the constructor, then delegates field injection to the
 * BaseXmlParser members binding. getDependencies reports those same two bindings so the graph can
 * link them.
 */
package com.aldero.toolkit.entitlement;

import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
		implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
	private Binding<LoggingService> loggingService;
	private Binding<BaseXmlParser> supertype;

	public EntitlementXmlParser$$InjectAdapter() {
		super("com.aldero.toolkit.entitlement.EntitlementXmlParser", "members/com.aldero.toolkit.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
	}

	@Override public void attach(Linker linker) {
		loggingService = (Binding<LoggingService>) linker.requestBinding("com.aldero.toolkit.logging.LoggingService", EntitlementXmlParser.class);
		// The "members/" key binds only the superclass's injectable fields, not a way to construct
		// it.
		supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.aldero.toolkit.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
	}

	@Override public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> supertypes) {
		injectables.add(loggingService);
		supertypes.add(supertype);
	}

	@Override public EntitlementXmlParser get() {
		EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
		// Runs after construction so fields declared on BaseXmlParser are filled before the
		// instance is returned.
		injectMembers(result);
		return result;
	}

	@Override public void injectMembers(EntitlementXmlParser object) {
		supertype.injectMembers(object);
	}
}
