/*
 * Tests the FRA cash-flow plug-in on fra.json, where a new bill is filled by the FILL script and
 * the cash-flow tab or a save triggers the build. A built flow is one parent row plus one reset
 * row, and its amounts are checked against forwardRate and payAmount, the closed forms of the flat
 * curve. Stored bills 10 and 11 show when stored rows are reused and when the flow is rebuilt. The
 * nested subclasses show that when three cash-flow plug-ins sit on one form, only one flow is
 * built.
 */
package kd.tmc.tm.formplugin.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;

/**
 * The FRA cash-flow tab on fra.json: flat curve 3% (continuous, actual/365) for market 2 in price rule 4;
 * stored FRA 10 (surviving) with its stored cash flow 20 (pay amount 1234.5, use rate 3);
 * saved FRA 11 (same terms, status A) with its stored cash flow 21 (pay amount 99.5, use rate 4).
 */
public class ForwRateAgreeCashFlowPluginTest {

    /**
     * The leading space separates the plug-in class name from the pk or "new" in the open command.
     */
    private static final String OPEN = " kd.tmc.tm.formplugin.cashflow.ForwRateAgreeCashFlowPlugin";
    /** 1,000,000 bought at 2.5% on ACT/360 for 2027-03-01..2027-06-01 (92 days), fixed 2027-02-26 on index 5. */
    private static final String FILL = "set currency 1\nset amount 1000000\nset contractrate 2.5\nset basis ACT_360\n"
            + "set tradedirect buy\nset adjustsettledate 2027-03-01\nset enddate 2027-06-01\nset ratefixdate 2027-02-26\n"
            + "set referencerate 5\nset pricerule 4";

    private Host host;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        host = new Host();
        host.run("load " + Paths.get(getClass().getResource("/cashflow/fra.json").toURI()));
    }

    private DynamicObjectCollection rows() {
        return host.getModel().getEntryEntity("cashflow");
    }

    private Map<String, String> state() {
        Map<String, String> state = new HashMap<>();
        host.getView().describe(state);
        return state;
    }

    /** Forward rate of the flat curve over 92 days, simple actual/365, in %. */
    private static double forwardRate() {
        // Continuous 3% over 92 days grows by exp(0.03 × 92 / 365). Converting that growth back to
        // a simple rate per 365 days gives about 3.0114%.
        return (Math.exp(0.03 * 92 / 365) - 1) * 365 / 92 * 100;
    }

    /** amount × (use − contract rate)/100 × days/basis ÷ (1 + use/100 × days/basis), positive when bought. */
    private static double payAmount(double amount) {
        double rate = forwardRate();
        double fraction = 92d / 360;
        // Worked numbers for 1,000,000: 1,000,000 × 0.5114 / 100 × 92/360 ≈ 1306.9, and dividing
        // by 1 + 0.030114 × 0.25556 ≈ 1.0077 gives ≈ 1296.9. The forward rate uses 365 days while
        // the FRA's own ACT_360 basis uses 360.
        return amount * (rate - 2.5) / 100 * fraction / (1 + rate / 100 * fraction);
    }

    @Test
    void tabOnNewBillBuildsTheFlow() {
        // Market 2 ties the bill to the flat curve of price rule 4, and selecting the tab builds
        // the flow on a new bill.
        host.run("open tm_forwrateagree new" + OPEN + "\n" + FILL + "\nset market 2\ntab tabcashflow");
        assertEquals(2, rows().size());
        DynamicObject flow = rows().get(0);
        DynamicObject reset = rows().get(1);
        assertEquals(0L, flow.getLong("pid"));
        // The reset row hangs under the flow row through pid, and the flow row's pid is 0, which
        // marks it as a top-level row.
        assertEquals(flow.getLong("id"), reset.getLong("pid"));
        assertEquals("floatrate", flow.getString("cftype"));
        assertEquals(1000000d, flow.getBigDecimal("cfamount").doubleValue());
        // The tolerances absorb rounding in the stored BigDecimals: 1e-4 for the amount and 1e-8
        // for the rate.
        assertEquals(payAmount(1000000), flow.getBigDecimal("cfpayamount").doubleValue(), 1e-4);
        assertEquals(forwardRate(), reset.getBigDecimal("cfuserate").doubleValue(), 1e-8);
        assertEquals(92, reset.getInt("cfperioddays"));
        assertEquals("2027-02-26", String.format("%tF", reset.getDate("cfratefixdate")));
        assertEquals("2027-03-01", String.format("%tF", reset.getDate("cfpaydate")));
        assertEquals(5L, reset.getDynamicObject("cfratefixindex").getPkValue());
        assertFalse(reset.getBoolean("cfisratecfg"));
        // describe reports the grid background colour as a key carrying the colour, with "1" as
        // its value.
        assertEquals("1", state().get("cashflow backcolor #F7F7F7"));
    }

    @Test
    void savedOrSurvivingBillLoadsStoredRows() {
        host.run("open tm_forwrateagree 10" + OPEN + "\ntab tabcashflow");
        assertEquals(2, rows().size());
        assertEquals(1234.5, rows().get(0).getBigDecimal("cfpayamount").doubleValue());
        assertEquals(rows().get(0).getLong("id"), rows().get(1).getLong("pid"));
        assertEquals(3d, rows().get(1).getBigDecimal("cfuserate").doubleValue());
        // Loading the stored rows must not mark the bill as changed.
        assertFalse(host.getModel().getDataChanged());
        // surviving: a changed bill still shows the stored flow
        host.run("open tm_forwrateagree 10" + OPEN + "\nset amount 2000000\ntab tabcashflow");
        assertEquals(1234.5, rows().get(0).getBigDecimal("cfpayamount").doubleValue());
        // saved, unchanged: the stored flow; changed: rebuilt from the bill
        host.run("open tm_forwrateagree 11" + OPEN + "\ntab tabcashflow");
        assertEquals(2, rows().size());
        assertEquals(99.5, rows().get(0).getBigDecimal("cfpayamount").doubleValue());
        assertEquals(4d, rows().get(1).getBigDecimal("cfuserate").doubleValue());
        // Bill 11 has status A, so once a field changes, the tab rebuilds the flow from the bill
        // instead of showing the stored row 21.
        host.run("set amount 2000000\ntab tabcashflow");
        assertEquals(2, rows().size());
        assertEquals(payAmount(2000000), rows().get(0).getBigDecimal("cfpayamount").doubleValue(), 1e-4);
    }

    @Test
    void emptyFieldNamedInTipAndNoFlow() {
        host.run("open tm_forwrateagree new" + OPEN + "\n" + FILL + "\nset market 2\ntab tabcashflow");
        // With market cleared, building stops, the tip names the empty field, and the rows are
        // emptied. A following save must neither tip again nor rebuild.
        String out = host.run("set market null\ntab tabcashflow");
        assertTrue(out.contains("tip: 构建现金流所需字段为空：market ; "), out);
        assertTrue(rows().isEmpty());
        out = host.run("op save");
        assertFalse(out.contains("tip:"), out);
        assertTrue(rows().isEmpty());
    }

    @Test
    void saveRebuildsAndRefreshReloads() {
        host.run("open tm_forwrateagree new" + OPEN + "\n" + FILL + "\nset market 2\ntab tabcashflow\nset amount 2000000");
        String out = host.run("op save");
        // The save passes the cash-flow parameter as an option, with the "cashflow" key mapped to
        // an empty string.
        assertTrue(out.contains("option cashFlowParam = {\"cashflow\":\"\"}"), out);
        assertEquals(payAmount(2000000), rows().get(0).getBigDecimal("cfpayamount").doubleValue(), 1e-4);
        assertFalse(host.getModel().getDataChanged());
        // The refresh reloads the two rows written by the save and leaves the bill unchanged.
        host.run("op refresh");
        assertEquals(2, rows().size());
        assertEquals(payAmount(2000000), rows().get(0).getBigDecimal("cfpayamount").doubleValue(), 1e-4);
        assertFalse(host.getModel().getDataChanged());
        // refresh of a stored bill loads its flow without the tab being selected
        host.run("open tm_forwrateagree 10" + OPEN + "\nop refresh");
        assertEquals(2, rows().size());
        assertEquals(1234.5, rows().get(0).getBigDecimal("cfpayamount").doubleValue());
    }

    /** Three cash-flow plug-ins on one form: the flow is built once the last of them is checked. */
    public static class PayFlow extends ForwRateAgreeCashFlowPlugin {
        @Override
        protected List<String> allCashFlowPlugin() {
            // RecFlow and FeeFlow inherit this override, so all three instances report the same
            // list of three plug-ins.
            return List.of(PayFlow.class.getName(), RecFlow.class.getName(), FeeFlow.class.getName());
        }
    }

    public static class RecFlow extends PayFlow {
    }

    public static class FeeFlow extends PayFlow {
    }

    @Test
    void threePluginsBuildOnSave() {
        String plugins = " " + PayFlow.class.getName() + " " + RecFlow.class.getName() + " " + FeeFlow.class.getName();
        // Opening with all three plug-ins and saving must produce only the one pair of rows.
        host.run("open tm_forwrateagree new" + plugins + "\n" + FILL + "\nset market 2\nop save");
        assertEquals(2, rows().size());
    }

    @Test
    void resetShowsColumnsAndExpandsParentRows() {
        // Turning reset on shows the rate columns and expands parent row 0. Turning it off hides
        // them again, and describe then reports no expanded row.
        host.run("open tm_forwrateagree 10" + OPEN + "\ntab tabcashflow\nset reset true");
        assertEquals("true", state().get("cfuserate visible"));
        assertEquals("0", state().get("cashflow expanded"));
        host.run("set reset false");
        assertEquals("false", state().get("cfratefixdate visible"));
        assertEquals(null, state().get("cashflow expanded"));
    }
}
