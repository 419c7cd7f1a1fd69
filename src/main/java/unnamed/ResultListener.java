package unnamed;

public interface ResultListener extends BaseListener {
    interface ResultCallback {
        /**
         * Delivers one boolean result, whose meaning each caller defines.
         */
        void onResult(boolean result);
    }
}
