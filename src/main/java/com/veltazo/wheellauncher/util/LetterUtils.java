package com.veltazo.wheellauncher.util;

public class LetterUtils {

    /**
     * The section letter of an upper-cased initial: digits fall under "#", anything else keeps its
     * own letter.
     */
    public static String normalizeLetter(String letter) {
        // Only a single-character digit becomes "#". "77", "A" and "" come back unchanged, and the
        // length check keeps charAt away from an empty string.
        if (letter.length() == 1 && Character.isDigit(letter.charAt(0))) {
            return "#";
        }
        return letter;
    }
}
