// Stand-in for the platform class com.cyderex.data.model.DataSourceModel.
package com.cyderex.data.model;

public class DataSourceModel {
	private final String id;
	DomainModel domainModel;

	public DataSourceModel(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public DomainModel getDomainModel() {
		return domainModel;
	}
}
