/*
 * Drives ForwRateAgreeBizFactory through Host call commands on the fra.json fixture. The tests
 * cover the business bill type for each operation, the checks made before an operation, and the
 * effects of auditing a rate confirmation or an interest payment. Those effects are checked on the
 * cash flow, its backup, the business record, the trade and the P&L info. Discounted values are
 * recomputed with df relative to today, so their exact values depend on the run date.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * FRA business operations on fra.json: FRA001 (buy 10,000,000 at 3%, ACT_360, 92-day period, settles 2027-03-20,
 * flat 3% curve), FRA002 finished, FRA003 rate already confirmed with an unaudited business bill.
 */
class ForwRateAgreeBizFactoryTest {

    /**
     * The operation name and its arguments are appended to this prefix.
     */
    private static final String CALL = "call kd.tmc.tm.business.service.bizbill.rate.ForwRateAgreeBizFactory ";

    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        host = new Host();
        // The fixture is read from the test classpath, so loading does not depend on the working
        // directory.
        host.run("load " + Paths.get(getClass().getResource("/fra/fra.json").toURI()));
    }

    private Object call(String args) {
        // The value comes from getLastResult, not from the run output text.
        host.run(CALL + args);
        return host.getLastResult();
    }

    /** Discount factor of the flat 3% continuous curve from today (1 on or before today). */
    private static double df(String date) {
        // Example: a date 365 days ahead gives exp(-0.03) ≈ 0.970446. Past dates and today give 1,
        // so those flows are not discounted.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date));
        return days <= 0 ? 1d : Math.exp(-0.03 * days / 365d);
    }

    private static void assertNear(double expected, BigDecimal actual, double tolerance) {
        assertEquals(expected, actual.doubleValue(), tolerance);
    }

    @Test
    void bizBillTypeOfOperation() {
        assertEquals("1800010001", call("getBizBillTypeId ratecfg"));
        assertEquals("1800010002", call("getBizBillTypeId interestpay"));
        // The flat operation has no business bill type, so null is returned.
        assertNull(call("getBizBillTypeId flat"));
    }

    @Test
    void checkBeforeOperation() {
        // Each refusal comes back as a map with flag false and a tip. A check that passes returns
        // an empty map, as the last assertion shows.
        assertEquals(Map.of("flag", false, "tip", "只能对存续状态的交易进行操作，请重新选择数据"), call("verifyBeforeDo 2 ratecfg"));
        assertEquals(Map.of("flag", false, "tip", "该交易当前无需利率确认，请重新选择数据"), call("verifyBeforeDo 3 ratecfg"));
        assertEquals(Map.of("flag", false, "tip", "只能对已利率确认的交易进行操作，请选择其他单据"), call("verifyBeforeDo 1 interestpay"));
        assertEquals(Map.of("flag", false, "tip", "交易[FRA003]存在未审核的业务单据，请先处理"), call("verifyBeforeDo 3 interestpay"));
        assertEquals(Map.of(), call("verifyBeforeDo 1 ratecfg"));
    }

    @Test
    void auditRateConfirmation() {
        // Effects are read back from DataStore rather than from the call's result.
        host.run(CALL + "auditBusinessBill tm_forwrateagree:1 tm_businessbill:11");

        // 10,000,000 × (3.5 − 3)/100 × 92/360 = 12,777.78, discounted by 1 + 3.5% × 92/360 = 1.0089444
        DynamicObject cf = DataStore.load("tm_cashflow", 101L);
        BigDecimal pay = cf.getBigDecimal("cfpayamount");
        // 12777.78 ÷ 1.0089444 ≈ 12664.50, accepted within one cent.
        assertNear(12664.50, pay, 0.01);
        double df = df("2027-03-20");
        assertNear(df, cf.getBigDecimal("cfdiscfactor"), 1e-9);
        // Theta is the one-day change in value: the discount factor on the settlement date minus
        // the one a day earlier, negated and scaled by the payment. It is 0 when both dates are on
        // or before today.
        assertNear(-(df - df("2027-03-19")) * pay.doubleValue(), cf.getBigDecimal("cftheta"), 1e-4);
        assertNear(df * pay.doubleValue(), cf.getBigDecimal("cfpv"), 1e-4);
        DynamicObject reset = cf.getDynamicObjectCollection("entrys").get(0);
        assertTrue(reset.getBoolean("cfisratecfg"));
        assertEquals(DynamicObject.toDate("2027-03-17"), reset.getDate("cfratefixdate"));
        assertEquals(0, new BigDecimal("3.5").compareTo(reset.getBigDecimal("cffixrate")));
        assertEquals(0, new BigDecimal("3.5").compareTo(reset.getBigDecimal("cfuserate")));
        // the backup: the flow as it was, kept under the business bill
        DynamicObject bak = DataStore.query("tm_cashflow", new QFilter("billid", "=", 11L)).get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(bak.getBigDecimal("cfpayamount")));
        assertEquals(0, new BigDecimal("3").compareTo(bak.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));

        DynamicObject row = DataStore.load("tm_bizrecord", 201L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("ratecfg", row.getString("bizop"));
        assertEquals(11L, row.getLong("bizbillid"));
        assertEquals("ratecfg", DataStore.load("tm_forwrateagree", 1L).getString("bizop"));
    }

    @Test
    void auditInterestPayment() {
        host.run(CALL + "auditBusinessBill tm_forwrateagree:1 tm_businessbill:12");

        DynamicObject cf = DataStore.load("tm_cashflow", 101L);
        assertTrue(cf.getBoolean("cfispay") && cf.getBoolean("cfishis"));
        assertEquals(0, new BigDecimal("12664.5").compareTo(cf.getBigDecimal("cfpayamount")));
        // The payment is discounted from two days after the settlement date used in the
        // confirmation test.
        double df = df("2027-03-22");
        assertNear(df, cf.getBigDecimal("cfdiscfactor"), 1e-9);
        assertNear(df * 12664.5, cf.getBigDecimal("cfpv"), 1e-4);

        DynamicObject trade = DataStore.load("tm_forwrateagree", 1L);
        assertEquals("E", trade.getString("billstatus"));
        // Paying the only flow leaves no remaining amount on the trade and closes it with status
        // E.
        assertEquals(0, trade.getBigDecimal("bizrestamt").signum());
        assertEquals("interestpay", trade.getString("bizop"));

        DynamicObject record = DataStore.load("tm_bizrecord", 201L);
        assertEquals(0, record.getBigDecimal("restamt").signum());
        DynamicObject row = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("interestpay", row.getString("bizop"));
        assertEquals(0, new BigDecimal("12664.5").compareTo(row.getBigDecimal("amount")));

        DynamicObject pl = DataStore.load("tbo_plinfo", 301L);
        // Once the flow is paid, the yield curve is cleared and floating P&L is zero. The paid
        // amount appears in plamt_sum and in an interestpay entry row tied to bill 12.
        assertNull(pl.get("yieldcurve"));
        assertEquals(0, pl.getBigDecimal("floatplamt").signum());
        assertEquals(0, pl.getBigDecimal("floatpllocalamt").signum());
        assertEquals(0, new BigDecimal("12664.5").compareTo(pl.getBigDecimal("plamt_sum")));
        DynamicObject plRow = pl.getDynamicObjectCollection("entrys").get(0);
        assertEquals("interestpay", plRow.getString("biztype"));
        assertEquals(12L, plRow.getLong("bizbillid"));
        assertEquals(0, new BigDecimal("12664.5").compareTo(plRow.getBigDecimal("pllocalamt")));
    }
}
