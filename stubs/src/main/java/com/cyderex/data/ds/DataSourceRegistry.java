// Stand-in for the platform class com.cyderex.data.ds.DataSourceRegistry.
package com.cyderex.data.ds;

import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;

import java.util.IdentityHashMap;
import java.util.Map;

/** One DataSource per domain model (found also by the model's data source model). */
public final class DataSourceRegistry {
	private static final Map<DomainModel, DataSource> SOURCES = new IdentityHashMap<DomainModel, DataSource>();

	private DataSourceRegistry() {
	}

	public static synchronized DataSource getDataSource(DomainModel domainModel) {
		DataSource ds = SOURCES.get(domainModel);
		if (ds == null) {
			ds = new DataSource(domainModel);
			SOURCES.put(domainModel, ds);
		}
		return ds;
	}

	public static DataSource getDataSource(DataSourceModel dataSourceModel) {
		if (dataSourceModel == null || dataSourceModel.getDomainModel() == null) {
			throw new IllegalStateException("No data source for " + (dataSourceModel == null ? null : dataSourceModel.getId()));
		}
		return getDataSource(dataSourceModel.getDomainModel());
	}
}
