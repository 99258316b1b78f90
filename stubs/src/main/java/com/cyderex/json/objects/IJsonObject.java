// Stand-in for the platform interface com.cyderex.json.objects.IJsonObject.
package com.cyderex.json.objects;

import com.cyderex.data.query.ClassKey;

import java.util.List;
import java.util.Map;

/** An object of a domain class seen as JSON: its properties, its key, lookup by key values, persistence. */
public interface IJsonObject {

	ClassKey getClassKey();

	List<IJsonProperty> getProperties() throws Exception;

	IJsonProperty getProperty(String name) throws Exception;

	List<Object> getObjectsByKeyValues(Map<String, Object> attributeValues) throws Exception;

	void setEntityObject(Object bean) throws Exception;

	void save() throws Exception;

	Object getPersistentBean() throws Exception;
}
