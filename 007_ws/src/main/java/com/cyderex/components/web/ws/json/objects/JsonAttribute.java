/*
 * Exposes one attribute of a JsonClass as a string property and converts between the stored value
 * and its JSON text. getValue renders booleans, blobs as Base64 and decimals in their own ways,
 * and setValue parses text back to the attribute's Java type before storing it on the owning
 * JsonClass. The mapping name is the property name under NORMALIZED_NAMES and the model name
 * otherwise.
 */
package com.cyderex.components.web.ws.json.objects;

import com.cyderex.components.web.ws.xsd.objects.XsdBinaryObject;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Type;
import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.blob.Blobs;

import java.math.BigDecimal;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class JsonAttribute implements IJsonValueProperty {

  private final AttributeModel attribute;

  private final JsonClass jsonClass;

  private final Type type;
  
  private final String mappingName;

  private final String fieldName;
  
  private final Service service;

  public JsonAttribute(AttributeModel attribute,
      JsonClass jsonClass, MappingType mappingType, Service service) throws RTXException {
    this.attribute = attribute;
    this.jsonClass = jsonClass;
    this.fieldName = attribute.getPropertyName();
    this.type = attribute.getType();
    this.mappingName = mappingType == MappingType.NORMALIZED_NAMES?fieldName:attribute.getName();
    this.service = service;
  }

  public String getId() {
    return attribute.getId();
  }

  /**
   * The value is read through the owning JsonClass; ObjectUtils.toString turns null into an empty
   * string, so a missing value comes back as "".
   */
  @Override
  public String getValue() throws Exception {
    Object value = jsonClass.getClassPartValue(attribute);

    try {
      // Only the exact texts "true" and "false" survive; anything else, such as "1" or "TRUE",
      // becomes null and so an empty string.
      if (Type.BOOLEAN == type) {
        String text = ObjectUtils.toString(value);
        if ("true".equals(text)) {
          value = true;
        } else if ("false".equals(text)) {
          value = false;
        } else {
          value = null;
        }
      } else if (value instanceof Blob) {
        Base64 base64 = new Base64();
        // The whole blob content is read into memory and Base64-encoded; for example the bytes
        // 0x01 0x02 give "AQI=".
        value = base64.encodeToString(IOUtils.toByteArray(new XsdBinaryObject((Blob) value).getInputStream()));
      } else if (value instanceof BigDecimal) {
        // BigDecimal is emitted as stored, without an exponent. For example, 12.75 is emitted as "12.75".
        value = ((BigDecimal) value).toPlainString();
      }
      return ObjectUtils.toString(value);
    } catch (Exception e) {
      // A conversion failure is wrapped with the attribute's name and id and the raw value.
      throw new RTXException(new StringBuilder( "Unable to get XML representation of the attribute '" )
          .append( attribute.getNameAndId() ).append( "' value '" )
          .append( value )
          .append( "'" ).toString(), e);
    }

  }

  /**
   * A null string or the marker "$$NULL$$" stores null; any other text is converted to the
   * attribute's type and stored on the owning JsonClass.
   */
  public void setValue(String stringValue) throws Exception {
    Object value = null;

    if ((stringValue != null) && !"$$NULL$$".equals(stringValue)) {
      String typeName = type.typeName;

      try {
        if (Type.BLOB == type) {
          if (stringValue instanceof String) {
            // The blob gets the default name derived from the attribute id, because the JSON text
            // carries only the bytes.
            String name = Blobs.getDefaultBlobNameIfEmpty(null, attribute.getId(), service);

            Base64 base64 = new Base64();
            value = new ByteArrayBlob(name, base64.decode(stringValue));
          }
        } else if ((value == null) || !ClassUtils.isAssignable(value.getClass(), attribute.getJavaType(), true)) {
          stringValue = StringUtils.defaultIfEmpty(ObjectUtils.toString(value), stringValue);
          // Commons BeanUtils converts the text to the attribute's Java type; for example "42"
          // becomes 42 for an Integer attribute.
          value = ConvertUtils.convert(stringValue, attribute.getJavaType());
        }
      } catch (Exception e) {
        // Any conversion error becomes an IllegalArgumentException that names the text and the XSD
        // type name.
        throw new IllegalArgumentException(new StringBuilder( "The value '" ).append( stringValue )
            .append( "' is not compatible with XSD type " ).append( typeName )
            .toString(), e);
      }
    }

    jsonClass.setClassPartValue(attribute, value);
  }

  @Override
  public String getMappingName() {
    return mappingName;
  }
  
  @Override
  public String getType() {
    return type.typeName;
  }

}
