/*
 * Counts archived tasks per group: each call returns one more than the previous value, or 1 when
 * there is no previous value yet.
 */
package com.torrotro.deployit.jcr.grouping;

import com.torrotro.deployit.task.archive.ArchivedTask;

public class Count implements Function<Integer> {

	private final String name;
	
	public Count(String name) {
		this.name = name;
	}
	
	@Override
	public Integer invoke(Object previousValue, ArchivedTask task) {
		Integer count = 1;
		if(previousValue != null) {
			count = (Integer)previousValue + 1;
		}
		return count;
	}

	@Override
	public String getName() {
		return name;
	}
	
}
