/*
 * Supplies members injection for ReadingApiMediator through Dagger's Binding and MembersInjector
 * contracts. attach must run first: it asks the Linker for one binding per API service key plus
 * the members binding of JsApiMediator, and stores them in the fields. getDependencies then
 * reports all eight as injected bindings. injectMembers writes each binding's instance into the
 * mediator's package-visible fields, then hands the object to the supertype binding. There is no
 * get method, so the mediator itself must be created elsewhere.
 */
package com.aldero.toolkit.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a generated Dagger dependency injection helper.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator>
{
	private Binding<TransactionApi> _transactionApi;
	private Binding<DialogApi> _dialogApi;
	private Binding<DeviceApi> _deviceApi;
	private Binding<ConfigurationApi> _configurationApi;
	private Binding<AnalyticsApi> _analyticsApi;
	private Binding<ReadingApi> _readingApi;
	private Binding<FolioDataApi> _folioDataApi;
	/**
	 * Members binding for JsApiMediator, used to fill the fields that the parent class declares.
	 */
	private Binding<JsApiMediator> supertype;

	public ReadingApiMediator$$InjectAdapter()
	{
		// A null provide key with a members key registers this binding only for members injection,
		// not as a provider of new instances; false marks it as not a singleton.
		super (null, "members/com.aldero.toolkit.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	public void attach (Linker linker)
	{
		_transactionApi = (Binding<TransactionApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.TransactionApi",
				ReadingApiMediator.class);
		_dialogApi = (Binding<DialogApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.DialogApi", ReadingApiMediator.class);
		_deviceApi = (Binding<DeviceApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.DeviceApi", ReadingApiMediator.class);
		_configurationApi = (Binding<ConfigurationApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.ConfigurationApi",
				ReadingApiMediator.class);
		_analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.AnalyticsApi",
				ReadingApiMediator.class);
		_readingApi = (Binding<ReadingApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.ReadingApi",
				ReadingApiMediator.class);
		_folioDataApi = (Binding<FolioDataApi>) linker.requestBinding ("com.aldero.toolkit.jsapi.FolioDataApi",
				ReadingApiMediator.class);
		// The members/ prefix asks for the injector of the parent class rather than a provider of
		// an instance.
		supertype = (Binding<JsApiMediator>) linker.requestBinding ("members/com.aldero.toolkit.jsapi.JsApiMediator",
				ReadingApiMediator.class, false, true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies (Set<Binding<?>> bindings, Set<Binding<?>> injectedBindings)
	{
		injectedBindings.add (_transactionApi);
		injectedBindings.add (_dialogApi);
		injectedBindings.add (_deviceApi);
		injectedBindings.add (_configurationApi);
		injectedBindings.add (_analyticsApi);
		injectedBindings.add (_readingApi);
		injectedBindings.add (_folioDataApi);
		injectedBindings.add (supertype);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers (ReadingApiMediator object)
	{
		object._transactionApi = _transactionApi.get();
		object._dialogApi = _dialogApi.get();
		object._deviceApi = _deviceApi.get();
		object._configurationApi = _configurationApi.get();
		object._analyticsApi = _analyticsApi.get();
		object._readingApi = _readingApi.get();
		object._folioDataApi = _folioDataApi.get();
		// Runs after the subclass fields so that the parent class's own injected members are
		// filled too.
		supertype.injectMembers (object);
	}
}
