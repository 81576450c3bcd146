/*
 * Popup that shows a tips text passed in by its opener and, when OK is clicked, returns the chosen
 * radio group value to the parent page and closes.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 角色变更选择弹窗编辑插件，确认后将所选项返回父页面
 */
public final class RoleChangeEditPlugin extends HRDataBaseEdit implements OthStructConstants {

  public static final String BTNOK = "btnok";

  @Override
  public void beforeBindData(EventObject e) {
    getModel().setValue("tips", getView().getFormShowParameter().getCustomParam("tips"));
  }

  @Override
  public void registerListener(EventObject e) {
    // Registering here is what lets click receive the OK button's events.
    Button okButton = this.getView().getControl(BTNOK);
    okButton.addClickListener(this);
  }

  @Override
  public void click(EventObject evt) {
    Control source = (Control)evt.getSource();
    // Clicks from other controls are ignored; the returned value is the selected radio option as a
    // string.
    if (StringUtils.equals(source.getKey(), BTNOK)) {
      String radiogroupfield = this.getModelValStr("radiogroupfield");
      this.getView().returnDataToParent(radiogroupfield);
      this.getView().close();
    }
  }

}
