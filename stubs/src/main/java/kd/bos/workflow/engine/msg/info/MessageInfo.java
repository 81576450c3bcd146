// Stand-in for the platform class of this name: a message for the message center
// (MessageCenterServiceHelper): its title and content, and the business object it tells of.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
    private String title;
    private String content;
    private String entityNumber;
    private Long bizDataId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }
}
