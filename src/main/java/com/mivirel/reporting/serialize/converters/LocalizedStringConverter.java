/*
 * Converts LocalizedString objects to and from XStream's hierarchical form, writing one "locale"
 * child for each map entry with the key as the attribute name and the value as the attribute
 * value. canConvert accepts LocalizedString and its subclasses. unmarshal builds a fresh instance
 * by reading back the first attribute of each child, so marshal's output reads back key by key.
 */
package com.mivirel.reporting.serialize.converters;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

/**
 * Conversion for the LocalizedString - XStream converter.
 */
public class LocalizedStringConverter implements Converter {

    @Override
    public boolean canConvert(Class clazz) {
        return LocalizedString.class.isAssignableFrom(clazz);
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        final LocalizedString localizedString = (LocalizedString) value;
        // Entries are written in the map's own iteration order, and the raw types make the cast
        // below necessary. A map {en=Hello} becomes <locale en="Hello"/>.
        for (final Object obj : localizedString.getLocaleStringMap().entrySet()) {
            final Map.Entry entry = (Map.Entry) obj;
            writer.startNode("locale");
            final Object val = entry.getValue();
            writer.addAttribute(entry.getKey().toString(), (null != val) ? val.toString() : null);
            writer.endNode();
        }

    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        final LocalizedString localizedString = new LocalizedString();

        // Each child must have at least one attribute, and only attribute 0 is read. moveUp
        // returns to the parent so the next sibling can be visited.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            final String key = reader.getAttributeName(0);
            final String value = reader.getAttribute(0);
            localizedString.getLocaleStringMap().put(key, value);
            reader.moveUp();
        }
        return localizedString;
    }
}
