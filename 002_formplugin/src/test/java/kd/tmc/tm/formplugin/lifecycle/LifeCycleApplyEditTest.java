/*
 * Drives the life-cycle application form through a scripted host over forex trades that are
 * reloaded before each test. It checks how choosing a product type, a trade, a card and an
 * operation sets the form's fields, date bounds, visibility and amounts. Each test opens the form
 * with its plugin attached and feeds it set, f7, row, op and click commands. It then reads back
 * either model values or the view's described state. Commands act on the form the host last
 * opened, so later commands build on earlier ones, and refusals show up as "cancelled" and "tip:"
 * text in the returned output.
 */
package kd.tmc.tm.formplugin.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Printer;
import kd.bos.orm.DataStore;

/**
 * The life-cycle application on stored forex trades (lifecycle.json): forward 11 (cards 04-15 and 06-15, USD bought
 * at 7.05 / 7.1), forward 13 (a 05-10..05-20 range card, USD sold, quoted CNYUSD, non-deliverable), spot 21, swap 31
 * (SpotToFwd, near 03-05 at 7.0, far 09-06 at 7.2), American put 41 (expiry 06-30, T+2, holiday 05-03).
 */
class LifeCycleApplyEditTest {

    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        // Clearing the store first keeps records saved by one test, such as the card re-dated in
        // tradeF7AndCards, from reaching the next test.
        DataStore.clear();
        host = new Host();
        host.run("load " + Paths.get(getClass().getResource("/lifecycle/lifecycle.json").toURI()));
    }

    private String open(String which, String... commands) {
        // The form id, the record ("new" or a stored id) and the plugin class share the open line.
        // The extra commands follow on separate lines of the same run, so their output comes back
        // as one string.
        return host.run("open tm_lifecycle_apply " + which + " kd.tmc.tm.formplugin.lifecycle.LifeCycleApplyEdit\n"
                + String.join("\n", commands));
    }

    /** A new application on that trade, applied for on 2027-03-01. */
    private String apply(String tradeType, String tradeNo, String... commands) {
        // The apply date is set before the type and trade, because the dates the form derives on
        // those changes start from it; dateRules shows the refusal when no apply date is present.
        return open("new", "set applydate 2027-03-01", "set tradetype " + tradeType, "set tradeno " + tradeNo)
                + host.run(String.join("\n", commands));
    }

    /** "key=value": a model value (an entry field of the current card) or, for "control what", the form's state. */
    private void check(String... expected) {
        Map<String, String> state = new LinkedHashMap<>();
        host.getView().describe(state);
        for (String line : expected) {
            // The key ends at the first '=', so an expected value may be empty, as in
            // "lifecycleoperation=", which must then print as an empty string.
            String key = line.substring(0, line.indexOf('='));
            // A key with a space, such as "opdate max", is looked up in the described view state.
            // A bare key is read from the model and printed by Printer, so an empty field compares
            // as "null".
            String actual = key.contains(" ") ? state.get(key) : Printer.format(host.getModel().getValue(key));
            assertEquals(line.substring(key.length() + 1), actual, key);
        }
    }

    @Test
    void productTypeLayoutAndOperations() {
        String out = open("new", "f7 tradetype");
        // The product-type picker must offer exactly four rows, and the one code it filters out
        // must not appear among them.
        assertTrue(out.contains("f7 tradetype: 4 rows of bd_producttype") && !out.contains("0301"), out);
        host.run("set tradetype 1004");
        // An option shows the adjusted expiry date, hides the swap type and offers the three
        // operations listed.
        check("adjexpiredate visible=true", "swaptype visible=false",
                "lifecycleoperation items=exercise (行权), giveup (放弃行权), flat (平仓)");
        host.run("set tradetype 1001");
        check("adjexpiredate visible=false", "deliveryway visible=false", "lifecycleoperation items=expiredey (到期交割), flat (平仓)");
        host.run("set tradetype 1003");
        check("swaptype visible=true", "farornear visible=true");
    }

    @Test
    void tradeF7AndCards() {
        // Without a product type, the trade picker is cancelled and a tip is shown instead.
        assertTrue(open("new", "f7 tradeno").contains("f7 tradeno: cancelled\ntip: 请先选择【产品类型】"));
        String out = host.run("set tradetype 1002\nf7 tradeno");
        assertTrue(out.contains("1 rows of tm_trade\n  11 (FWD001)\n"), out);
        // Trade 12 is refused as already ended, and the trade field is left empty again.
        assertTrue(host.run("set tradeno 12").contains("tip: [FWD002]交易单已结束，请选择其他交易单号"));
        check("tradeno=null");
        host.run("set tradeno 11");
        assertEquals(2, host.getModel().getEntryRowCount("entryentity"));
        // Card 102 is selected and shown as entry row 1. Its remaining 40000 fills both unexpired
        // amounts, and the currencies and direction come from the trade.
        check("entryentity card=1", "currentselectedcardid=102", "unexpireamount=40000", "remainingunexpireamount=40000",
                "buycurrency=1 (USD)", "sellcurrency=2 (CNY)", "currency=1 (USD)", "direction=buy", "org=1 (ORG1)",
                "ratelab text=远期汇率：");
        // a card with no date is never the earliest
        DynamicObject undated = DataStore.load("tm_bizrecord", 103L);
        // Clearing the date while keeping a positive remaining amount makes card 103 a candidate
        // that must still lose to the dated card 102.
        undated.set("bizdate", null);
        undated.set("restamt", 5000);
        DataStore.save(undated);
        open("new", "set tradetype 1002", "set tradeno 11");
        check("currentselectedcardid=102");
    }

    @Test
    void otherCardClearsTheApplication() {
        apply("1002", "11", "set lifecycleoperation flat", "row entryentity 0");
        // Selecting row 0 switches to card 101 and clears the operation, date and amounts. The
        // remaining amount becomes 101's 100000, and the apply pane is hidden.
        check("currentselectedcardid=101", "currentselectedcardindex=0", "lifecycleoperation=", "opdate=null",
                "buyamount=0", "remainingunexpireamount=100000", "applypane visible=false");
    }

    @Test
    void forwardOperations() {
        apply("1002", "11", "set lifecycleoperation expiredey");
        // At maturity the operation date is the card's own date and is locked. The sell amount is
        // 40000 × 7.05 = 282000.
        check("opdate=2027-04-15", "applydeliverydate=2027-04-15", "opdate enabled=false",
                "buyamount=40000", "sellamount=282000", "showbuyamount=true", "showsellamount=true");
        host.run("set lifecycleoperation bdelivery");
        // Early delivery allows dates from the apply date up to the day before the card's date. It
        // makes the delivery date mandatory and hides the sell amount.
        check("opdate=2027-03-01", "opdate max=2027-04-14", "applydeliverydate min=2027-03-01", "applydeliverydate max=2027-04-14",
                "applydeliverydate mandatory=true", "buyamount=40000", "showsellamount=false");
        host.run("set lifecycleoperation flat");
        check("opdate=2027-03-01", "opdate max=2027-04-15", "applydeliverydate visible=false", "sellamount=282000");
        host.run("set lifecycleoperation defer");
        // Extension allows delivery from the day after the card's date up to ten years later. The
        // expiry range may reach a hundred years past the apply date.
        check("applydeliverydate min=2027-04-16", "applydeliverydate max=2037-04-16", "expiredatesection max=2127-03-01",
                "ischoosedate visible=true");
        host.run("set lifecycleoperation maudate");
        // A maturity-date change keeps both dates before the card's date, and the expiry range
        // starts at the apply date.
        check("opdate max=2027-04-14", "applydeliverydate max=2027-04-14", "expiredatesection min=2027-03-01");
        // a range card of a sold, indirectly quoted, non-deliverable forward
        apply("1002", "13", "set lifecycleoperation expiredey");
        // Trade 13's range card bounds the operation date by its start and end. CNY is bought and
        // 2777.78 × 7.2 ≈ 20000, the sold amount.
        check("opdate=2027-05-10", "opdate min=2027-05-10", "opdate max=2027-05-20", "applydeliverydate=2027-05-10",
                "buycurrency=2 (CNY)", "buyamount=2777.78", "sellamount=20000");
        // A non-deliverable trade refuses early delivery, and the choice is cancelled with a tip.
        assertTrue(host.run("set lifecycleoperation bdelivery").contains("cancelled\ntip: 无本金交割不能提前交割，请重新选择"));
    }

    @Test
    void spotOperations() {
        apply("1001", "21", "set lifecycleoperation expiredey");
        // Spot maturity delivers on the trade's delivery date: 70000 CNY bought for 10000 sold, a
        // rate of 7.0.
        check("deliverydatelab text=交割日：", "opdate=2027-03-05", "applydeliverydate=2027-03-05",
                "buycurrency=2 (CNY)", "buyamount=70000", "sellamount=10000");
        host.run("set lifecycleoperation flat");
        check("opdate=2027-03-01", "opdate max=2027-03-05", "buyamount=70000");
    }

    @Test
    void swapOperations() {
        apply("1003", "31", "set lifecycleoperation expiredey");
        // A swap starts on the near leg, card 311, buying 10000 for 70000 at 7.0, with only
        // maturity and close-out offered.
        check("farornear=spot", "swaptype=SpotToFwd", "currentselectedcardid=311", "lifecycleoperation items=expiredey (到期交割), flat (平仓)",
                "opdate=2027-03-05", "applydeliverydate=2027-03-05", "direction=buy", "buyamount=10000", "sellamount=70000");
        // Switching to the far leg reloads the entry with its single card 312 and keeps the chosen
        // operation.
        host.run("set lifecycleoperation flat\nset farornear fwd");
        assertEquals(1, host.getModel().getEntryRowCount("entryentity"));
        // The far leg reverses the direction: 10000 sold for 10000 × 7.2 = 72000 CNY bought.
        check("currentselectedcardid=312", "biztype=sell", "buycurrency=2 (CNY)", "direction=sell", "lifecycleoperation=flat", "opdate=2027-03-01",
                "opdate max=2027-09-06", "buyamount=72000", "sellamount=10000");
        host.run("set lifecycleoperation defer");
        // Extending the far leg starts the window a day after the far date and runs it ten years.
        // The choose-date switch and the buy amount stay hidden.
        check("applydeliverydate min=2027-09-07", "applydeliverydate max=2037-09-07", "ischoosedate visible=false", "showbuyamount=false");
        host.run("set lifecycleoperation maudate");
        // A maturity-date change on the far leg keeps both dates at least a day before the far
        // date.
        check("opdate max=2027-09-05", "applydeliverydate min=2027-03-01", "applydeliverydate max=2027-09-05");
        host.run("set lifecycleoperation bdelivery\nset applydeliverydate 2027-05-04");
        // An early delivery date typed by hand is kept, and the field stays mandatory.
        check("opdate=2027-03-01", "applydeliverydate=2027-05-04", "applydeliverydate mandatory=true");
    }

    @Test
    void optionOperations() {
        apply("1004", "41", "set lifecycleoperation exercise");
        // Exercising the put sells 50000 for 365000 CNY, a rate of 7.3. Delivery falls two working
        // days after the operation date.
        check("optionsdirect=put", "buycurrency=2 (CNY)", "direction=sell", "opdate=2027-03-01", "opdate max=2027-06-30",
                "applydeliverydate=2027-03-03", "buyamount=365000", "sellamount=50000");
        host.run("set opdate 2027-04-29");
        // Moving the operation date recomputes delivery two working days on, skipping the loaded
        // holiday.
        check("applydeliverydate=2027-05-04");
        host.run("set lifecycleoperation giveup");
        // Giving up hides the delivery date but keeps the operation date and amounts.
        check("opdate=2027-03-01", "opdate min=2027-03-01", "applydeliverydate visible=false", "sellamount=50000");
        host.run("set lifecycleoperation flat");
        check("opdate=2027-03-01", "optypelabel text=平仓", "buyamount=365000");
    }

    @Test
    void partialAmounts() {
        apply("1002", "13", "set lifecycleoperation maudate", "set buyamount 100");
        // Buying 100 sells 100 × 7.2 = 720, leaving 20000 − 720 = 19280 unexpired.
        check("sellamount=720", "remainingunexpireamount=19280");
        host.run("set sellamount 7200");
        // Selling 7200 buys 7200 / 7.2 = 1000, leaving 20000 − 7200 = 12800.
        check("buyamount=1000", "remainingunexpireamount=12800");
        String out = host.run("set sellamount 20000.01\nset buyamount \"\"");
        // Both edits, an amount above the 20000 unexpired and an empty one, are refused with the
        // same tip. The tip is counted as exactly two occurrences, and the earlier values stay.
        assertEquals(2, out.split("cancelled\ntip: 请输入大于零且小于等于未交割金额的数值").length - 1, out);
        check("sellamount=7200", "buyamount=1000");
    }

    @Test
    void dateRules() {
        // Extension cannot be chosen before an apply date exists.
        assertTrue(open("new", "set tradetype 1002", "set lifecycleoperation defer").contains("cancelled\ntip: 请先选择申请日"));
        host.run("set applydate 2027-03-01\nset tradeno 13\nset lifecycleoperation defer\nset applydeliverydate 2027-06-01\nset ischoosedate true");
        // Turning on choose-date clears a delivery date already typed. The lower bound becomes the
        // day after the range card's start, and the operation date stays within the card's end.
        check("applydeliverydate=null", "applydeliverydate min=2027-05-11", "opdate max=2027-05-20");
        host.run("set expiredatestart 2027-06-01\nset expiredateend 2027-06-10\nset ischoosedate false");
        // Turning choose-date off clears both ends of the expiry range.
        check("expiredatestart=null", "expiredateend=null");
        assertTrue(host.run("set opdate null").contains("cancelled\ntip: 操作日不能为空"));
        assertTrue(host.run("set applydate null").contains("cancelled\ntip: 申请日不能为空"));
        // A null and an empty apply date are refused alike.
        assertTrue(host.run("set applydate \"\"").contains("cancelled\ntip: 申请日不能为空"));
        host.run("set applydate 2027-05-15");
        // A later apply date moves the operation date and every lower bound along with it, and
        // shifts the hundred-year bound too.
        check("opdate=2027-05-15", "opdate min=2027-05-15", "applydeliverydate min=2027-05-15", "expiredatesection max=2127-05-15");
    }

    @Test
    void pushRefusals() {
        // Each application meets a different refusal: an unaudited new bill, an existing
        // downstream record, a trade with an unapproved record, and a trade that is no longer
        // live.
        assertTrue(open("new", "click bar_push").contains("cancelled\ntip: 只能对已审核状态的生命周期申请单进行操作"));
        assertTrue(open("52", "click bar_push").contains("cancelled\ntip: 下游已生成生命周期单"));
        assertTrue(open("53", "click bar_push").contains("cancelled\ntip: [FWD003]该交易单存在未审批的生命周期单"));
        assertTrue(open("54", "click bar_push").contains("cancelled\ntip: [FWD002]该交易单不是存续状态"));
        open("51");
        String out = host.run("click bar_push");
        // Audited application 51 on a live trade pushes without any cancellation, tip or error.
        assertTrue(!out.contains("cancelled") && !out.contains("tip:") && !out.contains("error:"), out);
    }

    @Test
    void openedApplicationAndRefresh() {
        open("51");
        assertEquals(1, host.getModel().getEntryRowCount("entryentity"));
        // Opening 51 shows its one stored card and dates, with the deal info pane filled from the
        // downstream record. Extension and delivery-day fields are hidden.
        check("lifecyclecardid=102", "opdate=2027-03-02", "applydeliverydate=2027-03-20", "applypane visible=true",
                "dealinfopane visible=true", "tradenumber=BB001", "tradeopdate=2027-03-02", "bdeliveryrate=7.02",
                "tradebuyamount=40000", "tradesellamount=280800", "deferrate visible=false", "tradedeliverydaysection visible=false");
        // Unaudit succeeds and refreshes the form, moving the status to B and hiding the deal
        // info.
        assertTrue(host.run("op unaudit").contains("operation refresh: success"));
        check("billstatus=B", "dealinfopane visible=false");
        host.run("op submit\nop unsubmit");
        // Submit then unsubmit brings the status back to A and rebuilds the entry with both cards
        // of the trade. The stored card 102 is still selected as row 1.
        assertEquals(2, host.getModel().getEntryRowCount("entryentity"));
        check("billstatus=A", "entryentity card=1", "lifecyclecardid=102");
    }
}
