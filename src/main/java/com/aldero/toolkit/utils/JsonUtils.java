/*
 * Empty injectable singleton: its only member is the injection constructor.
 */
package com.aldero.toolkit.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
    @Inject
    public JsonUtils() { }
}
