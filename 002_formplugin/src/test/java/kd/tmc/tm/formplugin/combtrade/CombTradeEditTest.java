package kd.tmc.tm.formplugin.combtrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The combination form on stored orgs, trades, cash flows and P&L records (data: combtrade/comb.json). */
class CombTradeEditTest {

    private static final String PLUGIN = " kd.tmc.tm.formplugin.combtrade.CombTradeEdit";

    private Host host;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        host = new Host();
        host.run("load src/test/resources/combtrade/comb.json");
    }

    private IDataModel model() {
        return host.getModel();
    }

    private DynamicObjectCollection rows(String entry) {
        return model().getEntryEntity(entry);
    }

    /** An amount as printed (no trailing zeros). */
    private static String amt(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The rows of the trades 101 (buy forward) and 102 (sell forward) picked on a new combination of org 1. */
    private void pickForwards() {
        host.run("open tm_combtrade new" + PLUGIN + "\nclosed addtrade map 101=tm_forex_forward 102=tm_forex_forward");
    }

    @Test
    void open() {
        String out = host.run("open tm_combtrade new" + PLUGIN);
        assertTrue(out.contains("org = [1 (O1)]"), out);

        // saved: the row of the deleted trade 199 is dropped, the others refreshed from their trades
        out = host.run("open tm_combtrade 201" + PLUGIN);
        assertTrue(out.contains("tip: 组合定义中部分交易单已经被删除，请检查组合"), out);
        assertEquals(3, rows("entryentity").size());
        DynamicObject row = rows("entryentity").get(1);
        assertEquals("FF2", row.getString("tradebillno"));
        assertEquals(11L, row.getDynamicObject("currency1").getPkValue());
        assertEquals("sell", row.getString("tradedirect"));
        assertEquals("7100", amt(row, "amount2"));
        assertFalse(model().getDataChanged());

        // finished, with a request note: read-only, add/delete and org locked
        out = host.run("open tm_combtrade 202" + PLUGIN);
        assertTrue(out.contains("status = VIEW"), out);
        assertTrue(out.contains("advconbaritemap enabled = false") && out.contains("deltrade enabled = false")
                && out.contains("org enabled = false"), out);
    }

    @Test
    void orgPickerAndOrgChange() {
        host.run("open tm_combtrade 201" + PLUGIN);
        // bos_user 1 may use orgs 1 and 2 only
        String out = host.run("f7 org");
        assertTrue(out.contains("f7 org: 2 rows of bos_org"), out);
        assertFalse(out.contains("3 (O3)"), out);

        host.run("set org 1");
        assertEquals(2, rows("entryentity").size());
        for (DynamicObject row : rows("entryentity")) {
            assertEquals(1L, row.getDynamicObject("tradeorg").getPkValue());
        }
    }

    @Test
    void addTrade() {
        host.run("open tm_combtrade new" + PLUGIN + "\nset org null");
        String out = host.run("op addtrade");
        assertTrue(out.contains("op addtrade: cancelled") && out.contains("error notification: 请先指定交易主体！"), out);

        host.run("set org 1,2");
        host.run("op addtrade");
        ListShowParameter list = (ListShowParameter) lastForm();
        assertEquals("tm_trade_f7", list.getFormId());
        // eligible: audited/surviving, or submitted with compose approval, of orgs 1 and 2, not yet combined
        assertEquals(List.of(101L, 102L, 104L, 103L), listed(list));

        // trade 102 has been combined meanwhile: tipped and no longer pre-selected
        host.run("closed addtrade map 101=tm_forex_forward 102=tm_forex_forward");
        DynamicObject ff2 = DataStore.load("tm_forex_forward", 102L);
        ff2.set("composeno", "CB1");
        DataStore.save(ff2);
        out = host.run("op addtrade");
        assertTrue(out.contains("tip: 交易号：[FF2]不满足构建组合的条件"), out);
        assertEquals(List.of(101L), List.of(((ListShowParameter) lastForm()).getSelectedRows()));
    }

    @Test
    void pickedTradesAndVariety() {
        host.run("open tm_combtrade new" + PLUGIN);
        host.run("closed addtrade map 101=tm_forex_forward 103=tm_rateswaps");
        assertEquals("其他", model().getValue("variety"));
        DynamicObject swap = rows("entryentity").get(1);
        assertEquals("tm_rateswaps", swap.getString("tradebillentity"));
        assertEquals(2L, swap.getDynamicObject("billorg").getPkValue());
        assertEquals("5000", amt(swap, "amount1"));
        assertEquals("35000", amt(swap, "amount2"));

        host.run("row entryentity 1\nop deleteentry");
        assertEquals(1, rows("entryentity").size());
        assertEquals("外汇", model().getValue("variety"));
    }

    @Test
    void linkCopySubmit() {
        pickForwards();
        String out = host.run("link tradebillno 1");
        assertTrue(out.contains("form: tm_forex_forward VIEW pk 102 MainNewTabPage"), out);

        host.run("op submit");
        assertFalse(model().getDataChanged());

        host.run("copy");
        assertEquals(0, rows("entryentity").size());
    }

    @Test
    void cashFlowTab() {
        host.run("open tm_combtrade 201" + PLUGIN + "\ntab cashflow_tab");
        DynamicObjectCollection flows = rows("cashflow");
        // the flows of trades 101, 102 and 103 by bill number, then latest pay date first
        assertEquals(3, flows.size());
        assertEquals("FF1", flows.get(0).getString("cfbillno"));
        assertEquals("1000", amt(flows.get(0), "cfpayamount"));
        assertEquals("-7000", amt(flows.get(1), "cfpayamount"));
        assertEquals("FF2", flows.get(2).getString("cfbillno"));
        assertEquals(3, flows.get(2).getInt("no"));
        // the rebuilt tab does not count as an edit
        assertFalse(model().getDataChanged());
    }

    @Test
    void plTab() {
        pickForwards();
        host.run("tab plinfo_tab");
        DynamicObjectCollection floating = rows("floatplamtentity");
        assertEquals(4, floating.size());
        // CNY P&L with CNY local currency: the local amount is the P&L amount
        assertEquals("150", amt(floating.get(0), "floatpllocalamt"));
        DynamicObject sum = floating.get(2);
        assertEquals("合计", sum.getString("forder"));
        assertEquals("100", amt(sum, "floatplamt"));
        assertEquals("30", amt(sum, "floatplamt_out"));
        assertEquals("46", amt(sum, "floatpllocalamt_in"));
        // forwards of one pair and date, sold amount1 1000 = bought 1000: total / 1000
        DynamicObject avg = floating.get(3);
        assertEquals("合计/交易金额1", avg.getString("forder"));
        assertEquals("0.1", amt(avg, "floatplamt"));
        assertEquals("0.035", amt(avg, "floatplamt_in"));

        DynamicObjectCollection realised = rows("plamtentity");
        assertEquals(4, realised.size());
        assertEquals("FF2", realised.get(1).getString("pltradebill"));
        assertEquals("100", amt(realised.get(2), "plamt"));
        assertEquals("0.1", amt(realised.get(3), "pllocalamt"));

        // with the swap added the rows are not all forwards: totals but no per-amount row
        host.run("closed addtrade map 101=tm_forex_forward 102=tm_forex_forward 103=tm_rateswaps\ntab plinfo_tab");
        assertEquals(3, rows("floatplamtentity").size());
        assertEquals(3, rows("plamtentity").size());
    }

    private FormShowParameter lastForm() {
        List<Object> notices = host.getView().getNotices();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i) instanceof FormShowParameter) {
                return (FormShowParameter) notices.get(i);
            }
        }
        return null;
    }

    /** The ids of the stored trades the list's filters let through. */
    private static List<Object> listed(ListShowParameter list) {
        return DataStore.query("tm_trade", list.getListFilterParameter().toArray()).stream()
                .map(DynamicObject::getPkValue).toList();
    }
}
