/*
 * Edit-form logic for a combination that groups existing trade bills of several product types
 * under one or more trading organizations. The user picks trades in a multi-select list dialog
 * opened before the "addtrade" operation, and the dialog's close callback rebuilds the
 * "entryentity" rows from the returned id-to-entity map, copying fields from each loaded trade
 * bill. Changing the organizations removes saved rows whose trade organization is no longer
 * selected. Selecting the cash-flow or profit-and-loss tab rebuilds those read-only entries from
 * stored records of the listed trades, and each rebuild restores the model's data-changed flag
 * afterwards.
 */
package kd.tmc.tm.formplugin.combtrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.tbp.common.enums.BillStatusEnum;
import kd.tmc.tbp.common.enums.ProductTypeEnum;
import kd.tmc.tbp.common.helper.TcDataServiceHelper;
import kd.tmc.tbp.common.helper.TcViewInputHelper;
import kd.tmc.tbp.common.util.EmptyUtil;
import kd.tmc.tbp.formplugin.edit.AbstractBillEdit;

/**
 * 组合定义表单插件
 */
public class CombTradeEdit extends AbstractBillEdit implements BeforeF7SelectListener, HyperLinkClickListener, TabSelectListener {

	/**
	 * Property key used to read the "number" of product-type and currency base data, and to look
	 * up currencies by number.
	 */
	private final static String NUMBER = "number";
	/**
	 * Entity names of the four forex product types; setDefaultVariety matches each row's
	 * "tradebillentity" against this list.
	 */
	private static final List<String> FOREXLIST = new ArrayList<>(4);
	/**
	 * Entity name of the swap product type, used the same way as FOREXLIST to detect a rate-only
	 * combination.
	 */
	private static final List<String> RATELIST = new ArrayList<>(1);

	static {
		// The lists are filled once at class load and only read afterwards.
		FOREXLIST.add(ProductTypeEnum.FOREXSPOT.getEntity());
		FOREXLIST.add(ProductTypeEnum.FOREXFORWARD.getEntity());
		FOREXLIST.add(ProductTypeEnum.FOREXSWAPS.getEntity());
		FOREXLIST.add(ProductTypeEnum.FOREXOPTION.getEntity());

		RATELIST.add(ProductTypeEnum.SWAP.getEntity());
	}

	/**
	 * Hooks up the entry-grid hyperlink, tab switching and the organization F7 so that
	 * hyperLinkClick, tabSelected and beforeF7Select below receive their events.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);

		// The tab container is checked for null before use, unlike the grid and the organization
		// field.
		Tab tabap = this.getView().getControl("tabap");
		if (tabap != null) {
			tabap.addTabSelectListener(this);
		}
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	/**
	 * The cash-flow and P&L entries are built only when their tab is opened, and again each time
	 * it is reopened, so they reflect the current trade rows rather than the saved bill.
	 */
	@Override
	public void tabSelected(TabSelectEvent e) {
		// 获取tabKey
		String tab = e.getTabKey();

		switch (tab) {
		case "cashflow_tab":
			buildCashFlow();
			break;
		case "plinfo_tab":
			buildPlInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * Only a change of the "org" field has extra handling here; other properties fall through to
	 * the base class.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String propName = args.getProperty().getName();
		switch (propName) {
		case "org":
			changeEntry();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after the base class has handled the operation, so the flags set here win over anything
	 * it set.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();

		// After a submit the model is marked unchanged so the form does not treat the
		// just-submitted data as unsaved edits.
		if ("submit".equals(operateKey)) {
			getModel().setDataChanged(false);
		}
		// Removing trade rows can change which product types remain, so the variety label is
		// recomputed from the rows left.
		if (StringUtils.equals("deleteentry", operateKey)) {
			setDefaultVariety();
		}
	}

	/**
	 * Deletes every saved trade row whose trade organization is not among the organizations now
	 * selected, so the entry never holds trades of an organization that was removed.
	 */
	private void changeEntry() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObjectCollection trades = getModel().getEntryEntity("entryentity");
		// 选择的交易主体
		DynamicObjectCollection currOrgs = dataEntity.getDynamicObjectCollection("org");
		// Collects the primary keys of the selected organizations; with none selected the list
		// stays empty and every saved row is deleted below.
		ArrayList<Long> orgIds = new ArrayList<Long>(currOrgs.size());
		if (currOrgs.size() > 0) {
			for (DynamicObject currOrg : currOrgs) {
				// Each element of the multi-select "org" collection holds the organization object
				// at property index 1; its primary key is what the rows' "tradeorg" is compared
				// with.
				DynamicObject dynamicObject = (DynamicObject) currOrg.get(1);
				orgIds.add((Long) dynamicObject.getPkValue());
			}
		}
		// Indexes are gathered first and deleted in one call afterwards, so deleting does not
		// shift the positions still being checked.
		List<Integer> deleteIndexs = new ArrayList<Integer>(10);
        int i = 0;
        while (i < trades.size()){
            DynamicObject entryentity = trades.get(i);
            // Only rows with a positive primary key are checked; rows without one are kept
            // whatever their organization.
            if ((Long)entryentity.getPkValue() > 0) {
                DynamicObject dynamicObject = entryentity.getDynamicObject("tradeorg");
                if(!orgIds.contains(dynamicObject.getPkValue())) {
                    deleteIndexs.add(i);
                }
            }
            i++;
        }
        int[] deleteIndexArrs = new int[deleteIndexs.size()];
        for (int i1 = 0; i1 < deleteIndexs.size(); i1++) {
            deleteIndexArrs[i1] = deleteIndexs.get(i1);
        }
		// Example: with organizations {A} selected and saved rows for A, B, A at indexes 0, 1, 2,
		// only index 1 is deleted.
		getModel().deleteEntryRows("entryentity", deleteIndexArrs);
	}

	/**
	 * Runs before the data is bound, so switching a finished combination to view status makes the
	 * whole form read-only.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 已完结的组合只能查看
		String billstatus = getModel().getDataEntity().getString("billstatus");
		if (BillStatusEnum.FINISH.getValue().equals(billstatus)) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
		}
	}

	/**
	 * Sets the current organization on a new combination; for a saved one, reloads every listed
	 * trade bill to refresh its row and drops rows whose trade bill no longer exists.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 新增数据
		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		String reqnoteno = (String) getModel().getValue("reqnoteno");
		// A primary key of zero or less means the combination has not been saved yet.
		if (pkValue <= 0) {
			// 设置默认组织
			getModel().setValue("org", new Long[] { RequestContext.get().getOrgId() });
		} else {
			// 校验分录中交易单是否被删除
			DynamicObjectCollection entryentities = getModel().getEntryEntity("entryentity");
			if (entryentities.size() > 0) {
				// 是否被删除
				boolean checkExists = false;
				for (int i = 0; i < entryentities.size(); i++) {
					DynamicObject entryentity = entryentities.get(i);
					long id = entryentity.getLong("tradebill");
					String tradeBillEntity = entryentity.getString("tradebillentity");
					// Rows without a trade bill id are neither refreshed nor removed.
					if (id > 0) {
						if(TcDataServiceHelper.exists(id, tradeBillEntity)) {
							DynamicObject bill = TcDataServiceHelper.loadSingle(id, tradeBillEntity);
							fillEntry(bill, i);
						} else {
							// Deleting shifts the following rows up by one, so the index is
							// stepped back to revisit the same position; e.g. if row 1 of 3 is
							// removed, the old row 2 is checked next as row 1.
							getModel().deleteEntryRow("entryentity", i);
							i--;
							checkExists = true;
						}
					}
				}
				// One notice is shown however many rows were removed.
				if (checkExists) {
					// 提示用户，显示警告图标
					this.getView().showTipNotification(ResManager.loadKDString("组合定义中部分交易单已经被删除，请检查组合",
							"CombTradeEdit_4", "tmc-tm-formplugin"));
				}
			}
		}
		// When a request note number is present, the add-trade button, the delete-trade button and
		// the organization field are disabled, so the trade set cannot be changed on this form.
		if (EmptyUtil.isNoEmpty(reqnoteno)) {
			// 有申请单号时锁定增删交易和交易主体
			getView().setEnable(false, "advconbaritemap", "deltrade", "org");
		}

		// Refreshing rows and setting the default organization change the model, so the flag is
		// reset to keep the form from counting those as user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * A copied combination starts with no trade rows.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		getModel().deleteEntryData("entryentity");
	}

	/**
	 * Rebuilds the floating P&L entry and the realized P&L entry from the "tbo_plinfo" records of
	 * the listed trades, adding a total row and a total-divided-by-amount1 row when their values
	 * are not all zero.
	 */
	private void buildPlInfo() {
		// Remembered so the flag can be restored at the end; filling display entries would
		// otherwise mark the bill as changed.
		boolean isDataChange = getModel().getDataChanged();
		// 清屏
		getModel().deleteEntryData("floatplamtentity");
		getModel().deleteEntryData("plamtentity");
		// get entry
		DynamicObjectCollection billEntrys = getModel().getEntryEntity("entryentity");
		List<Long> billList = new ArrayList<Long>();
		// Decided from the trade rows before any P&L data is loaded; the averages below divide by
		// buyAmount1Sum only when this is true.
		boolean isCalAvg = isCalAvg(billEntrys);
		BigDecimal buyAmount1Sum = BigDecimal.ZERO;
		BigDecimal sellAmount1Sum = BigDecimal.ZERO;
		// Rows with direction "sell" add their amount1 to buyAmount1Sum and rows with "buy" add to
		// sellAmount1Sum, the same way isCalAvg sums them; rows with no trade bill id are skipped.
		for (DynamicObject bill : billEntrys) {
			if (bill.getLong("tradebill") <= 0) {
				continue;
			}
			Long tradeBillId = bill.getLong("tradebill");
			if (EmptyUtil.isNoEmpty(tradeBillId)) {
				billList.add(tradeBillId);
				BigDecimal amount1 = bill.getBigDecimal("amount1");
				String tradedirect = bill.getString("tradedirect");
				if ("sell".equals(tradedirect)) {
					buyAmount1Sum = buyAmount1Sum.add(amount1);
				} else if ("buy".equals(tradedirect)) {
					sellAmount1Sum = sellAmount1Sum.add(amount1);
				}
			}
		}
		// Without any trade bill the entries stay cleared and no query is made.
		if (EmptyUtil.isEmpty(billList)) {
			return;
		}
		// query pliinfo
		QFilter qFilter = new QFilter("tradebill", "in", billList);
		// One P&L record per trade bill is expected, with its realized amounts in the "entrys"
		// collection.
		DynamicObject[] dbplinfos = TcDataServiceHelper.load("tbo_plinfo",
				"entrys.bizdate,entrys.settledate,entrys.biztype,entrys.plamt,entrys.pllocalamt,tradebill,localcurrency,floatplamt,floatpllocalamt,forfloatplamt,plcurrency,floatplamt_in,floatpllocalamt_in,lastenterdate", new QFilter[] { qFilter });
		if (EmptyUtil.isEmpty(dbplinfos)) {
			return;
		}
		// 浮动损益信息
		List<Map<String, Object>> floatplamtList = new ArrayList<Map<String, Object>>(dbplinfos.length);
		// 已损益金额信息
		List<Map<String, Object>> plamtList = new ArrayList<Map<String, Object>>(dbplinfos.length);
		// 浮动盈亏币别是否相同
		boolean isFloatPlamtSum = true;
		// 浮动盈亏本位币是否相同
		boolean isFloatLocalamtSum = true;
		// The first record's P&L currency and local currency become the references that the
		// following records are compared with.
		Object fplcurrencyId = "";
		Object flocalcurrencyId = null;
		int plamtIndex = 0;
		// Each P&L record becomes one floating P&L row, and each of its "entrys" becomes one
		// realized P&L row.
		for (int i = 0; i < dbplinfos.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>(16);
			Object plcurrencyId = dbplinfos[i].getDynamicObject("plcurrency").getPkValue();
			Object localcurrencyId = dbplinfos[i].getDynamicObject("localcurrency").getPkValue();
			String tradeNo = dbplinfos[i].getDynamicObject("tradebill").getString("number");
			BigDecimal floatplamt = dbplinfos[i].getBigDecimal("floatplamt");
			BigDecimal floatpllocalamt = dbplinfos[i].getBigDecimal("floatpllocalamt");
			BigDecimal floatplamtIn = dbplinfos[i].getBigDecimal("floatplamt_in");
			// fplcurrency
			map.put("fplcurrency", plcurrencyId);
			map.put("floatplamt", floatplamt);
			// When the P&L currency is the local currency, the local amount shown is the original
			// floating amount rather than the stored local one.
			map.put("floatpllocalamt", plcurrencyId.equals(localcurrencyId) ? floatplamt : floatpllocalamt);
			map.put("ftradebill", tradeNo);
			map.put("floatplamt_in", floatplamtIn);
			map.put("floatplamt_out", dbplinfos[i].getBigDecimal("forfloatplamt"));
			map.put("floatpllocalamt_in", dbplinfos[i].getBigDecimal("floatpllocalamt_in"));
			map.put("lastenterdate", dbplinfos[i].getDate("lastenterdate"));
			map.put("flocalcurrency", localcurrencyId);
			// The floating rows are numbered 1..n in the order the records were loaded.
			map.put("forder", i + 1);
			floatplamtList.add(map);
			// Any record whose P&L currency differs from the reference clears isFloatPlamtSum, so
			// original-currency totals are made only when all records share one currency.
			if (EmptyUtil.isEmpty(fplcurrencyId)) {
				fplcurrencyId = plcurrencyId;
			}
			if (!fplcurrencyId.equals(plcurrencyId)) {
				isFloatPlamtSum = false;
			}
			if (EmptyUtil.isEmpty(flocalcurrencyId)) {
				flocalcurrencyId = localcurrencyId;
			}
			if (EmptyUtil.isNoEmpty(flocalcurrencyId) && !flocalcurrencyId.equals(localcurrencyId)) {
				isFloatLocalamtSum = false;
			}
			// Realized amounts of all trades go into one list, numbered by a counter that runs on
			// across trades: e.g. two trades with 2 and 3 entries give numbers 1 to 5.
			DynamicObjectCollection plamtEntrys = dbplinfos[i].getDynamicObjectCollection("entrys");
			if (plamtEntrys.size() > 0) {
				for (DynamicObject plamtEntry : plamtEntrys) {
					Map<String, Object> plamtEntryMap = new HashMap<String, Object>(16);
					plamtEntryMap.put("plcurrency", plcurrencyId);
					plamtEntryMap.put("biztype", plamtEntry.getString("biztype"));
					plamtEntryMap.put("opreatdate", plamtEntry.getDate("bizdate"));
					plamtEntryMap.put("settledate", plamtEntry.getDate("settledate"));
					plamtEntryMap.put("plamt", plamtEntry.getBigDecimal("plamt"));
					plamtEntryMap.put("pllocalamt",
							plcurrencyId.equals(localcurrencyId) ? plamtEntry.getBigDecimal("plamt") : plamtEntry.getBigDecimal("pllocalamt"));
					plamtEntryMap.put("pltradebill", tradeNo);
					plamtEntryMap.put("plocalcurrency", localcurrencyId);
					plamtIndex++;
					plamtEntryMap.put("plorder", plamtIndex);
					plamtList.add(plamtEntryMap);
				}
			}
		}
		// Maps for the total and average rows; they only gain keys in the branches below and are
		// appended only when their show flag is set.
		Map<String, Object> floatSumMap = new HashMap<String, Object>(16);
		Map<String, Object> floatAveMap = new HashMap<String, Object>(16);
		Map<String, Object> plamtSumMap = new HashMap<String, Object>(16);
		Map<String, Object> plamtAveMap = new HashMap<String, Object>(16);

		// The show flags keep all-zero total and average rows out of the entries.
		boolean showFloatSum = false;
		boolean showplamtSum = false;
		boolean showFloatAvg = false;
		boolean showplamtAvg = false;
		// 浮动损益计算
		if (isFloatPlamtSum) {
			// Totals in the original P&L currency, only meaningful because all records passed the
			// same-currency check.
			BigDecimal floatplamtSum = floatplamtList.stream().map(s -> (BigDecimal) s.get("floatplamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal floatplamtoutSum = floatplamtList.stream().map(s -> (BigDecimal) s.get("floatplamt_out")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal floatplamtInSum = floatplamtList.stream().map(s -> (BigDecimal) s.get("floatplamt_in")).reduce(BigDecimal.ZERO, BigDecimal::add);
			floatSumMap.put("floatplamt", floatplamtSum);
			floatSumMap.put("floatplamt_out", floatplamtoutSum);
			floatSumMap.put("floatplamt_in", floatplamtInSum);
			if (floatplamtSum.compareTo(BigDecimal.ZERO) != 0 || (floatplamtoutSum.compareTo(BigDecimal.ZERO) != 0)
					|| (floatplamtInSum.compareTo(BigDecimal.ZERO) != 0)) {
				showFloatSum = true;
			}
			// 已损益金额计算
			BigDecimal plamtSum = plamtList.stream().map(s -> (BigDecimal) s.get("plamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The realized total is in the P&L currency, and its row is shown if either this or
			// the local-currency realized total is nonzero.
			plamtSumMap.put("plamt", plamtSum);
			if (plamtSum.compareTo(BigDecimal.ZERO) != 0) {
				showplamtSum = true;
			}
			// 以上只是根据币别相同累加对数据，以下是根据4个条件进行累加对计算
			if (isCalAvg) {
				// 浮动损益合计/交易金额1
				BigDecimal floatplamtAvg = floatplamtSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				// Scale 6, rounded half up: e.g. a floating total of 1500 over
				// buyAmount1Sum 1,000,000 gives 0.001500.
				BigDecimal floatplamtoutSumAvg = floatplamtoutSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				BigDecimal floatplamtInSumAvg = floatplamtInSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				floatAveMap.put("floatplamt", floatplamtAvg);
				floatAveMap.put("floatplamt_out", floatplamtoutSumAvg);
				floatAveMap.put("floatplamt_in", floatplamtInSumAvg);
				if (floatplamtAvg.compareTo(BigDecimal.ZERO) != 0 || (floatplamtoutSumAvg.compareTo(BigDecimal.ZERO) != 0)
						|| (floatplamtInSumAvg.compareTo(BigDecimal.ZERO) != 0)) {
					showFloatAvg = true;
				}
				// 已损益金额合计/交易金额1
				plamtAveMap.put("plamt", plamtSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP));
				plamtAveMap.put("plcurrency", fplcurrencyId);
			}
		}
		// 浮动损益本位币
		if (isFloatLocalamtSum) {
			// Local-currency totals are made only when every record has the same local currency,
			// independently of the original-currency check above.
			BigDecimal floatpllocalamtSum = floatplamtList.stream().map(s -> (BigDecimal) s.get("floatpllocalamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal floatpllocalamtInSum = floatplamtList.stream().map(s -> (BigDecimal) s.get("floatpllocalamt_in")).reduce(BigDecimal.ZERO, BigDecimal::add);
			floatSumMap.put("floatpllocalamt", floatpllocalamtSum);
			floatSumMap.put("floatpllocalamt_in", floatpllocalamtInSum);
			if (floatpllocalamtSum.compareTo(BigDecimal.ZERO) != 0 || (floatpllocalamtInSum.compareTo(BigDecimal.ZERO) != 0)) {
				showFloatSum = true;
			}
			BigDecimal pllocalamtSum = plamtList.stream().map(s -> (BigDecimal) s.get("pllocalamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
			plamtSumMap.put("pllocalamt", pllocalamtSum);
			if (pllocalamtSum.compareTo(BigDecimal.ZERO) != 0) {
				showplamtSum = true;
			}
			// 以上只是根据币别相同累加对数据，以下是根据4个条件进行累加对计算
			if (isCalAvg) {
				// 浮动损益本位币合计/交易金额1
				BigDecimal floatpllocalamtSumAvg = floatpllocalamtSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				// The realized-P&L average row is shown only when the local-currency realized
				// average is nonzero; the original-currency average is stored in the same map.
				BigDecimal floatpllocalamtInSumAvg = floatpllocalamtInSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				// 已损益本位币合计/交易金额1
				BigDecimal pllocalamtSumAvg = pllocalamtSum.divide(buyAmount1Sum, 6, RoundingMode.HALF_UP);
				floatAveMap.put("floatpllocalamt", floatpllocalamtSumAvg);
				floatAveMap.put("floatpllocalamt_in", floatpllocalamtInSumAvg);
				if (floatpllocalamtSumAvg.compareTo(BigDecimal.ZERO) != 0 || (floatpllocalamtInSumAvg.compareTo(BigDecimal.ZERO) != 0)) {
					showFloatAvg = true;
				}
				plamtAveMap.put("pllocalamt", pllocalamtSumAvg);
				if (pllocalamtSumAvg.compareTo(BigDecimal.ZERO) != 0) {
					showplamtAvg = true;
				}
			}
		}
		// Summary rows carry a label in their order column instead of a number and are appended
		// after the detail rows, tagged with the first record's local currency.
		if (showFloatSum) {
			floatSumMap.put("forder", ResManager.loadKDString("合计", "CombTradeEdit_0", "tmc-tm-formplugin"));
			floatSumMap.put("flocalcurrency", flocalcurrencyId);
			floatplamtList.add(floatSumMap);
		}
		if (showFloatAvg) {
			floatAveMap.put("forder", ResManager.loadKDString("合计/交易金额1", "CombTradeEdit_1", "tmc-tm-formplugin"));
			floatAveMap.put("flocalcurrency", flocalcurrencyId);
			floatplamtList.add(floatAveMap);
		}
		if (showplamtSum) {
			plamtSumMap.put("plorder", ResManager.loadKDString("合计", "CombTradeEdit_0", "tmc-tm-formplugin"));
			plamtSumMap.put("plocalcurrency", flocalcurrencyId);
			plamtList.add(plamtSumMap);
		}
		if (showplamtAvg) {
			plamtAveMap.put("plorder", ResManager.loadKDString("合计/交易金额1", "CombTradeEdit_1", "tmc-tm-formplugin"));
			plamtAveMap.put("plocalcurrency", flocalcurrencyId);
			plamtList.add(plamtAveMap);
		}
		// Fills the entries in one batch from the row maps; keys of each map are the entry's field
		// names.
		if (EmptyUtil.isNoEmpty(floatplamtList)) {
			TcViewInputHelper.batchFillEntity(getModel(), getView(), "floatplamtentity", floatplamtList, false);
		}
		if (EmptyUtil.isNoEmpty(plamtList)) {
			TcViewInputHelper.batchFillEntity(getModel(), getView(), "plamtentity", plamtList, false);
		}
		// Restores the flag saved at the start so the rebuilt entries do not count as edits.
		getModel().setDataChanged(isDataChange);
	}

	/**
	 * @return 是否计算合计/交易金额1
	 */
	private boolean isCalAvg(DynamicObjectCollection billEntrys) {
		// Returns true only when every row with a trade bill is a forex forward, all rows share
		// currency1, currency2 and adjusted settle date, and the amount1 sums of "sell" and "buy"
		// rows are equal.
		boolean sameProductType = true;
		Object fcurrency1 = null;
		boolean samefcurrency1 = true;
		Object fcurrency2 = null;
		boolean samefcurrency2 = true;
		Date fadjustsettledate = null;
		boolean sameAdjustsettledate = true;
		// 买入金额1之和
		BigDecimal buyAmount1Sum = BigDecimal.ZERO;
		// 卖出金额1之和
		BigDecimal sellAmount1Sum = BigDecimal.ZERO;

		// Rows without a trade bill id are skipped, as in buildPlInfo, so both methods work on
		// the same rows.
		for (DynamicObject bill : billEntrys) {
			if (bill.getLong("tradebill") <= 0) {
				continue;
			}
			DynamicObject productType = bill.getDynamicObject("protecttype");
			DynamicObject currency1Obj = bill.getDynamicObject("currency1");
			Object currency1 = currency1Obj != null ? currency1Obj.getPkValue() : null;
			DynamicObject currency2Obj = bill.getDynamicObject("currency2");
			Object currency2 = currency2Obj != null ? currency2Obj.getPkValue() : null;
			Date adjustsettledate = bill.getDate("adjustsettledate");
			BigDecimal amount1 = bill.getBigDecimal("amount1");
			// 交易方向
			String tradedirect = bill.getString("tradedirect");
			// 买入金额1之和
			if ("sell".equals(tradedirect)) {
				// Example: a "sell" forward of 1,000,000 and a "buy" forward of 1,000,000 in the
				// same pair on the same date give equal sums, so the method returns true.
				buyAmount1Sum = buyAmount1Sum.add(amount1);
			}
			// 卖出金额1之和
			else if ("buy".equals(tradedirect)) {
				sellAmount1Sum = sellAmount1Sum.add(amount1);
			}
			// A row with no product type, or any product type other than forex forward, rules out
			// the averages.
			if (!ProductTypeEnum.FOREXFORWARD.getValue().equals(productType == null ? null : productType.getString(NUMBER))) {
				sameProductType = false;
			}
			// The first non-empty currency becomes the reference; rows with no currency are
			// neither compared nor counted as a mismatch.
			if (EmptyUtil.isEmpty(fcurrency1)) {
				fcurrency1 = currency1;
			}
			if (currency1 != null && !currency1.equals(fcurrency1)) {
				samefcurrency1 = false;
			}
			if (EmptyUtil.isEmpty(fcurrency2)) {
				fcurrency2 = currency2;
			}
			if (currency2 != null && !currency2.equals(fcurrency2)) {
				samefcurrency2 = false;
			}
			// The first date met becomes the reference; a row whose date is empty, or differs from
			// the reference, sets sameAdjustsettledate to false.
			if (fadjustsettledate == null) {
				fadjustsettledate = adjustsettledate;
			}
			if (EmptyUtil.isNoEmpty(adjustsettledate) && adjustsettledate.compareTo(fadjustsettledate) == 0) {
				continue;
			}
			sameAdjustsettledate = false;
		}
		// Both the same-terms check and the equal buy/sell sums must hold for the averages to be
		// calculated.
		boolean isCalUnitAmt = sameProductType && samefcurrency1 && samefcurrency2 && sameAdjustsettledate;
		boolean sameAmount1BuyAndSell = buyAmount1Sum.compareTo(sellAmount1Sum) == 0;
		return isCalUnitAmt && sameAmount1BuyAndSell;
	}

	/**
	 * Rebuilds the read-only cash-flow entry from the "tm_cashflow" records of every listed trade
	 * bill.
	 */
	private void buildCashFlow() {
		boolean isDataChange = getModel().getDataChanged();
		// Cleared first, so when the entry has no rows or nothing is found the tab ends up empty.
		getModel().deleteEntryData("cashflow");
		DynamicObjectCollection billEntrys = getModel().getEntryEntity("entryentity");
		List<Map<String, Object>> rowlist = new ArrayList<>(16);
		List<Object> billList = new ArrayList<>(16);
		// Every row's trade bill id is collected, including zero for rows without one; the list is
		// empty only when the entry has no rows.
		for (DynamicObject bill : billEntrys) {
			Long tradeId = bill.getLong("tradebill");
			billList.add(tradeId);
		}

		if (EmptyUtil.isEmpty(billList)) {
			return;
		}
		QFilter filter = new QFilter("billid", "in", billList.toArray());
		// Ordered by bill number and, within a bill, by pay date with the latest first, which
		// fixes the sequence numbers given below.
		DynamicObject[] dbCashFlows = TcDataServiceHelper.load("tm_cashflow", "cftype,cfpayamount,cfcurrency,cfpaydate,billnumber,cfishis",
				new QFilter[] { filter }, "billnumber ,cfpaydate desc");
		if (EmptyUtil.isEmpty(dbCashFlows)) {
			return;
		}
		// Rows are numbered 1..n in that load order.
		for (int i = 0; i < dbCashFlows.length; i++) {
			Map<String, Object> map = new HashMap<>(10);
			map.put("cftype", dbCashFlows[i].getString("cftype"));
			map.put("cfpayamount", dbCashFlows[i].getBigDecimal("cfpayamount"));
			map.put("cfcurrency", dbCashFlows[i].getDynamicObject("cfcurrency").getPkValue());
			map.put("cfpaydate", dbCashFlows[i].getDate("cfpaydate"));
			map.put("cfbillno", dbCashFlows[i].getString("billnumber"));
			map.put("cfishis", dbCashFlows[i].getBoolean("cfishis"));
			map.put("no", i + 1);
			rowlist.add(map);
		}
		if (EmptyUtil.isNoEmpty(rowlist)) {
			TcViewInputHelper.batchFillEntity(getModel(), getView(), "cashflow", rowlist, false);
		}
		// Restores the flag read at the start so the rebuilt cash-flow entry does not count as an
		// edit.
		getModel().setDataChanged(isDataChange);
	}

	/**
	 * The trade picker is opened before the "addtrade" operation runs, so addTrade can cancel the
	 * operation when no organization is chosen.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source is cast to FormOperate to read the operation key.
		FormOperate formOperate = (FormOperate) args.getSource();
		if (StringUtils.equals("addtrade", formOperate.getOperateKey())) {
			addTrade(args);
		}
	}

	/**
	 * Sets "variety" to the forex label when every row's trade entity is in FOREXLIST, to the rate
	 * label when every one is in RATELIST, and otherwise to the other label.
	 */
	private void setDefaultVariety() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		// Duplicates are removed, so a type counts once however many of its trades are listed.
		List<String> tradebillentitys = entryEntity.stream().map(e -> e.getString("tradebillentity")).distinct().collect(Collectors.toList());
		boolean isForex = true;
		boolean isRate = true;

		for (String tradebillentity : tradebillentitys) {
			if (!FOREXLIST.contains(tradebillentity)) {
				isForex = false;
			}
			if (!RATELIST.contains(tradebillentity)) {
				isRate = false;
			}
		}

		// With no rows both flags stay true, so both labels are set and the rate label, set last,
		// remains.
		if (isForex) {
			getModel().setValue("variety", ResManager.loadKDString("外汇", "TradeBillEdit_0", "tmc-tm-formplugin"));
		}
		if (isRate) {
			getModel().setValue("variety", ResManager.loadKDString("利率", "TradeBillEdit_1", "tmc-tm-formplugin"));
		}
		if (!isForex && !isRate) {
			getModel().setValue("variety", ResManager.loadKDString("其他", "CombTradeEdit_5", "tmc-tm-formplugin"));
		}
	}

	/**
	 * Opens the trade multi-select list, limited to trades of the chosen organizations that are
	 * audited, in survival, or submitted with combination approval, and that have no combination
	 * number yet.
	 */
	private void addTrade(BeforeDoOperationEventArgs args) {
		// An empty organization collection cancels the operation and shows an error instead of
		// opening the list.
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
		if (orgs.size() == 0) {
			args.setCancel(true);
			getView().showErrorNotification(ResManager.loadKDString("请先指定交易主体！", "CombTradeEdit_2", "tmc-tm-formplugin"));
			return;
		}
		// Multi-select list of the "tm_trade_f7" form; the selection comes back through
		// closedCallBack under the "addtrade" action.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("tm_trade_f7", true, 0, true);
		showParameter.setCustomParam("ismergerows", Boolean.FALSE);
		showParameter.setCustomParam("isF7", Boolean.TRUE);
		showParameter.setShowTitle(false);

		// Product types offered to the list, passed as one comma-separated string.
		String[] productTypes = new String[] { "01FOREX", ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(),
				ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue(), "03RATE", ProductTypeEnum.SWAP.getValue(), "05STRUCT",
				ProductTypeEnum.STRUCTDEPOSIT.getValue() };

		String productTypesStr = StringUtils.join(productTypes, ",");
		showParameter.setCustomParam("NeedBillType", productTypesStr);
		showParameter.setCustomParam("isCombTrade", true);
		// Ids of the selectable product types, passed to the list as a list of Long values.
		showParameter.setCustomParam("filterBillType", Arrays.asList(
				Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()),
				Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()), Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()),
				Long.valueOf(ProductTypeEnum.FOREXOPTION.getId()), Long.valueOf(ProductTypeEnum.SWAP.getId()),
				Long.valueOf(ProductTypeEnum.STRUCTDEPOSIT.getId())));
		// The action id "addtrade" is what closedCallBack matches to rebuild the entry.
		showParameter.setCloseCallBack(new CloseCallBack(this, "addtrade"));

		// 设置过滤条件
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		// The filter matches trades by the "masterid" of each selected organization.
		ArrayList<Long> ids = new ArrayList<Long>(orgs.size());
		for (DynamicObject org : orgs) {
			Long id = (Long) org.getDynamicObject(1).get("masterid");
			ids.add(id);
		}
		// Builds: organization in the chosen set, and status audited or survival, or submitted
		// with combination approval.
		QFilter qFilter = new QFilter("org.id", "in", ids);
		// 交易过滤 审核、存续、录入且组合审核并且无组合编号
		String[] billStatus = new String[] { BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SURVIVAL.getValue() };
		QFilter composeAuditFilter = new QFilter("composeaudit", "=", Boolean.TRUE).and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
		qFilter.and(new QFilter("billstatus", "in", billStatus).or(composeAuditFilter));

		DynamicObjectCollection oldEntrys = getModel().getEntryEntity("entryentity");
		// Also requires the combination number to be null, empty, or one space.
		qFilter.and(
				QFilter.isNull("composeno").or(new QFilter("composeno", "=", "").or(new QFilter("composeno", "=", " "))));
		// Trades already in the entry are checked again; those still meeting the status and number
		// rules are pre-selected, because closedCallBack replaces all rows with what the list
		// returns.
		if (EmptyUtil.isNoEmpty(oldEntrys)) {
			List<Long> tradeList = oldEntrys.stream().map(s -> s.getLong("tradebill")).collect(Collectors.toList());
			List<Long> tradeIds = new ArrayList<>(10);
			// Loads the current state of the listed trades.
			DynamicObject[] trades = TcDataServiceHelper.load("tm_trade", "id,billno,billstatus,composeno,composeaudit",
					new QFilter[] { new QFilter("id", "in", tradeList) });
			for (DynamicObject trade : trades) {
				String billstatus = trade.getString("billstatus");
				String composeno = trade.getString("composeno");
				boolean composeaudit = trade.getBoolean("composeaudit");
				// The same status rule as the list filter, applied in code to each loaded trade.
				boolean validStatus = (BillStatusEnum.AUDIT.getValue().equals(billstatus) || BillStatusEnum.SURVIVAL.getValue().equals(billstatus) || (BillStatusEnum.SUBMIT.getValue().equals(billstatus) && Boolean.TRUE.equals(composeaudit)));
				if (validStatus && (EmptyUtil.isEmpty(composeno) || StringUtils.equals(" ", composeno))) {
					tradeIds.add((Long) trade.getPkValue());
				} else {
					String msg = ResManager.loadKDString("交易号：[{0}]不满足构建组合的条件", "CombTradeEdit_3", "tmc-tm-formplugin", new Object[] { trade.getString("billno") });
					this.getView().showTipNotification(msg);
				}
			}
			// Valid current trades are OR-ed into the filter so they stay visible in the list, and
			// are pre-selected.
			if (tradeIds.size() > 0) {
				qFilter.or(new QFilter("id", "in", tradeIds));
				showParameter.setSelectedRows(tradeIds.toArray());
			}
		}
		// The filter is added to the list parameter before the form is shown, so it applies to the
		// first load.
		qFilters.add(qFilter);
		getView().showForm(showParameter);
	}

	/**
	 * Opens the trade bill of the clicked row in view status in a new main tab, using the row's
	 * entity name as form id and its trade bill id as primary key.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		String billentity = (String) getModel().getValue("tradebillentity", rowIndex);
		BillShowParameter param = new BillShowParameter();
		param.setFormId(billentity);
		param.setPkId(getModel().getValue("tradebill", rowIndex));
		param.setStatus(OperationStatus.VIEW);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(param);
	}

	/**
	 * Handles the trade list closing with the "addtrade" action; other actions only reach the base
	 * class.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String action = event.getActionId();
		if (StringUtils.equals(action, "addtrade")) {
			Object returnData1 = event.getReturnData();
			// Only a map of trade bill id to entity name is processed; a ListSelectedRowCollection
			// result leaves the entry as it is.
			if (returnData1 instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> returnData = (Map<String, String>) event.getReturnData();
				if (EmptyUtil.isNoEmpty(returnData) && returnData.size() > 0) {
					// All existing rows are dropped first, so the entry ends up holding exactly
					// the returned trades.
					getModel().deleteEntryData("entryentity");
					for (Map.Entry<String, String> entry : returnData.entrySet()) {
						String id = entry.getKey();
						String tradeBillEntity = entry.getValue();
						// Each returned trade gets a new row, filled from the bill loaded by its
						// id and entity name.
						int rowIndex = getModel().createNewEntryRow("entryentity");
						DynamicObject bill = TcDataServiceHelper.loadSingle(id, tradeBillEntity);
						fillEntry(bill, rowIndex);
					}
					// The grid is refreshed once after all rows are filled, then the variety is
					// recomputed from the new rows.
					this.getView().updateView("entryentity");
					setDefaultVariety();
				}
			} else if (returnData1 instanceof ListSelectedRowCollection) {
			}
		}

	}

	/**
	 * Copies a trade bill's common fields into the given row, then sets currencies, direction and
	 * amounts by product type; the product type is read from the bill's "protecttype", which the
	 * three helpers below need.
	 */
	private void fillEntry(DynamicObject bill, int rowIndex) {
		DynamicObject productType = bill.getDynamicObject("protecttype");
		getModel().setValue("tradebill", bill.getPkValue(), rowIndex);
		getModel().setValue("billorg", bill.getDynamicObject("org").getPkValue(), rowIndex);
		getModel().setValue("tradebillentity", bill.getDataEntityType().getName(), rowIndex);
		getModel().setValue("tradebillno", bill.get("billno"), rowIndex);
		getModel().setValue("protecttype", productType, rowIndex);
		getModel().setValue("tradedate", bill.get("bizdate"), rowIndex);
		getModel().setValue("counterparty", bill.get("counterparty"), rowIndex);
		getModel().setValue("tradestatus", bill.get("billstatus"), rowIndex);
		getModel().setValue("adjustsettledate", bill.get("adjustsettledate"), rowIndex);
		getModel().setValue("tradeorg", bill.get("org"), rowIndex);
		// 买卖币别取值逻辑
		setCurrency(productType, bill, rowIndex);
		// 交易方向取值逻辑
		setTradeDirect(productType, bill, rowIndex);
		// 交易金额取值逻辑
		setAmount(productType, bill, rowIndex);
	}

	/**
	 * Sets amount1 and amount2 from fields that depend on the product type: the buy and sell
	 * amounts for spot, forward and option, the far-leg buy and sell amounts for forex swaps, the
	 * amount and received amount for swap, and only amount1 for structured deposits.
	 */
	private void setAmount(DynamicObject protectType, DynamicObject bill, int rowIndex) {
		String protectTypeNumber = protectType.getString(NUMBER);
		List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(),
				ProductTypeEnum.FOREXOPTION.getValue());
		if (protectTypeNumbers.contains(protectTypeNumber)) {
			getModel().setValue("amount1", bill.get("amount"), rowIndex);
			getModel().setValue("amount2", bill.get("sellamount"), rowIndex);
		} else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(protectTypeNumber)) {
			getModel().setValue("amount1", bill.get("buyamount_far"), rowIndex);
			getModel().setValue("amount2", bill.get("sellamount_far"), rowIndex);
		} else if (ProductTypeEnum.SWAP.getValue().equals(protectTypeNumber)) {
			getModel().setValue("amount1", bill.get("amount"), rowIndex);
			getModel().setValue("amount2", bill.get("recamount"), rowIndex);
		} else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(protectTypeNumber)) {
			getModel().setValue("amount1", bill.get("amount"), rowIndex);
		}
	}

	/**
	 * Only the forex types and structured deposits carry a direction; other types leave
	 * "tradedirect" unchanged, so such rows count in neither sum of isCalAvg.
	 */
	private void setTradeDirect(DynamicObject protectType, DynamicObject bill, int rowIndex) {
		String protectTypeNumber = protectType.getString(NUMBER);
		List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(),
				ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue(), ProductTypeEnum.STRUCTDEPOSIT.getValue());
		if (protectTypeNumbers.contains(protectTypeNumber)) {
			getModel().setValue("tradedirect", bill.get("tradedirect"), rowIndex);
		}
	}

	/**
	 * Forex types take both currencies from the bill's "pair" string; swaps use the pay and
	 * receive currencies, and structured deposits set only currency1.
	 */
	private void setCurrency(DynamicObject protectType, DynamicObject bill, int rowIndex) {
		String protectTypeNumber = protectType.getString(NUMBER);
		List<String> protectTypeNumbers = Arrays.asList(ProductTypeEnum.FOREXSPOT.getValue(), ProductTypeEnum.FOREXFORWARD.getValue(),
				ProductTypeEnum.FOREXSWAPS.getValue(), ProductTypeEnum.FOREXOPTION.getValue());
		if (protectTypeNumbers.contains(protectTypeNumber)) {
			// An empty pair leaves both currencies unset.
			String pair = bill.getString("pair");
			if (EmptyUtil.isEmpty(pair)) {
				return;
			}
			// The pair is split on "/", and each side is looked up in "bd_currency" by number:
			// "USD/CNY" gives currency1 USD and currency2 CNY.
			String[] pairs = pair.split("/");
			String leftCurrency = pairs[0];
			DynamicObject currency1 = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[] { new QFilter(NUMBER, "=", leftCurrency) });
			getModel().setValue("currency1", currency1, rowIndex);
			// A pair without "/" sets only currency1.
			if (pairs.length >= 2) {
				String rightCurrency = pairs[1];
				DynamicObject currency2 = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[] { new QFilter(NUMBER, "=", rightCurrency) });
				getModel().setValue("currency2", currency2, rowIndex);
			}
		} else if (ProductTypeEnum.SWAP.getValue().equals(protectTypeNumber)) {
			getModel().setValue("currency1", bill.get("currency"), rowIndex);
			getModel().setValue("currency2", bill.get("reccurrency"), rowIndex);
		} else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(protectTypeNumber)) {
			getModel().setValue("currency1", bill.get("currency"), rowIndex);
		}
	}

	/**
	 * Limits the organization picker to the organizations the current user holds the given
	 * permission on for "tm_combtrade".
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("org".equals(name)) {
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), "tm", "tm_combtrade",
					"47150e89000000ac");
			// No filter is added when the user has the permission on all organizations.
			if (!result.hasAllOrgPerm()) {
				List<Long> hasPermOrgs = result.getHasPermOrgs();
				ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", hasPermOrgs));
			}
		}
	}
}
