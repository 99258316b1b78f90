// Stand-in for the platform class com.cyderex.data.model.DomainModel.
package com.cyderex.data.model;

import com.cyderex.data.blob.BlobRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The domain model, read from the app folder's model.xml (the stand-in's own plain format, see the project notes).
 */
public class DomainModel {
	private final String id;
	private final Map<String, ClassModel> classes = new LinkedHashMap<String, ClassModel>();
	private final Map<String, AttributeModel> attributes = new LinkedHashMap<String, AttributeModel>();
	private final Map<String, AssociationRoleModel> roles = new LinkedHashMap<String, AssociationRoleModel>();
	private final List<Element> serviceDataProviders = new ArrayList<Element>();
	private final List<Element> roleModels = new ArrayList<Element>();
	private final DatabaseDataSourceModel dataSourceModel;
	private File rowsFile;

	public DomainModel(Element root) {
		this.id = StringUtils.defaultIfEmpty(root.attributeValue("id"), "model");
		Element ds = root.element("DataSource");
		dataSourceModel = new DatabaseDataSourceModel(ds == null ? "db" : ds.attributeValue("id"),
				ds == null ? "PostgreSQL" : StringUtils.defaultIfEmpty(ds.attributeValue("type"), "PostgreSQL"));
		dataSourceModel.domainModel = this;
		for (Object o : root.elements("Class")) {
			Element ce = (Element) o;
			ClassModel cm = new ClassModel(ce.attributeValue("id"), StringUtils.defaultIfEmpty(ce.attributeValue("name"), ce.attributeValue("id")),
					StringUtils.defaultIfEmpty(ce.attributeValue("table"), ce.attributeValue("id")));
			cm.dataSourceModel = dataSourceModel;
			for (Object a : ce.elements("Attribute")) {
				Element ae = (Element) a;
				String aid = ae.attributeValue("id");
				String name = StringUtils.defaultIfEmpty(ae.attributeValue("name"), aid);
				String prop = StringUtils.defaultIfEmpty(ae.attributeValue("property"), aid);
				Type type = Type.get(ae.attributeValue("type"));
				AttributeModel am = type == Type.BLOB
						? new BlobAttributeModel(aid, name, prop, ae.attributeValue("contentType"))
						: new AttributeModel(aid, name, prop, type, "true".equals(ae.attributeValue("key")),
								"true".equals(ae.attributeValue("generated")), "true".equals(ae.attributeValue("derived")),
								ae.attributeValue("subType"), ae.attributeValue("contentType"));
				am.parentClass = cm;
				if (StringUtils.isNotBlank(ae.attributeValue("crypt"))) {
					am.cryptAlgorithm = com.cyderex.data.crypto.CryptAlgorithm.valueOf(ae.attributeValue("crypt").trim());
				}
				cm.attributes.add(am);
				attributes.put(aid, am);
			}
			classes.put(cm.getId(), cm);
		}
		for (Object o : root.elements("Association")) {
			Element ae = (Element) o;
			List<?> re = ae.elements("Role");
			AssociationRoleModel[] pair = new AssociationRoleModel[2];
			for (int i = 0; i < 2; i++) {
				Element r = (Element) re.get(i);
				String rid = r.attributeValue("id");
				Cardinality card = Cardinality.get(r.attributeValue("maxCard"));
				Cardinality other = Cardinality.get(((Element) re.get(1 - i)).attributeValue("maxCard"));
				// The side holding the foreign key (maxCard 1 facing N), else the first role, is direct.
				boolean direct = card == other ? i == 0 : card == Cardinality.SINGLE;
				pair[i] = new AssociationRoleModel(rid, StringUtils.defaultIfEmpty(r.attributeValue("name"), rid),
						StringUtils.defaultIfEmpty(r.attributeValue("property"), rid), card, direct,
						"true".equals(r.attributeValue("cascadeDelete")), ae.attributeValue("id"));
				pair[i].sourceClass = classes.get(r.attributeValue("source"));
				pair[i].targetClass = classes.get(r.attributeValue("target"));
				roles.put(rid, pair[i]);
			}
			pair[0].inverse = pair[1];
			pair[1].inverse = pair[0];
			pair[0].sourceClass.outgoingRoles.add(pair[0]);
			pair[1].sourceClass.outgoingRoles.add(pair[1]);
		}
		for (Object o : root.elements("ServiceDataProvider")) {
			serviceDataProviders.add((Element) o);
		}
		for (Object o : root.elements("RoleModel")) {
			roleModels.add((Element) o);
		}
	}

	public static DomainModel load(File file) {
		try {
			Document doc = file.isFile() ? new SAXReader().read(file)
					: org.dom4j.DocumentHelper.parseText("<DomainModel/>");
			DomainModel dm = new DomainModel(doc.getRootElement());
			dm.rowsFile = new File(file.getParentFile(), "rows.xml");
			return dm;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read domain model " + file, e);
		}
	}

	/** The folder of the model file (relative blob file paths are resolved there first); may be null. */
	public File getFolder() {
		return rowsFile == null ? null : rowsFile.getParentFile();
	}

	/** The app folder's rows.xml: rows loaded when the data source first starts (may not exist). */
	public File getRowsFile() {
		return rowsFile;
	}

	public String getId() {
		return id;
	}

	/** Null when the id is not a class. */
	public ClassModel getClassModel(String classId) {
		return classId == null ? null : classes.get(classId);
	}

	public Collection<ClassModel> getClassModels() {
		return classes.values();
	}

	public AttributeModel getAttributeModel(String attributeId) {
		return attributeId == null ? null : attributes.get(attributeId);
	}

	public AssociationRoleModel getAssociationRoleModel(String roleId) {
		return roleId == null ? null : roles.get(roleId);
	}

	public DatabaseDataSourceModel getDataSourceModel() {
		return dataSourceModel;
	}

	public List<Element> getRoleModels() {
		return roleModels;
	}

	public List<Element> getServiceDataProviders() {
		return serviceDataProviders;
	}

	/** The file-system repository of that name, under the temporary directory. */
	public BlobRepository getBlobRepository(String name) {
		return new BlobRepository(new File(System.getProperty("java.io.tmpdir"), "rtx-blobs-" + id + "-" + name));
	}
}
