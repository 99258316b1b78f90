// Stand-in for the platform class com.cyderex.data.ds.DataSource.
package com.cyderex.data.ds;

import com.cyderex.data.hibernate.HibernateMapping;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.tx.TransactionHandler;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/** The database of a domain model: a Hibernate SessionFactory (dynamic-map mode) on PostgreSQL. */
public class DataSource {
	/** Hibernate's JUL logger, kept so that its level (warnings only) stays set. */
	private static final java.util.logging.Logger HIBERNATE_LOG = java.util.logging.Logger.getLogger("org.hibernate");

	static {
		HIBERNATE_LOG.setLevel(java.util.logging.Level.WARNING);
	}

	private final DomainModel domainModel;
	private SessionFactory sessionFactory;

	public DataSource(DomainModel domainModel) {
		this.domainModel = domainModel;
	}

	public DomainModel getDomainModel() {
		return domainModel;
	}

	public DatabaseDataSourceModel getDataSourceModel() {
		return domainModel.getDataSourceModel();
	}

	/** Session factories by mapping and URL: models with the same mapping share one (it is costly to build). */
	private static final java.util.Map<String, SessionFactory> FACTORIES = new java.util.HashMap<String, SessionFactory>();

	public synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			String mapping = HibernateMapping.toXml(domainModel);
			String key = DbSettings.url() + "\n" + mapping;
			synchronized (FACTORIES) {
				sessionFactory = FACTORIES.get(key);
				if (sessionFactory == null) {
					sessionFactory = buildSessionFactory(mapping);
					FACTORIES.put(key, sessionFactory);
				}
			}
			if (domainModel.getRowsFile() != null && domainModel.getRowsFile().isFile()) {
				try {
					RowLoader.load(this, domainModel.getRowsFile());
				} catch (Exception e) {
					throw new IllegalStateException("Cannot load " + domainModel.getRowsFile(), e);
				}
			}
		}
		return sessionFactory;
	}

	private static SessionFactory buildSessionFactory(String mapping) {
		Configuration cfg = new Configuration();
		cfg.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
		cfg.setProperty("hibernate.connection.url", DbSettings.url());
		cfg.setProperty("hibernate.connection.username", DbSettings.user());
		cfg.setProperty("hibernate.connection.password", DbSettings.password());
		cfg.setProperty("hibernate.connection.pool_size", "4");
		cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL82Dialect");
		cfg.setProperty("hibernate.hbm2ddl.auto", "update");
		cfg.setProperty("hibernate.default_entity_mode", "dynamic-map");
		cfg.setProperty("hibernate.show_sql", System.getProperty("rtx.db.showSql", "false"));
		cfg.addInputStream(new java.io.ByteArrayInputStream(mapping.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
		return cfg.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build());
	}

	public DataSourceSession openSession() {
		return openSession(null);
	}

	public DataSourceSession openSession(TransactionHandler handler) {
		return new HibernateSession(this, getSessionFactory().openSession());
	}
}
