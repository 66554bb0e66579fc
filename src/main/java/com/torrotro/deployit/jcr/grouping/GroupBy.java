/*
 * Groups archived tasks into rows keyed by the values of chosen properties, and folds each task
 * into its row through aggregation functions. A property reads the declared field of ArchivedTask
 * with that name when one exists, otherwise the entry with that name in the task's metadata map.
 * Call process once per task, then getResult; a row is built from the first task with its key, and
 * later tasks with the same key only update that row's function values.
 */
package com.torrotro.deployit.jcr.grouping;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.task.archive.ArchivedTask;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupBy {

	private final List<Function<?>> functions;
	private final Map<String, Map<String, Object>> result = Maps.newHashMap();
	private final Set<String> propertyNames;
	private final Map<String, Field> fields;

	public GroupBy(Collection<String> properties, Function<?>... functions) {
		fields = getFields(properties);
		// A sorted set gives key parts and row columns a fixed alphabetical order, whatever order
		// the properties were passed in.
		propertyNames = Sets.newTreeSet(properties);
		this.functions = functions != null ? Lists.newArrayList(functions) : Lists.<Function<?>>newArrayList();
	}

	private Map<String, Field> getFields(Collection<String> properties) {
		Map<String, Field> fields = Maps.newHashMap();
		for(String property : properties) {
			try {
				// Names with no declared field are left out of the map, so getPropertyValue reads
				// them from metadata instead.
				Field field = ArchivedTask.class.getDeclaredField(property);
				field.setAccessible(true);
				fields.put(property, field);
			} catch (NoSuchFieldException e) {
				// ignore
			}
		}
		return fields;
	}

	public void process(ArchivedTask task) {
		String key = buildKey(task);
		Map<String, Object> row = result.get(key);
		if(row == null) {
			row = Maps.newHashMap();
			for (String property : propertyNames) {
				try {
					row.put(property, getPropertyValue(task, property));
				} catch (IllegalAccessException e) {
					// ignore
				}
			}
			result.put(key, row);
		}
		executeFunctions(task, key, row);
	}
	
	private Object getPropertyValue(ArchivedTask task, String property) throws IllegalAccessException {
		Field field = fields.get(property);
		if(field != null) {
			return field.get(task);
		} else {
			return task.getMetadata().get(property);
		}
	}
	
	private String buildKey(ArchivedTask task) {
		List<String> keyParts = Lists.newArrayList();
		for (String property : propertyNames) {
			try {
				// A null value throws on toString and its part is dropped; for properties app=web
				// and env=dev the key is "web_dev".
				keyParts.add(getPropertyValue(task, property).toString());
			} catch (Exception e) {
				// ignore
			}
		}
		return Joiner.on("_").join(keyParts);
	}

	private void executeFunctions(ArchivedTask task, String key, Map<String, Object> row) {
		for (Function<?> function : functions) {
			// The value stored under the function's name is passed back in on the next call, so
			// Count yields 1, 2, 3 for three tasks in one row.
			row.put(function.getName(), function.invoke(row.get(function.getName()), task));
		}
	}

	public Collection<Map<String, Object>> getResult() {
		return result.values();
	}

}
