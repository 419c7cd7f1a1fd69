/*
 * Runs text entering a TextView through EmojiCompat, replacing only the range being inserted once
 * emoji data has loaded. While loading is still in progress, filter registers a ViewRefresher with
 * EmojiCompat. When initialization finishes, the refresher posts itself to the view's handler. It
 * then reprocesses the whole text and restores the selection, but only if this filter is still
 * installed on the view.
 */
package unnamed;

import android.os.Handler;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * InputFilter for EditText.
 */
public final class EmojiInputFilter implements InputFilter {
    public final TextView textView;

    /**
     * Callback class that starts replacing given CharSequence when initialized.
     */
    public static class ViewRefresher extends EmojiCompat.InitCallback implements Runnable {

        /**
         * Weak references keep the callback, which EmojiCompat holds on to, from keeping the view
         * or the filter alive.
         */
        public final Reference<TextView> viewRef;
        public final Reference<EmojiInputFilter> filterRef;

        public ViewRefresher(TextView textView, EmojiInputFilter emojiEditTextHelper) {
            viewRef = new WeakReference<>(textView);
            filterRef = new WeakReference<>(emojiEditTextHelper);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            final TextView textView = viewRef.get();
            if (textView == null) {
                return;
            }
            // getHandler returns null when the view is not attached, and in that case no refresh
            // is posted.
            final Handler handler = textView.getHandler();
            if (handler != null) {
                handler.post(this);
            }
        }

        /**
         * Compares by identity, so an equal but different filter instance does not count; a null
         * argument or null filter array gives false.
         */
        public final boolean isFilterInstalled(final TextView textView,
                final InputFilter filter) {
            if (filter == null || textView == null) {
                return false;
            }
            final InputFilter[] filters = textView.getFilters();
            if (filters == null) {
                return false;
            }
            boolean installed = false;
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] == filter) {
                    installed = true;
                    break;
                }
            }
            return installed;
        }

        @Override
        public void run() {
            final TextView textView = viewRef.get();
            final InputFilter filter = filterRef.get();
            // Skips the work if either reference was cleared or the filter was removed from the
            // view in the meantime.
            if (!isFilterInstalled(textView, filter)) {
                return;
            }
            if (!textView.isAttachedToWindow()) {
                return;
            }
            final CharSequence original = textView.getText();
            final CharSequence charSequence =
                    EmojiCompat.get().process(original);
            // process returns the same instance when nothing was replaced, so a reference
            // comparison avoids a needless setText.
            if (original == charSequence) {
                return;
            }
            // The selection is read from the processed text before setText, so it can be reapplied
            // afterwards.
            final int selectionStart = Selection.getSelectionStart(charSequence);
            final int selectionEnd = Selection.getSelectionEnd(charSequence);
            textView.setText(charSequence);
            if (charSequence instanceof Spannable) {
                EmojiInputFilter.setSelectionSafely((Spannable) charSequence, selectionStart,
                        selectionEnd);
            }
        }
    }

    /**
     * Default constructor.
     *
     * @param textView TextView. Cannot be {@code null}.
     */
    public EmojiInputFilter(@NonNull final TextView textView) {
        this.textView = textView;
    }

    /**
     * Negative positions mean there is no selection. For example, start 3 and end -1 places the
     * cursor at 3, and if both are negative nothing is changed.
     */
    public static void setSelectionSafely(Spannable dest, int start, int end) {
        if (0 <= start && 0 <= end) {
            Selection.setSelection(dest, start, end);
        } else if (0 <= start) {
            Selection.setSelection(dest, start);
        } else if (0 <= end) {
            Selection.setSelection(dest, end);
        }
    }

    public EmojiCompat.InitCallback callback;

    /**
     * Created lazily and then reused, so repeated filter calls during loading register the same
     * callback object.
     */
    public EmojiCompat.InitCallback getCallback() {
        if (callback == null) {
            callback = new EmojiInputFilter.ViewRefresher(textView, this);
        }
        return callback;
    }

    @Override
    public CharSequence filter(final CharSequence cs, final int start,
            final int end, final Spanned spanned, final int dststart, final int dstend) {
        // In the layout editor EmojiCompat is not used, and the text passes through unchanged.
        if (textView.isInEditMode()) {
            return cs;
        }

        switch (EmojiCompat.get().getLoadState()) {
            case EmojiCompat.LOAD_STATE_SUCCEEDED:
                // The whole current text being set back unchanged is not processed again.
                final boolean historyRestored = dstend == 0 && dststart == 0
                        && spanned.length() == 0 && cs == textView.getText();
                if (!historyRestored && cs != null) {
                    // Only the inserted range start..end is processed; when that range is the
                    // whole sequence, it is used without a copy.
                    final CharSequence newCs = (start == 0 && end == cs.length()) ? cs
                            : cs.subSequence(start, end);
                    return EmojiCompat.get().process(newCs, 0,
                            newCs.length());
                } else {
                    return cs;
                }
            // Text stays unchanged for now; the registered refresher reprocesses everything once
            // loading succeeds.
            case EmojiCompat.LOAD_STATE_LOADING:
            case EmojiCompat.LOAD_STATE_DEFAULT:
                EmojiCompat.get().registerInitCallback(getCallback());
                return cs;
            // Any other state, such as a failed load, leaves the text unchanged.
            default:
                return cs;
        }
    }
}
