// Stand-in for the host platform (kd.bos): entity metadata, read from the JSON schemas metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final String MULTI = "mulbasedata:";
    private static final String TREE = "_tree";
    private static final String UNION = "_union";
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> MULTI_TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        String key = entity.toLowerCase();
        MainEntityType type = CACHE.get(key);
        if (type == null) {
            type = build(key);
            CACHE.put(key, type);
        }
        return type;
    }

    public static boolean exists(String entity) {
        return EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entity.toLowerCase() + ".json") != null;
    }

    /** The row type of a multi-select reference to that entity: pkid at 0, fbasedataid at 1. */
    public static DynamicObjectType getMultiRefRowType(String refEntity) {
        return MULTI_TYPES.computeIfAbsent(refEntity, e -> {
            DynamicObjectType rowType = new DynamicObjectType(e + "_mul");
            rowType.addProperty(new DynamicProperty("pkid", DynamicProperty.LONG, null));
            rowType.addProperty(new DynamicProperty("fbasedataid", DynamicProperty.REF, e));
            return rowType;
        });
    }

    /**
     * In this stub the type is built from a JSON schema on the class path, unlike the platform,
     * which loads entity metadata published from its form designer.
     */
    private static MainEntityType build(String entity) {
        String text;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new KDException("no schema for entity " + entity);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException("schema of " + entity + " unreadable: " + e.getMessage());
        }
        JSONObject schema = JSON.parseObject(text, Feature.OrderedField);
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(new DynamicProperty("id", DynamicProperty.LONG, null));
        if (schema.containsKey(UNION)) {
            type.setUnionEntities(schema.getJSONArray(UNION).toJavaList(String.class));
        }
        addFields(type, schema);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            if (TREE.equals(name) || UNION.equals(name) || type.getProperty(name) != null) {
                continue;
            }
            if (spec instanceof Map) {
                JSONObject rowFields = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject((Map<String, Object>) spec);
                boolean tree = rowFields.getBooleanValue(TREE);
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setParent(type);
                rowType.addProperty(new DynamicProperty("id", DynamicProperty.LONG, null));
                rowType.addProperty(new DynamicProperty("seq", DynamicProperty.INTEGER, null));
                if (tree) {
                    rowType.addProperty(new DynamicProperty("pid", DynamicProperty.LONG, null));
                }
                addFields(rowType, rowFields);
                type.addProperty(new EntryProp(name, rowType, tree));
                continue;
            }
            String kind = String.valueOf(spec).trim();
            switch (kind) {
                case DynamicProperty.TEXT:
                case DynamicProperty.DECIMAL:
                case DynamicProperty.INTEGER:
                case DynamicProperty.LONG:
                case DynamicProperty.DATE:
                case DynamicProperty.BOOLEAN:
                    type.addProperty(new DynamicProperty(name, kind, null));
                    break;
                default:
                    if (kind.startsWith(MULTI)) {
                        type.addProperty(new DynamicProperty(name, DynamicProperty.MULREF, kind.substring(MULTI.length())));
                    } else {
                        type.addProperty(new DynamicProperty(name, DynamicProperty.REF, kind));
                    }
            }
        }
    }
}
