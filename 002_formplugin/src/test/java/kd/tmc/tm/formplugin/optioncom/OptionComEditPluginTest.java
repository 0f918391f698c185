/*
 * Exercises the option combination form plugin against forex option trades, cash flows and P&L
 * records that are reloaded before each test. Tests set header values and return rows from list
 * pickers through "closed" commands. They then check the legs copied into the entry, the tips
 * raised, and the list forms the plugin asks the view to show. lastForm finds the newest of those
 * show requests. listed replays that list's filters against the store to see which trades it would
 * offer.
 */
package kd.tmc.tm.formplugin.optioncom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/** The option combination form on stored option trades, cash flows and P&L records (data: optioncom/optioncom.json). */
class OptionComEditPluginTest {

    /**
     * The leading space lets the class name be appended straight after the record id on an open
     * line.
     */
    private static final String PLUGIN = " kd.tmc.tm.formplugin.optioncom.OptionComEditPlugin";
    private static final String FOREX = "tm_forex_options_l";

    private Host host;

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps the trade marked as combined, or deleted, in one test
        // from affecting the next.
        DataStore.clear();
        host = new Host();
        host.run("load src/test/resources/optioncom/optioncom.json");
    }

    private IDataModel model() {
        return host.getModel();
    }

    private DynamicObjectCollection rows(String entry) {
        return model().getEntryEntity(entry);
    }

    /** An amount as printed (no trailing zeros). */
    private static String amt(DynamicObject row, String field) {
        // stripTrailingZeros then toPlainString turns a stored 7.100 into "7.1" and a value like
        // 1E+3 into "1000", so expected strings carry no scale.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** A new forex combination of org 1 on USD/CNY. */
    private void openNew() {
        // Sets up org, asset type and asset, so leg picking and addtrade pass their header checks.
        host.run("open tm_optioncom new" + PLUGIN + "\nset assettype " + FOREX + "\nset org 1\nset asset USD/CNY");
    }

    @Test
    void varietyAndLegReset() {
        openNew();
        // The variety is derived from the chosen asset type.
        assertEquals("外汇", model().getValue("variety"));
        host.run("closed tradenum" + FOREX + " rows 501 502");
        host.run("set org 2");
        // Changing the org drops the legs already picked.
        assertEquals(0, rows("entrys").size());
        host.run("closed tradenum" + FOREX + " rows 501 502\nset asset EUR/USD");
        // Changing the asset drops the legs too.
        assertEquals(0, rows("entrys").size());
    }

    @Test
    void assetButton() {
        host.run("open tm_optioncom new" + PLUGIN);
        String out = host.run("click asset");
        // The asset button needs an asset type first and only tips without one.
        assertTrue(out.contains("tip: 请先选择标的类型"), out);

        host.run("set assettype " + FOREX + "\nclick asset");
        // For forex, the asset button opens the currency list.
        assertEquals("bd_currency_tc", lastForm().getFormId());
        host.run("closed asset" + FOREX + " rows 11 12");
        // Picking currencies 11 and 12 writes the pair name into the asset.
        assertEquals("USD/CNY", model().getValue("asset"));
        host.run("click asset");
        // Reopening the picker pre-selects the two currencies already chosen.
        assertEquals(List.of(11L, 12L), List.of(((ListShowParameter) lastForm()).getSelectedRows()));
    }

    @Test
    void addTrade() {
        host.run("open tm_optioncom new" + PLUGIN + "\nset assettype " + FOREX);
        String out = host.run("op addtrade");
        // addtrade checks the org first and is cancelled without it.
        assertTrue(out.contains("cancelled") && out.contains("tip: 请先指定交易主体"), out);
        out = host.run("set org 1\nop addtrade");
        // With an org but no asset, addtrade is cancelled for the missing asset.
        assertTrue(out.contains("cancelled") && out.contains("tip: 请先选择标的"), out);

        host.run("set asset USD/CNY\nop addtrade");
        assertEquals(FOREX, lastForm().getFormId());
        // Before any legs exist, the trade list lets through all three stored trades.
        assertEquals(List.of(501L, 502L, 503L), listed());

        // FO2 has been combined meanwhile: tipped, no longer listed nor pre-selected
        host.run("closed tradenum" + FOREX + " rows 501 502");
        DynamicObject fo2 = DataStore.load("tm_forex_options", 502L);
        fo2.set("composeno", "OC1");
        DataStore.save(fo2);
        out = host.run("op addtrade");
        // Once 502 carries a combination number, the next addtrade tips it by trade number. It is
        // dropped from the pre-selection and filtered out of the list.
        assertTrue(out.contains("tip: [FO2,]已不满足构建组合的条件"), out);
        assertEquals(List.of(501L), List.of(((ListShowParameter) lastForm()).getSelectedRows()));
        assertEquals(List.of(501L, 503L), listed());
    }

    @Test
    void pickedLegs() {
        openNew();
        // FO3 expires a month later than FO1
        String out = host.run("closed tradenum" + FOREX + " rows 501 503");
        // Legs with different expiry dates are refused with an error notification, and nothing is
        // copied into the entry.
        assertTrue(out.contains("error notification: 所选交易的到期日不一致，不能构成期权组合"), out);
        assertEquals(0, rows("entrys").size());

        host.run("closed tradenum" + FOREX + " rows 501 502");
        assertEquals(2, rows("entrys").size());
        // The second row holds 502, copied with its exercise style, option type and strike.
        DynamicObject leg = rows("entrys").get(1);
        assertEquals("FO2", leg.getString("tradenum"));
        assertEquals("european", leg.getString("protecttype"));
        assertEquals("call", leg.getString("optiontype"));
        assertEquals("7.1", amt(leg, "strikeprice"));
        // no header currency: the nominal amount is the sell amount
        assertEquals("7100", amt(leg, "nameamt"));
        // legs refused: the combination already picked stays
        host.run("closed tradenum" + FOREX + " rows 501 503");
        // A refused pick leaves the previous combination in place rather than clearing it.
        assertEquals(2, rows("entrys").size());

        host.run("op submit");
        // After submit the model reports no unsaved changes.
        assertFalse(model().getDataChanged());
        host.run("copy");
        // A copied bill starts with no legs.
        assertEquals(0, rows("entrys").size());
    }

    @Test
    void openAndLink() {
        String out = host.run("open tm_optioncom 801" + PLUGIN);
        // Combination 801 references a missing trade, so it tips on open. The values filled in on
        // open still leave the model unchanged.
        assertTrue(out.contains("tip: 组合定义中的部分交易单已经被删除，请检查组合"), out);
        // header currency USD = the trade's currency: the nominal amount is the USD amount
        assertEquals("1000", amt(rows("entrys").get(0), "nameamt"));
        assertFalse(model().getDataChanged());
        out = host.run("link tradenum 1");
        // Row 1 has no stored trade, so the link tips; row 2 opens trade 502 read-only in a new
        // tab.
        assertTrue(out.contains("tip: 数据不存在"), out);
        out = host.run("link tradenum 2");
        assertTrue(out.contains("form: tm_forex_options VIEW pk 502 MainNewTabPage"), out);

        // the trade of a leg deleted: the leg's trade reads as empty, the row stays
        host.run("open tm_forex_options 501\nop delete");
        out = host.run("open tm_optioncom 801" + PLUGIN);
        assertTrue(out.contains("tip: 组合定义中的部分交易单已经被删除，请检查组合") && !out.contains("error"), out);
        assertEquals(3, rows("entrys").size());
        // Deleting trade 501 leaves all three rows in place, with row 0's trade field empty, and
        // no error is raised.
        assertNull(rows("entrys").get(0).getDynamicObject("tradeno"));

        out = host.run("open tm_optioncom 802" + PLUGIN);
        // Combination 802 opens in view mode with the org, asset and entry buttons disabled.
        assertTrue(out.contains("status = VIEW") && out.contains("tip: 部分交易单已被删除，请删除本单据后重新下推"), out);
        assertTrue(out.contains("addtrade enabled = false") && out.contains("deleteentry enabled = false")
                && out.contains("org enabled = false") && out.contains("asset enabled = false"), out);
    }

    @Test
    void cashFlowAndPlTabs() {
        openNew();
        host.run("closed tradenum" + FOREX + " rows 501 502\ntab cashflow_tab\ntab plinfo_tab");
        assertEquals(2, rows("cashflow").size());
        // Two cash flow rows are built from the picked legs; the second pays 8.
        assertEquals("8", amt(rows("cashflow").get(1), "cfpayamount"));

        // legs alike (call, strike 7.1), bought 1000 = sold 1000: totals and totals / 1000
        DynamicObjectCollection floating = rows("entry_floatpl");
        // Floating P&L has one row per leg, a total row and a per-base-amount row; 20 / 1000 =
        // 0.02.
        assertEquals(4, floating.size());
        assertEquals("20", amt(floating.get(2), "floatplamt"));
        assertEquals("合计/基准币别金额", floating.get(3).getString("forder"));
        assertEquals("0.02", amt(floating.get(3), "floatplamt"));
        assertEquals("0.005", amt(floating.get(3), "floatplamt_in"));
        // the zero realised row of FO2 is left out
        DynamicObjectCollection realised = rows("entry_pl");
        assertEquals(4, realised.size());
        // The realised total of -4 divided by 1000 gives -0.004 in local currency.
        assertEquals("-4", amt(realised.get(2), "plamt"));
        assertEquals("-0.004", amt(realised.get(3), "pllocalamt"));

        // a leg without trade: totals, no per-base-amount row
        host.run("open tm_optioncom 801" + PLUGIN + "\ntab plinfo_tab");
        // With a leg lacking its trade, each tab holds two leg rows and a total, but no
        // per-base-amount row.
        assertEquals(3, rows("entry_floatpl").size());
        assertEquals(3, rows("entry_pl").size());
    }

    private FormShowParameter lastForm() {
        List<Object> notices = host.getView().getNotices();
        // Walks backwards so the newest show request wins, and returns null when the view was
        // asked to show no form.
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i) instanceof FormShowParameter) {
                return (FormShowParameter) notices.get(i);
            }
        }
        return null;
    }

    /** The ids of the stored option trades the last list's filters let through. */
    private List<Object> listed() {
        // The list's filter parameters are passed as an array to the store query, and the matching
        // trades' primary keys are returned in query order.
        return DataStore.query("tm_forex_options", ((ListShowParameter) lastForm()).getListFilterParameter().toArray())
                .stream().map(DynamicObject::getPkValue).toList();
    }
}
