/*
 * Drives a list of balance update rules shown beside a tree of clouds and applications. After a
 * list operation succeeds, copy, extend and inherit each build a new rule from the first selected
 * row, save it through BalanceUpdateRuleWriter and report the save result. Add and hyperlink
 * clicks open the rule edit form in a new tab, and closing that form refreshes the list. The
 * cloud/app tree is loaded once, stored as JSON in the page cache, and reused both to answer node
 * refreshes and to turn the clicked node (kept in currNodeId) into a bizappid filter. F7 pickers
 * and column filters on balance tables exclude template tables.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.plugin.botp.BOTPListFilePlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class BalanceUpdateRuleTreeList extends BOTPListFilePlugin {

    /**
     * Op_Add, Op_Copy, Op_Ext and Op_Inherit are matched against operation keys in
     * afterDoOperation; Op_Modify is used only as the action id of the edit form's close callback.
     */
    private static final String Op_Add = "new";
    private static final String Op_Copy = "copy";
    private static final String Op_Modify = "modify";
    private static final String Op_Ext = "ext";
    private static final String Op_Inherit = "inherit";
    /**
     * Field on the rule list that the tree-node filter is built against.
     */
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String PNL_TREEBTNLIST = "flexpanel_treebtn";
    /**
     * Page-cache key under which the cloud/app tree is stored as a JSON string.
     */
    private static final String CACHE_APPNODES = "appnodes";


    /**
     * Runs only when the operation result exists and reports success, so no rule is created after
     * a failed or cancelled operation; keys without a case are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if(e.getOperationResult() == null || !e.getOperationResult().isSuccess())
            return;
        String operationKey = e.getOperateKey();
        switch (operationKey)
        {
            case Op_Add:
                doAdd();
                break;
            case Op_Copy:
                doCopy(e);
                break;
            case Op_Ext:
                doExt(e);
                break;
            case Op_Inherit:
                doInherit(e);
                break;
        }
    }

    /**
     * The rule id comes from the focus row's primary key, not from the clicked row index, and is
     * cast to String.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        int rowIndex = e.getRowIndex();
        String ruleId = (String) ((IListView) this.getView()).getFocusRowPkId();
        showRuleEditForm(ruleId);
    }

    /**
     * Passes an empty ruleid, whereas hyperlink clicks pass the id of an existing rule.
     */
    private void doAdd()
    {
        showRuleEditForm("");
    }

    /**
     * Builds the copy from a blank template rule and takes only the rule element and the business
     * app from the source, so the copy gets the new rule's own id and number.
     */
    private void doCopy(AfterDoOperationEventArgs e)  {
        String ruleId = getSelectedRuleId();

        //选中的是扩展规则时，取其母版规则的id
        IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        // The design entity is read only to learn the dev type; when the selection is an
        // extension, its master id replaces the selected id before loading.
        DesignBalanceRuleMeta designMeta = BusinessDataReader.read(ruleId, dType, false);
        if (BalConst.DEVTYPE_EXT.equals(designMeta.getDevType())) {
            ruleId = designMeta.getMasterId();
        }
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        BalanceUpdateRuleMetadata sourceMeta = reader.loadMeta(ruleId, true);
        BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        BalanceUpdateRuleMetadata copyRule = template.CreateBlankRule();

        copyRule.setRuleElement(sourceMeta.getRuleElement());
        // Only the zh_CN name value receives the copy suffix.
        copyRule.getName().setLocaleValue_zh_CN(sourceMeta.getName().getLocaleValue_zh_CN() + "_复制");
        // The number is set to the blank rule's generated id, so it cannot repeat the source
        // number.
        copyRule.setNumber(copyRule.getId());
        copyRule.setBizappId(sourceMeta.getBizappId());
        copyRule.setIsv(ISVService.getISVInfo().getId());
        copyRule.setCreateDate(TimeServiceHelper.now());
        // The copy is saved with a disabled custom status.
        copyRule.getRuleElement().setCustStatus(BalConst.CUST_STATUS_DISABLE);
        Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(copyRule);
        checkSaveResult(e, saveResult, ResManager.loadKDString("复制成功", "BalanceUpdateRuleList_1", "bos-biz-balance"));
    }

    /**
     * Turns the loaded rule object into its own extension in place and saves it under a new id; a
     * rule the reader reports as already extended is refused with a tip and nothing is saved.
     */
    private void doExt(AfterDoOperationEventArgs e) {
        String ruleId = getSelectedRuleId();
        //已有扩展的不允许扩展
        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        if (reader.hadExtRules(ruleId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您选择的规则已有扩展规则，不能再次扩展",
                    "BalanceUpdateRuleList_2", "bos-biz-balance"));
            return;
        }

        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(ruleId, false, true);
        //先设置parentId
        ruleMetadata.setParentId(ruleMetadata.getId());
        // A blank master id marks the selected rule as a master, so it becomes the master; an
        // extension keeps its existing master.
        if (StringUtils.isBlank(ruleMetadata.getMasterId())) {//母版的话这个字段为空
            ruleMetadata.setMasterId(ruleId);
        }
        //设置继承路径
        String inheritPath = ruleMetadata.getInheritPath();
        // Appends the source id to the path, e.g. blank path with id 100 gives "100", and path
        // "100" with id 200 gives "100,200".
        if (StringUtils.isBlank(inheritPath)) {
            inheritPath = ruleMetadata.getId();
        } else {
            inheritPath = inheritPath + "," + ruleMetadata.getId();
        }
        ruleMetadata.setInheritPath(inheritPath);
        ruleMetadata.setDevType(BalConst.DEVTYPE_EXT);//标记为扩展开发
        // Extension level is one more than the source's, e.g. a master at level 0 yields level 1.
        ruleMetadata.setExtLevel(ruleMetadata.getExtLevel() + 1);//扩展级别加1
        ruleMetadata.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));//扩展的修改为唯一id
        // Unlike copy and inherit, the number keeps the source number with a suffix, and the
        // custom status is left unchanged.
        ruleMetadata.setNumber(ruleMetadata.getNumber() + "_ext");
        ruleMetadata.getName().setLocaleValue_zh_CN(ruleMetadata.getName().getLocaleValue_zh_CN() + "_扩展");
        ruleMetadata.setIsv(ISVService.getISVInfo().getId());//设为当前ISV
        ruleMetadata.setModifyDate(TimeServiceHelper.now());
        ruleMetadata.setModifierId(RequestContext.getOrCreate().getUserId());
        Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(ruleMetadata);
        checkSaveResult(e, saveResult, ResManager.loadKDString("扩展成功", "BalanceUpdateRuleList_3", "bos-biz-balance"));
    }

    /**
     * Creates a child rule of the master: an extension selection is first resolved to its master
     * id, the master id is then cleared, and the rule is marked as inherited and saved disabled.
     * No check for existing children is made here.
     */
    private void doInherit(AfterDoOperationEventArgs e) {
        String ruleId = getSelectedRuleId();
        IDataEntityType dType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
        DesignBalanceRuleMeta designMeta = BusinessDataReader.read(ruleId, dType, false);
        if (designMeta.getDevType().equals(BalConst.DEVTYPE_EXT)) {
            ruleId = designMeta.getMasterId();
        }

        BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
        BalanceUpdateRuleMetadata ruleMetadata = reader.loadMeta(ruleId, false, true);
        // As in doExt, parentId and the inherit path use the old id, so they must be set before
        // the new id is assigned.
        ruleMetadata.setParentId(ruleMetadata.getId());
        ruleMetadata.setMasterId("");
        //设置继承路径
        String inheritPath = ruleMetadata.getInheritPath();
        if (StringUtils.isBlank(inheritPath)) {
            inheritPath = ruleMetadata.getId();
        } else {
            inheritPath = inheritPath + "," + ruleMetadata.getId();
        }

        ruleMetadata.setInheritPath(inheritPath);
        ruleMetadata.setDevType(BalConst.DEVTYPE_INHERIT);
        ruleMetadata.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));//继承的修改为唯一id
        // The number is set to the newly generated id.
        ruleMetadata.setNumber(ruleMetadata.getId());
        ruleMetadata.getName().setLocaleValue_zh_CN(ruleMetadata.getName().getLocaleValue_zh_CN() + "_继承");
        ruleMetadata.setIsv(ISVService.getISVInfo().getId());//设为当前ISV
        ruleMetadata.setModifyDate(TimeServiceHelper.now());
        ruleMetadata.setModifierId(RequestContext.getOrCreate().getUserId());
        ruleMetadata.getRuleElement().setCustStatus(BalConst.CUST_STATUS_DISABLE);

        Map<String, Object> saveResult = BalanceUpdateRuleWriter.save(ruleMetadata);
        checkSaveResult(e, saveResult, ResManager.loadKDString("继承成功", "BalanceUpdateRuleList_4", "bos-biz-balance"));
    }

    /**
     * Opens the edit form in a new main tab with the rule id as the ruleid custom parameter; the
     * Op_Modify callback ties the form's closing back to closedCallBack.
     */
    private void showRuleEditForm(String ruleId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bal_balanceupdateruleedit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("ruleid", ruleId);
        CloseCallBack closeCallBack = new CloseCallBack(this, Op_Modify);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case Op_Modify:
                AbstractListView view = (AbstractListView) this.getView();
                view.setNeedRefreshTree(false);
                view.refresh();
                break;
        }
    }

    /**
     * The result map must hold a Boolean under success, since it is unboxed directly. On success
     * the operation's cancel-refresh flag is cleared; on failure the writer's message is shown as
     * a tip.
     */
    private void checkSaveResult(AfterDoOperationEventArgs e, Map<String, Object> saveResult, String successMessage) {
        boolean success = (Boolean) saveResult.get("success");
        if (success) {
            this.getView().showSuccessNotification(successMessage);
            ((IEntityOperate) e.getSource()).setCancelRefresh(false);
        } else {
            String message = (String) saveResult.get("message");
            this.getView().showTipNotification(message);
        }
    }

    /**
     * Throws KDBizException when nothing is selected; with several rows selected, only the first
     * one's primary key is used.
     */
    private String getSelectedRuleId() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows == null || rows.size() == 0)
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据", "BalanceUpdateRuleList_0",
                    "bos-biz-balance"));

        return String.valueOf(rows.get(0).getPrimaryKeyValue());
    }

    /**
     * 隐藏树工具栏按钮面板，新增通过界面的新增按钮
     */
    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(false, PNL_TREEBTNLIST);
    }

    /**
     * Searches the cached clouds and the descendants of each (looked up through getTreeNode with a
     * depth argument of 5) for the requested id. Only when the id is blank or not found is the
     * whole cached tree returned as child nodes; a found node gets none.
     */
    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> nodes = getCacheTreeNodes(this, CACHE_APPNODES);
        TreeNode currNode = null;
        String nodeId = (String) e.getNodeId();
        if (StringUtils.isNotBlank(nodeId)) {
            for (TreeNode node : nodes) {
                if (StringUtils.equals(node.getId(), nodeId)) {
                    currNode = node;
                    break;
                } else {
                    TreeNode childNode = node.getTreeNode(nodeId, 5);
                    if (childNode != null) {
                        currNode = childNode;
                        break;
                    }
                }
            }
        }
        if (currNode == null) {
            e.setChildNodes(nodes);
        }
    }
    /**
     * Last clicked tree node id, written by treeNodeClick and read by nodeClickFilter; it is null
     * until a node is clicked.
     */
    private String currNodeId;

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        currNodeId = String.valueOf(e.getNodeId());
        super.treeNodeClick(e);
    }

    /**
     * Returns null when the clicked node is neither a cached cloud nor one of its apps.
     */
    protected QFilter nodeClickFilter() {
        return buildAppQFilter(currNodeId, CACHE_APPNODES);
    }


    //从页面缓存获取云和应用节点，缓存为空时加载并缓存
    public static List<TreeNode> getCacheTreeNodes(AbstractFormPlugin plugin, String cacheKey) {
        String json = plugin.getPageCache().get(cacheKey);
        List<TreeNode> treeNodes;
        if (StringUtils.isBlank(json)) {
            treeNodes = loadAppNodes();
            setCacheTreeNodes(plugin, cacheKey, treeNodes);
        } else {
            treeNodes = SerializationUtils.fromJsonStringToList(json, TreeNode.class);
        }
        return treeNodes;
    }

    public static void setCacheTreeNodes(AbstractFormPlugin plugin, String cacheKey, List<TreeNode> treeNodes) {
        String json = SerializationUtils.toJsonString(treeNodes);
        plugin.getPageCache().put(cacheKey, json);
    }

    /**
     * 获取云和应用节点
     */
    public static List<TreeNode> loadAppNodes() {
        Map<String, TreeNode> allNodes = new HashMap<>(16);
        List<TreeNode> cloudNodes = getCloudData();
        for (TreeNode node : cloudNodes) {
            allNodes.put(node.getId(), node);
        }
        List<TreeNode> appNodes = getAppData();
        for (TreeNode node : appNodes) {
            allNodes.put(node.getId(), node);
        }
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return cloudNodes;
    }


    private static List<TreeNode> getCloudData() {
        List<TreeNode> cloudNode = new ArrayList<>();
        DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject cloud : clouds) {
            TreeNode node = new TreeNode();
            // The cloud/ prefix keeps cloud ids apart from raw app ids in the shared map and
            // matches the parent ids built for apps in getAppData.
            String nodeID = "cloud/" + cloud.getString("id");
            node.setText(cloud.getString("name"));
            node.setParentid("0");
            node.setId(nodeID);
            cloudNode.add(node);
        }
        return cloudNode;
    }

    private static List<TreeNode> getAppData() {
        List<TreeNode> appNode = new ArrayList<>();
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : apps) {
            TreeNode node = new TreeNode();
            // Parent id is formed the same way as cloud node ids, which is what links each app
            // under its cloud.
            String parentId = "cloud/" + app.getString("bizcloud");
            String nodeID = app.getString("id");
            node.setId(nodeID);
            node.setParentid(parentId);
            node.setText(app.getString("name"));
            appNode.add(node);
        }
        return appNode;
    }

    /**
     * Example: clicking a cloud with apps A and B gives bizappid in (A, B); clicking app A gives
     * bizappid = A; an unknown node gives null, meaning no extra filter.
     */
    public QFilter buildAppQFilter(String nodeId, String nodesCacheKey) {
        List<String> appIds = new ArrayList<>();
        List<TreeNode> bizCloudNodes = getCacheTreeNodes(this, nodesCacheKey);
        for (TreeNode bizCloudNode : bizCloudNodes) {
            // Stops at the first cloud that either is the node or directly contains it.
            if (searchBizNode(bizCloudNode, nodeId, appIds)) break;
        }
        if (appIds.isEmpty()) {
            return null;
        } else if (appIds.size() == 1) {
            return new QFilter(KEY_BIZAPPID, "=", appIds.get(0));
        } else {
            return new QFilter(KEY_BIZAPPID, "in", appIds.toArray(new String[appIds.size()]));
        }
    }

    /**
     * Returns true once the node has been resolved. A matching cloud contributes all its apps'
     * ids, or its own id when it has no apps; a matching app contributes its own id.
     */
    private boolean searchBizNode(TreeNode bizCloudNode, String nodeId, List<String> appIds) {
        if (!StringUtils.equals(nodeId, bizCloudNode.getId())) {
            if (searchAppNode(bizCloudNode, nodeId)) {
                appIds.add(nodeId);
                return true;
            }
        } else {
            if (bizCloudNode.getChildren() != null) {
                for (TreeNode appNode : bizCloudNode.getChildren()) {
                    appIds.add(appNode.getId());
                }
            }
            if (appIds.isEmpty()) {
                appIds.add(nodeId);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks only the direct children of the cloud, one level deep.
     */
    private boolean searchAppNode(TreeNode bizCloudNode, String nodeId) {
        if (bizCloudNode.getChildren() != null) {
            for (TreeNode appNode : bizCloudNode.getChildren()) {
                if (StringUtils.equals(appNode.getId(), nodeId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both the rule and the balance-info pickers hide the show-disabled checkbox; the balance-info
     * picker also limits choices to non-template tables. Other referenced entities are left
     * untouched.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {

        String refEntityId = e.getRefEntityId();
        switch (refEntityId) {

            case "bal_balanceupdaterule":
                e.getCustomParams().put("showDisabledCheckbox", "false");
                break;
            case "bal_balanceinfo":
                e.addCustomQFilter(getBalFs());
                e.getCustomParams().put("showDisabledCheckbox", "false");
                break;


        }


    }

    /**
     * Any filter column under balancetablenumber gets the same non-template restriction as the
     * balance-info picker.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        super.filterColumnSetFilter(e);
        String key = e.getFieldName();
        if (key.startsWith("balancetablenumber.")) {
            e.addCustomQFilter(getBalFs());
        }
    }

    /**
     * Matches balance tables whose istemplate field equals "0".
     */
    private QFilter getBalFs() {
        return new QFilter("istemplate", "=", "0");
    }

    /**
     * Supplies a BOTPFileUtil constructed from the literal "bur".
     */
    protected BOTPFileUtil createFileUtil() {
        return new BOTPFileUtil("bur");
    }

}
