/*
 * Runs TradeBillCfgOpService through a Host over JSON fixtures and checks what it writes. It looks
 * at P&L info rows in tbo_plinfo, business records in tm_bizrecord, the cfbizrecordid link from
 * each cash flow to its record, and bill status fields. Each test starts from a cleared DataStore
 * with common.json loaded. cfg then loads one fixture and runs the operation on the given entity
 * and ids. Refusal tests search the host output for the error text and check that nothing was
 * persisted.
 */
package kd.tmc.tm.business.opservice.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * 交易确认（TradeBillCfgOpService）：七类交易单据的原合约记录、现金流关联与损益信息
 */
public class TradeBillCfgOpServiceTest {

    /**
     * The path is relative, so tests must run with the module directory as the working directory.
     */
    private static final String DATA = "src/test/resources/opservice/";
    private Host host;

    @BeforeEach
    void setUp() {
        // Clearing before each test keeps earlier records out of loadAll results, which the
        // emptiness and size checks rely on.
        DataStore.clear();
        host = new Host();
        host.run("load " + DATA + "common.json");
    }

    private String cfg(String data, String entity, String ids) {
        // Builds a two-line host script: a load line, then an opservice line. The returned output
        // text is what the refusal tests search.
        return host.run("load " + DATA + data + "\nopservice " + TradeBillCfgOpService.class.getName() + " " + entity + " " + ids);
    }

    /** 交易单据（掉期时再按近端/远端）的损益信息 */
    private static DynamicObject plInfo(long billId, String swapDir) {
        // Returns the first matching row. A null swapDir accepts any row of the bill, which suits
        // non-swap bills that have a single row.
        for (DynamicObject pl : DataStore.loadAll("tbo_plinfo")) {
            if (pl.getLong("tradebill") == billId && (swapDir == null || swapDir.equals(pl.getString("swapdir")))) {
                return pl;
            }
        }
        return null;
    }

    private static DynamicObject bizRecord(DynamicObject pl) {
        return DataStore.load("tm_bizrecord", pl.getLong("bizrecord"));
    }

    private static long cfRecord(long cfId) {
        // Returns the business record id the cash flow points to, for comparison with a record's
        // primary key.
        return DataStore.load("tm_cashflow", cfId).getLong("cfbizrecordid");
    }

    private static void amt(BigDecimal expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so 7.02 matches 7.0200000000. The message shows the actual
        // value when the check fails.
        assertEquals(0, expected.compareTo(obj.getBigDecimal(field)), field + " = " + obj.getBigDecimal(field));
    }

    private static void amt(String expected, DynamicObject obj, String field) {
        amt(new BigDecimal(expected), obj, field);
    }

    private static BigDecimal div(String a, String b) {
        // Divides to 10 places with HALF_UP rounding. For example, 30000 ÷ 7.00 gives
        // 4285.7142857143.
        return new BigDecimal(a).divide(new BigDecimal(b), 10, RoundingMode.HALF_UP);
    }

    private static void date(String expected, Date actual) {
        // Compared as yyyy-MM-dd text, so the time of day is ignored.
        assertEquals(expected, DateUtils.formatString(actual, "yyyy-MM-dd"));
    }

    @Test
    void forexForward() {
        cfg("forward.json", "tm_forex_forward", "11 12");
        // 买入USD全额交割：远期卖出价7.02，(7.02-7.05)×1000000，损益币种CNY即本位币
        DynamicObject pl = plInfo(11, null);
        amt("7.02", pl, "referexrate");
        amt("-30000", pl, "floatplamt");
        // The local amount equals the P&L amount because the local rate is 1.
        amt("-30000", pl, "floatpllocalamt");
        amt("1", pl, "exrate_local");
        date("2026-12-17", pl.getDate("issuedate"));
        DynamicObject record = bizRecord(pl);
        date("2030-06-28", record.getDate("bizdate"));
        amt("7.05", record, "exrate");
        assertEquals(record.getPkValue(), cfRecord(1101));
        assertEquals(record.getPkValue(), cfRecord(1102));
        // 卖出USD日期区间、净额交割USD：结束日的远期买入价7.00，-(7.00-7.06)×500000 CNY，折USD÷7.00，本币×7.11
        pl = plInfo(12, null);
        amt("7.00", pl, "referexrate");
        // 30000 ÷ 7.00 ≈ 4285.7142857143 USD; times 7.11, the local amount is about 30471.43.
        BigDecimal floatPl = div("30000", "7.00");
        amt(floatPl, pl, "floatplamt");
        amt(floatPl.multiply(new BigDecimal("7.11")), pl, "floatpllocalamt");
        assertEquals("USD/CNY", pl.getString("fxquote_local"));
        record = bizRecord(pl);
        date("2030-03-29", record.getDate("bizdate"));
        date("2030-06-28", record.getDate("enddate"));
        assertEquals(record.getPkValue(), cfRecord(1201));
    }

    @Test
    void quoteConventionMismatchRefused_TradeBillCfgOpService_2() {
        // Bill 13 runs alone so the refusal can be checked without another bill's output.
        String out = cfg("forward.json", "tm_forex_forward", "13");
        assertTrue(out.contains("error: 交易单据的外汇报价方式与损益信息的报价来源的外汇报价方式不一致"), out);
        // The refused bill leaves neither P&L info nor a business record.
        assertTrue(DataStore.loadAll("tbo_plinfo").isEmpty());
        assertTrue(DataStore.loadAll("tm_bizrecord").isEmpty());
    }

    @Test
    void forexSpot() {
        cfg("spot_swaps.json", "tm_forex", "21 22");
        DynamicObject pl = plInfo(22, null);
        assertEquals("CNY", pl.getDynamicObject("plcurrency").getString("number"));
        assertEquals("", pl.getString("type"));
        amt("0", pl, "floatplamt");
        DynamicObject record = bizRecord(pl);
        date("2026-12-22", record.getDate("bizdate"));
        amt("7.10", record, "exrate");
        amt("200000", record, "restamt");
        assertEquals(record.getPkValue(), cfRecord(2201));
        // Bill 21 is checked only for its cash flow being linked to its own business record.
        assertEquals(bizRecord(plInfo(21, null)).getPkValue(), cfRecord(2101));
    }

    @Test
    void forexSwaps() {
        cfg("spot_swaps.json", "tm_forex_swaps", "31 32");
        // 即远：近端不计提；远端买入的反向（卖出USD）取远期买入价7.00，-(7.00-7.03)×1000000
        DynamicObject near = plInfo(31, "isnear");
        DynamicObject far = plInfo(31, "isfar");
        // The near leg of a spot-forward swap is not accrued: it has no forex quote and a zero
        // reference rate.
        assertNull(near.getDynamicObject("forexquote"));
        amt("0", near, "referexrate");
        amt("7.00", far, "referexrate");
        amt("30000", far, "floatplamt");
        assertEquals(bizRecord(near).getPkValue(), cfRecord(3101));
        // The far leg's business record is shared by two cash flows.
        assertEquals(bizRecord(far).getPkValue(), cfRecord(3102));
        assertEquals(bizRecord(far).getPkValue(), cfRecord(3103));
        amt("7.03", bizRecord(far), "exrate");
        // 远远：两端都计提；近端卖出USD取买入价7.05，远端买回取卖出价7.02
        near = plInfo(32, "isnear");
        far = plInfo(32, "isfar");
        amt("7.05", near, "referexrate");
        // The near and far legs of the forward-forward swap carry opposite P&L, -2000 and +2000.
        // Local equals the P&L amount here.
        amt("-2000", near, "floatplamt");
        amt("7.02", far, "referexrate");
        amt("2000", far, "floatplamt");
        amt("2000", far, "floatpllocalamt");
    }

    @Test
    void forexOption() {
        cfg("options.json", "tm_forex_options", "41 42");
        // 行权收益：买权买入取远期卖出价7.02，(7.02-6.95)×存续500000 CNY折USD÷7.12，
        // 减期权费20000 CNY÷7.12按存续500000/买入1000000分摊；本币×次日汇率7.11
        DynamicObject pl = plInfo(41, null);
        amt("7.02", pl, "referexrate");
        // 20000 ÷ 7.12 ≈ 2808.9887640449, times 500000 ÷ 1000000 ≈ 1404.4943820225. 35000 ÷ 7.12 ≈
        // 4915.7303370787, so floatPl ≈ 3511.2359550562.
        BigDecimal premiumShare = div("20000", "7.12").multiply(new BigDecimal("500000"))
                .divide(new BigDecimal("1000000"), 10, RoundingMode.HALF_UP);
        BigDecimal floatPl = div("35000", "7.12").subtract(premiumShare);
        amt(floatPl, pl, "floatplamt");
        assertEquals("USD/CNY", pl.getString("fxquote_local"));
        amt("7.11", pl, "exrate_local");
        amt(floatPl.multiply(new BigDecimal("7.11")), pl, "floatpllocalamt");
        date("2026-12-17", pl.getDate("issuedate_local"));
        // 期权费现值（组织200配置pv）：卖权卖出，参考期权费 (7.05-7.02)×存续250000，
        // 减期权费10000×存续250000/买入500000，卖出取负
        pl = plInfo(42, null);
        amt("7.12", pl, "spotrate");
        // (7.05 - 7.02) × 250000 = 7500. 10000 × 250000 ÷ 500000 = 5000. The difference 2500 is
        // negated for a sale, giving -2500.
        amt("7500", pl, "referpremium");
        amt("-2500", pl, "floatplamt");
    }

    @Test
    void rateSwaps() {
        cfg("rateswaps.json", "tm_rateswaps", "51 52");
        // 利率互换：未支付现金流现值合计，支付端（buy）与收取端（sell）
        DynamicObject pl = plInfo(51, null);
        amt("-7000", pl, "floatplamt");
        amt("-19000", pl, "payfloatplamt");
        amt("12000", pl, "recfloatplamt");
        date("2029-12-20", bizRecord(pl).getDate("bizdate"));
        assertEquals(bizRecord(pl).getPkValue(), cfRecord(5104));
        assertEquals("ratecfg", DataStore.load("tm_rateswaps", 51L).getString("bizop"));
        // 货币互换本金实际交换：USD现值按即期买入价7.10折CNY，买入交割行
        pl = plInfo(52, null);
        amt("7.10", pl, "referexrate");
        assertEquals("USD/CNY", pl.getString("fxquotetype"));
        // -7100 + 7500 = 400, so the total is the sum of the two sides.
        amt("400", pl, "floatplamt");
        amt("-7100", pl, "payfloatplamt");
        amt("7500", pl, "recfloatplamt");
        amt("1500", pl, "plamt_sum");
        // The realized amount of 1500 appears both as the sum and as a single buysettle entry row.
        DynamicObject row = pl.getDynamicObjectCollection("entrys").get(0);
        assertEquals("buysettle", row.getString("biztype"));
        amt("1500", row, "pllocalamt");
        DynamicObject bill = DataStore.load("tm_rateswaps", 52L);
        // For this currency swap the status is set on recbizop, and bizop stays empty.
        assertEquals("ratecfgWaitPay", bill.getString("recbizop"));
        assertEquals("", bill.getString("bizop"));
    }

    @Test
    void structDeposit() {
        cfg("deposit_fra.json", "tm_structdeposit", "61 62");
        // The day counts run from fixed start dates to today, so the expected amounts change from
        // day to day.
        LocalDate today = LocalDate.now();
        long days1 = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 1), today);
        long days2 = ChronoUnit.DAYS.between(LocalDate.of(2026, 11, 1), today);
        // 本金×现金流2的利率×天数/(100×基础天数)
        DynamicObject pl = plInfo(61, null);
        amt("3.65", pl, "referexrate");
        // The expectation is 100 per elapsed day; for example, 30 days give 3000.
        amt(BigDecimal.valueOf(100 * days1), pl, "floatplamt");
        date("2027-05-25", pl.getDate("lastobsdate"));
        // 360000 × 2 × days ÷ 36000 = 20 per day; for example, 30 days give 600.
        BigDecimal floatPl = BigDecimal.valueOf(360000 * 2 * days2).divide(BigDecimal.valueOf(36000), 10, RoundingMode.HALF_UP);
        pl = plInfo(62, null);
        amt(floatPl, pl, "floatplamt");
        amt(floatPl.multiply(new BigDecimal("7.11")), pl, "floatpllocalamt");
        // Exactly one business record per confirmed bill.
        assertEquals(2, DataStore.loadAll("tm_bizrecord").size());
    }

    @Test
    void missingCashFlowRefused_TradeBillCfgOpService_0() {
        String out = cfg("deposit_fra.json", "tm_structdeposit", "63");
        assertTrue(out.contains("error: 对应编号的现金流数据不存在：3"), out);
        assertTrue(DataStore.loadAll("tbo_plinfo").isEmpty());
        // SD4 只有现金流3，缺期初现金流2
        out = cfg("deposit_fra.json", "tm_structdeposit", "64");
        // endsWith requires the missing-flow message to be the last thing printed.
        assertTrue(out.trim().endsWith("对应编号的现金流数据不存在：2"), out);
        assertTrue(DataStore.loadAll("tbo_plinfo").isEmpty());
    }

    @Test
    void forwRateAgree() {
        cfg("deposit_fra.json", "tm_forwrateagree", "71 72");
        // 利率确定日前：平坦3%曲线上确定日起3个月（92天）的远期利率；(参考利率-2.5)×本金/100×92/360
        double forward = (Math.exp(0.03 * 92 / 365) - 1) * 365 / 92 * 100;
        BigDecimal refer = BigDecimal.valueOf(forward).setScale(10, RoundingMode.HALF_UP);
        DynamicObject pl = plInfo(71, null);
        amt(refer, pl, "referexrate");
        amt(refer.subtract(new BigDecimal("2.5")).multiply(new BigDecimal("100000")).multiply(BigDecimal.valueOf(92))
                .divide(BigDecimal.valueOf(360), 10, RoundingMode.HALF_UP), pl, "floatplamt");
        assertEquals(720L, pl.getLong("yieldcurve"));
        assertEquals(bizRecord(pl).getPkValue(), cfRecord(7101));
        // 利率确定日后取使用利率3.2；卖出取负：-(3.2-3.0)×1000000/100×91/365
        pl = plInfo(72, null);
        amt("3.2", pl, "referexrate");
        // -182000 ÷ 365 ≈ -498.6301369863, and times 7.11 the local amount is about -3545.26.
        BigDecimal floatPl = div("-182000", "365");
        amt(floatPl, pl, "floatplamt");
        amt(floatPl.multiply(new BigDecimal("7.11")), pl, "floatpllocalamt");
        assertEquals(bizRecord(pl).getPkValue(), cfRecord(7201));
    }

    @Test
    void numericLimitRefused() {
        // Bill 14 breaks the numeric limit. The whole call is refused, so even valid bill 11
        // writes no P&L info or record. The error text is the one NumericLimitValValidator throws.
        String out = cfg("forward.json", "tm_forex_forward", "11 14");
        assertTrue(out.contains("error: 以下字段的值超出数值范围") && out.contains("floatplamt"), out);
        assertTrue(DataStore.loadAll("tbo_plinfo").isEmpty());
        assertTrue(DataStore.loadAll("tm_bizrecord").isEmpty());
    }
}
