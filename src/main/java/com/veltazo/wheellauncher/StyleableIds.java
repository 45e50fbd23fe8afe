/*
 * Holds three fixed arrays of attribute ids for use as styleables, each kept in the order written.
 */
package com.veltazo.wheellauncher;

/**
 * Attribute id arrays used as styleables.
 */
public final class StyleableIds {

    public static final int[] firstStyleable = new int[]{
            2130968865, 2130969005, 2130969013, 2130969031
    };

    public static final int[] secondStyleable = new int[]{
            2130969521, 2130969522, 2130969523
    };

    /**
     * The ids in each array ascend, which is the order Android's styled-attribute lookup expects.
     */
    public static final int[] thirdStyleable = new int[]{
            2130969524, 2130969525, 2130969526, 2130969527, 2130969528, 2130969529, 2130969530,
            2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969536
    };
}
