/*
 * Static helpers that choose camera parameters for video capture. A static initializer compares
 * the device's DEVICE/MODEL string against a fixed list once, when the class loads, and stores
 * whether setRecordingHint may apply the hint. findOptimalVideoSize gathers candidate sizes,
 * falling back to preview sizes, and hands them to findOptimalCameraSize. setFocusMode and
 * setRecordingHint each guard their parameter changes behind API level checks.
 */
package com.galtevio.chat.tapcam;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

class CameraSessionHelpers {

    /**
     * True unless this device's DEVICE/MODEL string matches a listed entry. Only setRecordingHint
     * reads it.
     */
    private static final boolean SUPPORTS_RECORDING_HINT;

    static {
        String brandAndModel = Build.DEVICE + "/" + Build.MODEL;
        // Devices (DEVICE/MODEL) on which the recording hint is never set
        String[] noRecordingHintBlacklist = {
                "ja3g/GT-I9500",
                "ja3gduosctc/SCH-I959",
                "jaltektt/SHV-E300K",
                "jaltelgt/SHV-E300L",
                "jalteskt/SHV-E300S",
                "jflte/GT-I9505",
                "jflte/GT-I9508",
                "jflte/GT-I9508C",
                "jflteaio/SAMSUNG-SGH-I337Z",
                "jflteatt/SAMSUNG-SGH-I337",
                "jfltecan/SGH-I337M",
                "jfltecan/SGH-M919V",
                "jfltecri/SCH-R970C",
                "jfltecsp/SCH-R970X",
                "jfltelra/SCH-I545L",
                "jflterefreshspr/SPH-L720T",
                "jfltespr/SPH-L720",
                "jfltetfntmo/SGH-S970G",
                "jfltetmo/SGH-M919",
                "jflteusc/SCH-R970",
                "jfltevzw/SCH-I545",
                "jftdd/GT-I9507",
                "jftdd/GT-I9507V",
                "jfvelte/GT-I9515",
                "jfwifi/GT-I9505X",
                "ks01lte/GT-I9506",
                "ks01ltektt/SHV-E330K",
                "ks01ltelgt/SHV-E330L",
                "ks01lteskt/SHV-E330S",
                "SC-04E/SC-04E",
                "k3g/SM-G900H",
                "klte/SM-G900F",
                "klte/SM-G900FQ",
                "klte/SM-G900I",
                "klte/SM-G900M",
                "klteatt/SAMSUNG-SM-G900A",
                "kltecan/SM-G900W8",
                "kltektt/SM-G900K",
                "kltelgt/SM-G900L",
                "kltelra/SM-G900R6",
                "klteMetroPCS/SM-G900T1",
                "klteskt/SM-G900S",
                "kltespr/SM-G900P",
                "kltetmo/SM-G900T",
                "klteusc/SM-G900R4",
                "kltevzw/SM-G900V",
                "kwifi/SM-G900X",
                "SCL23/SCL23",
                "ha3g/SM-N900",
                "ha3g/SM-N9000Q",
                "hlte/SM-N9005",
                "hlte/SM-N9006",
                "hlte/SM-N9008V",
                "hlte/SM-N9009",
                "hlteatt/SAMSUNG-SM-N900A",
                "hltecan/SM-N900W8",
                "hltektt/SM-N900K",
                "hltelgt/SM-N900L",
                "hlteskt/SM-N900S",
                "hltespr/SM-N900P",
                "hltetmo/SM-N900T",
                "hlteusc/SM-N900R4",
                "hltevzw/SM-N900V",
                "SC-02F/SC-02F",
                "SCL22/SCL22",
                "hlte/SM-N9002",
                "hlte/SM-N9008",
                "frescoltelgt/SM-N750L",
                "hl3g/SM-N750",
                "hllte/SM-N7505",
                "hllte/SM-N7507",
                "corsica/GT-S5312",
                "corsica/GT-S5312B",
                "corsica/GT-S5312L",
                "corsicass/GT-S5310",
                "corsicass/GT-S5310B",
                "corsicass/GT-S5310E",
                "corsicass/GT-S5310G",
                "corsicass/GT-S5310L",
                "corsicass/GT-S5310T",
                "ja3gchnduos/GT-I9502",
                "kylepro/GT-S7580",
                "kylepro/GT-S7580E",
                "kylepro/GT-S7580L",
                "kyleprods/GT-S7582",
                "kyleprods/GT-S7582L"
        };
        // Stays true when no entry matches and becomes false on the first exact, case-sensitive
        // match.
        boolean noHintAllowed = true;
        for (String offender : noRecordingHintBlacklist) {
            if (offender.equals(brandAndModel)) {
                noHintAllowed = false;
                break;
            }
        }
        SUPPORTS_RECORDING_HINT = noHintAllowed;
    }

    /**
     * Returns null for a null or empty list, or when no size has exactly idealRatio. The first
     * matching size is taken, and a later one replaces it only if its height is at least
     * idealMaxDimension and below the current choice, so list order matters. With ratio 4/3 and
     * 480, the order 1280x960, 640x480, 320x240 yields 640x480, but if 320x240 came first it would
     * be kept.
     */
    static Camera.Size findOptimalCameraSize(List<Camera.Size> sizes, float idealRatio, int idealMaxDimension) {
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        for (Camera.Size currentSize : sizes) {
            float aspectRatio = (float) currentSize.width / currentSize.height;

            // This is an exact float comparison, so the ideal ratio must be computed the same way.
            // For example, 4f/3 equals 640f/480, while a rounded 1.33 matches nothing.
            if (aspectRatio != idealRatio) {
                continue;
            }

            if (optimalSize == null || (currentSize.height >= idealMaxDimension && currentSize.height < optimalSize.height)) {
                optimalSize = currentSize;
            }
        }

        return optimalSize;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static void setFocusMode(Camera.Parameters cameraParameters) {
        final List<String> focusModes = cameraParameters.getSupportedFocusModes();
        // Continuous-picture focus is preferred on API 14 and up. Otherwise auto focus is used if
        // listed, and the mode is left unchanged when neither is supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Camera.Size findOptimalVideoSize(Camera.Parameters cameraParameters, float idealAspectRatio, int maxExpectedDimension) {
        List<Camera.Size> videoSizes = null;
        // Video sizes are only queried from API 11 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            videoSizes = cameraParameters.getSupportedVideoSizes();
        }

        // The camera returns null when it has no separate video sizes, and below API 11 the list
        // is never filled, so preview sizes are used in both cases.
        if (videoSizes == null) {
            videoSizes = cameraParameters.getSupportedPreviewSizes();
        }

        return CameraSessionHelpers.findOptimalCameraSize(videoSizes, idealAspectRatio, maxExpectedDimension);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setRecordingHint(Camera.Parameters cameraParameters, boolean value) {
        // Otherwise the call does nothing and the parameter keeps its existing value.
        if (SUPPORTS_RECORDING_HINT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cameraParameters.setRecordingHint(value);
        }
    }
}
