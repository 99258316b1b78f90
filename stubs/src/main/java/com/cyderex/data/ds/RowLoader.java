// Stand-in helper of the platform data layer (com.cyderex.data.ds.RowLoader): the rows of an app folder's rows.xml.
package com.cyderex.data.ds;

import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.ClassKey;

import com.cyderex.data.hibernate.HibernateSession;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.jdbc.Work;

/**
 * {@code <Rows><Sql>DDL without values</Sql><Row class="o_item" o_item_oid="1" o_item_name="pen" o_item2cat="1"/></Rows>}: every class named by a
 * row is emptied first (in reverse order of first mention), then the rows are created; an attribute named after an
 * attribute id gives its value, one named after a role id the target key(s), separated by spaces.
 */
final class RowLoader {
	private static final long LOCK_KEY = 0x52545852L;

	private RowLoader() {
	}

	static void load(DataSource ds, File file) throws Exception {
		DomainModel dm = ds.getDomainModel();
		Element root = new SAXReader().read(file).getRootElement();
		List<?> rows = root.elements("Row");
		Set<ClassModel> classes = new LinkedHashSet<ClassModel>();
		for (Object o : rows) {
			classes.add(dm.getClassModel(((Element) o).attributeValue("class")));
		}
		final List<?> sqls = root.elements("Sql");
		DataSourceSession s = ds.openSession();
		try {
			org.hibernate.Session hs = ((HibernateSession) s).getWrappedSession();
			hs.doWork(new Work() {
				public void execute(Connection connection) throws SQLException {
					// One loader at a time (runs and tests of several JVMs share the database): the lock ends with the transaction.
					PreparedStatement lock = connection.prepareStatement("select pg_advisory_xact_lock(?)");
					try {
						lock.setLong(1, LOCK_KEY);
						lock.execute();
					} finally {
						lock.close();
					}
					for (Object o : sqls) {
						Statement st = connection.createStatement();
						try {
							st.execute(((Element) o).getText());
						} finally {
							st.close();
						}
					}
				}
			});
			List<ClassModel> reverse = new ArrayList<ClassModel>(classes);
			java.util.Collections.reverse(reverse);
			for (ClassModel cm : reverse) {
				// Plain statements (no values): join rows and foreign keys that point here go first.
				for (AssociationRoleModel r : cm.getOutgoingRoles()) {
					if (r.isManyToMany()) {
						hs.createSQLQuery("delete from " + r.getAssociationId()).executeUpdate();
					} else if (!r.isDirect()) {
						hs.createSQLQuery("update " + r.getTargetClassModel().getTableName() + " set " + r.getInverseRole().getId()
								+ " = null").executeUpdate();
					}
				}
				hs.createSQLQuery("delete from " + cm.getTableName()).executeUpdate();
			}
			for (Object o : rows) {
				Element row = (Element) o;
				ClassModel cm = dm.getClassModel(row.attributeValue("class"));
				ClassData data = new ClassData();
				for (AttributeModel a : cm.getAttributes()) {
					if (row.attributeValue(a.getId()) != null) {
						data.set(a, row.attributeValue(a.getId()));
					}
				}
				for (AssociationRoleModel r : cm.getOutgoingRoles()) {
					if (row.attributeValue(r.getId()) != null) {
						ClassKey key = ClassKey.of(r.getTargetClassModel());
						key.setAttribute(r.getTargetClassModel().getKeyAttributes().get(0), StringUtils.split(row.attributeValue(r.getId())));
						data.set(r, key);
					}
				}
				s.createPersister(cm, null).create(data);
			}
			s.commit();
		} finally {
			s.close();
		}
	}
}
