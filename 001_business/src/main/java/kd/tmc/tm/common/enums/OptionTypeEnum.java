/*
 * Option exercise style codes, European or American, each with a localizable display name.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 期权类型
 */
public enum OptionTypeEnum {

    european("european", "欧式", "OptionTypeEnum_0"),
    american("american", "美式", "OptionTypeEnum_1");

    private String value;
    private String name;
    private String nameKey;

    private OptionTypeEnum(String value, String name, String nameKey) {
        this.value = value;
        this.name = name;
        this.nameKey = nameKey;
    }

    /**
     * Returns the lowercase code, european or american, which is the form that gets stored and
     * compared.
     */
    public String getValue() {
        return this.value;
    }

    public String getName() {
        return ResManager.loadKDString(this.name, this.nameKey, "tmc-tm-common");
    }
}
