package unnamed;

public abstract class KeyframeSearch {
    public static final int findKeyframeIndex(KeyframeList keyframes, int value) {
        return searchKeyframeIndex(keyframes, value);
    }

    /**
     * Binary search for the last keyframe whose time is <= value, with times ascending. For times
     * [0,10,20] and value 25 it returns 2. A value below the first time, or an empty list, gives
     * 0.
     */
    public static final int searchKeyframeIndex(KeyframeList keyframes, int value) {
        int low = 0;
        int high = keyframes.getSize() - 1;

        while (low < high) {
            int mid = low + (high - low) / 2;
            int midValue = ((Keyframes.Keyframe) keyframes.getKeyframes()[mid]).getTime();

            if (midValue == value) {
                return mid;
            }

            if (midValue < value) {
                // Check if the next keyframe's time is greater than the given value,
                // then return the current keyframe
                if (value < ((Keyframes.Keyframe) keyframes.getKeyframes()[mid + 1]).getTime()) {
                    return mid;
                }

                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        // No exact match found; return the lower bound of the search
        return low;
    }

}
