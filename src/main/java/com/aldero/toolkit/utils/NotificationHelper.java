/*
 * Wraps the system notification manager so callers can build, post and cancel notifications by id
 * through one injected singleton.
 */
package com.aldero.toolkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.aldero.toolkit.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper
{
	/**
	 * Fetched once from the application context when the singleton is built.
	 */
	private NotificationManager _notificationManager = (NotificationManager)MainApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
	
	@Inject public NotificationHelper()
	{
	}
	
	@SuppressWarnings("deprecation")
	public Notification.Builder getNewBuilder()
	{
		return new Notification.Builder(MainApplication.getAppContext());
	}
	
	public void managerNotify(int id, Notification notification)
	{
		_notificationManager.notify(id, notification);
	}
	
	public void managerCancel(int id)
	{
		_notificationManager.cancel(id);
	}
}
