/*
 * Provides wall-clock time in milliseconds as an injectable singleton, delegating to
 * System.currentTimeMillis.
 */
package com.aldero.toolkit.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils
{

   @Inject
   public TimeUtils( )
   {
   }

   public long currentTimeMillis( )
   {
      return System.currentTimeMillis( );
   }
}
