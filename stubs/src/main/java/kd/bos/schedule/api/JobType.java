// Stand-in for the platform enum of this name: when a dispatched job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
