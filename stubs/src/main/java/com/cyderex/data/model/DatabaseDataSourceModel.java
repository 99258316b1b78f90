// Stand-in for the platform class com.cyderex.data.model.DatabaseDataSourceModel.
package com.cyderex.data.model;

public class DatabaseDataSourceModel extends DataSourceModel {
	private final String type;

	public DatabaseDataSourceModel(String id, String type) {
		super(id);
		this.type = type;
	}

	/** The database product name, e.g. "PostgreSQL". */
	public String getType() {
		return type;
	}
}
