/*
 * Inherits FileProvider unchanged, giving the app a provider class of its own.
 */
package com.veltazo.wheellauncher.files;

import androidx.core.content.FileProvider;

public class WheelLauncherFileProvider extends FileProvider {
}
