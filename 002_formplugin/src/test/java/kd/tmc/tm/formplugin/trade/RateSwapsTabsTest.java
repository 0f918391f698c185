/*
 * Checks the settle and business tabs of the rate-swap form on the rateswaps.json fixture, using
 * assertAmount, date, state and PLUGINS from RateSwapsEditTest. setUp clears DataStore and loads
 * the fixture into a fresh Host before each test. Most tests start from newCurrencySwap, a new USD
 * 1000 / EUR 900 swap with actual exchange, then check settle rows, spot rate and P&L, lookup
 * filters, cleared dependants, and which fields and tabs are locked or visible. The other tests
 * open stored swap 500.
 */
package kd.tmc.tm.formplugin.trade;

import static kd.tmc.tm.formplugin.rate.RateSwapsEditTest.assertAmount;
import static kd.tmc.tm.formplugin.rate.RateSwapsEditTest.date;
import static kd.tmc.tm.formplugin.rate.RateSwapsEditTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.tmc.tm.formplugin.rate.RateSwapsEditTest;

/** The settle and business tabs of the swap form on rateswaps.json (see RateSwapsEditTest). */
class RateSwapsTabsTest {

    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        host = new Host();
        // The fixture is found on the test classpath and turned into a file path through its URI,
        // so the load does not depend on the working directory.
        host.run("load " + Paths.get(getClass().getResource("/rateswaps/rateswaps.json").toURI()));
    }

    private Object value(String field) {
        return host.getModel().getValue(field);
    }

    /** A new USD 1000 / EUR 900 currency swap with actual exchange, starting 2026-03-17. */
    private void newCurrencySwap() {
        // org=100 and the plug-in list go on the open command, so the new swap is created under
        // organisation 100 with the plug-ins attached.
        host.run("open tm_rateswaps new org=100" + RateSwapsEditTest.PLUGINS);
        // 2026-03-13 is a Friday, so a settle delay of 2 that gives a start of 2026-03-17 skips
        // the weekend rather than counting calendar days.
        host.run("set bizdate 2026-03-13\nset settledelay 2\nset rateswaptype currency\nset initpriextype Actual\n"
                + "set pricerule 30\nset currency 2\nset reccurrency 3\nset amount 1000\nset recamount 900");
    }

    @Test
    void settleTabRowsSpotRateAndPl() {
        newCurrencySwap();
        host.run("tab tabsettle");
        assertEquals("2026-03-17", date(host, "buysettledate"));
        DynamicObjectCollection rows = host.getModel().getEntryEntity("settlecashflow");
        // The two rows are the initial exchange: currency 2 at +1000 and currency 3 at -900.
        assertEquals(2, rows.size());
        assertEquals("capital", rows.get(0).getString("cftype_settle"));
        assertEquals(2L, rows.get(0).getDynamicObject("cfcurrency_settle").getPkValue());
        assertAmount("1000", rows.get(0).get("cfpayamount_settle"));
        assertEquals(3L, rows.get(1).getDynamicObject("cfcurrency_settle").getPkValue());
        assertAmount("-900", rows.get(1).get("cfpayamount_settle"));

        // The P&L is kept in the receive currency, 3, and its quote EUR/USD has a spot rate of
        // 1.1.
        assertEquals(3L, ((DynamicObject) value("plcurrency")).getPkValue());
        assertEquals("EUR/USD", value("fxquote"));
        assertAmount("1.1", value("spotrate"));
        // USD 1000 at 1.1 USD per EUR, less EUR 900
        BigDecimal pl = new BigDecimal("1000").divide(new BigDecimal("1.1"), 10, RoundingMode.HALF_UP).subtract(new BigDecimal("900"));
        assertAmount(pl.toPlainString(), value("plamt"));
        assertEquals("EUR/CNY", value("basefq"));
        assertAmount("7.8", value("baseexrate"));
        assertAmount(pl.multiply(new BigDecimal("7.8")).toPlainString(), value("baseplamt"));
    }

    @Test
    void lookupFiltersAndClearedDependants() {
        newCurrencySwap();
        host.run("set paysettletype 80");
        String out = host.run("f7 paybankacct");
        // account 61 is in USD, 62 closed
        assertTrue(out.contains("f7 paybankacct: 1 rows of bd_accountbanks\n  60"), out);
        out = host.run("f7 plcurrency");
        assertTrue(out.contains("f7 plcurrency: 2 rows of bd_currency"), out);

        host.run("set paybankacct 60");
        // Choosing account 60 fills its bank, record 70; a new settle type then clears both of
        // them.
        assertEquals(70L, ((DynamicObject) value("paybank")).getPkValue());
        host.run("set paysettletype 81");
        assertNull(value("paybankacct"));
        assertNull(value("paybank"));
        // A counterparty change goes back one step further and clears the settle type as well.
        host.run("set counterparty 90");
        assertNull(value("paysettletype"));
    }

    @Test
    void lockedAndHiddenAfterLoadAndOperations() {
        host.run("open tm_rateswaps 500" + RateSwapsEditTest.PLUGINS);
        // Stored swap 500 shows the settle tab but loads with its settle date and adjusted end
        // date locked.
        assertEquals("true", state(host).get("tabsettle visible"));
        assertEquals("false", state(host).get("buysettledate enabled"));
        assertEquals("false", state(host).get("adjustedenddate enabled"));
        // Unsettle reopens flexpay, and a following settle locks the P&L panel fp_plinfo.
        host.run("op unsettle");
        assertEquals("true", state(host).get("flexpay enabled"));
        host.run("op settle");
        assertEquals("false", state(host).get("fp_plinfo enabled"));

        host.run("open tm_rateswaps new org=100" + RateSwapsEditTest.PLUGINS);
        assertEquals("false", state(host).get("tabsettle visible"));
        // an audited currency swap with actual exchange shows the settle tab
        host.run("set rateswaptype currency\nset initpriextype Actual");
        // Choosing the swap type and actual exchange does not show the tab on its own; only the
        // audit does. The audit output is the failure message, so a failed audit shows why.
        assertEquals("false", state(host).get("tabsettle visible"));
        String out = host.run("op audit");
        assertEquals("true", state(host).get("tabsettle visible"), out);
    }

    @Test
    void businessTab() {
        host.run("open tm_rateswaps 500" + RateSwapsEditTest.PLUGINS);
        host.run("tab tabbusiness");
        assertEquals("C-1", value("contractno_v"));
        assertEquals(90L, ((DynamicObject) value("counterparty_v")).getPkValue());
        assertEquals("2026-03-13", date(host, "dateview1"));
        // Swap 500 is finished, so the second amount shown is 0.
        assertAmount("0", value("amtview2")); // finished
        DynamicObjectCollection rows = host.getModel().getEntryEntity("businessentry_view");
        assertEquals(2, rows.size());
        assertEquals("利率确定", rows.get(0).getString("op_bizview"));
        assertEquals("利息缴款", rows.get(1).getString("op_bizview"));
        assertAmount("12.5", rows.get(1).get("amt_bizview"));
        // Building the business view on a stored swap must not mark the model as changed.
        assertEquals(false, host.getModel().getDataChanged());

        host.run("op audit\ntab tabbusiness");
        assertAmount("1000", value("amtview2"));
        assertAmount("900", value("recamtview3"));
        // Rebuilding the tab after the audit leaves two rows, so the view entry is replaced each
        // time, not appended to.
        assertEquals(2, host.getModel().getEntryEntity("businessentry_view").size());
    }
}
