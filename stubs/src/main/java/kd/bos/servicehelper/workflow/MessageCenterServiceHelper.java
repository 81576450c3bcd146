// Stand-in for the platform class of this name: the message center. Each message sent is kept as a
// row of the store table host_message (title, content, entitynumber, bizdataid), so a scenario
// shows what was published.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final String TABLE = "host_message";

    private MessageCenterServiceHelper() {
    }

    /** Publishes the message; returns its id. */
    public static Long sendMessage(MessageInfo message) {
        DynamicObject row = new DynamicObject(Meta.entityType(TABLE));
        row.set("title", message.getTitle());
        row.set("content", message.getContent());
        row.set("entitynumber", message.getEntityNumber());
        row.set("bizdataid", message.getBizDataId());
        Store.current().save(row);
        return (Long) row.getPkValue();
    }
}
