// Stand-in for the platform class com.cyderex.data.hibernate.HibernateSession.
package com.cyderex.data.hibernate;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.AssociationRolePersister;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.query.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

/** A data source session over a real Hibernate session (dynamic-map entities), in a transaction. */
public class HibernateSession implements DataSourceSession {
	private final DataSource dataSource;
	private final DomainModel dm;
	private final Session session;
	private Transaction tx;

	public HibernateSession(DataSource dataSource, Session session) {
		this.dataSource = dataSource;
		this.dm = dataSource.getDomainModel();
		this.session = session;
		this.tx = session.beginTransaction();
	}

	public Session getWrappedSession() {
		return session;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void commit() {
		session.flush();
		tx.commit();
		tx = session.beginTransaction();
	}

	public void rollback() {
		if (tx.isActive()) {
			tx.rollback();
		}
		session.clear();
		tx = session.beginTransaction();
	}

	public void close() {
		if (session.isOpen()) {
			if (tx.isActive()) {
				tx.rollback();
			}
			session.close();
		}
	}

	public <T> ResultIterator<T> iterate(Query query, QueryContext context) throws Exception {
		return this.<T>list(query, context).resultIterator();
	}

	@SuppressWarnings("unchecked")
	public <T> ResultList<T> list(Query query, QueryContext context) throws Exception {
		HqlQuery hq = new HqlQuery(query, context, dm);
		org.hibernate.Query q = hq.bind(session.createQuery(hq.hql));
		if (query.getFirstResult() > 0) {
			q.setFirstResult(query.getFirstResult());
		}
		if (query.getBlockSize() > 0) {
			q.setMaxResults(query.getBlockSize());
		}
		List<Object> rows = new ArrayList<Object>();
		for (Object r : q.list()) {
			Object[] row = r instanceof Object[] ? (Object[]) r : new Object[] { r };
			for (int i = 0; i < hq.headers.size() && i < row.length; i++) {
				if (hq.headers.get(i).getType() == Type.BLOB) {
					row[i] = BlobStore.load(session, (String) row[i]);
				}
			}
			rows.add(query.isCount() ? row[0] : row);
		}
		return new ResultList<T>(hq.headers, (Collection<? extends T>) rows);
	}

	public Object get(ClassModel classModel, ClassKey key) {
		if (!ClassKey.isValid(key)) {
			return null;
		}
		Map<String, Object> m = load(classModel, key.getEntry(0));
		if (m != null) {
			for (BlobAttributeModel b : classModel.getBlobAttributes()) {
				m.put(b.getPropertyName(), BlobStore.load(session, (String) m.get(b.getMappedPropertyName())));
			}
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> load(ClassModel cm, Object[] entry) {
		if (entry == null || entry[0] == null) {
			return null;
		}
		return (Map<String, Object>) session.get(cm.getLogicClassName(), (Serializable) entry[0]);
	}

	private Map<String, Object> loadExisting(ClassModel cm, Object[] entry) {
		Map<String, Object> m = load(cm, entry);
		if (m == null) {
			throw new IllegalArgumentException("No " + cm.getNameAndId() + " with key " + java.util.Arrays.toString(entry));
		}
		return m;
	}

	private static Object keyOf(ClassModel cm, Object instance) {
		return instance == null ? null : ((Map<?, ?>) instance).get(cm.getKeyAttributes().get(0).getPropertyName());
	}

	@SuppressWarnings("unchecked")
	private static List<Object> bag(Map<String, Object> m, String property) {
		Object bag = m.get(property);
		if (bag == null) {
			bag = new ArrayList<Object>();
			m.put(property, bag);
		}
		return (List<Object>) bag;
	}

	/** The instances linked to m along the role. */
	private List<Object> linked(Map<String, Object> m, AssociationRoleModel role) {
		List<Object> list = new ArrayList<Object>();
		Object v = m.get(role.getPropertyName());
		if (role.getMaxCard() == Cardinality.MULTIPLE) {
			if (v != null) {
				list.addAll((Collection<?>) v);
			}
		} else if (v != null) {
			list.add(v);
		}
		return list;
	}

	/** Links source to target along the role, writing on the owner side. */
	void link(Map<String, Object> source, Map<String, Object> target, AssociationRoleModel role) {
		if (!role.isDirect()) {
			link(target, source, role.getInverseRole());
			return;
		}
		if (role.getMaxCard() == Cardinality.SINGLE) {
			source.put(role.getPropertyName(), target);
		} else {
			List<Object> bag = bag(source, role.getPropertyName());
			Object key = keyOf(role.getTargetClassModel(), target);
			for (Object o : bag) {
				if (key.equals(keyOf(role.getTargetClassModel(), o))) {
					return;
				}
			}
			bag.add(target);
		}
	}

	void unlink(Map<String, Object> source, Map<String, Object> target, AssociationRoleModel role) {
		if (!role.isDirect()) {
			unlink(target, source, role.getInverseRole());
			return;
		}
		ClassModel tc = role.getTargetClassModel();
		Object key = keyOf(tc, target);
		if (role.getMaxCard() == Cardinality.SINGLE) {
			if (key.equals(keyOf(tc, source.get(role.getPropertyName())))) {
				source.put(role.getPropertyName(), null);
			}
		} else {
			for (Iterator<Object> it = bag(source, role.getPropertyName()).iterator(); it.hasNext();) {
				if (key.equals(keyOf(tc, it.next()))) {
					it.remove();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void unlinkAll(Map<String, Object> m, AssociationRoleModel role) {
		for (Object t : linked(m, role)) {
			unlink(m, (Map<String, Object>) t, role);
		}
	}

	private void setRole(Map<String, Object> m, AssociationRoleModel role, ClassKey key) {
		unlinkAll(m, role);
		if (key != null) {
			for (int i = 0; i < key.size(); i++) {
				link(m, loadExisting(role.getTargetClassModel(), key.getEntry(i)), role);
			}
		}
	}

	private void write(Map<String, Object> m, ClassData data) throws Exception {
		for (Map.Entry<AttributeModel, Object> e : data.getAttributeValues().entrySet()) {
			AttributeModel a = e.getKey();
			Object value = e.getValue();
			if (a instanceof BlobAttributeModel) {
				Blob blob = (Blob) BlobFactory.newBlob(value, dm);
				m.put(a.getMappedPropertyName(), blob == null ? null : BlobStore.save(session, blob));
				m.put(a.getPropertyName(), blob);
			} else {
				m.put(a.getPropertyName(), Values.convert(value, a));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void deleteInstance(ClassModel cm, Map<String, Object> m, PersisterHandler handler, Map<Object, Object> done) {
		if (done.put(m, m) != null) {
			return;
		}
		for (AssociationRoleModel r : cm.getOutgoingRoles()) {
			boolean cascade = handler != null ? handler.isCascadeDeleteRole(r) : r.isCascadeDelete();
			for (Object t : linked(m, r)) {
				if (cascade) {
					deleteInstance(r.getTargetClassModel(), (Map<String, Object>) t, handler, done);
				} else if (!r.isDirect() || r.getMaxCard() == Cardinality.MULTIPLE) {
					unlink(m, (Map<String, Object>) t, r);
				}
			}
		}
		session.delete(cm.getLogicClassName(), m);
	}

	public ClassPersister createPersister(final ClassModel cm, final PersisterHandler handler) {
		return new ClassPersister() {
			public Object create(ClassData data) throws Exception {
				Map<String, Object> m = new HashMap<String, Object>();
				write(m, data);
				session.save(cm.getLogicClassName(), m);
				for (Map.Entry<AssociationRoleModel, ClassKey> e : data.getRoleKeys().entrySet()) {
					setRole(m, e.getKey(), e.getValue());
				}
				session.flush();
				return m;
			}

			public void update(ClassKey key, ClassData data) throws Exception {
				for (int i = 0; i < key.size(); i++) {
					Map<String, Object> m = loadExisting(cm, key.getEntry(i));
					write(m, data);
					for (Map.Entry<AssociationRoleModel, ClassKey> e : data.getRoleKeys().entrySet()) {
						setRole(m, e.getKey(), e.getValue());
					}
				}
				session.flush();
			}

			public void delete(ClassKey key) throws Exception {
				Map<Object, Object> done = new IdentityHashMap<Object, Object>();
				for (int i = 0; i < key.size(); i++) {
					Map<String, Object> m = load(cm, key.getEntry(i));
					if (m != null) {
						deleteInstance(cm, m, handler, done);
					}
				}
				session.flush();
			}

			@SuppressWarnings("unchecked")
			public void deleteAll() throws Exception {
				Map<Object, Object> done = new IdentityHashMap<Object, Object>();
				for (Object m : session.createQuery("from " + cm.getLogicClassName()).list()) {
					deleteInstance(cm, (Map<String, Object>) m, handler, done);
				}
				session.flush();
			}
		};
	}

	public AssociationRolePersister createPersister(final AssociationRoleModel role, PersisterHandler handler) {
		return new AssociationRolePersister() {
			public void connect(ClassKey sourceKey, ClassKey targetKey) throws Exception {
				for (int i = 0; i < sourceKey.size(); i++) {
					for (int j = 0; j < targetKey.size(); j++) {
						link(loadExisting(role.getSourceClassModel(), sourceKey.getEntry(i)),
								loadExisting(role.getTargetClassModel(), targetKey.getEntry(j)), role);
					}
				}
				session.flush();
			}

			public void disconnect(ClassKey sourceKey, ClassKey targetKey) throws Exception {
				for (int i = 0; i < sourceKey.size(); i++) {
					for (int j = 0; j < targetKey.size(); j++) {
						unlink(loadExisting(role.getSourceClassModel(), sourceKey.getEntry(i)),
								loadExisting(role.getTargetClassModel(), targetKey.getEntry(j)), role);
					}
				}
				session.flush();
			}
		};
	}
}
