// Stand-in for the host platform (kd.bos): puts the records of a data file into the store:
// {"entity": [{"id": 1, "field": value, "entry": [{...}]}]}; references by id, multi-select references as
// arrays of ids, dates as yyyy-MM-dd.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class StoreLoader {

    /** Stores the records of the text; returns the number of records per entity. */
    public static Map<String, Integer> load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> table : root.entrySet()) {
            String entity = table.getKey();
            JSONArray records = (JSONArray) table.getValue();
            for (Object record : records) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                fill(obj, (JSONObject) record);
                DataStore.save(obj);
            }
            counts.put(entity, records.size());
        }
        return counts;
    }

    private static void fill(DynamicObject obj, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(field.getKey());
            if (prop == null) {
                throw new KDException("field " + field.getKey() + " does not exist in " + obj.getDynamicObjectType().getName());
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (Object row : (JSONArray) field.getValue()) {
                    DynamicObject rowObj = new DynamicObject(((EntryProp) prop).getDynamicCollectionItemPropertyType());
                    fill(rowObj, (JSONObject) row);
                    rows.add(rowObj);
                }
            } else {
                obj.set(prop.getName(), field.getValue());
            }
        }
    }
}
