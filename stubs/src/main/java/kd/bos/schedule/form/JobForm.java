// Stand-in for the platform class of this name: dispatches a job and shows its progress window
// (form host_taskprogress) over the view. The job's task class runs with the job's parameters on
// the thread pool stand-in (so on the caller's thread); when it has ended, the window holds the
// task's state as {"taskinfo": TaskInfo as JSON, its data the task's fed-back data} and hands it
// to the window's close callback when the user closes it.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public final class JobForm {
    private static final String PROGRESS_FORM = "host_taskprogress";

    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        FormShowParameter window = new FormShowParameter();
        window.setFormId(PROGRESS_FORM);
        window.setCaption(jobFormInfo.getCaption());
        window.getOpenStyle().setShowType(ShowType.Modal);
        window.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(window);
        TaskInfo taskInfo = run(jobFormInfo.getJobInfo());
        view.getView(window.getPageId()).returnDataToParent(
                Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(taskInfo)));
    }

    private static TaskInfo run(JobInfo job) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(String.valueOf(Store.current().newId()));
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            ThreadPools.newFixedThreadPool(job.getName(), 1).submit(() -> {
                task.execute(RequestContext.get(), job.getParams());
                return null;
            }).get();
            taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
            Journal.add("task " + job.getName() + " ended: " + taskInfo.getData());
        } catch (ExecutionException e) {
            Journal.add("task " + job.getName() + " failed: " + e.getCause());
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException("cannot run task " + job.getTaskClassname(), e);
        }
        taskInfo.setTaskEnd(true);
        return taskInfo;
    }
}
