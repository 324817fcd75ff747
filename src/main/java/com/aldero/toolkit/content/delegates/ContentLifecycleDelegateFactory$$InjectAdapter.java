/*
 * Supplies Dagger with ContentLifecycleDelegateFactory instances. The constructor registers the
 * binding under the factory's provide and members keys and flags it as a singleton, and get builds
 * a new factory through its no-argument constructor.
 */
package com.aldero.toolkit.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code ContentLifecycleDelegateFactory}s.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
		implements Provider<ContentLifecycleDelegateFactory> {
	
	public ContentLifecycleDelegateFactory$$InjectAdapter() {
		super("com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory",
				"members/com.aldero.toolkit.content.delegates.ContentLifecycleDelegateFactory", true,
				ContentLifecycleDelegateFactory.class);
	}
	
	/**
	 * @return The new {@code ContentLifecycleDelegateFactory}.
	 */
	@Override
	public ContentLifecycleDelegateFactory get() {
		return new ContentLifecycleDelegateFactory();
	}
}
