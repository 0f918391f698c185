// Replacement of the treasury base app (kd.tmc.tbp): values read from a yield curve kept in the store (md_yieldcurve).
package kd.tmc.tbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tbp.common.enums.ReturnValTypeEnum;
import kd.tmc.tbp.common.enums.YieldTypeEnum;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.TermUtils;

/**
 * 市场数据。
 * 收益率曲线存于md_yieldcurve的分录entrys：行情日期quotedate、期限term（如1M、3M、1Y）、零息利率rate（%，连续复利，实际/365）。
 * 估值日使用该日（含）之前最新行情日期的曲线；期限之间按天数对零息利率线性插值，两端外推取端点利率。
 */
public class MarketDataHelper {

    private static final String ENTITY_YIELDCURVE = "md_yieldcurve";
    private static final double YEAR_DAYS = 365d;
    private static final int SCALE = 10;

    /**
     * 收益率曲线取值
     * @param curveId 收益率曲线id
     * @param yieldType 曲线类型
     * @param returnType 取值类型：furrate为startDate至endDate的远期利率（%，单利，实际/365）
     * @param valuationDate 估值日
     * @param startDate 起始日
     * @param endDate 到期日
     */
    public static BigDecimal yieldCurve(Long curveId, YieldTypeEnum yieldType, ReturnValTypeEnum returnType,
                                        Date valuationDate, Date startDate, Date endDate) {
        DynamicObject curve = BusinessDataServiceHelper.loadSingleFromCache(curveId, ENTITY_YIELDCURVE);
        Date curveDate = null;
        List<double[]> points = new ArrayList<>();
        if (curve != null) {
            for (DynamicObject point : curve.getDynamicObjectCollection("entrys")) {
                Date quoteDate = point.getDate("quotedate");
                if (quoteDate == null || DateUtils.getDiffDays(quoteDate, valuationDate) < 0) {
                    continue;
                }
                if (curveDate == null || DateUtils.getDiffDays(curveDate, quoteDate) > 0) {
                    curveDate = quoteDate;
                    points.clear();
                }
                if (DateUtils.getDiffDays(curveDate, quoteDate) == 0) {
                    int days = DateUtils.getDiffDays(quoteDate, TermUtils.getDateByBaseDate4ymd(point.getString("term"), quoteDate));
                    points.add(new double[]{days, point.getBigDecimal("rate").doubleValue()});
                }
            }
        }
        if (points.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("收益率曲线[%s]在估值日%s没有行情。", "MarketDataHelper_0", "tmc-tbp-common",
                    curve == null ? curveId : curve.getPkValue(), DateUtils.formatString(valuationDate, "yyyy-MM-dd")));
        }
        points.sort((a, b) -> Double.compare(a[0], b[0]));
        int startDays = DateUtils.getDiffDays(curveDate, startDate);
        int endDays = DateUtils.getDiffDays(curveDate, endDate);
        double periodDays = endDays - startDays;
        double forwardRate;
        if (periodDays <= 0) {
            forwardRate = zeroRate(points, startDays);
        } else {
            double discountStart = discountFactor(points, startDays);
            double discountEnd = discountFactor(points, endDays);
            forwardRate = (discountStart / discountEnd - 1d) * YEAR_DAYS / periodDays * 100d;
        }
        return BigDecimal.valueOf(forwardRate).setScale(SCALE, RoundingMode.HALF_UP);
    }

    private static double discountFactor(List<double[]> points, int days) {
        if (days <= 0) {
            return 1d;
        }
        return Math.exp(-zeroRate(points, days) / 100d * days / YEAR_DAYS);
    }

    private static double zeroRate(List<double[]> points, int days) {
        double[] first = points.get(0);
        if (days <= first[0]) {
            return first[1];
        }
        for (int i = 1; i < points.size(); i++) {
            double[] before = points.get(i - 1);
            double[] after = points.get(i);
            if (days <= after[0]) {
                return before[1] + (after[1] - before[1]) * (days - before[0]) / (after[0] - before[0]);
            }
        }
        return points.get(points.size() - 1)[1];
    }
}
