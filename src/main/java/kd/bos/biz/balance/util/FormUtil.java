/*
 * Registers a form plugin as the before-F7-selection listener on the named basedata fields of that
 * same form.
 */
package kd.bos.biz.balance.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtil {
    /**
     * 在插件中添加对F7的监听
     * @param form 插件
     * @param f7Name f7Key
     */
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // The control lookup below needs an AbstractFormPlugin, so any other listener type is
        // rejected with a localized error naming its class.
        if(!(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(ResManager.loadResFormat("%1插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener", "FormUtil_0", Const.SYS_TYPE, form.getClass().getName()));
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin) form;
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++){
            f7 = (BasedataEdit)localForm.getControl(f7Name[i]);
            // Names with no matching control are skipped; a control that is not a BasedataEdit
            // fails the cast above.
            if (f7 != null){
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

}
