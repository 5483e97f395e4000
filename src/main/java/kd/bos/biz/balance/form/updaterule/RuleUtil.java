/*
 * Helpers for the balance update rule form. They fill the update and rollback dropdowns with the
 * entity operations of the bill chosen in the "bill" field, turn a dotted field path into display
 * names, and resolve the metadata types behind the "bill" field and the chosen period field.
 * getPeriodEntityType builds on getMainEntityType, and both throw a KDBizException with a
 * localized message when a required selection is missing or of the wrong kind. getColFullName
 * instead reports an unknown path segment by returning the localized not-exist message as its
 * result.
 */
package kd.bos.biz.balance.form.updaterule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RuleUtil {
    /**
     * Returns the localized message with col substituted for %1; callers use it as text, not as an
     * exception.
     */
    public static String notExistCol(String col) {
        return ResManager.loadResFormat("字段【%1】不存在，请删除", "RuleUtil_0", "bos-biz-balance", col);
    }

    public static void reSetOpSelect(IFormView view) {
        IDataModel model = view.getModel();

        // Both dropdowns get the same item list, so update and rollback offer identical choices.
        List<ComboItem> ops = getOperationItems(model);

        ComboEdit edit = view.getControl("update");

        //更新操作
        edit.setComboItems(ops);
        //回滚操作
        edit = view.getControl("rollback");
        edit.setComboItems(ops);

        // Clears both values after replacing the items, so no selection is left pointing at an
        // operation of a previously chosen bill.
        model.setValue("update", null);
        model.setValue("rollback", null);
    }

    /**
     * Takes the form id from the selected bill's "number" and keeps only operations whose type
     * OperationTypeCache classifies as entity operations, each labelled by its localized name and
     * keyed by its key. Returns null when no bill is chosen.
     */
    private static List<ComboItem> getOperationItems(IDataModel model) {
        DynamicObject sourceEntity = (DynamicObject) model.getValue("bill");
        if (sourceEntity == null) {
            return null;
        }
        String formId = (String) sourceEntity.get("number");
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
        List<ComboItem> operationItems = new ArrayList<>();
        for (Map<String, Object> op : ops) {
            String opType = (String) op.get("type");
            if (OperationTypeCache.isEntityOperation(opType))
                operationItems.add(new ComboItem(LocaleString.fromMap((Map<String, String>) op.get("name")), (String) op.get("key")));
        }
        return operationItems;
    }

    /**
     * Turns a dotted field path into display names. For example, "material.name", where material
     * is a basedata field in an entry, becomes "Entry.Material.Name". Returns null for a blank
     * path. If a segment is unknown it returns the localized not-exist message, not an
     * exception.
     */
    public static String getColFullName(MainEntityType entity, String col) {
        if (StringUtils.isBlank(col)) {
            return null;
        }
        String[] proCols = col.split("\\.");
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        if (pro == null)
            return notExistCol(col);

        // The first segment's name is prefixed with the display names of its enclosing entities,
        // giving for example "Entry.Material".
        StringBuilder name = new StringBuilder(getFullName(pro.getParent(), pro.getDisplayName().getLocaleValue()));

        if (proCols.length > 1) {
            BasedataProp basePro = null;
            // Each further segment is looked up in the complex type of the previous basedata
            // property. The loop stops once a segment is not basedata, so later segments are
            // neither checked nor appended: "material.name.x", where name is text, still gives
            // "Entry.Material.Name".
            for (int i = 1; i < proCols.length && (pro instanceof BasedataProp); i++) {
                basePro = (BasedataProp) pro;
                MainEntityType type = (MainEntityType) basePro.getComplexType();
                pro = type.findProperty(proCols[i]);
                if (pro == null)
                    return notExistCol(col);
                String subName = null;
                // A property without a display name contributes the localized id label if it is
                // named "id", and an empty segment otherwise, so the number of dots still matches
                // the path.
                if (pro.getDisplayName() == null) {
                    if ("id".equals(pro.getName())) {
                        subName = ResManager.loadKDString("内码", "RuleUtil_1", "bos-biz-balance");
                    } else {
                        subName = "";
                    }
                } else {
                    subName = pro.getDisplayName().getLocaleValue();
                }
                name.append('.').append(subName);
            }
        }
        return name.toString();
    }

    /**
     * Walks up through the parents, prepending each display name, until the main entity is
     * reached; the main entity's own name is never included.
     */
    private static String getFullName(IDataEntityType parent, String colName) {
        if (parent instanceof MainEntityType) {
            return colName;
        } else {
            return getFullName(parent.getParent(), parent.getDisplayName().getLocaleValue() + "." + colName);
        }
    }

    /**
     * Reads the basedata object held in fieldName. If it is empty, this throws and asks the user
     * to select that field first, naming it by its display name. Otherwise the object's "id"
     * string is used as the metadata number.
     */
    public static MainEntityType getMainEntityType(IDataModel model, String fieldName) {
        DynamicObject entity = model.getDataEntity().getDynamicObject(fieldName);
        if (entity == null) {
            IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
            throw new KDBizException(
                    ResManager.loadResFormat("先选择“%1”", "RuleUtil_2", "bos-biz-balance", pro.getDisplayName().getLocaleValue()));
        }
        String number = entity.getString("id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(number);
        if (type == null) {
            throw new KDBizException(
                    ResManager.loadResFormat("元数据%1实体不存在", "RuleUtil_3", "bos-biz-balance", fieldName));
        }
        return type;
    }

    public static MainEntityType getPeriodEntityType(IDataModel model) {
        // Requires a period field, finds it on the bill's entity type and returns the base entity
        // type its basedata property points to. A property that is missing or not basedata fails
        // the instanceof check and throws.
        String periodCol = model.getDataEntity().getString("periodfield");

        if (StringUtils.isBlank(periodCol)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择“期间字段”", "RuleUtil_4", "bos-biz-balance"));
        }

        MainEntityType entity = getMainEntityType(model, "bill");

        IDataEntityProperty pro = entity.findProperty(periodCol);

        if (pro instanceof BasedataProp) {
            return MetadataServiceHelper.getDataEntityType(
                    ((BasedataProp) pro).getBaseEntityId());
        }
        throw new KDBizException(ResManager.loadKDString("“期间字段”必须是基础资料类型字段", "RuleUtil_5", "bos-biz-balance"));
    }
}
