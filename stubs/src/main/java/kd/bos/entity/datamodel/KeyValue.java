// Stand-in for the platform class of this name: a key with its caption and its place (seq).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public String value;
    public int seq;

    public KeyValue(String key, String value, int seq) {
        this.key = key;
        this.value = value;
        this.seq = seq;
    }

    @Override
    public String toString() {
        return seq + ":" + key + "=" + value;
    }
}
