package com.mivirel.reporting.serialize.converters;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

/**
 * XStream converter for the property maps (String key to value) of the exported meta objects.
 * Each entry is written as one element, the key and the value's type as attributes:
 * {@code <entry key="width" class="int">120</entry>}; a null value has no type attribute.
 * Maps with other keys, and entries in XStream's default map layout (key and value as child
 * elements), are written and read as MapConverter does.
 */
public class OrbitPropertyConverter<M extends Map<String, Object>> extends MapConverter {

    private static final String KEY_ATTRIBUTE = "key";

    private final String classAttributeIdentifier;

    /**
     * @param classAttributeIdentifier the system attribute that carries the value's type, normally "class"
     */
    public OrbitPropertyConverter(Mapper mapper, String classAttributeIdentifier) {
        super(mapper);
        this.classAttributeIdentifier = classAttributeIdentifier;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Map<?, ?> map = (Map<?, ?>) source;
        for (Object key : map.keySet()) {
            if (!(key instanceof String)) {
                super.marshal(source, writer, context);
                return;
            }
        }
        String entryName = mapper().serializedClass(Map.Entry.class);
        String classAttribute = mapper().aliasForSystemAttribute(classAttributeIdentifier);
        for (Map.Entry<String, Object> entry : ((M) source).entrySet()) {
            writer.startNode(entryName);
            writer.addAttribute(KEY_ATTRIBUTE, entry.getKey());
            Object value = entry.getValue();
            if (value != null) {
                writer.addAttribute(classAttribute, mapper().serializedClass(value.getClass()));
                context.convertAnother(value);
            }
            writer.endNode();
        }
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void putCurrentEntryIntoMap(HierarchicalStreamReader reader, UnmarshallingContext context, Map map,
            Map target) {
        String key = reader.getAttribute(KEY_ATTRIBUTE);
        if (key == null) {
            super.putCurrentEntryIntoMap(reader, context, map, target);
            return;
        }
        String className = reader.getAttribute(mapper().aliasForSystemAttribute(classAttributeIdentifier));
        Object value = className == null ? null : context.convertAnother(map, mapper().realClass(className));
        target.put(key, value);
    }
}
