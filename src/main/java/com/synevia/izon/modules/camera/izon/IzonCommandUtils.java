/*
 * Static helpers that convert between a 0–100 sensitivity slider and camera thresholds, plus
 * motion-region constants.
 */
package com.synevia.izon.modules.camera.izon;

import com.synevia.izon.modules.camera.MotionRegion;

public class IzonCommandUtils {
    // Maximum value of the sensitivity slider.
    private final static float MAX_SENSITIVITY_SLIDER_VALUE = 100f;

    public static MotionRegion getDefaultMotionRegion() {
        return new MotionRegion(20, 20, 610, 450);
    }

    /**
     * The parser multiplies region cell coordinates by this 16.
     */
    public static float getMotionRegionCellConversionFactor() {
        return 16f;
    }

    /**
     * Slider 0 gives kMaxMotionThreshold, and a full 100 lowers it by 60; slider 50 gives the
     * maximum minus 30.
     */
    public static int convertSliderValueToRoiThreshold(int sliderValue) {
        return (int)(IzonCommandsDefns.kMaxMotionThreshold - (60 * (sliderValue / MAX_SENSITIVITY_SLIDER_VALUE)));
    }

    /**
     * Inverse of the conversion above, truncated: the maximum minus 30 gives 50.
     */
    public static int convertRoiThresholdToSliderValue(int thresholdValue) {
        return (int)(((IzonCommandsDefns.kMaxMotionThreshold - thresholdValue) / 60f) * MAX_SENSITIVITY_SLIDER_VALUE);
    }

    public static int convertSliderValueToRoiPercent(int sliderValue) {
        return (int)(IzonCommandsDefns.kMaxAreaPercentage - (14 * (sliderValue / MAX_SENSITIVITY_SLIDER_VALUE)));
    }

    /**
     * Slider 50 gives kMaxAudioThreshold minus 25.
     */
    public static int convertSliderValueToNoiseThreshold(int sliderValue) {
        return (int)(IzonCommandsDefns.kMaxAudioThreshold - (50 * (sliderValue / MAX_SENSITIVITY_SLIDER_VALUE)));
    }

    public static int convertNoiseThresholdToSliderValue(int thresholdValue) {
        return (int)(((IzonCommandsDefns.kMaxAudioThreshold - thresholdValue) / 50f) * MAX_SENSITIVITY_SLIDER_VALUE);
    }

}
