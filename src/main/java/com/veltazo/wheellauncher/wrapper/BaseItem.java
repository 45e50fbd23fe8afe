package com.veltazo.wheellauncher.wrapper;

/**
 * Base of the entries that the wheel's app adapters show.
 */
public class BaseItem {
}
