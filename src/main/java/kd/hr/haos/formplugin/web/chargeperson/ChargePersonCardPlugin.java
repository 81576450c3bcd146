/*
 * Fills a charge-person card from its "id" parameter. It loads the charge-person record, resolves
 * the linked personnel file through the hspm service, fetches that file's card fields, and writes
 * the photo, up to two superiors and the personal details into controls. Privacy rules are applied
 * before display: the unmasked values are cached in the page cache as JSON under "person" and
 * masked values are shown. A "view_desensitize" click then restores the original for each field
 * whose strategy is click-to-view. The full superior list and its count are also cached, so a
 * "leader_more" click can pass them to the haos_chargepersoncardmore modal.
 */
package kd.hr.haos.formplugin.web.chargeperson;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class ChargePersonCardPlugin extends HRDataBaseEdit implements HAOSChargePersonConstants{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With no id nothing is loaded, and the card keeps its design-time content.
        Object idStr = this.getView().getFormShowParameter().getCustomParam("id");
        if (idStr != null)
        {
            // String.valueOf accepts the id as either a number or text; non-numeric text throws
            // NumberFormatException.
            Long id = Long.valueOf(String.valueOf(idStr));
            setUserInfoToPage(id);
        }

    }

    //加载任职记录信息
    private void setUserInfoToPage(Long id) {
        //查询主管，主管的关联的任职记录
        ChargePersonDomainServiceImpl chargePersonRepository = new ChargePersonDomainServiceImpl();
        // Any of the three lookups below can end the chain. A missing record, no personnel file or
        // no card fields hides only the "chargeinfo" control and leaves the rest of the card
        // untouched.
        DynamicObject chargePerson = chargePersonRepository.loadOneById(id);


        if (chargePerson == null){
            this.getView().setVisible(Boolean.FALSE, new String[]{"chargeinfo"});
            return;
        }

        // The hspm lookup is keyed by the record's employment-position-org relation id, not by the
        // charge-person id.
        Long depEmpId = chargePerson.getLong("empposorgrel.id");

        // 获取spm 人员档案Id
        List<Long> depEmpIds = new ArrayList<Long>(1);
        depEmpIds.add(depEmpId);

        DynamicObject[] ermanFileByDepempArr = (DynamicObject[]) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getErmanFileByDepempId", new Object[] { depEmpIds });
        if (ermanFileByDepempArr.length == 0 ){
            this.getView().setVisible(Boolean.FALSE, new String[]{"chargeinfo"});
            return;
        }
        // When several files come back, only the first is used.
        Long fileId = ermanFileByDepempArr[0].getLong("id");

        List<Long> fileIds = new ArrayList<>(1);
        fileIds.add(fileId);
        List<Map<String, Object>> personMapList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRService("hspm", "IHSPMService", "getCardFields", new Object[] { fileIds });

        if (CollectionUtils.isEmpty(personMapList)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"chargeinfo"});
            return;
        }

        Map<String,Object> personMap = personMapList.get(0);

        //设置头像
        Image image = (Image) this.getView().getControl("headsculpture");
        // The photo is never masked. The three calls that follow must keep their order:
        // setPrivacyToPage caches the originals and then overwrites personMap in place with masked
        // values, which setInfoToPage writes out. Swapping them would display the unmasked values.
        image.setUrl(HRImageUrlUtil.getImageFullUrl((String) personMap.get("headsculpture")));

        //设置主管信息
        setLeaderInfo(personMap);


        //判断是否展示脱敏信息
        setPrivacyToPage(personMap);

        //设置信息
        setInfoToPage(personMap);

    }

    /**
     * 设置信息 并根据内容是否隐藏或显示
     * @param personMap
     */
    private void setInfoToPage(Map<String, Object> personMap) {

        // Name and number are always written, even when empty. The other four fields are hidden
        // when empty, and that test sees the value after masking.
        Label nameLable = (Label)this.getView().getControl("name");
        nameLable.setText((String)personMap.get("name"));

        Label numberLable = (Label)this.getView().getControl("number");
        numberLable.setText((String)personMap.get("number"));

        if (HRStringUtils.isNotEmpty((String)personMap.get("position"))){
            Label positionLable = (Label)this.getView().getControl("position");
            positionLable.setText((String)personMap.get("position"));
        }else{
            // An empty position hides its own label, while empty gender, phone and email hide the
            // vectorap_sex, vectorap_phone and vectorap_email controls.
            this.getView().setVisible(Boolean.FALSE, new String[]{"position"});
        }

        if (HRStringUtils.isNotEmpty((String)personMap.get("gender"))){
            Label genderLable = (Label)this.getView().getControl("gender");
            genderLable.setText((String)personMap.get("gender"));
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"vectorap_sex"});
        }

        if (HRStringUtils.isNotEmpty((String)personMap.get("phone"))){
            Label phoneLable = (Label)this.getView().getControl("phone");
            phoneLable.setText((String)personMap.get("phone"));
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"vectorap_phone"});
        }

        if (HRStringUtils.isNotEmpty((String)personMap.get("peremail"))){
            Label peremailLable = (Label)this.getView().getControl("peremail");
            peremailLable.setText((String)personMap.get("peremail"));
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"vectorap_email"});
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both keys here is what routes their clicks to click.
        this.addClickListeners(new String[]{"leader_more", "view_desensitize"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String clickingButton = source.getKey();
        if (HRStringUtils.equals(clickingButton, "leader_more")) {
            FormShowParameter showPersonInfoParameter = new FormShowParameter();
            showPersonInfoParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The cached list and count are written only by setLeaderInfo, and only when the
            // superior list is non-empty.
            showPersonInfoParameter.setCustomParam("leader_more", getView().getPageCache().get("leader_more"));
            showPersonInfoParameter.setCustomParam("leader_number", getView().getPageCache().get("leader_number"));

            showPersonInfoParameter.setFormId("haos_chargepersoncardmore");
            this.getView().showForm(showPersonInfoParameter);
        } else if (HRStringUtils.equals(clickingButton, "view_desensitize")) {
            setDesensitizeToMap();
        }
    }

    /**
     * 点击查看脱敏，查看脱敏信息
     */
    private void setDesensitizeToMap() {
        String personInfo = getView().getPageCache().get("person");
        // Reads the unmasked values that setPrivacyToPage cached during the same load that made
        // this control visible.
        Map<String,Object> personMap = (Map<String,Object>) JSONObject.parse(personInfo);

        boolean nameClickView = this.checkClickView("hrpi_employee", "name");
        boolean personnumberClickView =  this.checkClickView("hrpi_employee", "number");
        boolean genderClickView =  this.checkClickView("hrpi_percre", "gender");
        boolean positionClickView =  this.checkClickView("hrpi_empposorgrel", "position");
        boolean phoneClickView =  this.checkClickView("hrpi_percontact", "phone");
        boolean peremailClickView =  this.checkClickView("hrpi_percontact", "peremail");

        // The control is hidden after one use, because the originals are now on screen and nothing
        // on this page masks them again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"view_desensitize"});

        // A field is restored only when its strategy is click-to-view; fields under other
        // strategies keep the masked text from setInfoToPage. A field that was never masked is
        // simply rewritten with the same text.
        if(nameClickView){
            Label nameLable = (Label)this.getView().getControl("name");
            nameLable.setText((String)personMap.get("name"));
        }

        if(personnumberClickView){
            Label numberLable = (Label)this.getView().getControl("number");
            numberLable.setText((String)personMap.get("number"));
        }

        if(positionClickView){
            Label positionLable = (Label)this.getView().getControl("position");
            positionLable.setText((String)personMap.get("position"));
        }



        if(genderClickView){
            Label genderLable = (Label)this.getView().getControl("gender");
            genderLable.setText((String)personMap.get("gender"));
        }

        if(phoneClickView){
            Label phoneLable = (Label)this.getView().getControl("phone");
            phoneLable.setText((String)personMap.get("phone"));
        }

        if(peremailClickView){
            Label peremailLable = (Label)this.getView().getControl("peremail");
            peremailLable.setText((String)personMap.get("peremail"));
        }

    }

    /**
     * Asks the privacy center which desensitize strategy applies to the field in the "LIST" scene,
     * judged against a new empty data object of the entity so that no row values affect the
     * answer. Returns true only when the strategy is "CLICKVIEW".
     */
    private boolean checkClickView(String entityNumber, String fieldName) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        FilterField filterField = FilterField.create(entityType, fieldName);
        String strategy = PrivacyCenterUtils.getDesensitizeStrategy(filterField.getFieldProp(), "LIST", dynamicObject);
        if ("CLICKVIEW".equals(strategy)){
            return true;
        }
        return false;
    }


    /**
     * 设置主管信息，并根据内容是否领导信息
     * @param personMap
     */
    private void setLeaderInfo(Map<String, Object> personMap) {
        // Each entry is a superior's map, read here for "headsculpture" and "name".
        List<Map<String, Object>> chargeInfoMapList = (List<Map<String, Object>>) personMap.get("chargeinfo");

        // Visibility depends on the count. None hides the whole "chargeinfo" control; one hides
        // the second slot and "leader_more"; two hide only "leader_more"; three or more keep
        // everything visible, though only the first two fill slots.
        if (CollectionUtils.isEmpty(chargeInfoMapList)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"chargeinfo"});
        }else if (chargeInfoMapList.size() == 1 ){
            this.getView().setVisible(Boolean.FALSE, new String[]{"leader_photo1","leader_name1","leader_more"});
        }else if (chargeInfoMapList.size() == 2 ){
            this.getView().setVisible(Boolean.FALSE, new String[]{"leader_more"});
        }

        //领导信息不为空时，设置领导信息
        if (!CollectionUtils.isEmpty(chargeInfoMapList)){

            // Slots are numbered from 0, so the first superior goes to leader_photo0/leader_name0
            // and the second to leader_photo1/leader_name1, which is why a single superior hides
            // the "1" controls. Example: with 3 superiors, slots 0 and 1 are filled and the label
            // reads "(3)".
            for (int i = 0 ;i < 2 && i < chargeInfoMapList.size() ; i++){
                Map<String, Object> leaderMap =  chargeInfoMapList.get(i);
                String leaderPhoto = "leader_photo"+i;
                String leaderName = "leader_name"+i;
                Image photo = (Image) this.getView().getControl(leaderPhoto);
                photo.setUrl(HRImageUrlUtil.getImageFullUrl((String) leaderMap.get("headsculpture")));
                Label name = (Label)this.getView().getControl(leaderName);
                name.setText((String) leaderMap.get("name"));
            }

            Label number = (Label)this.getView().getControl("leader_number");
            number.setText("("+chargeInfoMapList.size()+")");
            // The full list is cached, not just the two shown, so the modal can display every
            // superior.
            getView().getPageCache().put("leader_more",JSON.toJSONString(chargeInfoMapList));
            getView().getPageCache().put("leader_number",String.valueOf(chargeInfoMapList.size()));

        }
    }

    /**
     * 判断用户是否有脱敏字段，将原始信息保存在缓存中，根据是否可脱敏查看进行二次显示
     * @param personMap
     */
    private void setPrivacyToPage(Map<String, Object> personMap) {

        // Each check uses the current language and the "LIST" scene, the same scene used by
        // checkClickView and by the masking calls below.
        boolean namePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee", "name", Lang.get().toString(), "LIST",null);
        boolean personnumberPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee", "number", Lang.get().toString(), "LIST",null);
        boolean genderPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_percre", "gender", Lang.get().toString(), "LIST",null);
        boolean positionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_empposorgrel", "position", Lang.get().toString(), "LIST",null);
        boolean phonePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_percontact", "phone", Lang.get().toString(), "LIST",null);
        boolean peremailPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_percontact", "peremail", Lang.get().toString(), "LIST",null);

        // The view control is shown when any field is masked, then hidden again if none of the six
        // fields allows click-to-view; when nothing is masked it is hidden outright. Example: if
        // only phone is masked and only email is CLICKVIEW, the control stays visible.
        if (namePrivacy||personnumberPrivacy||genderPrivacy||positionPrivacy||phonePrivacy||peremailPrivacy){
            this.getView().setVisible(Boolean.TRUE, new String[]{"view_desensitize"});
            //去掉点击查看脱敏的权限
            boolean nameClickView = this.checkClickView("hrpi_employee", "name");
            boolean personnumberClickView =  this.checkClickView("hrpi_employee", "number");
            boolean genderClickView =  this.checkClickView("hrpi_percre", "gender");
            boolean positionClickView =  this.checkClickView("hrpi_empposorgrel", "position");
            boolean phoneClickView =  this.checkClickView("hrpi_percontact", "phone");
            boolean peremailClickView =  this.checkClickView("hrpi_percontact", "peremail");
            if(!(nameClickView||personnumberClickView||genderClickView||positionClickView||phoneClickView||peremailClickView)){
                this.getView().setVisible(Boolean.FALSE, new String[]{"view_desensitize"});
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{"view_desensitize"});
        }

        // The originals are copied and cached before the masking below overwrites personMap.
        // Caching after the masking would store masked values, and the view control would then
        // redisplay masked text.
        Map<String, Object> personInfoMap = Maps.newHashMap();
        personInfoMap.put("name",personMap.get("name"));
        personInfoMap.put("number",personMap.get("number"));
        personInfoMap.put("position",personMap.get("position"));
        personInfoMap.put("gender",personMap.get("gender"));
        personInfoMap.put("phone",personMap.get("phone"));
        personInfoMap.put("peremail",personMap.get("peremail"));
        getView().getPageCache().put("person",JSON.toJSONString(personInfoMap));

        // Masked values replace the originals in the caller's map, which setInfoToPage reads next.
        if(namePrivacy){
            String personName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee", "name", Lang.get().toString(), "LIST",null,personMap.get("name"));
            personMap.put("name",personName);
        }

        if(personnumberPrivacy){
            String personNumber = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee", "number", Lang.get().toString(), "LIST",null,personMap.get("number"));
            personMap.put("number",personNumber);
        }

        if(genderPrivacy){
            String gender = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_percre", "gender", Lang.get().toString(), "LIST",null,personMap.get("gender"));
            personMap.put("gender",gender);
        }

        if(positionPrivacy){
            String posName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_empposorgrel", "position", Lang.get().toString(), "LIST",null,personMap.get("position"));
            personMap.put("position",posName);
        }

        if(phonePrivacy){
            String phone = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_percontact", "phone", Lang.get().toString(), "LIST",null,personMap.get("phone"));
            personMap.put("phone",phone);
        }

        if(peremailPrivacy){
            String peremail = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_percontact", "peremail", Lang.get().toString(), "LIST",null,personMap.get("peremail"));
            personMap.put("peremail",peremail);
        }

    }

}
