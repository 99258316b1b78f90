/*
 * Represents one association role of a JSON-mapped object: it lazily wraps the role's targets as
 * JsonClass instances and writes the links back through the shared XsdClassPersister. Targets are
 * built from the source object's key value for the role the first time either getter runs.
 * createObject adds new targets, and save connects the source key to whichever targets are held.
 * The JSON name is the role's property name under NORMALIZED_NAMES mapping and its model name
 * otherwise.
 */
package com.cyderex.components.web.ws.json.objects;

import com.cyderex.components.web.ws.xsd.objects.XsdClassPersister;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.query.ClassKey;
import com.cyderex.json.objects.IJsonObjectProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.util.ArrayList;
import java.util.List;

public class JsonAssociationRole implements IJsonObjectProperty {

  private final AssociationRoleModel roleModel;

  private final JsonClass sourceJsonClass;

  private final XsdClassPersister classPersister;

  private final boolean multiple;

  private final String mappingName;

  private final MappingType mappingType;

  private final Service service;

  private JsonClass relObject;

  private List<JsonClass> relCollection;

  /**
   * One flag guards both getters, so after either has loaded, the other returns its field without
   * loading.
   */
  private boolean initialized = false;

  public JsonAssociationRole(AssociationRoleModel roleModel, JsonClass jsonClass, XsdClassPersister classPersister, MappingType mappingType, Service service)
      throws RTXException {
    this.roleModel = roleModel;
    sourceJsonClass = jsonClass;
    multiple = Cardinality.MULTIPLE == roleModel.getMaxCard();
    this.classPersister = classPersister;
    this.mappingType = mappingType;
    mappingName = mappingType == MappingType.NORMALIZED_NAMES?roleModel.getPropertyName():roleModel.getName();
    this.service = service;
  }

  public String getId() {
    return roleModel.getId();
  }

  public boolean isCollection() {
    return multiple;
  }

  @Override
  public JsonClass getTargetJsonObject() throws Exception {
    if (!this.initialized) {
      ClassKey targetClassKey = sourceJsonClass.getClassPartValue(roleModel);
      // With no valid key the single target stays null, or keeps whatever createObject set before.
      if (ClassKey.isValid(targetClassKey)) {
        this.relObject = new JsonClass(roleModel.getTargetClassModel(),
            targetClassKey, null,
            classPersister, mappingType, service);
      }
      this.initialized = true;
    }
    return this.relObject;
  }

  public List<JsonClass> getTargetJsonObjects() throws Exception {
    if (!this.initialized) {
      // Targets made by createObject before this first load stay in the list.
      this.relCollection = this.relCollection != null ? this.relCollection : new ArrayList<JsonClass>();
      ClassKey targetClassKey = sourceJsonClass.getClassPartValue(roleModel);
      if (ClassKey.isValid(targetClassKey)) {
        // One JsonClass is made per key entry, so a key holding three targets adds three wrappers.
        for (int i = 0; i < targetClassKey.size(); i++) {
          this.relCollection.add(
              new JsonClass(roleModel.getTargetClassModel(),
                  targetClassKey.getKeyAt(i), null, classPersister, mappingType, service));
        }
      }
      this.initialized = true;
    }
    return this.relCollection;
  }

  /**
   * The new target starts with no key and no bean; for a multiple role it is appended to the list,
   * otherwise it replaces the single target.
   */
  @Override
  public JsonClass createObject() throws Exception {
    JsonClass jsonObject = new JsonClass(
        roleModel.getTargetClassModel(), null, null, classPersister, mappingType, service);

    if (this.multiple) {
      if (this.relCollection == null) {
        this.relCollection = new ArrayList<JsonClass>();
      }
      this.relCollection.add(jsonObject);

    } else {
      this.relObject = jsonObject;
    }

    return jsonObject;
  }

  /**
   * The collection takes precedence when present, even when empty, in which case connect gets an
   * empty key set. Otherwise the single target is connected, and with neither nothing happens.
   * Target keys are read now, not when the targets were added.
   */
  public void save() throws Exception {
    if (this.relCollection != null) {
      ClassKey targetClassKeys = ClassKey
          .of(roleModel.getTargetClassModel());

      for (JsonClass targetJsonClass : this.relCollection) {
        targetClassKeys.add(targetJsonClass.getClassKey());
      }

      classPersister
          .connect(roleModel, sourceJsonClass.getClassKey(), targetClassKeys);

    } else if (this.relObject != null) {
      classPersister.connect(roleModel, sourceJsonClass.getClassKey(),
          this.relObject.getClassKey());
    }
  }

  public String getMappingName() {
    return mappingName;
  }
}
