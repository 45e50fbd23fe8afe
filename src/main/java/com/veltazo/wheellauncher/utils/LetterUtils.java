package com.veltazo.wheellauncher.utils;

import java.util.Arrays;

public class LetterUtils {

    /**
     * Whether the array holds the value, compared exactly (case included).
     */
    public static boolean contains(String[] array, String value) {
        return Arrays.asList(array).contains(value);
    }
}
