// Part of the stand-in: the hrcs app's prompt service (IHRCSService), reading the prompts set for
// a form's control from the rows of hrcs_prompt, in row order. A "${field}" in a prompt is filled
// with that field of the data the caller gives.
package kd.hr.hbp.business.servicehelper.hrm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Filters;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class HRCSPromptService {
    private static final Pattern FIELD = Pattern.compile("\\$\\{([\\w.]+)}");

    /** The prompts as HTML paragraphs. */
    public List<String> queryPromptContent(String formId, String controlKey, DynamicObject data) {
        List<String> html = new ArrayList<>();
        queryPromptForString(formId, controlKey, data).forEach(text -> html.add("<p>" + text + "</p>"));
        return html;
    }

    /** The prompts as plain text. */
    public List<String> queryPromptForString(String formId, String controlKey, DynamicObject data) {
        List<String> texts = new ArrayList<>();
        for (DynamicObject row : Store.current().load("hrcs_prompt", new QFilter[]{new QFilter("form", "=", formId),
                new QFilter("control", "=", controlKey)}, "id", -1)) {
            Matcher m = FIELD.matcher(row.getString("content"));
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                List<Object> values = data == null ? new ArrayList<>() : Filters.values(data, m.group(1));
                m.appendReplacement(text, Matcher.quoteReplacement(values.isEmpty() ? "" : Values.text(values.get(0))));
            }
            texts.add(m.appendTail(text).toString());
        }
        return texts;
    }
}
