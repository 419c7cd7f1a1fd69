/*
 * Exposes a process-wide entry point to the overlay translator: init stores the Application and
 * creates one OverlayTranslator, and every other setter or getter forwards to that instance
 * through a null-safe call. Calls made before init are therefore ignored or return null. The
 * isInit flag guards the one-time setup and is cleared by destroy, which also resets the
 * translator and then reports a translate-done callback through it. Translation starts on an IO
 * coroutine with the application context, while stopping only proceeds when called on the main
 * thread.
 */
package com.lorrovia.overlay

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import com.lorrovia.media.projection.ui.ProjectionPermissionActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.OverlayTranslator

/**
 * 翻译对外服务接口类
 */
@Keep
object GlobalTranslateApi {

	public const val TAG = "Hi-GT"

	/**
	 * Flipped by compareAndSet so that, among concurrent init calls, only one runs setup; destroy
	 * sets it back to false.
	 */
	private val isInit = AtomicBoolean(false)

	private lateinit var mApplication: Application

	/**
	 * 翻译服务
	 *
	 * 必须通过 [GlobalTranslateApi.init] 的赋值, 该字段才不为空
	 */
	private var mApiImpl: OverlayTranslator? = null

	// 异常的Code定义
	/**
	 * 给这个包名，没有这个权限
	 * [android.Manifest.permission.SYSTEM_ALERT_WINDOW]
	 *
	 */
	public const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

	/**
	 * 服务App的key
	 */
	public const val ERROR_CODE_APP_KEY = -102

	/**
	 * 服务App的密钥
	 */
	public const val ERROR_CODE_APP_SECRET = -103

	/**
	 * 横竖屏转换的事件进行处理
	 */
	public const val ERROR_CODE_ORIENTATION_CHANGE = -104

	// 回调Code定义
	/**
	 * 组件翻译完成
	 */
	public const val FLAT_CODE_TRANSLATE_DONE = 100
	/**
	 * 进入翻译页面
	 */
	public const val FLAT_CODE_ENTER_TRANSLATE_PAGE = 101

	// Mode Type 定义
	public const val FLAG_TYPE_ACCESSIBILITY_ONLY = 2
	public const val FLAG_TYPE_ORDER = 4
	public const val FLAG_TYPE_SCREENSHOT_ONLY = 1

	/**
	 * 初始化和设置回调
	 * @param context 初始化这个App环境
	 */
	@JvmStatic
	@Keep
	public fun init(context: Application, callback: ICallback? = null) {
		// Stored on every call, even a repeated one, so application returns the most recent
		// Application passed in.
		mApplication = context

		// After destroy, a new init passes this check again but keeps the existing translator,
		// since destroy never nulls mApiImpl, and only re-applies the callback.
		if (isInit.compareAndSet(false, true)) {
			// 确定初始化只有一个
			if (mApiImpl == null) {
				mApiImpl = OverlayTranslator()
			}

			// 配置回调
			mApiImpl?.setCallback(callback)
		}
	}

	/**
	 * 获得是否被初始化了
	 */
	@JvmStatic
	@Keep
	fun isInit(): Boolean {
		return isInit.get()
	}

	/**
	 * 更换动画动作
	 */
	@JvmStatic
	@Keep
	public fun setAnimationType(type: Int) {
		this.animationType = type
	}

	/**
	 * 当前放映动画的动作
	 */
	internal var animationType: Int = 6

	/**
	 * 设置翻译默认的语言
	 *
	 * @param sourceLanguage 源语言
	 * @param targetLanguage 目标语言
	 */
	@JvmStatic
	@Keep
	public fun setLanguageTag(sourceLanguage: String? = null, targetLanguage: String? = null) {
		mApiImpl?.setLanguages(sourceLanguage, targetLanguage)
	}

	/**
	 * 得到源语言的Tag
	 */
	val sourceLanguage: String? get() = mApiImpl?.sourceLanguage

	/**
	 * 得到目标语言的Tag
	 */
	val targetLanguage: String? get() = mApiImpl?.targetLanguage

	/**
	 * 设置局部翻译的源语言和目标语言的Tag
	 */
	@JvmStatic
	@Keep
	public fun setPartTranslateLanguageTag(
			sourceLanguage: String? = null,
			targetLanguage: String? = null) {
		// Both tags are handed to setClientCredentials, and the two getters below read them back
		// as clientId and clientSecret.
		mApiImpl?.setClientCredentials(sourceLanguage, targetLanguage)
	}

	/**
	 * 得到局部翻译源语言的Tag
	 */
	public fun getPartTranslateSourceLanguage(): String? =
			mApiImpl?.clientId

	/**
	 * 得到局部翻译目标语言的Tag
	 */
	public fun getPartTranslateTargetLanguage(): String? =
			mApiImpl?.clientSecret

	/**
	 * 让Google OCR进入测试的模式
	 */
	@JvmStatic
	@Keep
	public fun setGoogleOcrDebug(pause: Boolean = false) {
		mApiImpl?.googleOcrDebug = pause
	}

	/**
	 * 设置是否启用 Google OCR
	 */
	@JvmStatic
	@Keep
	public fun setGoogleOcrEnable(enable: Boolean = false) {
		mApiImpl?.googleOcrEnable = enable
	}

	/**
	 * 设置 Google OCR 的 Key
	 */
	@JvmStatic
	@Keep
	public fun setGoogleOcrKey(key: String?) {
		mApiImpl?.googleOcrKey = key
	}

	/**
	 * 销毁翻译服务，并通知翻译完成
	 */
	@JvmStatic
	@Keep
	public fun destroy() {
		mApiImpl?.reset()
		isInit.compareAndSet(true, false)

		// The translator is still referenced after reset, so this done notification is delivered
		// through it to the registered callback.
		translateDoneState()
	}

	/**
	 * @param callback 翻译回调
	 * @see ICallback
	 */
	@JvmStatic
	@Keep
	public fun setCallback(callback: ICallback? = null) {
		mApiImpl?.registerCallback(callback)
	}

	/**
	 * 设置翻译的倒计时分钟数
	 */
	@JvmStatic
	@Keep
	public fun setTimeDownMinute(timeDown: Int?) {
		mApiImpl?.timeDownMinute = timeDown
	}

	/**
	 * 通过传递的类型开始翻译
	 * @param context 使用其 applicationContext
	 * @param mode 翻译模式，见 FLAG_TYPE_*
	 */
	@JvmStatic
	@Keep
	public fun startGlobalTranslate(context: Context, mode: Int = FLAG_TYPE_ORDER) {
		// Each call launches on a fresh IO coroutine scope that nothing here cancels; the
		// applicationContext keeps an Activity from being held by the work.
		CoroutineScope(Dispatchers.IO).launch {
			mApiImpl?.dispatchModeWithAppContext(context.applicationContext, mode)
		}
	}

	/**
	 * 停止翻译，只在主线程调用时生效
	 */
	@JvmStatic
	@Keep
	public fun stopGlobalTranslate(context: Context) =
			Looper.getMainLooper().thread == Thread.currentThread() &&
			mApiImpl?.stopTranslation(context) == true

	/**
	 * 通过翻译服务分发回调
	 */
	internal fun callback(code: Int, msg: String?) {
		mApiImpl?.notifyCallback(code, msg)
	}

	/**
	 * 通知翻译完成
	 */
	internal fun translateDoneState() {
		callback(FLAT_CODE_TRANSLATE_DONE, "done")
	}

	internal val impl: OverlayTranslator? get() = mApiImpl

	/**
	 * Reading this before the first init throws UninitializedPropertyAccessException because
	 * mApplication is lateinit.
	 */
	val application: Application get() = mApplication

	/**
	 * 开启翻译键盘。
	 * [GlobalTranslateApi.stopGlobalTranslate]
	 */
	@JvmStatic
	@Keep
	public fun startGlobalTranslateKeyboard(context: Context) {
		// Only launches ProjectionPermissionActivity; nothing here touches the translator.
		ProjectionPermissionActivity.start(context)
	}
}
