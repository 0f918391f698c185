// Replacement of the treasury base app (kd.tmc.tbp): product types (id and number of the product-type base data, trade bill entity).
package kd.tmc.tbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 产品类型：id为产品类型基础资料的主键，value为其编码，entity为该产品的交易单据标识
 */
public enum ProductTypeEnum {

    /**
     * Each type holds an id, a number and a trade bill entity. getEnumById and getEnumByValue
     * compare exact strings, so unknown or null input gives null.
     */
    FOREXSPOT("1001", "0101", "即期外汇", "ProductTypeEnum_0", "tm_forex"),
    FOREXFORWARD("1002", "0102", "远期外汇", "ProductTypeEnum_1", "tm_forex_forward"),
    FOREXSWAPS("1003", "0103", "外汇掉期", "ProductTypeEnum_2", "tm_forex_swaps"),
    FOREXOPTION("1004", "0104", "外汇期权", "ProductTypeEnum_3", "tm_forex_options"),
    SWAP("1005", "0301", "利率互换", "ProductTypeEnum_4", "tm_rateswaps"),
    FORWRATEAGREE("1006", "0302", "远期利率协议", "ProductTypeEnum_5", "tm_forwrateagree"),
    STRUCTDEPOSIT("1007", "0501", "结构性存款", "ProductTypeEnum_6", "tm_structdeposit"),
    DEPOSIT("1008", "0502", "定期存款", "ProductTypeEnum_7", "tm_deposit");

    private String id;
    private String value;
    private String name;
    private String nameKey;
    private String entity;

    private ProductTypeEnum(String id, String value, String name, String nameKey, String entity) {
        this.id = id;
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
        this.entity = entity;
    }

    public String getId() {
        return this.id;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tbp-common");
    }

    public String getEntity() {
        return this.entity;
    }

    /**
     * 按产品类型主键取，没有对应时返回null
     */
    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 按产品类型编码取，没有对应时返回null
     */
    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
