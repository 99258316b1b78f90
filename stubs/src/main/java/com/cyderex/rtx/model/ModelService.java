// Stand-in for the platform class com.cyderex.rtx.model.ModelService.
package com.cyderex.rtx.model;

import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/** The application model of an app folder: the domain model of its model.xml and a few project settings. */
public class ModelService {
	private final DomainModel domainModel;
	private final RTXManager manager;

	public ModelService(RTXManager manager) {
		this.manager = manager;
		this.domainModel = DomainModel.load(new File(manager.getAppFolder(), "model.xml"));
	}

	public DomainModel getDomainModel() {
		return domainModel;
	}

	public String getModelId() {
		return domainModel.getId();
	}

	public boolean isSubModel() {
		return false;
	}

	public String getTransformedParameterName(String name) {
		return name;
	}

	public String getDefaultFileEncoding() {
		return "UTF-8";
	}

	/** A project property: the manager's configuration (rtx.properties) holds them. */
	public String getProjectProperty(String name) {
		return manager.getConfiguration().getStringProperty(name);
	}

	/** Nothing reads link-preserved parameters here: a no-op. */
	public void addLinkPreservedParameter(String name, boolean preserved) {
	}

	public String getHomePageBySiteView(String siteViewId) {
		return getProjectProperty("homePage." + siteViewId);
	}

	public String getDefaultPageByArea(String areaId) {
		return getProjectProperty("defaultPage." + areaId);
	}

	/** The role of model.xml {@code <RoleModel id= name=/>} with that id, null when unknown. */
	public RoleModel getRoleModelById(String id) {
		for (Element e : domainModel.getRoleModels()) {
			if (e.attributeValue("id").equals(id)) {
				return new RoleModel(StringUtils.defaultIfEmpty(e.attributeValue("name"), id));
			}
		}
		return null;
	}

	/** The attributes of the model's {@code <ServiceDataProvider type=...>} elements of that type. */
	public Iterable<Map<String, String>> getServiceDataProviderInfosByType(String type) {
		List<Map<String, String>> infos = new ArrayList<Map<String, String>>();
		for (Element e : domainModel.getServiceDataProviders()) {
			if (type.equals(e.attributeValue("type"))) {
				Map<String, String> info = new LinkedHashMap<String, String>();
				for (Object a : e.attributes()) {
					info.put(((Attribute) a).getName(), ((Attribute) a).getValue());
				}
				infos.add(info);
			}
		}
		return infos;
	}
}
