/*
 * Builds the modal that shows every direct superior of a charge person as a row of avatars. While
 * the form's custom control metadata loads, the JSON list passed in the "leader_more" parameter
 * becomes a flex panel of 24px round images. Those items are placed under the form's "info_flex"
 * control. After data binding, the heading label shows the count passed in "leader_number".
 * ChargePersonCardPlugin puts both parameters in place when its "leader_more" control is clicked.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class ChargePersonCardMorePlugin extends HRDataBaseEdit implements HAOSChargePersonConstants {

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);

		FormShowParameter source = (FormShowParameter) args.getSource();
		Map<String, Object> customParams = source.getCustomParams();
		// The parameter is a JSON array string of maps; only each map's "headsculpture" entry is
		// read below.
		String leadersJson = (String) customParams.get("leader_more");
		List<Map> personList = JSON.parseArray(leadersJson, Map.class);
		FlexPanelAp leadersFlexPanelAp = createLeadersFlexPanelAp(personList);
		Map<String, Object> mapHeadMap = new HashMap<>();
		mapHeadMap.put("id", "info_flex");
		// Only the generated "items" are kept, paired with the id "info_flex", so the images are
		// attached to that existing control rather than adding the panel itself.
		mapHeadMap.put("items", leadersFlexPanelAp.createControl().get("items"));
		args.getItems().add(mapHeadMap);
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String number = (String) getView().getFormShowParameter().getCustomParam("leader_number");
		Label numberLabel = (Label) this.getView().getControl("leader_number");
		// The number is the count string cached by the card plugin, so three superiors give the
		// heading "直接上级(3)".
		numberLabel.setText(String.format(ResManager.loadKDString("直接上级(%s)", "ChargePersonCardMorePlugin_0", "hrmp-haos-formplugin", new Object[0]), number));
	}


	/**
	 *   获取 横向布局标题的FlexPanelAp
	 * @param personList
	 * @return
	 */
	public static FlexPanelAp createLeadersFlexPanelAp(List<Map> personList) {
		FlexPanelAp myFlexFlexPanelAp = getMyFlexFlexPanelAp();

		// The walk runs backwards, so the last person is added first. Each key keeps that person's
		// list index: with three people the row holds headsculpture_2, headsculpture_1,
		// headsculpture_0.
		for (int i = personList.size() - 1; i >= 0; i--) {

			Map<String, Object> map = personList.get(i);

			ImageAp headSculptureImageAp = getHeadSculptureImageAp(i);
			// 设置领导头像
			String pic = (String) map.getOrDefault("headsculpture", "");
			if (HRStringUtils.isNotEmpty(pic)) {
				headSculptureImageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(pic));
			}

			myFlexFlexPanelAp.getItems().add(headSculptureImageAp);
		}
		return myFlexFlexPanelAp;
	}

	/**
	 * flexPanel
	 * @return
	 */
	public static FlexPanelAp getMyFlexFlexPanelAp() {
		FlexPanelAp ap = new FlexPanelAp();

		ap.setId("kVcGY4BJCq");
		// Makes a single row with no wrapping and items packed at the start; grow 0 keeps the
		// panel from stretching.
		ap.setDirection("row");
		ap.setAlignContent("flex-start");
		ap.setAlignItems("flex-start");
		ap.setJustifyContent("flex-start");
		ap.setIndex(6);
		ap.setKey("myflex");
		ap.setWrap(false);
		ap.setGrow(0);
		return ap;

	}

	/**
	 * 领导头像
	 * @param index
	 * @return
	 */
	public static ImageAp getHeadSculptureImageAp(int index) {
		ImageAp ap = new ImageAp();
		ap.setImageKey("/icons/pc/other/default_head.png" );
		ap.setId("micCxIk7ib");
		ap.setRadius("12px");
		// The index suffix gives each avatar its own key within the panel.
		ap.setKey("headsculpture_" + index);
		ap.setHeight(new LocaleString("24px" ));
		ap.setParentId("P6iQxj89uf");
		ap.setWidth(new LocaleString("24px" ));
		ap.setGrow(0);
		ap.setShrink(1);
		Style style = new Style();
		Margin margin = new Margin();
		// The 12px top and left margins space each avatar from the one before it and from the
		// panel edge.
		margin.setTop("12px" );
		margin.setRight("0px" );
		margin.setBottom("0px" );
		margin.setLeft("12px" );
		style.setMargin(margin);
		ap.setStyle(style);
		return ap;

	}
}
