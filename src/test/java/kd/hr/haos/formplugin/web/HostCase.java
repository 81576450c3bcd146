package kd.hr.haos.formplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;

/**
 * Drives the stand-in host as the runner does: a scenario's rows and user, the form it opens, the
 * user's acts; the journal says what the user saw.
 */
public abstract class HostCase {

    protected static FormView start(String scenario) {
        JSONObject json = JSON.parseObject(scenario, Feature.OrderedField);
        Runner.load(json);
        return Runner.open(json.getJSONObject("open"));
    }

    protected static void act(String act) {
        Runner.act(JSON.parseObject(act, Feature.OrderedField));
    }

    protected static FormView view(String formId) {
        return Host.views().stream().filter(v -> v.getFormId().equals(formId)).reduce((a, b) -> b).orElse(null);
    }

    protected static List<String> journal(String part) {
        return Journal.lines().stream().filter(l -> l.contains(part)).collect(Collectors.toList());
    }
}
