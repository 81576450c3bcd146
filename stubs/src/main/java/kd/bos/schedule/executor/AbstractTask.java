// Stand-in for the platform class of this name: the work of a job. execute runs with the job's
// parameters; the data it feeds back is what the finished task reports.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
