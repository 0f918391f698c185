/*
 * Tests the credit-use plug-in on forex forwards and swaps loaded from credit.json. The
 * credit-limit lookup is tried with fields missing one after another, then with a counterparty
 * that is or is not a financial institution. When the lookup opens, the test checks the
 * CreditLimitUseBean it passes. A "closed creditlimit" command plays back the selection, and the
 * tests check which later edits clear the chosen limit.
 */
package kd.tmc.tm.formplugin.forexward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.orm.DataStore;
import kd.tmc.tbp.common.model.CreditLimitUseBean;

/**
 * 外汇交易授信使用（ForexCreditUsePlugin）：授信额度F7的校验与参数、合作金融机构交易对手才可使用授信
 */
public class ForexCreditUsePluginTest {

    /**
     * The leading space lets the class name follow the pk or "new" in an open command.
     */
    private static final String PLUGIN = " " + ForexCreditUsePlugin.class.getName();
    private Host host;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        host = new Host();
        host.run("load src/test/resources/credit/credit.json");
    }

    private String state(String key) {
        Map<String, String> state = new HashMap<>();
        host.getView().describe(state);
        return state.get(key);
    }

    /** The parameter of the credit-limit form last shown. */
    private CreditLimitUseBean shownParam() {
        List<Object> notices = host.getView().getNotices();
        // The last notice must be the shown form, whose close callback "creditlimit" routes the
        // selection back and whose custom parameter holds the bean.
        FormShowParameter shown = (FormShowParameter) notices.get(notices.size() - 1);
        assertEquals("creditlimit", shown.getCloseCallBack().getActionId());
        return shown.getCustomParam("KEY_F7PARAM");
    }

    private long credituse() {
        DynamicObject limit = (DynamicObject) host.getModel().getValue("credituse");
        // An empty limit reads as 0, so clearing can be asserted with 0L.
        return limit == null ? 0L : limit.getLong("id");
    }

    @Test
    void creditLimitF7() {
        host.run("open tm_forex_forward new" + PLUGIN);
        // Each step fills the field the previous tip asked for, so the tips must come in this
        // order. Typed input into the lookup is refused before any field is checked.
        String[][] steps = {
                {"f7 credituse typed", "tip: 请打开列表选择。"},
                {"f7 credituse", "tip: 请先选择授信类别"},
                {"set creditvariety 70\nf7 credituse", "tip: 请先选择交易对手"},
                {"set counterparty 301\nf7 credituse", "tip: 请填写交易信息基本信息组织"},
                {"set org 100\nf7 credituse", "tip: 请填写买入币别"}};
        for (String[] step : steps) {
            String out = host.run(step[0]);
            // Every step must both cancel the lookup and show its own tip.
            assertTrue(out.contains("f7 credituse: cancelled\n") && out.contains(step[1] + "\n"), out);
        }
        // a counterparty that is no financial institution: the tip
        String out = host.run("set currency 1\nset amount 1000000\nf7 credituse");
        // Counterparty 301 is not a cooperating financial institution, so the lookup refuses it
        // even with all fields filled.
        assertTrue(out.contains("tip: 请选择类型为合作金融机构的交易对手\n"), out);
        host.run("set counterparty 300\nset iscredituse true\nf7 credituse");
        CreditLimitUseBean bean = shownParam();
        assertEquals(host.getModel().getDataEntity().getPkValue(), bean.getPkId());
        assertEquals("tm_forex_forward", bean.getEntityName());
        assertEquals(100L, bean.getOrgId());
        // Counterparty 300 maps to financial organisation 401. With no limit chosen yet, the limit
        // id is null.
        assertEquals(401L, bean.getFinOrgId());
        assertEquals(1L, bean.getCurrencyId());
        assertEquals(70L, bean.getCreditTypeId());
        assertEquals(0, new BigDecimal("1000000").compareTo(bean.getMaxAmt()));
        assertEquals(0, new BigDecimal("1000000").compareTo(bean.getBizAmt()));
        assertEquals(100, bean.getCreditRatio());
        assertNull(bean.getCreditLimitId());
        // A JSON result carrying the limit id fills credituse with limit 81.
        host.run("closed creditlimit text {\"creditLimitId\": 81}");
        assertEquals(81L, credituse());
        // a swap with both ends uses twice the amount, with one end the amount
        host.run("open tm_forex_swaps new" + PLUGIN + "\nset org 100\nset currency 1\nset amount 500000\n"
                + "set counterparty 300\nset nearend true\nset farend true\nset creditvariety 70\nf7 credituse");
        // With both swap ends set, the maximum amount is 2 × 500,000 = 1,000,000. With only the
        // near end, the business amount is 500,000.
        assertEquals(0, new BigDecimal("1000000").compareTo(shownParam().getMaxAmt()));
        host.run("set farend false\nf7 credituse");
        assertEquals(0, new BigDecimal("500000").compareTo(shownParam().getBizAmt()));
    }

    @Test
    void creditUseFollowsCounterparty() {
        host.run("open tm_forex_forward new" + PLUGIN);
        assertEquals("false", state("credituse visible"));
        host.run("set counterparty 300\nset iscredituse true\nset creditvariety 70");
        assertEquals("true", state("iscredituse enabled"));
        assertEquals("true", state("credituse visible"));
        assertEquals("true", state("creditvariety visible"));
        for (String change : new String[]{"set amount 2000", "set pair USD/CNY", "set iscredituse false"}) {
            // The limit is restored before each change, so each change on its own must clear it.
            host.run("closed creditlimit text {\"creditLimitId\": 80}");
            assertEquals(80L, credituse());
            host.run(change);
            assertEquals(0L, credituse(), change);
        }
        // Turning credit use off also clears the credit type and hides the limit field.
        assertNull(host.getModel().getValue("creditvariety"));
        assertEquals("false", state("credituse visible"));
        host.run("set iscredituse true\nset counterparty 301");
        // Switching to counterparty 301 forces credit use off and disables its checkbox.
        assertFalse((Boolean) host.getModel().getValue("iscredituse"));
        assertEquals("false", state("iscredituse enabled"));
        assertEquals("false", state("credituse visible"));
        // swap: the ends stand for credit use
        host.run("open tm_forex_swaps new" + PLUGIN + "\nset counterparty 300\nset nearend true");
        assertEquals("true", state("farend enabled"));
        assertEquals("true", state("credituse visible"));
        // On a swap, a change to either end, or a switch to counterparty 301, clears the limit.
        // The switch also resets both ends and disables them.
        host.run("closed creditlimit text {\"creditLimitId\": 80}\nset farend true");
        assertEquals(0L, credituse());
        host.run("closed creditlimit text {\"creditLimitId\": 80}\nset counterparty 301");
        assertEquals(0L, credituse());
        assertFalse((Boolean) host.getModel().getValue("nearend"));
        assertFalse((Boolean) host.getModel().getValue("farend"));
        assertEquals("false", state("nearend enabled"));
        assertEquals("false", state("credituse visible"));
    }
}
