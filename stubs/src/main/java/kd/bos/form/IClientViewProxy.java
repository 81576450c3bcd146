// Stand-in for the platform interface of this name: the actions a form sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
