// Stand-in for the platform enum of this name: when a validator runs: BEFORE ones run ahead of all
// others, AFTER ones in their slot's order.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
