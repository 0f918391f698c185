/*
 * Drives the business-bill edit plug-ins through a scripted Host instead of a live client. Each
 * test starts from an empty DataStore, loads base.json into a new Host, and usually loads
 * settle.json or pay.json on top. It then sends text commands to the form: open, set, tab, click,
 * op and f7. Results are read back in two ways: from the data model, through ref, assertDec and
 * plain, and from the view's described state, where keys such as "panelpay visible" map to string
 * values. A later open replaces the form that getModel and getView return, so each assertion
 * applies to the bill opened last.
 */
package kd.tmc.tm.formplugin.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.tmc.tbp.common.util.DateUtils;

/**
 * Business bills (tm_businessbill) through the Host: BusinessBillEdit, PayBizBillEdit and
 * ForexExpireDeyEdit. Data: bizbill/base.json (currencies, org, product types, accounts, settle
 * configs, quotes, trades, P&L records), settle.json (stored business bills), pay.json (deposits, cash flows).
 */
class BusinessBillEditTest {

    /**
     * The leading space matters because each constant is appended straight after a pk or after
     * "new ..." arguments in an open command, and the Host reads the plug-in class name as the
     * next word.
     */
    private static final String EDIT = " kd.tmc.tm.formplugin.business.BusinessBillEdit";
    private static final String PAY = " kd.tmc.tm.formplugin.business.PayBizBillEdit";
    private static final String EXPIRE = " kd.tmc.tm.formplugin.business.ForexExpireDeyEdit";

    /**
     * A fresh Host is built for each test and is shared by all the helpers.
     */
    private Host host;

    @BeforeEach
    void setUp() {
        // Clearing comes first so that records saved or loaded by an earlier test cannot satisfy
        // this test's lookups; only then are the Host and the base data created.
        DataStore.clear();
        host = new Host();
        host.run("load " + resource("base.json"));
    }

    @Test
    void upTraceOpensTradeOrTips() {
        host.run("load " + resource("settle.json"));
        host.run("open tm_businessbill 100" + EDIT);
        assertTrue(host.run("click bar_uptrace").contains("form: tm_forex_forward VIEW pk 10 MainNewTabPage"));
        // This checks that bill 99 opened without error, so the tip asserted next comes from that
        // bill's up-trace and not from a failed open.
        assertFalse(host.run("open tm_businessbill 99" + EDIT).contains("error"));
        assertTrue(host.run("click bar_uptrace").contains("tip: 上查交易单，无数据。"));
    }

    @Test
    void settleTabFillsDefaultsPerSide() {
        host.run("load " + resource("settle.json"));
        host.run("open tm_businessbill 100" + EDIT + "\ntab tabsettle");
        // pay side CNY: the org's config without counterparty; receive side USD: the counterparty's config
        assertEquals(2L, ref("paysettletype"));
        assertEquals(2L, ref("paybankacct"));
        assertEquals(2L, ref("paybank"));
        assertEquals(1L, ref("recsettletype"));
        assertEquals(1L, ref("recbankacct"));
        assertEquals(1L, ref("recbank"));
        // receive side only (spot close-out with a gain): the pay side is cleared
        host.run("open tm_businessbill 102" + EDIT + "\nset paysettletype 1\ntab tabsettle");
        assertNull(ref("paysettletype"));
        assertEquals(2L, ref("recbankacct"));
    }

    @Test
    void currenciesAndPanelsByProductAndOperation() {
        host.run("load " + resource("settle.json"));
        // bill: pay currency, receive currency, panelpay, panelrec (null: not set)
        Object[][] rows = {
                {101, 1L, 2L, true, true},     // spot expiry: receive buy, pay sell
                {102, null, 1L, false, true},  // spot close-out, P&L > 0
                {103, 2L, null, true, false},  // non-deliverable forward expiry, P&L < 0
                {104, 1L, 2L, true, true},     // forward early delivery
                {105, null, null, false, false}, // forward defer, P&L = 0
                {106, 1L, 2L, true, true},     // swap near leg expiry
                {107, 2L, 1L, true, true},     // swap far leg expiry: reversed
                {108, null, 1L, false, true},  // swap far close-out by P&L
                {109, null, null, true, false}, // non-deliverable option exercise, settlement < 0
                {110, null, 2L, false, true},  // rate swap interest, both flows, settlement > 0
                {111, 1L, null, true, false},  // rate swap interest, pay flow only
                {112, null, 2L, false, true},  // rate swap interest, receive flow only
                {113, 1L, 2L, null, null},     // rate swap capital
                {114, 1L, null, true, false}}; // FRA interest paid, P&L currency
        // Each row reopens its bill, and the bill number is passed as the assertion message so a
        // failure names the row. A null expectation for a panel also passes when describe reports
        // no visibility key for it, as for bill 113.
        for (Object[] row : rows) {
            host.run("open tm_businessbill " + row[0] + EDIT);
            String bill = "bill " + row[0];
            assertEquals(row[1], ref("paycurrency"), bill);
            assertEquals(row[2], ref("reccurrency"), bill);
            assertEquals(row[3] == null ? null : String.valueOf(row[3]), state().get("panelpay visible"), bill);
            assertEquals(row[4] == null ? null : String.valueOf(row[4]), state().get("panelrec visible"), bill);
        }
        // After the loop the model still holds bill 114, so this checks the FRA bill's P&L
        // currency.
        assertEquals(1L, ref("plcurrency"));
        // Bill 110 has flows on both sides, but a settlement amount of 0 is enough to hide the
        // settle tab.
        host.run("open tm_businessbill 110" + EDIT + "\nset settleamount 0");
        assertEquals("false", state().get("tabsettle visible"));
    }

    @Test
    void settleTabForDeferOnlyUnderRatePlusPips() {
        host.run("load " + resource("settle.json"));
        host.run("open tm_businessbill 105" + EDIT);
        assertEquals("false", state().get("tabsettle visible"));
        // On the defer bill 105 the settle tab appears only after this calculation method is
        // chosen, while the early-delivery bill 104 shows it without that setting.
        host.run("set exratecalmtd RatePlusFwdPips");
        assertEquals("true", state().get("tabsettle visible"));
        host.run("open tm_businessbill 104" + EDIT);
        assertEquals("true", state().get("tabsettle visible"));
    }

    @Test
    void bankFollowsAccountAndAccountLookupFilter() {
        host.run("load " + resource("settle.json"));
        // Choosing account 3 fills bank 2, and a later change of settle type clears both the
        // account and the bank.
        host.run("open tm_businessbill 100" + EDIT + "\nset paybankacct 3");
        assertEquals(2L, ref("paybank"));
        host.run("set paysettletype 1");
        assertNull(ref("paybankacct"));
        assertNull(ref("paybank"));
        // org 1, normal, not finorgtype 1, CNY, settle type 1 or none: accounts 3 and 4
        String out = host.run("f7 paybankacct");
        // startsWith checks both the row count and the order of accounts 3 and 4 in the lookup
        // output.
        assertTrue(out.startsWith("f7 paybankacct: 2 rows of bd_accountbanks\n  3\n  4\n"), out);
    }

    @Test
    void operationsGetSourceTypeAndSaveClearsChanged() {
        host.run("load " + resource("settle.json"));
        // the product type filled on loading leaves the bill unchanged
        host.run("open tm_businessbill 105" + EDIT);
        assertEquals(1002L, ref("protecttype"));
        assertFalse(host.getModel().getDataChanged());
        host.run("set plamt 5");
        assertTrue(host.getModel().getDataChanged());
        String out = host.run("op save");
        assertTrue(out.contains("option srcEntityType = tm_forex_forward"), out);
        assertFalse(host.getModel().getDataChanged());
    }

    @Test
    void structDepositCloseOut() {
        host.run("load " + resource("pay.json"));
        host.run("open tm_businessbill new tradebill=70 operate=flat" + PAY);
        DynamicObject card = host.getModel().getEntryEntity("entrybiz").get(0);
        assertEquals("原合约", card.getString("title_biz"));
        assertEquals(date("2026-07-05"), card.getDate("date_biz"));
        // plain strips trailing zeros, so values stored with any scale compare as "3.5" and
        // "1000".
        assertEquals("3.5 1000", plain(card.getBigDecimal("exrate_biz")) + " " + plain(card.getBigDecimal("restamt_biz")));
        DynamicObjectCollection detail = host.getModel().getEntryEntity("entrydetail");
        assertEquals("principal 1000", detail.get(0).getString("rateorprincipal") + " " + plain(detail.get(0).getBigDecimal("bizamt_detail")));
        assertEquals("rate 25", detail.get(1).getString("rateorprincipal") + " " + plain(detail.get(1).getBigDecimal("bizamt_detail")));
        assertEquals(date("2026-06-30"), host.getModel().getValue("bizdate"));
        assertEquals("2026-06-20", state().get("bizdate min"));
        assertEquals("2026-07-05", state().get("bizdate max"));
        assertEquals("true", state().get("plamt mandatory"));
        assertDec("1025", "settleamount");
        assertDec("25", "plamt");
        // USD P&L, CNY base: USD/CNY buy price on 2026-06-30 is 7.0
        assertEquals("USD/CNY", host.getModel().getValue("basefq"));
        assertDec("7", "baseexrate");
        // The base P&L is the P&L times the base rate: 25 × 7 = 175.
        assertDec("175", "baseplamt");
        assertEquals(2L, ref("reccurrency"));
        // saved and refreshed: one card, the two result rows, row 2 from restamt2
        host.run("set bizamt_detail 30 1\nop save\nop refresh");
        assertEquals(1, host.getModel().getEntryRowCount("entrybiz"));
        detail = host.getModel().getEntryEntity("entrydetail");
        assertEquals("2 30", detail.size() + " " + plain(detail.get(1).getBigDecimal("bizamt_detail")));
        // Trade 71 refers to a cash-flow number that has no stored record, and opening from it
        // must report an error naming 2.
        assertTrue(host.run("open tm_businessbill new tradebill=71 operate=flat" + PAY)
                .contains("error: 对应编号的现金流数据不存在：2"));
    }

    @Test
    void termDepositCopiesFirstUnpaidCashFlow() {
        host.run("load " + resource("pay.json"));
        // Opening from the term-deposit trade 80 links source bill 5 and copies exactly one
        // interest flow in currency 1, which gives a settlement amount of 12.
        host.run("open tm_businessbill new tradebill=80 operate=expiredey" + PAY);
        assertEquals(5L, host.getModel().getValue("srcbillid"));
        DynamicObjectCollection flows = host.getModel().getEntryEntity("cashflow");
        assertEquals(1, flows.size());
        assertEquals("interest", flows.get(0).getString("cftype"));
        assertEquals(1L, flows.get(0).getDynamicObject("cfcurrency").getPkValue());
        assertDec("12", "settleamount");
    }

    @Test
    void settleCurrencyConversionAndRefresh() {
        host.run("load " + resource("pay.json"));
        host.run("open tm_businessbill 140" + PAY + "\nset settlecurrency 2");
        // latest USD/CNY middle price (7.05 + 7.25) / 2; USD is the quote's left side: divide
        BigDecimal middle = new BigDecimal("7.15");
        assertEquals("USD/CNY", host.getModel().getValue("fxquote_c"));
        assertDec(middle.toString(), "spotrate_c");
        // Worked numbers: 700 / 7.15 = 97.902098 at 6 places, HALF_UP. Because assertDec compares
        // by value, the plug-in must produce the same digits.
        assertDec(new BigDecimal("700").divide(middle, 6, RoundingMode.HALF_UP).toString(), "settleamount");
        host.run("set settlecurrency 1");
        // Switching back to currency 1 gives 700 again, so the conversion starts from the
        // unconverted amount each time rather than converting the already converted figure.
        assertDec("700", "settleamount");
        host.run("set cfpayamount 800 0");
        assertDec("800", "settleamount");
        host.run("set bizamt_detail 6 1");
        assertDec("706", "settleamount");
        assertDec("6", "restamt2");
        // The save output must include a successful refresh, after which the amount of 706
        // survives and the changed flag is cleared.
        assertTrue(host.run("op save").contains("operation refresh: success"));
        assertDec("706", "settleamount");
        assertFalse(host.getModel().getDataChanged());
        // a trade without price rule: no quote to convert with
        String out = host.run("open tm_businessbill 141" + PAY + "\nset settlecurrency 2");
        assertFalse(out.contains("error"), out);
        assertEquals("", host.getModel().getValue("fxquote_c"));
    }

    @Test
    void expirySetup() {
        // Trade 20 is opened with no source date or rate, so only today's business date and a
        // delivery date of 2099-12-31 are checked, together with their lower bounds.
        host.run("open tm_businessbill new tradebill=20 operate=expiredey" + EXPIRE);
        assertEquals(DateUtils.getCurrentDate(), host.getModel().getValue("bizdate"));
        assertEquals(date("2099-12-31"), host.getModel().getValue("deliverydate"));
        assertEquals("2026-01-05", state().get("bizdate min"));
        assertEquals("2099-12-31", state().get("deliverydate min"));

        // The source date, source rate and amount are passed as open arguments. They set the
        // delivery date to 2099-06-30 and cap the business date there.
        host.run("open tm_businessbill new tradebill=10 operate=expiredey date_src=2099-06-30 exrate_src=6.9 bizamt1=1000" + EXPIRE);
        assertEquals(DateUtils.getCurrentDate(), host.getModel().getValue("bizdate"));
        assertEquals(date("2099-06-30"), host.getModel().getValue("deliverydate"));
        assertEquals("2099-06-30", state().get("bizdate max"));
        // bought USD/CNY: execution rate is today's sell price; P&L in USD = 1000 * (7.25 - 6.9) / 7.25
        assertDec("7.25", "execexrate");
        assertEquals(2L, ref("plcurrency"));
        // Worked numbers: 350 / 7.25 ≈ 48.2758620690 at scale 10, and the base amount is about
        // 48.2759 × 7.05 ≈ 340.34.
        BigDecimal plAmt = new BigDecimal("350").divide(new BigDecimal("7.25"), 10, RoundingMode.HALF_UP);
        assertDec(plAmt.toString(), "plamt");
        assertDec("7.05", "baseexrate");
        assertDec(plAmt.multiply(new BigDecimal("7.05")).toString(), "baseplamt");
        assertEquals("false", state().get("plsettledate visible"));
        assertEquals("true", state().get("baseexrate mandatory"));

        // swap far leg: forward buy price 7.1 (reversed direction), P&L negated; CNY P&L is base
        host.run("open tm_businessbill new tradebill=30 operate=expiredey_f date_src=2099-06-30 exrate_src=7.5 bizamt1=1000" + EXPIRE);
        assertDec("7.1", "execexrate");
        assertDec("400", "plamt");
        assertDec("400", "baseplamt");
        assertEquals("true", state().get("fp_pnl visible"));
    }

    @Test
    void recalculationOnChanges() {
        host.run("open tm_businessbill new tradebill=10 operate=expiredey date_src=2099-06-30 exrate_src=6.9 bizamt1=1000" + EXPIRE);
        // A new business date moves the delivery date to the same day and reprices the execution
        // rate to 7.2.
        host.run("set bizdate 2026-02-01");
        assertEquals(date("2026-02-01"), host.getModel().getValue("deliverydate"));
        assertDec("7.2", "execexrate");
        host.run("set exrate_src 7\nset bizamt1 2000\nset baseexrate 7.2");
        // Worked numbers: 2000 × (7.2 − 7) = 400, which in USD is 400 / 7.2 ≈ 55.5556, and times
        // the base rate of 7.2 it is back to about 400.
        BigDecimal plAmt = new BigDecimal("400").divide(new BigDecimal("7.2"), 10, RoundingMode.HALF_UP);
        assertDec(plAmt.toString(), "plamt");
        assertDec(plAmt.multiply(new BigDecimal("7.2")).toString(), "baseplamt");

        host.run("open tm_businessbill new tradebill=30 operate=expiredey_f date_src=2099-06-30 exrate_src=7.5 bizamt1=1000" + EXPIRE);
        // Worked numbers: on the far leg 1000 × (7 − 7.1) = −100, and the CNY base equals the P&L.
        host.run("set exrate_src 7");
        assertDec("-100", "plamt");
        assertDec("-100", "baseplamt");
    }

    private void assertDec(String expected, String field) {
        BigDecimal value = (BigDecimal) host.getModel().getValue(field);
        // compareTo ignores scale, so 7.250 equals 7.25, and the message shows the field and its
        // actual value. A null field throws a NullPointerException instead of failing the
        // assertion.
        assertEquals(0, new BigDecimal(expected).compareTo(value), field + " = " + value);
    }

    /** An amount as printed (no trailing zeros). */
    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private Object ref(String field) {
        DynamicObject value = (DynamicObject) host.getModel().getValue(field);
        // Returns the referenced object's pk, or null when the field is empty, so the tests
        // compare it with values such as 2L.
        return value == null ? null : value.getPkValue();
    }

    private Map<String, String> state() {
        // LinkedHashMap keeps the keys in the order describe writes them, which helps when the map
        // is printed.
        Map<String, String> state = new LinkedHashMap<>();
        host.getView().describe(state);
        return state;
    }

    private static java.util.Date date(String text) {
        return DynamicObject.toDate(text);
    }

    private static String resource(String name) {
        try {
            // Resolves the resource under /bizbill/ on the test classpath to a file-system path
            // for the load command, and rethrows URI errors as unchecked.
            return Paths.get(BusinessBillEditTest.class.getResource("/bizbill/" + name).toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
