/*
 * Two naming modes for JSON properties: normalized names or model names.
 */
package com.cyderex.components.web.ws.json.objects;

public enum MappingType {
    NORMALIZED_NAMES,
    MODEL_NAMES
}
