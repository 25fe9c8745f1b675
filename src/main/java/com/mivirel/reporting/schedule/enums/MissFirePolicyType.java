/*
 * Enum of misfire policies with integer codes, plus a lookup from a code back to its constant.
 */
package com.mivirel.reporting.schedule.enums;

public enum MissFirePolicyType {
    IGNORE(2),
    RUNALL(-1),
    RUNONCE(1);

    private int value;

    public int getValue() {
        return value;
    }

    MissFirePolicyType(int value) {
        this.value = value;
    }

    /**
     * Codes -1, 1 and 2 map to their constants, and any other code falls back to RUNONCE.
     */
    public static MissFirePolicyType getMissFirePolicyType(int code) {
        switch (code) {
            case -1:
                return RUNALL;

            case 1:
                return RUNONCE;

            case 2:
                return IGNORE;

            default:
                return RUNONCE;
        }
    }
}
