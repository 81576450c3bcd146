// Stand-in for the platform class of this name: the state of a dispatched task, whether it has
// ended, and the data (JSON) it reported.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
