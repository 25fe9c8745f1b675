/*
 * Maps integer join codes to join kinds; getJoinType(2) returns RIGHT_OUTER_JOIN.
 */
package com.mivirel.reporting.metadata.query.dialect;

public enum JoinType
{
    INNER_JOIN, LEFT_OUTER_JOIN, RIGHT_OUTER_JOIN, FULL_OUTER_JOIN;

    public static JoinType getJoinType(int joinType)
    {
        switch (joinType)
        {
            case 1:
                return LEFT_OUTER_JOIN;
            case 2:
                return RIGHT_OUTER_JOIN;
            case 3:
                return FULL_OUTER_JOIN;
        }
        // Any code other than 1, 2 or 3 falls here, so 0, negatives or 7 all give INNER_JOIN.
        return INNER_JOIN;
    }
}
