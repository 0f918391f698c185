/*
 * Drives the settle-tab plug-in through a scripted Host on the settle.json fixture and checks what
 * the form model and view show afterwards. Each test opens bond, structured-deposit and
 * forex-option bills, with the plug-in class name appended to the open command, then sets fields,
 * switches tabs, opens lookups and runs settle and unsettle. It asserts settle dates and amounts,
 * settlecashflow rows, the account lookup rows and which fields are enabled. The helpers all read
 * through the one host field, which setUp rebuilds for every test, so each test starts from the
 * fixture alone.
 */
package kd.tmc.tm.formplugin.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.tmc.tbp.common.util.DateUtils;
import kd.tmc.tbp.common.util.EmptyUtil;

/**
 * 购买结算页签（BuySettleTabEdit）：债券、结构性存款、外汇期权的结算默认值、结算现金流、付款账户过滤与锁定
 */
public class BuySettleTabEditTest {

    /**
     * The leading space makes the class name one more word of each open command, so "open
     * tm_bond_float 20" + PLUGIN reads "open tm_bond_float 20
     * kd.tmc.tm.formplugin.trade.BuySettleTabEdit".
     */
    private static final String PLUGIN = " " + BuySettleTabEdit.class.getName();
    /**
     * These fields are locked together by settle and opened together by unsettle, and are checked
     * as one group.
     */
    private static final String[] SETTLE_FIELDS = {"paysettletype", "paybankacct", "opppaybankacct", "opppaybank", "buysettledate"};
    /**
     * These option fields are expected to stay locked on a stored option, whatever settle and
     * unsettle do to the settle fields.
     */
    private static final String[] PREMIUM_FIELDS = {"premium", "premiumcurrency", "premiumdate"};
    private Host host;

    @BeforeEach
    void setUp() {
        // DataStore is cleared through the class, not through this host, so it is emptied before
        // the load to keep records from an earlier test out of this one.
        DataStore.clear();
        host = new Host();
        host.run("load src/test/resources/settle/settle.json");
    }

    private IDataModel model() {
        return host.getModel();
    }

    /**
     * A fresh map on each call means every read shows the view as it is now; the value is the text
     * "true" or "false", or null when the view reports nothing under "<field> enabled".
     */
    private String enabled(String field) {
        Map<String, String> state = new HashMap<>();
        host.getView().describe(state);
        return state.get(field + " enabled");
    }

    /**
     * The field name is the assertion message, so a failure names the field that is out of step.
     */
    private void assertEnabled(String expected, String... fields) {
        for (String field : fields) {
            assertEquals(expected, enabled(field), field);
        }
    }

    /** 结算现金流第row行：类型、付款日、币种、金额 */
    private void assertRow(int row, String type, String date, long currency, long amount) {
        // Rows are counted from zero, and the currency is compared by id only.
        DynamicObject cf = model().getEntryEntity("settlecashflow").get(row);
        assertEquals(type, cf.getString("cftype_settle"));
        assertEquals(DateUtils.stringToDate(date, "yyyy-MM-dd"), cf.getDate("cfpaydate_settle"));
        assertEquals(currency, cf.getDynamicObject("cfcurrency_settle").getLong("id"));
        // compareTo ignores scale, so an amount stored as -1000000.00 still matches -1000000.
        assertEquals(0, BigDecimal.valueOf(amount).compareTo(cf.getBigDecimal("cfpayamount_settle")));
    }

    private void assertAmt(long expected, String field) {
        // The model value is cast to BigDecimal, so the field must hold a decimal, and scale is
        // ignored as in assertRow.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) model().getValue(field)), field);
    }

    @Test
    void settleTabDefaultsAndRows() {
        // stored bond, no cash flows on the form: settle date and total proceeds, the first two stored flows
        host.run("open tm_bond_float 20" + PLUGIN + "\ntab tabsettle");
        assertEquals(DateUtils.stringToDate("2026-12-21", "yyyy-MM-dd"), model().getValue("buysettledate"));
        // 1003000 is the 1000000 capital plus the 3000 interest of the two rows checked below,
        // with the sign dropped.
        assertAmt(1003000, "buysettleamt");
        assertEquals(2, model().getEntryRowCount("settlecashflow"));
        assertRow(0, "capital", "2026-12-21", 2, -1000000);
        assertRow(1, "interest", "2026-12-21", 2, -3000);
        // Loading a stored bill and building its settle tab must not leave the model marked as
        // changed.
        assertFalse(model().getDataChanged());
        // stored structured deposit: interest date and amount, one capital flow of the amount paid
        host.run("open tm_structdeposit 30" + PLUGIN + "\ntab tabsettle");
        assertEquals(DateUtils.stringToDate("2026-12-23", "yyyy-MM-dd"), model().getValue("buysettledate"));
        assertAmt(2000000, "buysettleamt");
        assertEquals(1, model().getEntryRowCount("settlecashflow"));
        assertRow(0, "capital", "2026-12-23", 2, -2000000);
        // new bond: the first two rows of the form's cash flows
        host.run("open tm_bond_fix new" + PLUGIN + "\nset cftype capital 0\nset cfcurrency 2 0\nset cfpayamount -500000 0\n"
                + "set cftype interest 1\nset cfcurrency 1 1\nset cfpayamount -5000 1\nset settledate 2026-12-22\ntab tabsettle");
        assertEquals(2, model().getEntryRowCount("settlecashflow"));
        assertRow(0, "capital", "2026-12-22", 2, -500000);
        assertRow(1, "interest", "2026-12-22", 1, -5000);
        // new option: one premium flow in the premium currency
        host.run("open tm_forex_options new" + PLUGIN + "\nset premiumcurrency 1\nset premiumdate 2026-12-24\n"
                + "set premium 1200\nset tradedirect buy\ntab tabsettle");
        assertEquals(1, model().getEntryRowCount("settlecashflow"));
        assertRow(0, "premium", "2026-12-24", 1, -1200);
    }

    @Test
    void sourceFieldsCarriedAndDependantsCleared() {
        // Setting the settle date and proceeds on the bond fills buysettledate and buysettleamt
        // without opening the settle tab.
        host.run("open tm_bond_fix new" + PLUGIN + "\nset settledate 2026-12-22\nset totalproceeds 505000");
        assertEquals(DateUtils.stringToDate("2026-12-22", "yyyy-MM-dd"), model().getValue("buysettledate"));
        assertAmt(505000, "buysettleamt");
        host.run("set paysettletype 50\nset paybankacct 601\nset opppaybankacct 6222\nset opppaybank BOC");
        // Choosing account 601 fills the paying bank, here record 400.
        assertEquals(400L, ((DynamicObject) model().getValue("paybank")).getLong("id"));
        // A new settle type clears both the chosen account and the bank derived from it.
        host.run("set paysettletype 51");
        assertNull(model().getValue("paybankacct"));
        assertNull(model().getValue("paybank"));
        // A counterparty change clears the settle type, the account and the bank, even after 603
        // was just chosen.
        host.run("set paybankacct 603\nset counterparty 301");
        for (String field : new String[]{"paysettletype", "paybankacct", "paybank"}) {
            assertNull(model().getValue(field), field);
        }
        // The counterparty fields are checked with isEmpty rather than assertNull, since a cleared
        // text field can come back as an empty string.
        assertTrue(EmptyUtil.isEmpty(model().getValue("opppaybankacct")));
        assertTrue(EmptyUtil.isEmpty(model().getValue("opppaybank")));
        // structured deposit: interest date and amount
        host.run("open tm_structdeposit new" + PLUGIN + "\nset currency 2\nset intdate 2026-12-23\nset amount 300000");
        assertEquals(DateUtils.stringToDate("2026-12-23", "yyyy-MM-dd"), model().getValue("buysettledate"));
        assertAmt(300000, "buysettleamt");
        // option: premium date, and the premium paid on a buy, received on a sell
        host.run("open tm_forex_options new" + PLUGIN + "\nset premiumcurrency 1\nset premiumdate 2026-12-24\nset premium -700\nset tradedirect sell");
        assertEquals(DateUtils.stringToDate("2026-12-24", "yyyy-MM-dd"), model().getValue("buysettledate"));
        assertAmt(700, "buysettleamt");
        host.run("set tradedirect buy");
        assertAmt(-700, "buysettleamt");
        // a new settle date rebuilds the rows with it
        host.run("set buysettledate 2026-12-28");
        // Changing only the settle date rebuilds row 0 with the new date, keeping its type,
        // currency and amount.
        assertRow(0, "premium", "2026-12-28", 1, -700);
    }

    @Test
    void accountFilterAndLocks() {
        host.run("open tm_bond_fix new" + PLUGIN + "\nset org 100\nset currency 2");
        // With org 100 and currency 2 the lookup lists three accounts; settle type 50 narrows this
        // to 601 and 602.
        assertEquals("  601 (A1)\n  602 (A2)\n  603 (A3)\n", rows(host.run("f7 paybankacct")));
        host.run("set paysettletype 50");
        assertEquals("  601 (A1)\n  602 (A2)\n", rows(host.run("f7 paybankacct")));
        host.run("op settle");
        assertEnabled("false", SETTLE_FIELDS);
        host.run("op unsettle");
        assertEnabled("true", SETTLE_FIELDS);
        // settled bond locked on load
        host.run("open tm_bond_float 20" + PLUGIN);
        assertEnabled("false", SETTLE_FIELDS);
        // surviving option: premium locked on load, settle fields open; the premium currency filters the accounts
        host.run("open tm_forex_options 40" + PLUGIN);
        assertEnabled("false", PREMIUM_FIELDS);
        assertEnabled("true", SETTLE_FIELDS);
        // On option 40 the lookup follows the premium currency, which gives 602 and 607 instead of
        // the bond's list.
        assertEquals("  602 (A2)\n  607 (A7)\n", rows(host.run("f7 paybankacct")));
        host.run("op settle");
        assertEnabled("false", SETTLE_FIELDS);
        host.run("op unsettle");
        assertEnabled("true", SETTLE_FIELDS);
        // still surviving: the premium stays locked as on load
        assertEnabled("false", PREMIUM_FIELDS);
    }

    /** The listed rows of an f7 output. */
    private static String rows(String out) {
        // Only lines indented by two spaces are kept, so the f7 header line is left out of every
        // comparison.
        StringBuilder rows = new StringBuilder();
        for (String line : out.split("\n")) {
            if (line.startsWith("  ")) {
                rows.append(line).append('\n');
            }
        }
        return rows.toString();
    }
}
