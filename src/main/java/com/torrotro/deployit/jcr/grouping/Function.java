/*
 * Folds one archived task into a previously accumulated value.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.archive.ArchivedTask;

public interface Function<T> {

	T invoke(Object previousValue, ArchivedTask task);
	
	String getName();
	
}
