// Stand-in for the platform interface of this name: the operation log service.
package kd.bos.log.api;

public interface ILogService {
    void addLog(OpLogAppInfo info);
}
