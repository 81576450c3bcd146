// Part of the stand-in host: the pages a form shows in its tabs, named in its metadata as
// "pages": {"<tab key>": {"form": "<form id>", "match": {"<page field>": "<own field>"}}}. When the
// form has bound its data, each page opens in its tab holding the stored row of its entity whose
// fields equal the form's (or a new row holding them), and its page id is cached under
// "<tab key>_PageId"; saving the form saves its pages with it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Pages {
    private Pages() {
    }

    private static JSONObject pages(FormView view) {
        JSONObject f = Meta.file(view.getFormId());
        return f == null ? null : f.getJSONObject("pages");
    }

    public static void open(FormView view) {
        JSONObject pages = pages(view);
        if (pages == null) {
            return;
        }
        for (String tab : pages.keySet()) {
            JSONObject page = pages.getJSONObject(tab);
            Map<String, Object> values = new LinkedHashMap<>();
            List<QFilter> filters = new ArrayList<>();
            page.getJSONObject("match").forEach((field, own) -> {
                Object v = Values.plain(view.getModel().getValue(String.valueOf(own)));
                values.put(field, v);
                filters.add(new QFilter(field, "=", v));
            });
            List<DynamicObject> found = Store.current().load(Meta.entityOf(page.getString("form")),
                    filters.toArray(new QFilter[0]), null, 1);
            BillShowParameter p = new BillShowParameter();
            p.setFormId(page.getString("form"));
            p.setPkId(found.isEmpty() ? null : found.get(0).getPkValue());
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey(tab.toLowerCase());
            FormView child = Host.open(p, view);
            if (found.isEmpty()) {
                child.getModel().beginInit();
                values.forEach(child.getModel()::setValue);
                child.getModel().endInit();
            }
            view.getPageCache().put(tab + "_PageId", p.getPageId());
        }
    }

    /** Saves the form's pages; the first failure is the result. */
    public static OperationResult save(FormView view, OperationResult result, OperateOption option) {
        JSONObject pages = pages(view);
        for (String tab : pages == null ? new ArrayList<String>() : pages.keySet()) {
            FormView child = Host.view(view.getPageCache().get(tab + "_PageId"));
            if (result.isSuccess() && child != null) {
                result = OperationServiceHelper.executeOperate("save", child.getEntityId(),
                        new DynamicObject[]{child.getModel().getDataEntity()}, option);
                if (result.isSuccess()) {
                    child.getModel().setDataChanged(false);
                }
            }
        }
        return result;
    }
}
