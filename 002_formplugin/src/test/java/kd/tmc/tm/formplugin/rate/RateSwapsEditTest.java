/*
 * Checks the interest rate swap form, with its settle-tab and draw plugins, over calendars,
 * quotes, reference index values and orgs loaded before each test. Each test starts on a new swap
 * of org 100, sets header fields through the host and reads back the derived dates, amounts, rates
 * and view state. The static helpers date, assertAmount and state take the host as an argument and
 * are public, so other tests driving the same host can call them.
 */
package kd.tmc.tm.formplugin.rate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;

/**
 * The swap form on rateswaps.json: calendar 10 has holidays 2026-03-16 (Mon) and 2027-03-18 (Thu);
 * quotes USD/CNY 7.1/7.2, EUR/CNY 7.8/8, EUR/USD 1.08/1.1; SHIBOR3M 2.5 from 2026-03-10, 2.6 from 2026-03-17;
 * org 100 keeps its books in CNY (1); USD is 2, EUR 3.
 */
public class RateSwapsEditTest {

    /**
     * Each open line names all three plugins, so they receive the same form events together.
     */
    public static final String PLUGINS = " kd.tmc.tm.formplugin.rate.RateSwapsEdit kd.tmc.tm.formplugin.trade.RateSwapsBuySettleTabEdit"
            + " kd.tmc.tm.formplugin.trade.RateSwapBizDrawEdit";

    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        host = new Host();
        host.run("load " + Paths.get(getClass().getResource("/rateswaps/rateswaps.json").toURI()));
        // The org is given on the open line, so defaults that depend on the books' currency are
        // filled from the start.
        host.run("open tm_rateswaps new org=100" + PLUGINS);
    }

    public static String date(Host host, String field) {
        // Only the yyyy-MM-dd part is compared, so a time of day on the stored value is ignored. A
        // field holding no Date fails on the cast.
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) host.getModel().getValue(field));
    }

    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "3.0" matches 3 or 3.00; the actual value must be a
        // BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    public static Map<String, String> state(Host host) {
        // describe fills keys such as "stub enabled" or "firstpaycopdate min" with their values as
        // strings.
        Map<String, String> state = new HashMap<>();
        host.getView().describe(state);
        return state;
    }

    private Object value(String field) {
        return host.getModel().getValue(field);
    }

    @Test
    void newBillStartDateFromTradeDateDelayAndCalendar() {
        host.run("set workcalendar 10\nset bizdate 2026-03-13\nset settledelay 2");
        // Friday + 2 working days, Monday the 16th a holiday
        assertEquals("2026-03-18", date(host, "startdate"));
        assertEquals("2026-03-18", date(host, "valuedate"));
        assertEquals("2026-03-18", date(host, "recvaluedate"));
    }

    @Test
    void datesKeptConsistent() {
        host.run("set workcalendar 10\nset bizdate 2026-03-13\nset settledelay 2\nset endadjmethod forward");
        host.run("set startdate 2026-03-19");
        // A start one working day later than the two-day delay allows raises the delay to 3.
        assertEquals(3, value("settledelay"));
        host.run("set startdate 2026-03-18\nset term 1y");
        // A one-year term from the start gives the unadjusted end, while the adjusted end is
        // rolled forward past the holiday.
        assertEquals("2027-03-18", date(host, "enddate"));
        assertEquals("2027-03-19", date(host, "adjustedenddate")); // the 18th is a holiday
        String out = host.run("set payfrequency 5m\nset enddate 2027-09-18");
        // Setting the end recomputes the term as 1y6m. Eighteen months does not divide into
        // 5-month periods, so a front stub tip appears.
        assertEquals("1y6m", value("term"));
        assertEquals("2027-09-20", date(host, "adjustedenddate")); // Saturday -> Monday
        assertTrue(out.contains("tip: 该互换交易存在前端付息残段"), out);
        Map<String, String> state = state(host);
        // The first pay date must lie after the start, and the receive side's penultimate pay date
        // before the end.
        assertEquals("2026-03-19", state.get("firstpaycopdate min"));
        assertEquals("2027-09-17", state.get("recpenupaycopdate max"));

        out = host.run("set term 1x");
        // An unreadable term is cleared to an empty string with a tip, and the end date stays as
        // it was.
        assertEquals("", value("term"));
        assertEquals("2027-09-18", date(host, "enddate"));
        assertTrue(out.contains("tip: 期限格式不正确"), out);
    }

    @Test
    void currencies() {
        host.run("set rateswaptype rate\nset currency 2");
        // In a rate swap, the receive currency follows the pay currency.
        assertEquals(2L, ((DynamicObject) value("reccurrency")).getPkValue());

        String out = host.run("set rateswaptype currency\nset currency 2");
        // In a currency swap, no rate can be computed without a pricing rule, so a tip is shown.
        assertTrue(out.contains("tip: 请选择定价规则，否则无法计算当前汇率"), out);
        host.run("set reccurrency 2");
        // A receive currency equal to the pay currency is refused and left empty.
        assertNull(value("reccurrency"));
        host.run("set pricerule 30\nset reccurrency 3");
        assertAmount("1.08", value("currentrate1")); // EUR/USD buy: USD per EUR
        assertAmount("8", value("currentrate2")); // EUR/CNY sell: CNY per EUR
        // The inverse rate is 1 / 7.2 = 0.1388888889, at ten places rounded half up.
        assertAmount(BigDecimal.ONE.divide(new BigDecimal("7.2"), 10, RoundingMode.HALF_UP).toPlainString(),
                value("currentrate3")); // USD per CNY
        Map<String, String> state = state(host);
        assertEquals("true", state.get("currentrate2 visible"));
        // The third rate is visible and mandatory in this currency pair case.
        assertEquals("true", state.get("currentrate3 mandatory"));
    }

    @Test
    void principalsAndExchangeAmounts() {
        host.run("set rateswaptype rate\nset amount 1000");
        assertAmount("1000", value("recamount"));
        // In a rate swap, both principals and the remaining business amount follow whichever
        // principal was set last.
        assertAmount("1000", value("bizrestamt"));
        host.run("set recamount 2000");
        assertAmount("2000", value("amount"));
        assertAmount("2000", value("bizrestamt"));

        host.run("set rateswaptype currency\nset amount 1000\nset recamount 900");
        assertAmount("1000", value("initexamount"));
        // In a currency swap, each leg's initial and final exchanges take opposite signs.
        assertAmount("-1000", value("endexamount"));
        assertAmount("-900", value("recinitexamount"));
        assertAmount("900", value("recendexamount"));
        // The nominal rate is 1000 / 900 = 1.1111111111.
        assertAmount("1.1111111111", value("nominalrate"));
        host.run("set initexamount -5\nset recinitexamount 7");
        // Typed signs are overridden: the pay leg's initial exchange stays positive and the
        // receive leg's stays negative.
        assertAmount("5", value("initexamount"));
        assertAmount("-7", value("recinitexamount"));
    }

    @Test
    void firstFixingDateAndRate() {
        host.run("set valuedate 2026-03-17\nset payworkcalendar 10\nset refindex 40\nset ratemargin 0.5\nset rateresetoffset 2");
        host.run("set paydatetype forward");
        // The pay date type is copied into the rate reset type.
        assertEquals("forward", value("rateresettype"));
        host.run("set ratequotafreq Day\nset ratetype float");
        // two working days before the value date, the 16th a holiday; SHIBOR3M of that day + margin
        assertEquals("2026-03-12", date(host, "firstfixeddate"));
        // 2.5 + 0.5 margin = 3.0.
        assertAmount("3.0", value("firstfixedrate"));
        // not daily: the day before the start (a holiday) rolled forward to the 17th
        host.run("set beforeinitdate 2026-03-16\nset rateadjustmethod forward\nset ratequotafreq 3m");
        // The rolled date falls on the 2.6 fixing, so 2.6 + 0.5 = 3.1.
        assertAmount("3.1", value("firstfixedrate"));
    }

    @Test
    void inArrearsFixingFromTheCashFlow() {
        // Swap 500 is a stored bill with cash flows, from which the in-arrears fixing date is
        // taken.
        host.run("open tm_rateswaps 500" + PLUGINS);
        host.run("set payworkcalendar 10\nset rateresetoffset 1\nset ratequotafreq Day\nset ratetype float");
        // daily: the adjusted end of the first float flow's first child row, one working day back
        assertEquals("2026-04-16", date(host, "firstfixeddate"));
        host.run("set ratequotafreq 3m");
        // otherwise: the first float flow's pay date, one working day back
        assertEquals("2026-06-16", date(host, "firstfixeddate"));
    }

    @Test
    void stubsAndReferenceIndex() {
        host.run("set ratetype float\nset paytype pay_stages\nset stub true\nset stubtype front");
        Map<String, String> state = state(host);
        assertEquals("true", state.get("stub enabled"));
        assertEquals("true", state.get("payfrequency visible"));
        assertEquals("true", state.get("firstreferrate visible"));
        assertEquals("false", state.get("penupaycopdate visible"));
        host.run("set stubtype end");
        state = state(host);
        assertEquals("false", state.get("firstpaycopdate visible"));
        assertEquals("true", state.get("penureferrate visible"));
        host.run("set refindex 40");
        assertEquals(40L, ((DynamicObject) value("firstreferrate")).getPkValue());
        assertEquals(40L, ((DynamicObject) value("penureferrate")).getPkValue());
        host.run("set paytype once");
        assertEquals(false, value("stub"));
        assertEquals("false", state(host).get("stubtype visible"));
    }

    @Test
    void marketLookupKeepsToTheLegCurrency() {
        host.run("set rateswaptype currency\nset currency 2");
        String out = host.run("f7 market");
        // The market picker lists only the one market for the leg's currency.
        assertTrue(out.contains("f7 market: 1 rows of md_market\n  51"), out);
    }
}
