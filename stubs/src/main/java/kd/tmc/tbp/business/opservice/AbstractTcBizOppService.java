// Replacement of the treasury base app (kd.tmc.tbp): base of the treasury operation services (fields to load, processing of the bills).
package kd.tmc.tbp.business.opservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 业务操作服务基类：操作执行时按getSelector取单据字段，再由process处理单据
 */
public abstract class AbstractTcBizOppService {

    /**
     * 操作需要的单据字段，子类在此基础上添加
     */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    /**
     * 处理操作的单据
     */
    public abstract void process(DynamicObject[] dataEntities) throws KDException;
}
