// Stand-in for the platform class of this name: a stored row that references a base data record.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final String refEntity;
    private final Object refPkValue;

    public BaseDataCheckRefrenceResult(String refEntity, Object refPkValue) {
        this.refEntity = refEntity;
        this.refPkValue = refPkValue;
    }

    @Override
    public String toString() {
        return refEntity + "#" + refPkValue;
    }
}
