// Stand-in for the VisualOn OSMP+ player SDK (com.visualon.OSMPPlayer.VOOSMPType), which is not
// served. Only the types and constants the app uses; the numeric values are the stand-in's own.
package com.visualon.OSMPPlayer;

public class VOOSMPType {

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        /** The call does not fit the player's state (not opened, not seekable). */
        VO_OSMP_ERR_STATUS(0x80000001),
        VO_OSMP_ERR_LICENSE_FAIL(0x80000002);

        private final int mValue;

        VO_OSMP_RETURN_CODE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_STATUS {
        VO_OSMP_STATUS_STOPPED,
        VO_OSMP_STATUS_PLAYING,
        VO_OSMP_STATUS_PAUSED
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_AUTO(0);

        private final int mValue;

        VO_OSMP_ASPECT_RATIO(int value) {
            mValue = value;
        }

        public static VO_OSMP_ASPECT_RATIO valueOf(int value) {
            for (VO_OSMP_ASPECT_RATIO ratio : values()) {
                if (ratio.mValue == value) {
                    return ratio;
                }
            }
            return VO_OSMP_RATIO_AUTO;
        }
    }

    public enum VO_OSMP_COLORTYPE {
        VO_OSMP_COLOR_RGB565_PACKED
    }

    /** Video and audio values are separate bits, so one of each can be ORed together. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x01),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x02),
        VO_OSMP_DEC_AUDIO_SW(0x10);

        private final int mValue;

        VO_OSMP_DECODER_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER,
        VO_OSMP_OMXAL_PLAYER
    }

    public enum VO_OSMP_RENDER_TYPE {
        VO_OSMP_RENDER_TYPE_NATIVE_SURFACE
    }

    public enum VO_OSMP_RTSP_CONNECTION_TYPE {
        VO_OSMP_RTSP_CONNECTION_TCP
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }
}
