/*
 * Presents one outgoing association role of an XsdClass as an XSD object property. Targets load
 * lazily from the key the source holds for the role. createObject adds new, key-less targets. save
 * connects the source key to the collected target keys through the persister. Whether the role
 * holds a list or a single target follows from its maximum cardinality being MULTIPLE.
 */
package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IXsdObjectProperty;

import java.util.ArrayList;
import java.util.List;

public class XsdAssociationRole implements IXsdObjectProperty {

    private final AssociationRoleModel roleModel;
    private final XsdClass sourceXsdClass;
    private final XsdService xsdService;
    private final XsdClassPersister xsdClassPersister;
    private final boolean multiple;

    private XsdClass relObject;
    private List<XsdClass> relCollection;
    /**
     * One flag serves both getters, so whichever runs first marks loading as done for the other.
     */
    private boolean initialized = false;

    public XsdAssociationRole(AssociationRoleModel roleModel,
        XsdClass source, XsdClassPersister xsdClassPersister, Service service) throws RTXException {
        this.roleModel = roleModel;
        this.sourceXsdClass = source;
        this.xsdService = XsdService.get(service);
        this.multiple = Cardinality.MULTIPLE == roleModel.getMaxCard();
        this.xsdClassPersister = xsdClassPersister;
    }

    public String getMappingName() {
        return xsdService.getMappingName(roleModel.getId());
    }

    public XsdPath getXsdPath() {
        return xsdService.getAssociationRoleXsdPath(roleModel.getId());
    }

    public boolean isCollection() {
        return multiple;
    }

    @Override
    public XsdClass getTargetXsdObject() throws Exception {
        if (!initialized) {
            ClassKey targetClassKey = sourceXsdClass.getClassPartValue(roleModel);
            // With an invalid key, relObject keeps any target set by createObject or stays null.
            if (ClassKey.isValid(targetClassKey)) {
                relObject = new XsdClass(roleModel.getTargetClassModel(), targetClassKey, null, xsdClassPersister, xsdService);
            }
            initialized = true;
        }
        return relObject;
    }

    public List<XsdClass> getTargetXsdObjects() throws Exception {
        if (!initialized) {
			// Targets made by createObject before this first load stay in the list.
			relCollection = relCollection != null ? relCollection : new ArrayList<XsdClass>();
			ClassKey targetClassKey = sourceXsdClass.getClassPartValue(roleModel);
			if (ClassKey.isValid(targetClassKey)) {
                // Builds one XsdClass per key entry; a key with two entries yields two targets
                // after any already created.
                for (int i = 0; i < targetClassKey.size(); i++) {
                    relCollection.add(new XsdClass(roleModel.getTargetClassModel(), targetClassKey.getKeyAt(i), null, xsdClassPersister, xsdService));
                }
			}
			initialized = true;
		}
		return relCollection;
    }

    @Override
    public XsdClass createObject() throws Exception {
        // A null key makes a new target that has no stored object yet.
        XsdClass xsdObject = new XsdClass(roleModel.getTargetClassModel(), null, null, xsdClassPersister, xsdService);
        if (multiple) {
            if (relCollection == null) {
                relCollection = new ArrayList<XsdClass>();
            }
            relCollection.add(xsdObject);
        } else {
            this.relObject = xsdObject;
        }
        return xsdObject;
    }
    
    public void save() throws Exception {
        // A non-null list wins over relObject. All target keys are merged into one key of the
        // target class and passed in a single connect call. The keys are read when save runs.
        if (this.relCollection != null) {
            ClassKey targetClassKeys = ClassKey.of(roleModel.getTargetClassModel());
            for (XsdClass targetXsdClass : this.relCollection) {
                targetClassKeys.add(targetXsdClass.getClassKey());
            }
            xsdClassPersister.connect(roleModel, sourceXsdClass.getClassKey(), targetClassKeys);
        } else 
        if(this.relObject != null) {
            // A single target is connected by its own key.
            xsdClassPersister.connect(roleModel, sourceXsdClass.getClassKey(), this.relObject.getClassKey());
        }
    }

    @Override
    public String toString() {
        return roleModel.toString();
    }

}
