/*
 * Shows the transcript and translation of audio shared into the app, or an error message if either
 * step fails. The activity reads an audio URI from its launching intent and passes it to the view
 * model, which transcribes and translates it. Results come back through three LiveData streams,
 * which are observed before recognition is launched. Subscribed users start recognition at once.
 * Other users go to the subscription screen, and on return recognition either starts or the
 * activity closes. One click listener handles retry, copy, share, speak and restart; it is
 * attached in onCreate and removed in onDestroy.
 */
package com.lorrovia.speech2text

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorrovia.dictionary.translate.R
import com.lorrovia.speech2text.restapi.GoogleSttBean
import com.lorrovia.speech2text.restapi.TransResult
import com.lorrovia.subscription.SubscriptionActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import unnamed.ActivityRecognizeSpeechBinding
import unnamed.Analytics4
import unnamed.DispatcherProvider
import unnamed.ShareHelper
import unnamed.SpeechToTextViewModel
import unnamed.SubscriptionChecker
import unnamed.TextSpeaker
import unnamed.TranslateStats

class RecognizeSpeechActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var binding: ActivityRecognizeSpeechBinding

    /**
     * AndroidViewModelFactory builds the view model with the Application, so it outlives
     * configuration changes of this activity.
     */
    private val speechViewModel: SpeechToTextViewModel by viewModels(
        factoryProducer = {
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        }
    )

    /**
     * TextSpeaker is referenced as a single shared object: it is initialised in onCreate and
     * stopped in onPause.
     */
    private val textSpeech = TextSpeaker
    /**
     * Registered as a field so the launcher exists before the activity starts. The result code is
     * ignored; updateSubscriptionUI rechecks subscription status itself.
     */
    private val subscriptionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateSubscriptionUI()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textSpeech.init(application)
        binding = ActivityRecognizeSpeechBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Observers are attached before recognition can be launched below.
        observer()
        setOnClick(this@RecognizeSpeechActivity)
        if (SubscriptionChecker.isSubscribed()) {
            launchRecognizeSpeech()
        } else {
            // The analytics event is logged on the IO dispatcher so the main thread is not held up
            // before the subscription screen opens.
            lifecycleScope.launch(DispatcherProvider.io()) {
                Analytics4.logEvent(
                    context = this@RecognizeSpeechActivity,
                    eventName = "SE_click_upgrade_immediately",
                    params = mapOf("source" to "voice_message")
                )
            }
            val intent = Intent(this@RecognizeSpeechActivity, SubscriptionActivity::class.java)
            subscriptionLauncher.launch(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity as click listener from all five views.
        setOnClick(null)
    }

    override fun onPause() {
        super.onPause()
        // Speech stops whenever the activity leaves the foreground, so tapping speak afterwards
        // starts fresh.
        textSpeech.stop()
    }

    /**
     * 检查网络是否连接
     */
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A null active network means no connection; otherwise it must be both available and
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected
    }

    /**
     * 启动语音识别
     */
    private fun launchRecognizeSpeech() {
        if (!isNetworkConnected(this)) {
            // This message is set non-clickable, so a tap does not retry; the progress bar and
            // content are left as they were.
            showFailure(R.string.no_internet)
            return
        }
        lifecycleScope.launch(DispatcherProvider.io()) {
            // If the intent carries no audio URI, the coroutine ends silently: no progress bar and
            // no error is shown.
            val uri = speechViewModel.extractSharedAudioUri(intent) ?: return@launch
            // View changes must run on the main thread; recognition then continues on IO, and its
            // outcome arrives through the LiveData observers.
            withContext(DispatcherProvider.main()) { preRecognize() }
            speechViewModel.recognizeAudio(uri)
        }
    }

    /**
     * 观察语音识别结果
     */
    private fun observer() {
        // Only failures are handled here; a successful recognition is delivered through the pair
        // LiveData instead.
        speechViewModel.getResultLiveData().observe(this) { result ->
            if (result.isSuccess.not()) {
                // 处理识别失败逻辑
                recognizeFailure(result.exceptionOrNull())
            }
        }
        // Pair of transcript and translation, rendered together.
        speechViewModel.getPairLiveData().observe(this) { pair ->
            // 处理识别成功逻辑
            recognizeSuccess(pair.first)
            translateSuccess(pair.second)
        }
        speechViewModel.getTranslationLiveData().observe(this) { result ->
            // 处理翻译结果
            if (!result.isSuccess) {
                // A translation failure hides the whole content group, including any transcript
                // already shown.
                translateFailure()
            }
        }
    }

    /**
     * 识别开始前的界面处理
     */
    fun preRecognize() {
        // UI处理，隐藏失败提示和内容布局，显示进度条
        binding.tvFailure.isVisible = false
        binding.groupContent.isVisible = false
        binding.progressBar.isVisible = true
    }

    /**
     * 处理识别失败逻辑
     */
    private fun recognizeFailure(exception: Throwable?) {
        // The duration, size and empty-transcript cases make the message non-clickable. The else
        // branch leaves clickability untouched; setOnClickListener made the view clickable, so a
        // tap retries unless an earlier message turned that off.
        when (exception) {
            is SpeechToTextViewModel.DurationExceededException -> {
                // 显示时长超限错误
                binding.tvFailure.text =
                    applicationContext.getString(R.string.speech_duration_over_limit)
                binding.tvFailure.isClickable = false
            }

            is SpeechToTextViewModel.SizeExceededException -> {
                // 显示语音文件大小超限错误
                binding.tvFailure.text =
                    applicationContext.getString(R.string.speech_size_over_limit)
                binding.tvFailure.isClickable = false
            }

            is SpeechToTextViewModel.EmptyTranscriptException -> {
                // 显示识别结果内容为空错误
                binding.tvFailure.text =
                    applicationContext.getString(R.string.speech_empty_content)
                binding.tvFailure.isClickable = false
            }

            else -> {
                binding.tvFailure.text =
                    applicationContext.getString(R.string.recognition_failed)
            }
        }
        binding.tvFailure.isVisible = true
        binding.groupContent.isVisible = false
        // 隐藏进度条
        binding.progressBar.isVisible = false
    }

    /**
     * 处理识别成功逻辑
     */
    private fun recognizeSuccess(googleSttBean: GoogleSttBean) {
        // 识别成功，拼接识别结果
        val failureText = buildString {
            // Each result contributes the transcript of its first alternative, or "" if any part
            // is null, joined with no separator. For example, "hello" and " world" become "hello
            // world". Null results give empty text.
            googleSttBean.results?.forEach { result ->
                val transcript = result?.alternatives?.firstOrNull()?.transcript ?: ""
                append(transcript)
            }
        }
        binding.tvResult.text = failureText

        // 隐藏失败提示，显示内容布局
        binding.tvFailure.isVisible = false
        binding.groupContent.isVisible = true
        // 隐藏进度条
        binding.progressBar.isVisible = false

        // Runs on the lifecycle scope's default main dispatcher and is cancelled if the activity
        // is destroyed first.
        lifecycleScope.launch {
            // 统计使用次数
            TranslateStats.incrementUseTimesAt4(this@RecognizeSpeechActivity)
        }
    }

    /**
     *监听事件
     */
    private fun setOnClick(clickListener: View.OnClickListener?) {
        // Passing null removes the listeners; the same five views are covered by onClick.
        binding.tvFailure.setOnClickListener(clickListener)
        binding.btnCopy.setOnClickListener(clickListener)
        binding.btnShare.setOnClickListener(clickListener)
        binding.btnSpeak.setOnClickListener(clickListener)
        binding.btnRestart.setOnClickListener(clickListener)
    }

    /**
     * 显示消息
     */
    private fun showFailure(resId: Int) {
        // Unlike the failure handlers, this does not hide the progress bar or the content group.
        binding.tvFailure.text = applicationContext.getString(resId)
        binding.tvFailure.isClickable = false
        // 显示失败提示
        binding.tvFailure.isVisible = true
    }

    /**
     * 处理翻译失败逻辑
     */
    private fun translateFailure() {
        binding.tvFailure.setText(R.string.translate_failed)
        binding.tvFailure.isVisible = true
        binding.groupContent.isVisible = false
        // 隐藏进度条
        binding.progressBar.isVisible = false
    }

    /**
     * 处理翻译成功逻辑
     */
    private fun translateSuccess(transResult: TransResult) = lifecycleScope.launch(DispatcherProvider.main()) {
        binding.tvTranslation.text = transResult.translation
        val language = transResult.targetLanguage
        if (language != null) {
            val locale = Locale.forLanguageTag(language)
            binding.btnSpeak.isVisible = textSpeech.isLanguageAvailable(locale)
            binding.btnSpeak.tag = locale
        }
        if (transResult.targetLanguage == null) {
            binding.btnSpeak.isVisible = false
        }
    }

    override fun onClick(v: View) {
        // Branches match the clicked view against the binding's views.
        when (v) {
            // A retry repeats the network check and the whole recognition.
            binding.tvFailure -> launchRecognizeSpeech()
            binding.btnCopy -> {
                val text: String = binding.tvTranslation.text.toString()
                // 发送剪切板文本广播
                applicationContext.let { context ->
                    val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT").apply {
                        putExtra("label", "speech")
                        putExtra("text", text)
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                    Toast.makeText(context, R.string.copy_complated, Toast.LENGTH_SHORT).show()
                }
            }

            binding.btnShare -> {
                val content: String = binding.tvTranslation.text.toString()
                ShareHelper.shareText(this@RecognizeSpeechActivity, content)
            }

            binding.btnSpeak -> {
                // The tag holds the Locale stored by translateSuccess.
                val locale: Locale = binding.btnSpeak.tag as Locale
                val content: String = binding.tvTranslation.text.toString()
                lifecycleScope.launch {
                    // The button toggles: a tap while speaking stops speech instead of starting
                    // it.
                    if (textSpeech.isSpeaking()) {
                        textSpeech.stop()
                    } else {
                        textSpeech.speak(content, locale)
                    }
                }
            }

            binding.btnRestart -> {
                // 重新启动应用的入口活动
                val packageManager = packageManager
                // Opens this package's launch activity, clearing the activities above it in its
                // task, and then closes this screen.
                val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish() // Close the current activity
            }
        }
    }

    /**
     *  订阅状态更新
     */
    private fun updateSubscriptionUI() {
        // Called after returning from the subscription screen: a new subscriber proceeds to
        // recognition, otherwise the activity closes.
        if (SubscriptionChecker.isSubscribed()) {
            launchRecognizeSpeech()
        } else {
            finish()
        }
    }
}
