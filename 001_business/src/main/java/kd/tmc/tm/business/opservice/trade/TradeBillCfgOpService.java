/*
 * Builds accrual and lifecycle data for trade bills. process reads each bill's product type and
 * hands the bill to a per-product builder, which creates tm_bizrecord lifecycle rows and
 * tbo_plinfo floating profit-and-loss rows. Builders append to two lists owned by process, which
 * validates and saves the PL rows and then saves the lifecycle rows in one batch. Every builder
 * except the structured deposit one also links the bill's tm_cashflow rows to its new lifecycle
 * record and saves them immediately. Quote sources come from the org's enabled tbo_plconfig
 * entries, and reference rates come from market quotes or yield curves.
 */
package kd.tmc.tm.business.opservice.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tbp.business.opservice.AbstractTcBizOppService;
import kd.tmc.tbp.common.constant.Constants;
import kd.tmc.tbp.common.enums.BasisEnum;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.tbp.common.enums.PayFrequeEnum;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.enums.RateTermEnum;
import kd.tmc.tbp.common.enums.ReturnValTypeEnum;
import kd.tmc.tbp.common.enums.TradeDirectionEnum;
import kd.tmc.tbp.common.enums.YieldTypeEnum;
import kd.tmc.tbp.common.helper.MarketDataHelper;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.business.OptionsBizHelper;
import kd.tmc.tbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.tbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.tbp.common.info.ForexQuoteInfo;
import kd.tmc.tbp.common.model.ModelAgent;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.common.validator.NumericLimitValValidator;

/**
 * 交易单据更新操作服务类
 */
public class TradeBillCfgOpService extends AbstractTcBizOppService {

    /**
     * Lists the bill properties that process and the builders below read, including pricing-rule
     * sub-fields, swap leg settings and option fields, so they are requested when the bills are
     * loaded for this operation.
     */
    @Override
    public List<String> getSelector() {
        // Starts from the inherited selector list and appends to it, so the base fields stay
        // requested.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("protecttype");
        selector.add("settledate");
        selector.add("sellcurrency");
        selector.add("deliveryway");
        selector.add("settlecurrency");
        selector.add("pair");
        selector.add("pricerule.forexquote");
        selector.add("pricerule.yield");
        selector.add("isdaterange");
        selector.add("adjsettledate_start");
        selector.add("adjsettledate_end");
        selector.add("adjustsettledate");
        selector.add("fxquote");
        selector.add("tradedirect");
        selector.add("workcalendar");
        selector.add("settledelay");
        selector.add("spotrate");
        selector.add("amount");
        selector.add("currency");
        selector.add("forwrate");
        selector.add("bizrestamt");
        selector.add("forwrate");
        selector.add("adjustsettledate");
        selector.add("adjustsettledate_far");
        selector.add("farbizrestamt");
        selector.add("exchangerate");
        selector.add("deliveryway");
        selector.add("settlecurrency");
        selector.add("tradedirect");
        selector.add("tradetype");
        selector.add("tradetype");
        selector.add("premiumcurrency");
        selector.add("premium");
        selector.add("swaptype");
        selector.add("enddate");
        selector.add("reccurrency");
        selector.add("rateswaptype");
        selector.add("currency");
        selector.add("reccurrency");
        selector.add("buysettledate");
        selector.add("plamt");
        selector.add("baseplamt");
        selector.add("plcurrency");
        selector.add("intdate");
        selector.add("basis");
        selector.add("zoneobsdate");
        selector.add("intdate");
        selector.add("ratetype");
        selector.add("firstfixedrate");
        selector.add("bizop");
        selector.add("recratetype");
        selector.add("recfirstfixedrate");
        selector.add("recbizop");
        selector.add("initpriextype");
        selector.add("adjustedenddate");
        selector.add("market");
        selector.add("contractrate");
        return selector;
    }

    /**
     * The product checks are separate ifs rather than else-ifs, so a bill runs every builder whose
     * product id equals its protecttype id. Swaps add two PL rows and two lifecycle rows per bill,
     * so the list capacities are only starting sizes.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Shared accumulators: builders append here, and nothing is saved from these lists until
        // every bill has been handled.
        List<DynamicObject> plInfos = new ArrayList<>(dataEntities.length);
        List<DynamicObject> bizRecords = new ArrayList<>(dataEntities.length);
        for(DynamicObject bill : dataEntities) {
            // Every bill must carry a protecttype; if it is missing, getDynamicObject returns null
            // and the id lookup throws a NullPointerException before any builder runs.
            String protectTypeId = bill.getDynamicObject("protecttype").getString("id");
            // 远期外汇
            if(ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId)) {
                cfg_forexFwd(bill, plInfos, bizRecords);
            }
            // 即期外汇
            if(ProductTypeEnum.FOREXSPOT.getId().equals(protectTypeId)) {
                cfg_forexSpot(bill, plInfos, bizRecords);
            }
            // 外汇掉期
            if(ProductTypeEnum.FOREXSWAPS.getId().equals(protectTypeId)) {
                cfg_forexSwaps(bill, plInfos, bizRecords);
            }
            // 外汇期权
            if(ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)) {
                cfg_forexOption(bill, plInfos, bizRecords);
            }
            // 利率掉期
            if(ProductTypeEnum.SWAP.getId().equals(protectTypeId)) {
                cfg_swap(bill, plInfos, bizRecords);
            }
            //存款/结构性存款
            if(ProductTypeEnum.STRUCTDEPOSIT.getId().equals(protectTypeId)){
                cfg_structDeposit(bill, plInfos, bizRecords);
            }
            //远期利率协议
            if(ProductTypeEnum.FORWRATEAGREE.getId().equals(protectTypeId)){
                // This builder receives no lifecycle list because it saves its own tm_bizrecord
                // directly.
                cfg_forwRateAgree(bill, plInfos);
            }
        }
        // The batch of PL rows is checked by the numeric-limit validator before either save below.
        DynamicObject[] plInfoArray = plInfos.toArray(new DynamicObject[0]);
        // 校验
        NumericLimitValValidator.validate(plInfoArray);
        
        // PL rows are saved before lifecycle rows. Cashflows, and the forward-rate-agreement
        // lifecycle records, were already saved inside the builders, so they are written before
        // these batch saves run.
        SaveServiceHelper.save(plInfoArray);
        SaveServiceHelper.save(bizRecords.toArray(new DynamicObject[0]));

    }

    /**
     * Structured deposit builder: adds a lifecycle row only when a list is supplied, then builds
     * an FVC PL row whose reference rate is the first rate entry of cash flow "2". The accrual
     * amount comes from the simple-rate formula or, for type AC, from a solved daily-compounding
     * yield.
     */
    public void cfg_structDeposit(DynamicObject bill,List<DynamicObject> plInfos,List<DynamicObject> bizRecords){
        // A null list skips lifecycle creation but still produces the PL row.
        if (bizRecords != null){
            //生命周期
            DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
            // The id is generated up front so the row has a key before it is saved in process.
            long bizRecordId = DBServiceHelper.genGlobalLongId();
            bizRecord.set("id", bizRecordId);
            bizRecord.set("createtime", new Date());
            bizRecord.set("tradebillid", bill.getLong("id"));
            bizRecord.set("restamt", bill.get("amount"));
            bizRecord.set("currency", bill.get("currency"));
            // Level and sequence 0 mark the starting lifecycle row, the same as in the other
            // builders.
            bizRecord.set("lv", 0);
            bizRecord.set("seqno", 0);
            bizRecord.set("desc", new LocaleString(ResManager.loadKDString("生命周期信息", "TradeBillCfgOpService_3", "tmc-tm-business")));
            bizRecord.set("bizdate", bill.get("settledate"));
            bizRecords.add(bizRecord);
        }
        //计提
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("billstatus", BillStatusEnum.SAVE.getValue());
        plInfo.set("tradebill", bill);
        plInfo.set("org", bill.get("org"));
        plInfo.set("tradeType", bill.get("protecttype"));//产品类型
        plInfo.set("type", "FVC");
        plInfo.set("plcurrency", bill.get("currency"));//损益币种
        // The org's primary key is cast to Long; the bill must carry an org, otherwise this
        // throws.
        Map<String,Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long)((DynamicObject)bill.get("org")).getPkValue());
        Long localCurrencyId = result.get("baseCurrencyID");
        plInfo.set("localcurrency", BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
        plInfo.set("bizop",BizOperateEnum.ratecfg.getValue());
        plInfo.set("lastobsdate",bill.get("zoneobsdate"));

        // 初始出入账的有用几条数据
        QFilter filterCashFlow = new QFilter("billid","=",bill.getPkValue());
        // Loads every cashflow of the bill, with only the billno, payment amount and entry rate
        // fields; cashflows "2" and "3" are picked out by billno below.
        DynamicObject[] cashFlows = TcDataServiceHelper.load("tm_cashflow","billno,cfpayamount,entrys.cfuserate",new QFilter[]{filterCashFlow});
        //获取期初数据
        DynamicObject cashFlow2 = get(cashFlows,"2");
        // Takes the first rate entry of cash flow "2"; if that cashflow has no entries, get(0)
        // throws.
        DynamicObject cashFlow2_1 = ((DynamicObjectCollection) cashFlow2.get("entrys")).get(0);
        //获取期末数据
        DynamicObject cashFlow3 = get(cashFlows,"3");

        // This rate feeds the simple-rate accrual in calcFloatPlAmt_structDeposit, so it must be
        // set before that call.
        plInfo.set("referexrate", cashFlow2_1.get("cfuserate"));
        // The calculation date is today; both accrual methods count days from intdate up to this
        // date.
        plInfo.set("floatplamtcalcdate", new Date());

        // 重新计算损益金额
        BigDecimal amt ;


        // The accrual type decides the method: AC solves a yield with cash flow "3"'s payment as
        // principal and cash flow "2"'s payment as interest; any other type uses the simple
        // formula on the bill amount.
        if("AC".equals(plInfo.get("type"))){
            amt = calcFloatPlAmt_structDeposit2(bill, plInfo, cashFlow3.getBigDecimal("cfpayamount"), cashFlow2.getBigDecimal("cfpayamount"));
        }else{
            amt = calcFloatPlAmt_structDeposit(bill, plInfo);
        }
        plInfo.set("floatplamt",amt);

        // 填充本位币的汇率相关信息
        Long orgId = bill.getDynamicObject("org").getLong("id");
        // A missing or disabled local-currency quote source leaves localforexquote absent, so null
        // is stored before PlHelper fills the local-currency fields.
        Map<String,DynamicObject> configInfo = getFxInfoFromPlConfig(orgId);
        DynamicObject fq_local = configInfo.get("localforexquote");
        plInfo.set("forexquote_local", fq_local);
        PlHelper.fillLocalInfo_PlInfo(plInfo);
        
        plInfos.add(plInfo);
    }
    //远期利率协议
    public void cfg_forwRateAgree(DynamicObject bill,List<DynamicObject> plInfos){
        //获取tm_cashflow
        QFilter filterCashFlow = new QFilter("billid","=",bill.getPkValue());
        // Expects one cashflow for the bill; the field list covers the rate fix date, reference
        // index and period day count that the reference-rate and P&L formulas read.
        DynamicObject cashFlow = TcDataServiceHelper.loadSingle("tm_cashflow"
                , "cfbizrecordid,billno,cfpayamount,entrys.cfuserate,entrys.cfratefixdate,entrys.cfratefixindex,entrys.cfperioddays",new QFilter[]{filterCashFlow});


        DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
        // Only the first rate entry is used, both for the reference rate and for the period day
        // count.
        DynamicObject cashFlowEntry = entrys.get(0);
        //一、生成原合约 额外的tm_bizrecord
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        // The lifecycle row records the contract rate as its rate and the adjusted settle date as
        // its business date.
        bizRecord.set("exrate", bill.get("contractrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("bizdate", bill.getDate("adjustsettledate"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约", "TradeBillCfgOpService_1", "tmc-tm-business")));
        
        //生成tbo_plinfo
        DynamicObject plInfo = genPlInfo_ForwRateAgree(bill, bizRecord);
        // 参照汇率
        BigDecimal referexrate = calRefrate_forwRateAgree(cashFlowEntry, bill);
        // The reference rate is computed once and passed to the P&L formula, so both use the same
        // value.
        plInfo.set("referexrate", referexrate);
        plInfo.set("floatplamt",calcFloatPlAmt_forwRateAgree(bill, cashFlowEntry, referexrate));
        // The PL row is linked to the lifecycle row by id before the local-currency fields are
        // filled.
        plInfo.set("bizrecord", bizRecordId);
        //填充本位币的汇率相关信息
        PlHelper.fillLocalInfo_PlInfo(plInfo);

        // 回写到cashflow
        cashFlow.set("cfbizrecordid",bizRecord.getPkValue());

        // The cashflow and lifecycle row are saved here, not through process's list, so they are
        // written before process validates and saves the PL rows.
        SaveServiceHelper.save(new DynamicObject[]{cashFlow});
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});
        plInfos.add(plInfo);
    }

    /**
     * Uses the FRA formula from the comment below: the rate spread is divided by 100 and scaled by
     * the period day share of the year basis, rounded half up to 10 places. Example: reference
     * 3.5, contract 3.0, amount 1,000,000, 90 days, basis 360 gives 0.5 × 1,000,000 / 100 = 5,000,
     * then × 90 / 360 = 1,250; buy returns 1,250 and any other direction returns -1,250.
     */
    public  BigDecimal calcFloatPlAmt_forwRateAgree(DynamicObject bill,DynamicObject cashflowEntry,BigDecimal referexrate){
        //合约利率
        BigDecimal contractrate = bill.getBigDecimal("contractrate");
        //本金
        BigDecimal amount = bill.getBigDecimal("amount");
        //计息周期天数
        int cfperioddays = cashflowEntry.getInt("cfperioddays");
        //基础天
        int yrBasis = TradeBusinessHelper.getBasis_YearDay(0, BasisEnum.getEnum(bill.getString("basis")));
        //买卖方向  方向决定了正负
        String tradeDirect = bill.getString("tradedirect");
        //（参考汇率 - 合约利率）✖本金✖计息周期天数/基础天数（365/360/ACT/ACT）
        BigDecimal floatPlAmt =  ( referexrate.subtract(contractrate)).multiply(amount).
                divide(Constants.ONE_HUNDRED).multiply(BigDecimal.valueOf(cfperioddays)).divide(BigDecimal.valueOf(yrBasis),10, RoundingMode.HALF_UP);
        // Only the exact string "buy" keeps the sign; every other direction value, including null,
        // negates the amount.
        if("buy".equals(tradeDirect)){
            return floatPlAmt;
        }else {
            return floatPlAmt.negate();
        }
    }

    /**
     * 计算参考利率：利率确定日之前按收益曲线计算远期利率，之后取现金流的使用利率
     * @param cashFlowEntry
     * @return
     */
    private BigDecimal calRefrate_forwRateAgree(DynamicObject cashFlowEntry,DynamicObject bill) {
        // The pricing rule and market select which yield curve is used for the forward rate.
        DynamicObject pricerule = bill.getDynamicObject("pricerule");
        DynamicObject market = bill.getDynamicObject("market");
        DynamicObject yields = getYields(market,pricerule);
        //利率确定日
        Date cfratefixdate = cashFlowEntry.getDate("cfratefixdate");
        //基准利率期间
        DynamicObject cfratefixindex = cashFlowEntry.getDynamicObject("cfratefixindex");
        //付息频率 3M 6M
        String cfreferindexfreq = cfratefixindex.getString("term");

        //当前日期
        Date now = DateUtils.getCurrentDate();
        // Dates strictly before the fix date use the curve; on the fix date itself and afterwards,
        // the fixed rate stored on the cashflow entry is returned.
        if(now.before(cfratefixdate)) {//重置汇率
            // Without a curve matching the bill's market, no forward rate can be projected, so
            // zero becomes the reference rate and flows into the P&L formula.
            if (yields != null && EmptyUtil.isNoEmpty((yields.getPkValue()))) {
                // The forward period runs from the fix date to one index term later; the index's
                // term code is mapped through RateTermEnum's name to a PayFrequeEnum to step the
                // date.
                Date nextDateByPayfreq = PayFrequeEnum.getNextDateByPayfreq(cfratefixdate, PayFrequeEnum.getEnumByName(RateTermEnum.getName(cfreferindexfreq)));

                // Reads the forward rate from the reference curve as of now, covering the fix date
                // up to the computed period end.
                return MarketDataHelper.yieldCurve((Long) yields.getPkValue(), YieldTypeEnum.ref, ReturnValTypeEnum.furrate, new Date(), cfratefixdate, nextDateByPayfreq);
            } else {
                //没有重置
                return BigDecimal.ZERO;
            }
        }else {//确认汇率
            // After fixing, the reference rate equals the rate already stored on the cashflow
            // entry.
            return cashFlowEntry.getBigDecimal("cfuserate");
        }



    }

    /**
     *
     * @param market 从价格规则定义的收益曲线中获取 对应币种的收益曲线
     * @param priceRule
     * @return
     */
    private  DynamicObject getYields(DynamicObject market,DynamicObject priceRule){
        // 获取yields 数据
        if(priceRule != null){
            // Returns the curve of the first yield row whose market key equals the bill's market
            // key; a null pricing rule or no matching row returns null. A row or bill without a
            // market would throw here.
            DynamicObjectCollection yields = priceRule.getDynamicObjectCollection("yield");
            for(DynamicObject yield : yields){
                DynamicObject yieldMarket = yield.getDynamicObject("market");
                if(yieldMarket.getPkValue().equals(market.getPkValue())){
                    return yield.getDynamicObject("yields");
                }
            }
        }
        return null;
    }

    /**
     * Linear search by billno string; if numbers repeat, the first match wins, and a missing
     * number stops the operation with a business exception naming it.
     */
    private DynamicObject get(DynamicObject[] cashFlows,String billNo){
        for(DynamicObject cashFlow : cashFlows){
            if(billNo.equals(cashFlow.get("billno"))){
                return cashFlow;
            }
        }
        throw new KDBizException(ResManager.loadKDString("对应编号的现金流数据不存在：%s", "TradeBillCfgOpService_0", "tmc-tm-business", new Object[]{billNo}));
    }

    /**
     * Solves for an annual yield ytm at which amount compounded daily at ytm/365 for n days
     * reaches amount + interest, then returns the interest accrued on day k. It returns zero when
     * the calculation date is unset or when n, k, amount or interest is not positive.
     */
    private BigDecimal calcFloatPlAmt_structDeposit2(DynamicObject bill,DynamicObject plInfo, BigDecimal amount,BigDecimal interest){
        Date floatplamtcalcdate = plInfo.getDate("floatplamtcalcdate");
        if (floatplamtcalcdate == null){
            return  BigDecimal.ZERO;
        }
        // k counts days from the value date to the calculation date, and n counts days from the
        // value date to settlement.
        int k = DateUtils.getDiffDays(bill.getDate("intdate"), floatplamtcalcdate);
        int n = DateUtils.getDiffDays(bill.getDate("intdate"), bill.getDate("settledate") );

        if(n <= 0 || k <= 0 || amount.compareTo(BigDecimal.ZERO) <=0 || interest.compareTo(BigDecimal.ZERO) <= 0){
            return BigDecimal.ZERO;
        }

        BigDecimal actual_365 = new BigDecimal("365");

        // Target value: principal plus interest at maturity.
        BigDecimal CCB_n = amount.add(interest);
        // 最小值
        BigDecimal ytm_min = BigDecimal.ZERO;
        // 最大值
        BigDecimal ytm_max = interest.divide(amount,10,RoundingMode.HALF_UP).divide(new BigDecimal(n),10,RoundingMode.HALF_UP).multiply(actual_365);

        // Stopping tolerance for the gap between the compounded value and the target.
        BigDecimal diffMin = new BigDecimal("0.0000000001");

        int maxTimes = 100; //最大计算循环次数
        int count = 0;
        BigDecimal ytm = null;
        // Bisection: each pass tries the midpoint and moves one bound. It stops on reaching the
        // tolerance, when the rounded midpoint can no longer move a bound, or after 100 passes;
        // ytm then holds the last midpoint.
        while (true){
            // 计算中间值
            ytm = ytm_min.add(ytm_max).divide(new BigDecimal(2), 10, RoundingMode.HALF_UP);
            // Compounds the principal over the full n days at the trial yield.
            BigDecimal CCB = calcCCB(ytm, amount, n);
            BigDecimal diff = CCB.subtract(CCB_n);
            if(diff.abs().compareTo(diffMin) <= 0){
                //达到预期了 直接返回
                break;
            }
            // A positive gap means the trial yield overshoots, so the upper bound moves down;
            // otherwise the lower bound moves up.
            if(diff.compareTo(BigDecimal.ZERO) > 0){
                // diff 大于0 说明 CCB > CCB_n 需要减小ytm
                // 如果最大值最小值已经相等了 无法再计算
                if(ytm_max.compareTo(ytm) == 0){
                    //防止无限循环 因为精度浮动 最大值最小值很难相等
                    break;
                }
                ytm_max = ytm;
            }else{
                //反之 应该增大ytm
                // 如果最大值最小值已经相等了 无法再计算
                if(ytm_min.compareTo(ytm) == 0){
                    //防止无限循环 因为精度浮动 最大值最小值很难相等
                    break;
                }
                ytm_min = ytm;
            }
            count++;
            //最大迭代次数100次 没得到则跳出
            if(count == maxTimes){
                break;
            }
        }
        // 计算利息
        return calcAMk(ytm, amount, k);
    }

    /**
     * Compounds CCB daily for n days, adding ytm × CCB / 365 (rounded to 10 places) each day; n of
     * zero or less returns the input unchanged. Reassigning the parameter leaves the caller's
     * BigDecimal untouched.
     */
    private BigDecimal calcCCB(BigDecimal ytm,BigDecimal CCB,int n ){
        BigDecimal actual_365 = new BigDecimal("365");
        for (int i=0 ; i < n; i++){
            BigDecimal AM = ytm.multiply(CCB).divide(actual_365,10,RoundingMode.HALF_UP);
            CCB = CCB.add(AM);
        }
        return CCB;
    }


    /**
     * Runs the same daily compounding as calcCCB but at 18 places, and returns only the last day's
     * interest, not the running total. Example: ytm 0.0365, CCB 1,000, k 2: day one adds 0.1 (CCB
     * 1,000.1), day two adds 0.10001, which is returned. A k of zero or less returns zero.
     */
    public static BigDecimal calcAMk(BigDecimal ytm,BigDecimal CCB,int k) {
        BigDecimal actual_365 = new BigDecimal("365");
        BigDecimal AM = BigDecimal.ZERO;
        for (int i=0 ; i < k; i++){
            AM = ytm.multiply(CCB).divide(actual_365,18,RoundingMode.HALF_UP);
            CCB = CCB.add(AM);
        }
        return AM;
    }



    /**
     * 结构性存款期末计提 = 交易单据.本金 * 参考汇率 * 计提天数 / (100 * 基础天数)
     * @param bill
     * @param plInfo
     * @return
     */
    private BigDecimal calcFloatPlAmt_structDeposit(DynamicObject bill,DynamicObject plInfo) {
        //计提天数 期末计提日期 - 起息日(含)
        int days = 0;
        // The value date and the calculation date set by the caller give the accrual day count.
        Date intDate = bill.getDate("intdate");
        Date calcDate = plInfo.getDate("floatplamtcalcdate");

        // A missing calculation date leaves days at zero, so the accrual is zero. Example: amount
        // 1,000,000, reference rate 3, 90 days, basis 365 gives 270,000,000 / 36,500 ≈ 7,397.26;
        // the rounding mode is half up, keeping the scale of the product amount × rate × days.
        if(calcDate != null ){
            days = DateUtils.getDiffDays(intDate, calcDate);
        }

        //基础天
        int yrBasis = TradeBusinessHelper.getBasis_YearDay(Calendar.getInstance().get(Calendar.YEAR), BasisEnum.valueOf(bill.getString("basis")));
        //本金 交易单据
        return bill.getBigDecimal("amount").multiply(plInfo.getBigDecimal("referexrate")).
                multiply(new BigDecimal(days)).divide(Constants.ONE_HUNDRED.multiply(new BigDecimal(yrBasis)),RoundingMode.HALF_UP);
    }

    /**
    * @description 远期
    * @param bill
    * @return void
    */
    private void cfg_forexFwd(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords){
        // 一、生成原合约 额外的tm_bizrecord
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // The id is fixed before saving so that cashflows and the PL row can reference this
        // lifecycle row.
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        // The original-contract record stores the spot rate of the bill as its rate.
        bizRecord.set("exrate", bill.get("spotrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约", "TradeBillCfgOpService_1", "tmc-tm-business")));
        // For a date-range forward, the range start becomes the business date and the range end
        // the end date; genPlInfo_ForexFwd prices at the end date when set, otherwise at the
        // business date.
        if(bill.getBoolean("isdaterange")) { // 日期区间
            bizRecord.set("bizdate", bill.get("adjsettledate_start"));
            bizRecord.set("enddate", bill.get("adjsettledate_end"));
        } else {
            bizRecord.set("bizdate", bill.get("adjustsettledate"));
        }
        bizRecords.add(bizRecord);

        // 填充交易单据的生命周期信息
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "cfbizrecordid",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // Every cashflow of the bill is linked to this single lifecycle row and saved at once.
        for(DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid", bizRecordId);
        }
        SaveServiceHelper.save(cashflowCol);

        // 二、生成损益信息
        DynamicObject plInfo = genPlInfo_ForexFwd(bill, bizRecord);
        // Links the PL row to the lifecycle row after it is built, since the builder only reads
        // dates from the record.
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);

    }
    
    /**
    * @description 即期
    * @param bill
    * @return void
    */
    private void cfg_forexSpot(DynamicObject bill,List<DynamicObject> plInfos, List<DynamicObject> bizRecords){
        // 一、生成原合约 额外的tm_bizrecord
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // Same original-contract record as the forward, but dated at the unadjusted settle date.
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("exrate", bill.get("spotrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约", "TradeBillCfgOpService_1", "tmc-tm-business")));
        bizRecord.set("bizdate",bill.get("settledate"));
        bizRecords.add(bizRecord);


        // 填充交易单据的生命周期信息
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "cfbizrecordid",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // All of the bill's cashflows point to this one lifecycle row and are saved here.
        for(DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid", bizRecordId);
        }
        SaveServiceHelper.save(cashflowCol);

        // 二、生成损益信息
        DynamicObject plInfo = genPlInfo_Forex(bill);
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);

    }

    /**
     * @description 掉期
     * @param bill
     * @return void
     */
    private void cfg_forexSwaps(DynamicObject bill,List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {
        // 一、生成原合约 额外的tm_bizrecord
        // 生成近端记录
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // Near leg: priced at the spot rate and dated at the adjusted near settle date.
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("exrate", bill.get("spotrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约",
                "TradeBillCfgOpService_1", "tmc-tm-business")));
        bizRecord.set("bizdate", bill.get("adjustsettledate"));
        // swapdir tags the leg, so the near and far rows from one bill can be told apart.
        bizRecord.set("swapdir","isnear");//近端
        bizRecords.add(bizRecord);
        // 生成远端记录
        DynamicObject bizRecordFar = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // Far leg: its own id, priced at the forward rate and dated at the adjusted far settle
        // date.
        long bizRecordFarId = DBServiceHelper.genGlobalLongId();
        bizRecordFar.set("id", bizRecordFarId);
        bizRecordFar.set("createtime", new Date());
        bizRecordFar.set("tradebillid", bill.getLong("id"));
        bizRecordFar.set("exrate", bill.get("forwrate"));
        bizRecordFar.set("restamt", bill.get("amount"));
        bizRecordFar.set("currency", bill.get("currency"));
        bizRecordFar.set("lv", 0);
        bizRecordFar.set("seqno", 0);
        bizRecordFar.set("desc", new LocaleString(ResManager.loadKDString("原合约",
                "TradeBillCfgOpService_1", "tmc-tm-business")));
        bizRecordFar.set("bizdate", bill.get("adjustsettledate_far"));
        bizRecordFar.set("swapdir","isfar");//远端
        bizRecords.add(bizRecordFar);

        // 生成tm_cashflow的生命周期信息
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "billno,cfbizrecordid",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // Cashflow "1" is treated as the near leg, and every other billno is linked to the far
        // leg.
        for(DynamicObject cashflow : cashflowCol) {
            if("1".equals(cashflow.getString("billno"))){
                // 近端现金流
                cashflow.set("cfbizrecordid", bizRecordId);
            }else{
                // 远端现金流
                cashflow.set("cfbizrecordid", bizRecordFarId);
            }
        }
        SaveServiceHelper.save(cashflowCol);


        // 掉期详细类型
        String swapType = bill.getString("swaptype");
        // Which legs get a reference rate and floating P&L depends on the swap type: SpotToFwd
        // computes only the far leg, FwdToFwd computes both, and any other type computes neither,
        // though both PL rows are still created.
        boolean isCalPl = false;
        boolean isCalFarPl = false;

        if("SpotToFwd".equals(swapType)){
            // 即远
            // 近端不需要计算
            // 远端需要计算
            isCalFarPl = true;
        }
        if("FwdToFwd".equals(swapType)){
            // 远远
            // 近端需要计算
            // 远端需要计算
            isCalPl = true;
            isCalFarPl = true;
        }

        // 二、生成损益信息 近端生成
        DynamicObject plInfo = genPlInfo_ForexSwap("spot", isCalPl, bill, bizRecord);
        plInfo.set("bizrecord", bizRecordId);
        plInfo.set("swapdir","isnear");
        plInfos.add(plInfo);

        // 生成损益信息 远端生成
        DynamicObject farPlInfo = genPlInfo_ForexSwap("forw", isCalFarPl, bill, bizRecordFar);
        farPlInfo.set("bizrecord", bizRecordFarId);
        farPlInfo.set("swapdir","isfar");//远端
        plInfos.add(farPlInfo);
    }

    // 因掉期拆分出来的计提
    private DynamicObject genPlInfo_ForexSwap(String flag,Boolean isCalPl, DynamicObject tradeBill, DynamicObject bizRecord){
        // Starts from the shared forex fields and marks the row as FVC before deciding whether to
        // price it.
        DynamicObject plInfo = genPlInfo_Forex(tradeBill);
        plInfo.set("type", "FVC");
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");

        // An unpriced leg returns here without quote sources or local-currency fields.
        if(!isCalPl){
            return plInfo;
        }
        // 获取汇率价格来源 和 对应的交易中心
        Map<String, DynamicObject> configInfo = getFxInfoFromPlConfig(orgId);
        DynamicObject forexquote = configInfo.get("forexquote");
        DynamicObject fq_local = configInfo.get("localforexquote");
        plInfo.set("forexquote", forexquote);
        plInfo.set("forexquote_local", fq_local);

        // Pricing needs an enabled ffexrate quote source in the org's accrual config; without one,
        // only the local-currency fields are filled.
        if(EmptyUtil.isNoEmpty(forexquote)){
            Long fqId = forexquote.getLong("id");
            String  pair =tradeBill.getString("pair");//交易货币对
            Date Dm = bizRecord.getDate("bizdate");//需要计算日
            // The quote is fetched for the leg's own business date, so the near and far legs are
            // priced at different dates.
            ForexQuoteInfo fqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null,Dm);
            String fxQuote = tradeBill.getString("fxquote");//交易货币对支持的报价方式
            // Stops with a business error if the bill's quote direction differs from the market
            // quote's.
            checkFxQuote(fxQuote, fqInfo.getFxquote());
            //参考汇率--
            BigDecimal referExrate = PlHelper.getReferExrate(flag,tradeBill,fqInfo);
            plInfo.set("referexrate", referExrate);
            // The quote source is reloaded to record when its prices were issued.
            DynamicObject fq = TcDataServiceHelper.loadSingle(fqId, "md_forexquote", "issuetime");
            Date issueTime = fq.getDate("issuetime");
            plInfo.set("issuedate", issueTime);
            //浮动损益金额
            BigDecimal floatPlAmt = PlHelper.calFloatPlAmt(flag, tradeBill, plInfo,bizRecord);
            plInfo.set("floatplamt", floatPlAmt);
        }
        //填充本位币的汇率相关信息
        PlHelper.fillLocalInfo_PlInfo(plInfo);
        return plInfo;
    }

    // 利率掉期 计提
    private DynamicObject genPlInfo_Swap(DynamicObject tradeBill,DynamicObject bizRecord){
        // Interest-rate swap PL row: common fields, FVC type, receive currency as the default P&L
        // currency, then quote data for currency swaps and floating P&L from RateSwapHelper for
        // every swap type.
        DynamicObject plInfo = TcDataServiceHelper.newDynamicObject("tbo_plinfo");
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");

        plInfo.set("createtime", new Date());
        plInfo.set("tradebill", tradeBill.getLong("id"));
        plInfo.set("billno", tradeBill.get("billno"));
        plInfo.set("org", orgId);
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long localCurrencyId = result.get("baseCurrencyID");
        plInfo.set("localcurrency", TcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
        plInfo.set("tradetype", tradeBill.getDynamicObject("protecttype"));
        plInfo.set("billstatus", BillStatusEnum.SAVE.getValue());
        plInfo.set("type", "FVC");

        plInfo.set("plcurrency_s", tradeBill.get("reccurrency"));
        plInfo.set("plcurrency", tradeBill.get("reccurrency"));//损益币种默认取收取币种
        String swapType = tradeBill.getString("rateswaptype");
        // A currency swap with an actual initial principal exchange uses the bill's own plcurrency
        // instead.
        if(SwapTypeEnum.currency.getValue().equals(swapType)&&SwapExchangeType.Actual.getValue().equals(tradeBill.getString("initpriextype"))){
           plInfo.set("plcurrency", tradeBill.get("plcurrency"));
           }
        // 获取汇率价格来源 和 对应的交易中心
        Map<String, DynamicObject> configInfo = getFxInfoFromPlConfig(orgId);
        DynamicObject forexquote = configInfo.get("forexquote");
        DynamicObject fq_local = configInfo.get("localforexquote");
        plInfo.set("forexquote_local", fq_local);
        // Only currency swaps get a reference exchange rate; other swap types keep only the local
        // quote source.
        if (SwapTypeEnum.currency.getValue().equals(swapType)){
            plInfo.set("forexquote", forexquote);
            if(EmptyUtil.isNoEmpty(forexquote)){
                Long fqId = forexquote.getLong("id");
                //查询即期行情,报价货币取支付币种
                String  pair = tradeBill.getDynamicObject("currency").getString("number") + "/"
                        + tradeBill.getDynamicObject("reccurrency").getString("number");
                ForexQuoteInfo fqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null,null);
                plInfo.set("fxquotetype", fqInfo.getFxquote());
                BigDecimal referExrate;
                // If the receive currency is the base of the quote's direction, the sell price is
                // used, otherwise the buy price. Example: pay USD, receive CNY, quote "USD/CNY":
                // base USD is not CNY, so the buy price is used.
                if (tradeBill.getDynamicObject("reccurrency").getString("number").equals(fqInfo.getFxquote().split("/")[0])){
                    referExrate = fqInfo.getSellPrice();
                }else {
                    referExrate = fqInfo.getBuyPrice();
                }
                plInfo.set("referexrate", referExrate);
                plInfo.set("issuedate", fqInfo.getIssuetime());
            }
            // With an actual initial exchange, the exchange P&L already on the bill is recorded as
            // one buysettle entry and copied into both sums.
            if (SwapExchangeType.Actual.getValue().equals(tradeBill.getString("initpriextype"))){
                //配置交换头寸 Plinfo中的entrys
                DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
                // On a new row the entry list is empty, so the first entry gets seq 1.
                int seq = entrys.size() + 1;
                DynamicObject newRecord = entrys.addNew();
                newRecord.set("seq", seq );
                newRecord.set("biztype","buysettle");//交易头寸类型:买入净额交割头寸
                newRecord.set("settledate", tradeBill.get("buysettledate"));
                newRecord.set("plamt", tradeBill.get("plamt"));
                newRecord.set("pllocalamt", tradeBill.get("baseplamt"));
                plInfo.set("plamt_sum",tradeBill.get("plamt"));
                plInfo.set("pllocalamt_sum",tradeBill.get("baseplamt"));

            }
        }
        // Total, pay-leg and receive-leg floating P&L are computed from the PL row built so far
        // and the bill id, so the currency and rate fields must be set before these calls.
        plInfo.set("floatplamt", RateSwapHelper.calFloatPlAmt(plInfo, tradeBill.getLong("id")));//浮动损益金额
        plInfo.set("payfloatplamt", RateSwapHelper.calPayFloatPlAmt(plInfo, tradeBill.getLong("id")));//浮动损益金额-支付
        plInfo.set("recfloatplamt", RateSwapHelper.calRecFloatPlAmt(plInfo, tradeBill.getLong("id")));//浮动损益金额-收取
        //填充本位币的汇率相关信息
        PlHelper.fillLocalInfo_PlInfo(plInfo);
        return plInfo;
    }
    
    /**
    * @description 远期利率协议
    * @param
    * @return
    */
    private DynamicObject genPlInfo_ForwRateAgree(DynamicObject bill,DynamicObject bizRecord){
        // Unlike the forex builders, this row stores the whole bill and org objects and uses the
        // platform's new-object helper.
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("billstatus", BillStatusEnum.SAVE.getValue());
        plInfo.set("tradebill", bill);
        plInfo.set("org", bill.get("org"));
        plInfo.set("tradeType", bill.get("protecttype"));//产品类型
        plInfo.set("type", "FVC");//未实现
        plInfo.set("plcurrency", bill.get("currency"));//损益币种
        Map<String,Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long)((DynamicObject)bill.get("org")).getPkValue());
        Long localCurrencyId = result.get("baseCurrencyID");
        plInfo.set("localcurrency", BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
        // Accrual operation code for rate configuration, the same value the structured deposit
        // builder takes from BizOperateEnum.
        plInfo.set("bizop","ratecfg");

        //远期利率协议 期末计提 ： （参考汇率 - 合约利率）✖本金✖计息周期天数/基础天数（365/360/ACT/ACT）
        plInfo.set("floatplamtcalcdate",new Date());

        // 获取yield 数据
        DynamicObject pricerule = bill.getDynamicObject("pricerule");
        DynamicObject market = bill.getDynamicObject("market");
        // The yield curve may be null when the pricing rule has no row for the bill's market.
        DynamicObject yields = getYields(market,pricerule);
        plInfo.set("yieldcurve",yields);

        // 填充
        Long orgId = bill.getDynamicObject("org").getLong("id");
        Map<String,DynamicObject> configInfo = getFxInfoFromPlConfig(orgId);
        DynamicObject fq_local = configInfo.get("localforexquote");
        plInfo.set("forexquote_local", fq_local);
        
        return plInfo;
    }

    /**
     * Reads the org's enabled accrual config and returns the quote source of the ffexrate entry
     * under "forexquote" and of the localcurrency entry under "localforexquote". A key is absent
     * when there is no config or its quote source is disabled; a later entry of the same type
     * overwrites an earlier one.
     */
    private Map<String,DynamicObject> getFxInfoFromPlConfig(Long orgId){
        Map<String,DynamicObject> result = new HashMap<>(2);
            /*
            组织对应的交易中心
            根据《单据详细分录.价格来源》从《系统参数-计提》的《汇率选用配置表.汇率来源》中找出对应配置的汇率来源
             */
        QFilter qFilter = new QFilter("org.fbasedataid", "in", orgId);
        qFilter.and("enable", "=","1");
        DynamicObject plConfig = TcDataServiceHelper.loadSingleFromCache("tbo_plconfig",qFilter.toArray());
        if(EmptyUtil.isNoEmpty(plConfig)){
            DynamicObjectCollection entry = plConfig.getDynamicObjectCollection("entryentity");
            for(DynamicObject plConfigEntry : entry){
                if("ffexrate".equals(plConfigEntry.getString("biztype"))){
                    // Each matching entry must carry a quote source; only an enabled one is
                    // returned.
                    if(plConfigEntry.getDynamicObject("forexquote").getBoolean("enable")){
                        result.put("forexquote",plConfigEntry.getDynamicObject("forexquote"));
                    }
                }
                if("localcurrency".equals(plConfigEntry.getString("biztype"))){
                    if(plConfigEntry.getDynamicObject("forexquote").getBoolean("enable")){
                        result.put("localforexquote",plConfigEntry.getDynamicObject("forexquote"));
                    }
                }

            }
        }

        return result;
    }

    /**
    * @description 远期外汇计提
    * @param tradeBill
    * @param bizRecord
    * @return kd.bos.dataentity.entity.DynamicObject
    */
    private DynamicObject genPlInfo_ForexFwd(DynamicObject tradeBill, DynamicObject bizRecord) {
        // Reuses the common forex fields, then overrides the P&L currency for the forward's
        // delivery way.
        DynamicObject plInfo = genPlInfo_Forex(tradeBill);
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");
        plInfo.set("type", "FVC");
        // Full delivery keeps the sell currency; any other delivery way uses the settlement
        // currency.
        if(DeliveryWayEnum.deliverable.getValue().equals(tradeBill.getString("deliveryway"))){
            // 全额交割 损益币种取卖出币种
            plInfo.set("plcurrency",plInfo.get("plcurrency_s"));
        }else{
            plInfo.set("plcurrency",tradeBill.get("settlecurrency"));
        }
        // 获取汇率价格来源 和 对应的交易中心
        Map<String, DynamicObject> configInfo = getFxInfoFromPlConfig(orgId);
        DynamicObject forexquote = configInfo.get("forexquote");
        DynamicObject fq_local = configInfo.get("localforexquote");
        plInfo.set("forexquote", forexquote);
        plInfo.set("forexquote_local", fq_local);

        if(EmptyUtil.isNoEmpty(forexquote)){
            Long fqId = forexquote.getLong("id");
            String  pair =tradeBill.getString("pair");//交易货币对
            // Prices at the range end date when set, otherwise at the single business date of the
            // lifecycle row.
            Date Dm = bizRecord.getDate("enddate");//需要计算日
            if(EmptyUtil.isEmpty(Dm)){
               Dm = bizRecord.getDate("bizdate");
            }
            ForexQuoteInfo fqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null,Dm);
            String fxQuote = tradeBill.getString("fxquote");//交易货币对支持的报价方式
            checkFxQuote(fxQuote, fqInfo.getFxquote());
            //即期参考汇率
            BigDecimal referExrate = PlHelper.getReferExrate("spot",tradeBill,fqInfo);
            plInfo.set("referexrate", referExrate);
            // Records the issue time of the quote source used for the reference rate.
            DynamicObject fq = TcDataServiceHelper.loadSingle(fqId, "md_forexquote", "issuetime");
            Date issueTime = fq.getDate("issuetime");//行情的时间
            plInfo.set("issuedate", issueTime);
            //浮动损益金额
            BigDecimal floatPlAmt = PlHelper.calFloatPlAmt("spot",tradeBill, plInfo,bizRecord);
            plInfo.set("floatplamt", floatPlAmt);
        }
        //填充本位币的汇率相关信息
        PlHelper.fillLocalInfo_PlInfo(plInfo);
        return plInfo;
    }

    /**
     * Requires the bill's quote direction to equal the market quote's exactly; a null bill value
     * throws a NullPointerException instead of the business error.
     */
    private void checkFxQuote(String fxQuote, String fqInfoFxQuote) {
        if(!fxQuote.equals(fqInfoFxQuote)){
            throw new KDBizException(ResManager.loadKDString("交易单据的外汇报价方式与损益信息的报价来源的外汇报价方式不一致，请更改损益信息的外汇报价来源中的数据或更改浮动损益默认配置。", "TradeBillCfgOpService_2", "tmc-tm-business"));
        }
    }

    /**
    * @description 生成外汇和掉期的计提数据
    * @param tradeBill
    * @return kd.bos.dataentity.entity.DynamicObject
    */
    private DynamicObject genPlInfo_Forex(DynamicObject tradeBill) {
        // Common fields shared by forward, spot, swap and option rows; no accrual type is set
        // here, so each caller adds its own.
        DynamicObject plInfo = TcDataServiceHelper.newDynamicObject("tbo_plinfo");
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");
        plInfo.set("createtime", new Date());
        // Stores the bill by id, unlike the struct-deposit and FRA rows, which store the bill
        // object.
        plInfo.set("tradebill", tradeBill.getLong("id"));
        plInfo.set("billno", tradeBill.get("billno"));
        plInfo.set("org", orgId);
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long localCurrencyId = result.get("baseCurrencyID");
        plInfo.set("localcurrency", TcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
        // plcurrency_s keeps the original sell currency after callers override plcurrency; option
        // P&L compares the two to decide whether to convert.
        plInfo.set("plcurrency_s", tradeBill.get("sellcurrency"));
        plInfo.set("plcurrency", tradeBill.get("sellcurrency"));//损益币种：默认卖出币种
        plInfo.set("tradetype", tradeBill.getDynamicObject("protecttype"));
        plInfo.set("billstatus", BillStatusEnum.SAVE.getValue());
        return plInfo;
    }

    /**
    * @description 外汇期权计提标准
    * @param bill
    * @return void
    */
    private void cfg_forexOption(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {
        // 生成tm_bizrecord
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // The id is generated first so the cashflows and PL row can point to this record.
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        // Option lifecycle rows store the bill's exchangerate as their rate.
        bizRecord.set("exrate", bill.get("exchangerate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约",
                "TradeBillCfgOpService_1", "tmc-tm-business")));
        bizRecord.set("bizdate", bill.get("adjustsettledate"));
        bizRecords.add(bizRecord);

        // 填充交易单据的生命周期信息
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "cfbizrecordid",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())});
        // Every cashflow of the bill is linked to the single lifecycle row and saved here.
        for(DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid", bizRecordId);
        }
        SaveServiceHelper.save(cashflowCol);

        // 二、生成损益信息
        DynamicObject plInfo = genPlInfo_ForexOption(bill);
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);
    }
    /**
    * @description 计算浮动损益金额-外汇期权行权收益，扣除分摊的期权费
    * @param fqId
    * @param dir
    * @param tradeType
    * @param pair
    * @param fxQuote
    * @param plInfo
    * @param tradeBill
    * @param referExrate
    * @return java.math.BigDecimal
    */

    private BigDecimal calFloatPlAmtForexOptionsExincome(Long fqId,String dir,String tradeType,String pair,String fxQuote,
                                                         DynamicObject plInfo, DynamicObject tradeBill,BigDecimal referExrate){
        // A spot quote, fetched with no date, converts the payoff when the P&L currency is not the
        // sell currency.
        ForexQuoteInfo spotFqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null,null);
        //约定汇率--交易单据最新的约定汇率
        BigDecimal exchangeRate = tradeBill.getBigDecimal("exchangerate");
        //业务存续期金额
        BigDecimal bizrestAmt = tradeBill.getBigDecimal("bizrestamt");
        BigDecimal floatPlAmt;
        // Direct pairs use the forward-direction formula and reversed pairs the reverse one; calls
        // pass (reference, contract) and puts pass (contract, reference).
        if(pair.equals(fxQuote)) { //交易货币对和报价方式一致
            if (OptionsTradeTypeEnum.call.getValue().equals(tradeType)) { //call
                floatPlAmt = ForexOptionsHelper.calAmountForwardDirection(referExrate, exchangeRate,
                        bizrestAmt, new ModelAgent(tradeBill));
            } else {//put
                floatPlAmt = ForexOptionsHelper.calAmountForwardDirection(exchangeRate, referExrate,
                        bizrestAmt, new ModelAgent(tradeBill));
            }
        }else {
            if (OptionsTradeTypeEnum.call.getValue().equals(tradeType)) { //call
                floatPlAmt = ForexOptionsHelper.calAmountReverseDirection(referExrate, exchangeRate,
                        bizrestAmt, new ModelAgent(tradeBill));
            } else {//put
                floatPlAmt = ForexOptionsHelper.calAmountReverseDirection(exchangeRate, referExrate, bizrestAmt,
                        new ModelAgent(tradeBill));
            }
        }
        //损益币种处理-损益金额，损益币种
        DynamicObject plcurrencyS = plInfo.getDynamicObject("plcurrency_s");
        DynamicObject plcurrency = plInfo.getDynamicObject("plcurrency");
        Long curId = plcurrency.getLong("id");
        // Conversion runs only when the P&L currency differs from the sell currency: if the P&L
        // currency is the quote's base, divide by the sell price, else multiply by the buy price.
        // Example: quote "USD/CNY", P&L currency USD, 7,200 at sell 7.2 gives 1,000.
        if(!curId.equals(plcurrencyS.getLong("id"))){
            if(plcurrency.getString("number").equals(fxQuote.split("/")[0])){
                floatPlAmt =floatPlAmt.divide(spotFqInfo.getSellPrice(),10,RoundingMode.HALF_UP);
            }else {
                floatPlAmt = floatPlAmt.multiply(spotFqInfo.getBuyPrice());
            }
        }
        //计价币期权费
        DynamicObject premiumCur = tradeBill.getDynamicObject("premiumcurrency");
        BigDecimal premium = tradeBill.getBigDecimal("premium");
        // The premium is converted into the P&L currency by the same base-currency rule, using a
        // quote for the pair P&L currency / premium currency.
        if(!curId.equals(premiumCur.getLong("id"))){
            String  premiumPair = plcurrency.getString("number").trim() + "/"
                    + premiumCur.getString("number").trim();
            ForexQuoteInfo premiumFqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,premiumPair,null,null);
            if(plcurrency.getString("number").equals(premiumFqInfo.getFxquote().split("/")[0])){
                premium =premium.divide(premiumFqInfo.getSellPrice(),10,RoundingMode.HALF_UP);
            }else {
                premium = premium.multiply(premiumFqInfo.getBuyPrice());
            }
        }
        //期权费分摊损益
        BigDecimal buyAmt = tradeBill.getBigDecimal("amount");//买入总金额
        // The premium is shared in proportion to the remaining amount. Example: premium 10,000,
        // remaining 400,000, total 1,000,000 gives 4,000; a buyer subtracts it and a seller adds
        // it. A zero total amount throws an ArithmeticException.
        BigDecimal calAmt = premium.multiply(bizrestAmt).divide(buyAmt,10,RoundingMode.HALF_UP);//期权费按存续金额分摊
        if (TradeDirectionEnum.buy.getValue().equals(dir)) {  //买入
            floatPlAmt = floatPlAmt.subtract(calAmt);
        }else {
            floatPlAmt = floatPlAmt.add(calAmt);
        }
        return floatPlAmt;
    }

    /**
    * @description 计算浮动损益金额-期权费PV
    * @param fqId
    * @param dir
    * @param plInfo
    * @param tradeBill
    * @return java.math.BigDecimal
    */

    private BigDecimal calFloatPlAmtForexOptionsPV(Long fqId,String dir,
                                                   DynamicObject plInfo,DynamicObject tradeBill){
        //损益币种处理-损益金额，损益币种
        DynamicObject plcurrency = plInfo.getDynamicObject("plcurrency");
        // Unlike the exercise-income method, the payoff is not converted here; only the premium is
        // brought into the P&L currency.
        Long curId = plcurrency.getLong("id");
        //计价币期权费
        DynamicObject premiumCur = tradeBill.getDynamicObject("premiumcurrency");
        BigDecimal premium = tradeBill.getBigDecimal("premium");
        // Premium conversion follows the same rule as in the exercise-income method: divide by the
        // sell price when the P&L currency is the quote's base, otherwise multiply by the buy
        // price.
        if(!curId.equals(premiumCur.getLong("id"))){
            String  premiumPair = plcurrency.getString("number").trim() + "/"
                    + premiumCur.getString("number").trim();
            ForexQuoteInfo premiumFqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,premiumPair
                    ,null,null);
            if(plcurrency.getString("number").equals(premiumFqInfo.getFxquote().split("/")[0])){
                premium =premium.divide(premiumFqInfo.getSellPrice(),10,RoundingMode.HALF_UP);
            }else {
                premium = premium.multiply(premiumFqInfo.getBuyPrice());
            }
        }
        //计提期权费PV
        BigDecimal buyAmt = tradeBill.getBigDecimal("amount");//买入总金额
        BigDecimal bizrestAmt = tradeBill.getBigDecimal("bizrestamt");//业务存续期金额
        // referpremium is set by genPlInfo_ForexOption before this method is chosen, since both
        // need the pv setting and a quote source.
        BigDecimal referPremium = plInfo.getBigDecimal("referpremium");//参考期权费
        //损益金额=参考期权费-单笔总期权费✖单笔业务存续期金额/单笔买入金额
        BigDecimal floatPlAmt = referPremium.subtract(premium.multiply(bizrestAmt).divide(buyAmt,10,RoundingMode.HALF_UP));
        if (TradeDirectionEnum.sell.getValue().equals(dir)) {  //卖出
           floatPlAmt = floatPlAmt.multiply(Constants._ONE);
        }
        return floatPlAmt;
    }

    /**
     * 处理本位币的次日汇率和次日损益金额信息
     * @param fqInfo_local  行情信息
     * @param plInfo 计提信息
     * @param floatPlAmt    损益金额
     * @return
     */
    private Map<String,BigDecimal> getExRateANDFloatPlAmtLocal(ForexQuoteInfo fqInfo_local,
                                                               DynamicObject plInfo, BigDecimal floatPlAmt){
        // 计算次日汇率
        // 次日损益金额
        BigDecimal exrate_local;//次日汇率
        BigDecimal floatPlAmt_local;//次日损益金额
        Map<String,BigDecimal> returnMap = new HashMap<>();
        // If the P&L currency is the base of the local quote's direction, the amount is multiplied
        // by the buy price; otherwise it is divided by the sell price at 10 places. Example: quote
        // "USD/CNY", P&L currency USD, buy price 7.1, amount 100 gives 710.
        if(plInfo.getDynamicObject("plcurrency").getString("number").equals(fqInfo_local.getFxquote().split("/")[0])){
            exrate_local = fqInfo_local.getBuyPrice();
            floatPlAmt_local = floatPlAmt.multiply(exrate_local);
        }else{
            exrate_local = fqInfo_local.getSellPrice();
            floatPlAmt_local = floatPlAmt.divide(exrate_local,10,RoundingMode.HALF_UP);
        }
        returnMap.put("exrate_local",exrate_local);
        returnMap.put("floatPlAmt_local",floatPlAmt_local);
        return returnMap;
    }

    /**
     * Builds the option PL row: picks the P&L currency by delivery way, reads quote sources and
     * the pv setting from the org's accrual config, then prices the reference rate and floating
     * P&L. When the P&L currency is not the local currency, it also adds the next-day rate and
     * local-currency P&L.
     */
    private DynamicObject genPlInfo_ForexOption(DynamicObject tradeBill) {
        DynamicObject plInfo = genPlInfo_Forex(tradeBill);
        plInfo.set("type", "FVC");//未实现
        String deliveryWay = tradeBill.getString("deliveryway");//交割方式
        // The local currency was loaded by genPlInfo_Forex, so it comes from the org's base
        // accounting data.
        Long localCurrencyId = plInfo.getDynamicObject("localcurrency").getLong("id");
        // Net settlement switches the P&L currency to the settlement currency; otherwise the sell
        // currency stays.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){//净额交割
            plInfo.set("plcurrency", tradeBill.get("settlecurrency"));
        }
        //期权计提方式：配置项为pv时按期权费现值计提，否则按行权收益计提
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");
        QFilter qFilter = new QFilter("org.fbasedataid", "in", orgId);
        qFilter.and("enable", "=","1");
        // The config is read here directly, not through getFxInfoFromPlConfig, because the fopl
        // entry deciding pv accrual is also needed.
        DynamicObject plConfig = TcDataServiceHelper.loadSingleFromCache("tbo_plconfig",qFilter.toArray());
        DynamicObject fq_local = null;
        boolean optionPv = false;
        if(EmptyUtil.isNoEmpty(plConfig)){
            DynamicObjectCollection entry = plConfig.getDynamicObjectCollection("entryentity");
            // A later ffexrate entry overwrites an earlier one; a disabled localcurrency source is
            // dropped to null, and a fopl entry without an item is skipped.
            for(DynamicObject plConfigEntry : entry){
                if("ffexrate".equals(plConfigEntry.getString("biztype"))){
                    DynamicObject tempQuot = plConfigEntry.getDynamicObject("forexquote");
                    if(tempQuot.getBoolean("enable")){
                        plInfo.set("forexquote", tempQuot);
                    }
                }else if("localcurrency".equals(plConfigEntry.getString("biztype"))){
                    fq_local = plConfigEntry.getDynamicObject("forexquote");
                    if(!fq_local.getBoolean("enable")){
                       fq_local = null;
                    }
                }else if("fopl".equals(plConfigEntry.getString("biztype"))){
                    if(EmptyUtil.isEmpty(plConfigEntry.getDynamicObject("plconfigitem")))continue;
                    if ("pv".equals(plConfigEntry.getDynamicObject("plconfigitem").getString("number"))){
                        optionPv = true;
                    }
                }
            }
            //汇率源可能排在pv配置之后，遍历完配置后再取参考期权费
            DynamicObject forexquote = plInfo.getDynamicObject("forexquote");
            // For pv accrual, the reference premium is priced from the undated spot rate and the
            // rate at the adjusted settle date, both chosen by getRateOption's bid/ask rule.
            if (optionPv && EmptyUtil.isNoEmpty(forexquote)) {
                BigDecimal spotRate = getRateOption(forexquote,tradeBill,null);//即期
                plInfo.set("spotrate", spotRate);
                Date Dm = tradeBill.getDate("adjustsettledate");
                BigDecimal farRate = getRateOption(forexquote,tradeBill,Dm);
                plInfo.set("referpremium", OptionsBizHelper.getReferPremiumOption(new ModelAgent(tradeBill),
                        spotRate, farRate, null));
            }
        }
        String fxquote_local = null;
        // fxquote_local is set only when the P&L currency differs from the local currency; it
        // stays null otherwise and is used as the pair for the local quote below.
        if(!localCurrencyId.equals(plInfo.getDynamicObject("plcurrency").getLong("id"))){
            //如果损益币种与本位币币种不一致，则需要设置损益币种与本位币币种之间的汇率对
            DynamicObject localCurrency = TcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
            fxquote_local = plInfo.getDynamicObject("plcurrency").getString("number").trim() + "/"
                    + localCurrency.getString("number").trim();
            plInfo.set("fxquote_local", fxquote_local);
        }

        // The forexquote read here is only present when an enabled ffexrate entry was found above.
        DynamicObject forexquote = plInfo.getDynamicObject("forexquote");
        if (EmptyUtil.isNoEmpty(forexquote)){
            Long fqId = forexquote.getLong("id");
            String pair = tradeBill.getString("pair");//交易货币对
            String fxQuote = tradeBill.getString("fxquote");//交易货币对支持的报价方式
            String dir = tradeBill.getString("tradedirect");//交易方向
            String tradeType = tradeBill.getString("tradetype");//买权卖权
            Date Dm = tradeBill.getDate("adjustsettledate");//调整后交割日
            //参考汇率
            BigDecimal referExrate = getRateOption(forexquote,tradeBill,Dm);
            plInfo.set("referexrate", referExrate);
            DynamicObject fq = TcDataServiceHelper.loadSingle(fqId, "md_forexquote", "issuetime");
            Date issueTime = fq.getDate("issuetime");//行情的时间
            plInfo.set("issuedate", issueTime);

            //浮动损益金额
            BigDecimal floatPlAmt;
            // pv uses the premium present value; otherwise the exercise income net of the shared
            // premium is used.
            if(optionPv){
                floatPlAmt = calFloatPlAmtForexOptionsPV(fqId,dir,plInfo,tradeBill);
            } else {
                floatPlAmt = calFloatPlAmtForexOptionsExincome(fqId, dir, tradeType, pair, fxQuote, plInfo, tradeBill, referExrate);
            }
            plInfo.set("floatplamt", floatPlAmt);
            //如果损益币种和本位币币种不一致，则需要设置对应的次日损益金额-本币
            if(!localCurrencyId.equals(plInfo.getDynamicObject("plcurrency").getLong("id"))) {
                plInfo.set("forexquote_local", fq_local);
                if(fq_local != null){
                    // Reloads the local quote source to read its issue time.
                    fq_local = TcDataServiceHelper.loadSingle(fq_local.getLong("id"), "md_forexquote", "issuetime");
                    Date issueTime_local = fq_local.getDate("issuetime");//次日汇率源的行情时间
                    plInfo.set("issuedate_local", issueTime_local);
                    // 1.获取交割时间和交割延迟
                    Date dm_delay_local = TradeBusinessHelper.callSettleDelayDate(tradeBill.getDynamicObjectCollection("workcalendar"),issueTime_local,tradeBill.getInt("settledelay"));
                    //2.计算汇率对的即期汇率---根据交割延迟天数计算即期的交割日
                    ForexQuoteInfo fqInfo_local =  MarketDataServiceHelper.getForexQuoteInfo(fq_local.getLong("id"),
                            fxquote_local,null,dm_delay_local);
                    // Replaces the pair string built above with the quote's own direction, which
                    // the local conversion then compares against.
                    plInfo.set("fxquote_local",  fqInfo_local.getFxquote());

                    Map<String,BigDecimal> infoMap = getExRateANDFloatPlAmtLocal(fqInfo_local,plInfo,floatPlAmt);
                    plInfo.set("exrate_local", infoMap.get("exrate_local"));
                    plInfo.set("floatpllocalamt", infoMap.get("floatPlAmt_local"));//浮动损益金额-本币
                }

            }
        }
        return plInfo;
    }

    /**
     * 获取外汇期权计提使用的报价
     * 直盘：买权买入或卖权卖出取卖出价，否则取买入价
     * 叉盘：买权卖出或卖权买入取卖出价，否则取买入价
     * @param forexquote 行情源
     * @param tradeBill 交易单据
     * @param Dm 交割日
     * @return
     */
    private BigDecimal getRateOption(DynamicObject forexquote,DynamicObject tradeBill,Date Dm){
        // Shared by the reference rate and the pv premium; a null Dm asks for an undated quote.
        Long fqId = forexquote.getLong("id");
        //计算汇率对的即期汇率
        String pair = tradeBill.getString("pair");//交易货币对
        String fxQuote = tradeBill.getString("fxquote");//交易货币对支持的报价方式
        ForexQuoteInfo fqInfo =  MarketDataServiceHelper.getForexQuoteInfo(fqId,pair,null,Dm);
        String dir = tradeBill.getString("tradedirect");//交易方向
        String tradeType = tradeBill.getString("tradetype");//买权卖权
        // Throws a business error before choosing a price when the quote directions differ.
        checkFxQuote(fxQuote, fqInfo.getFxquote());
        BigDecimal referExrate;
        // The pair is direct when it equals the bill's quote direction; the buy price is the
        // default in both branches and the sell price is used only for the combinations in the
        // method comment.
        if(pair.equals(fxQuote)){
            //直盘
            referExrate = fqInfo.getBuyPrice();
            if(ForexOptionsHelper.callAndBuyORPutAndsell(dir,tradeType)){ //Call--Buy或者Put--sell
                referExrate = fqInfo.getSellPrice();
            }
        }else{
            //叉盘
            referExrate = fqInfo.getBuyPrice();
            if(ForexOptionsHelper.callAndSellORPutAndBuy(dir,tradeType)){ //Call--Sell或者Put--Buy
                referExrate = fqInfo.getSellPrice();
            }
        }
        return referExrate;
    }

    /**
     * Interest-rate swap builder: creates a lifecycle row dated at the adjusted end date, links
     * and saves every cashflow, and detects whether each leg has a floating-rate cashflow with
     * several rate entries. It then builds the PL row and sets the pay and receive business
     * operations on the bill.
     */
    private void cfg_swap(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {
        // 一、生成原合约 生命周期信息
        DynamicObject bizRecord = TcDataServiceHelper.newDynamicObject("tm_bizrecord");
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", new LocaleString(ResManager.loadKDString("原合约", "TradeBillCfgOpService_1", "tmc-tm-business")));
        // This lifecycle row records no rate, amount or currency; only the adjusted end date is
        // set.
        bizRecord.set("bizdate", bill.getDate("adjustedenddate"));
        bizRecords.add(bizRecord);

        // 填充交易单据的生命周期信息
        DynamicObject[] cashflowCol = TcDataServiceHelper.load("tm_cashflow",
                "billno,cfbizrecordid,cftype,cfdirection,entrys.id",
                new QFilter[]{new QFilter("billid", "=", bill.getPkValue())},
                "TO_DECIMAL(billno) asc");
        // 是否 收付第一笔有记录
        boolean isPayResetMulti = false;
        boolean isRecResetMulti = false;
        // 只针对第一笔有记录的进行处理
        boolean isPayFirst = true;
        boolean isRecFirst = true;
        // Cashflows arrive sorted by numeric billno; every one is linked to the lifecycle row.
        for(DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid", bizRecordId);
            // isPayFirst turns false only on a match, so the pay flag is set once any "buy"
            // floating-rate cashflow has more than one entry, and later matches change nothing.
            if(isPayFirst && "buy".equals(cashflow.getString("cfdirection"))
                    && CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype"))
                    && cashflow.getDynamicObjectCollection("entrys").size() > 1 ){
                isPayResetMulti = true;
                isPayFirst = false;
            }
            // Same check for the receive leg, using "sell" cashflows.
            if(isRecFirst && "sell".equals(cashflow.getString("cfdirection"))
                    && CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype"))
                    && cashflow.getDynamicObjectCollection("entrys").size() > 1){
                isRecResetMulti = true;
                isRecFirst= false;
            }
        }
        // Cashflows are saved before the PL row is built, so RateSwapHelper sees them with the
        // lifecycle link.
        SaveServiceHelper.save(cashflowCol);


        // 二、生成损益信息
        DynamicObject plInfo = genPlInfo_Swap(bill,bizRecord);
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);

        // 浮动利率且已有首期固定利率时，设置支付/收取端的业务操作
        if(RateTypeEnum.rate_float.getValue().equals(bill.getString("ratetype"))
                && EmptyUtil.isNoEmpty(bill.getBigDecimal("firstfixedrate"))){
            // A floating pay leg with a first fixed rate gets ratecfg when a multi-entry floating
            // cashflow was found, otherwise ratecfgWaitPay; the value is set on the bill object
            // itself.
            if(isPayResetMulti){
                bill.set("bizop", BizOperateEnum.ratecfg.getValue());
            }else{
                bill.set("bizop", BizOperateEnum.ratecfgWaitPay.getValue());
            }
        }
        if(RateTypeEnum.rate_float.getValue().equals(bill.getString("recratetype"))
                && EmptyUtil.isNoEmpty(bill.getBigDecimal("recfirstfixedrate"))){
            // Same rule for a floating receive leg, using the receive flags and fields.
            if(isRecResetMulti){
                bill.set("recbizop",BizOperateEnum.ratecfg.getValue());
            }else{
                bill.set("recbizop",BizOperateEnum.ratecfgWaitPay.getValue());
            }

        }
    }
}
