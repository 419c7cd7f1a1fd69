package unnamed

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.lorrovia.translate.ui.dictionary.DictionaryTranslateResultActivity

/**
 * Opens the dictionary result page of a history id; the output is the page's result code.
 */
class ResultContract : ActivityResultContract<Long, Int>() {
    override fun createIntent(context: Context, input: Long): Intent =
        DictionaryTranslateResultActivity.createIntent(context, resultId = input)

    override fun parseResult(resultCode: Int, intent: Intent?): Int = resultCode
}
