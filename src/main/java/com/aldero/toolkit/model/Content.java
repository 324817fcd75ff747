/*
 * Content extends OperationOwner and Persistable, adding a local storage id and a download size.
 */
package com.aldero.toolkit.model;

import com.aldero.toolkit.library.operation.OperationOwner;
import com.aldero.toolkit.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
	String getLocalStorageId();
	long getDownloadSize();
}
