/*
 * Converts one person-info map into a MainPersonModel: text fields are copied as strings, the
 * primary flag is parsed, and the two dates are built from millisecond text.
 */
package kd.hr.haos.business.util;

import java.util.Date;
import java.util.Map;

import kd.hr.haos.common.model.MainPersonModel;

/**
 * 历史主要人员
 */
public final class HisMainPeopleHelper {
    private HisMainPeopleHelper() {
    }

    /** 负责人信息（AdminOrgQueryServiceHelper.getPersonInfo 的一项，日期为毫秒数字符串）转为主要人员 */
    public static MainPersonModel convert(Map<String, Object> person) {
        MainPersonModel model = new MainPersonModel();
        model.setPersonName(text(person.get("name")));
        model.setPersonNumber(text(person.get("number")));
        model.setPosType(text(person.get("postype")));
        model.setPosName(text(person.get("position")));
        model.setStdPosName(text(person.get("job")));
        model.setLaborRelStatus(text(person.get("laborrelstatus")));
        model.setLaborRelType(text(person.get("laborreltype")));
        // A missing value becomes "null" and so false; any text other than "true", in any letter
        // case, is false.
        model.setPrimary(Boolean.parseBoolean(String.valueOf(person.get("isprimary"))));
        model.setStartDate(date(person.get("effdt")));
        model.setEndDate(date(person.get("leffdt")));
        return model;
    }

    private static String text(Object value) {
        // Non-null values of any type become their text; null stays null.
        return value == null ? null : String.valueOf(value);
    }

    private static Date date(Object millis) {
        // Example: "0" gives the epoch start; text that is not a number throws
        // NumberFormatException.
        return millis == null ? null : new Date(Long.parseLong(String.valueOf(millis)));
    }
}
