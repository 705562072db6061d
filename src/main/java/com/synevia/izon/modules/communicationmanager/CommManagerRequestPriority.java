package com.synevia.izon.modules.communicationmanager;

/**
 * Priority levels for queued requests. The numeric value decides queue order, and lower values are
 * dequeued earlier. toString returns the level's own label.
 */
public enum CommManagerRequestPriority {
        VERY_LOW(2, "VERY_LOW"),
        LOW(1, "LOW"),
        MEDIUM(0, "MEDIUM"),
        HIGH(-1, "HIGH"),
        VERY_HIGH(-2, "VERY_HIGH");

        private int mValue;
        private String mValueString;

        private CommManagerRequestPriority(int value, String valueString) {
            mValue          = value;
            mValueString    = valueString;
        }

        public String toString() {
            return mValueString;
        }

        public int getValue() {
            return mValue;
        }
    }
