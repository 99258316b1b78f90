// Stand-in for the platform class com.cyderex.rtx.datasource.DataSourceService.
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

/** Gives the DataSource of a data source model of the application's domain model. */
public class DataSourceService {
	private final DataSource dataSource;

	private DataSourceService(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/** The model has one data source: any id gives it. */
	public static DataSourceService get(String dataSourceModelId, RTXManager manager) throws RTXException {
		return new DataSourceService(DataSourceRegistry.getDataSource(manager.getModelService().getDomainModel()));
	}

	public static DataSourceService get(DataSourceModel dataSourceModel, Service owner) throws RTXException {
		return dataSourceModel != null && dataSourceModel.getDomainModel() != null
				? new DataSourceService(DataSourceRegistry.getDataSource(dataSourceModel))
				: get((String) null, owner.getManager());
	}
}
