// Stand-in for the platform enum of this name: the import framework's validator slots, run in this
// order: filled-in values are legal (required columns filled, references matched once), then the
// record exists or not as the row's operation needs.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    FILL_IN_LEGAL_VALIDATOR,
    EXISTS_VALIDATOR
}
