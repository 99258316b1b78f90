/*
 * Maps one model attribute of an XsdClass to XSD value access. getValue reads the class's current
 * part value and turns booleans into a configured text pair and blobs into XsdBinaryObject.
 * setValue goes the other way. It converts text by the XSD simple base type, then to a blob, a
 * boolean or the attribute's Java type, and stores the result on the XsdClass. Mapping names and
 * XSD paths come from XsdService by attribute id.
 */
package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.io.InputStream;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class XsdAttribute implements IXsdValueProperty {

    private final AttributeModel attribute;
    private final XsdClass xsdClass;
    private final XsdService xsdService;
    private final DomainModel domainModel;
    private final Service service;

    public XsdAttribute(String attrId, XsdClass xsdClass, Service service) throws RTXException {
        this.domainModel = service.getManager().getModelService().getDomainModel();
        // The attribute is looked up by id in the service's domain model.
        this.attribute = domainModel.getAttributeModel(attrId);
        this.xsdClass = xsdClass;
        this.xsdService = XsdService.get(service);
        this.service = service;
    }

    public String getMappingName() {
        return xsdService.getMappingName(attribute.getId());
    }

    public XsdPath getXsdPath() {
        return xsdService.getAttributeXsdPath(attribute.getId());
    }

    public Object getValue() throws Exception {
        Object value = xsdClass.getClassPartValue(attribute);
        try {
            // With a configured pair, "true" returns pair.first and "false" returns pair.second.
            // Any other text returns null, including a null value, which ObjectUtils.toString
            // turns into "". Without a pair, the raw value is returned.
            if (Type.BOOLEAN == attribute.getType()) {
                String text = ObjectUtils.toString(value);
                ImmutablePair<String, String> pair = xsdService.getBooleanAttributeValues(attribute.getId());
                if (pair != null) {
                    if ("true".equals(text)) {
                        return pair.first;
                    } else if ("false".equals(text)) {
                        return pair.second;
                    }
                    return null;
                } else {
                    return value;
                }
            } else if (value instanceof Blob) {
                // Blob values are wrapped so callers can stream their content.
                return new XsdBinaryObject((Blob) value);
            }
            return value;
        } catch (Exception e) {
            throw new RTXException(
                    "Unable to get XML representation of the attribute '"
                            + attribute + "' value '" + value + "'", e);
        }
    }

    public void setValue(Object value) throws Exception {
        // Null and the "$$NULL$$" marker skip conversion; both store null.
        if (value != null && !"$$NULL$$".equals(value)) {
            String typeName = null;
            try {
                // The schema type is found from the last segment of the attribute's XSD path
                // within the class's schema collection.
                XmlSchemaType schemaType = XsdHelper.getSchemaType(
                        getXsdPath().lastSegment, xsdClass.getXmlSchemaCollection());

                if (schemaType instanceof XmlSchemaSimpleType) {
                    XsdBaseType baseType = XsdBaseType.get(
                            (XmlSchemaSimpleType) schemaType,
                            xsdClass.getXmlSchemaCollection());
                    typeName = baseType.name;
                    // The text is first converted by the XSD base type; the branches below then
                    // adapt the result to the attribute's kind.
                    value = XsdBaseTypeConverters.toJavaValue(baseType,
                            BeanHelper.asString(value));

                    if (attribute instanceof BlobAttributeModel) {
                        // Binary content is read fully into memory as a ByteArrayBlob under the
                        // default blob name; any other value for a blob attribute becomes null.
                        if (value instanceof IBinaryObject) {
                            String name = Blobs.getDefaultBlobNameIfEmpty(null, attribute.getId(), service);
                            InputStream input = null;
                            try {
                                input = ((IBinaryObject) value).getInputStream();
                                value = new ByteArrayBlob(name, IOUtils.toByteArray(input));
                            } finally {
                                IOUtils.closeQuietly(input);
                            }
                        } else
                            value = null;
                    } else if (Type.BOOLEAN == attribute.getType()) {
                        ImmutablePair<String, String> pair = xsdService
                                .getBooleanAttributeValues(attribute.getId());

                        // This reverses the getValue mapping: text equal to pair.first gives TRUE,
                        // to pair.second gives FALSE, anything else null. Without a pair, the
                        // converted value is kept.
                        if (pair != null) {
                            String text = BeanHelper.asString(value);
                            if (pair.first.equals(text)) {
                                value = Boolean.TRUE;
                            } else if (pair.second.equals(text)) {
                                value = Boolean.FALSE;
                            } else {
                                value = null;
                            }
                        }

                    } else if (value == null
                            || !ClassUtils.isAssignable(value.getClass(),
                                    attribute.getJavaType(), true)) {
                        // If the value to set is not compatible with the java
                        // value,
                        // we need to convert it to string and convert it using
                        // the
                        // standard conversion procedure
                        String text = BeanHelper.asString(value);
                        // The ObjectUtils.toString text is used when non-empty, and the BeanHelper
                        // text only when it is empty; ConvertUtils then turns it into the Java
                        // type.
                        text = StringUtils.defaultIfEmpty(
                                ObjectUtils.toString(value), text);
                        value = ConvertUtils.convert(text, attribute
                                .getJavaType());
                    }
                } else {
                    // A non-simple schema type skips XSD conversion; the Java type name is
                    // recorded for the error message.
                    typeName = attribute.getJavaType().getName();
                    value = ConvertUtils.convert(BeanHelper.asString(value),
                            attribute.getJavaType());
                }
            } catch (Exception e) {
                // Any conversion failure becomes IllegalArgumentException with the value and the
                // type name reached; that name is null if the failure came before it was set.
                throw new IllegalArgumentException("The value '" + value
                        + "' is not compatible with XSD type " + typeName);
            }
        }

        // The marker is tested again here, so a marker passed in is stored as null rather than as
        // text.
        xsdClass.setClassPartValue(attribute, "$$NULL$$".equals(value) ? null : value);

    }

    @Override
    public String toString() {
        return attribute.toString();
    }

}
