package kd.tmc.tm.business.service.builder;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.tmc.tbp.common.model.ModelAgent;

/**
 * 现金流构建接口
 */
public interface ICashFlowBuilder {

    /**
     * 根据交易单数据构建现金流分录数据
     * @param view 交易单视图
     * @param model 交易单数据
     * @return 现金流行数据：键为现金流分录字段名（不含后缀）；父行带"id"(Long)，子行带"pid"(Long，等于父行id)，父行在其子行之前
     */
    List<Map<String, Object>> build(IFormView view, ModelAgent model);
}
