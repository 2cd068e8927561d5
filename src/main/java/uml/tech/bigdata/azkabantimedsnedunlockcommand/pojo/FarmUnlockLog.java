package uml.tech.bigdata.azkabantimedsnedunlockcommand.pojo;

/**
 * One stored unlock command: the content to send to the topic for the vehicle did.
 */
public class FarmUnlockLog {

    String did;

    String topic;

    String content;

    public String getDid() {
        return did;
    }

    public String getTopic() {
        return topic;
    }

    public String getContent() {
        return content;
    }
}
