// Stand-in for the platform enum of this name: the data status of a history-model version, as
// stored in its datastatus field.
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    TO_BE_EFFECT("0"),
    EFFECTING("1"),
    EXPIRED("2"),
    DISCARDED("-1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
