package com.lorrovia

import android.app.Activity
import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.lorrovia.camera.translate.activity.CameraActivity
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import unnamed.AesKey
import unnamed.Analytics5
import unnamed.OcrSettings

@Keep
object TranslationController {
    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"
    const val CAMERA_SOURCE_LANGUAGE = "camera_source_language"
    const val CAMERA_TARGET_LANGUAGE = "camera_target_language"
    const val CAMERA_STYLE = "camera_style"

    /**
     * Plain fields with no synchronization, changed only by the setters below.
     */
    private var sourceLanguage: String? = null
    private var targetLanguage: String? = null

    const val KEY_LENGTH = 1024
    /**
     * A new key pair is generated each time this object is initialized and is never stored, so
     * data encrypted with it can only be decrypted in the same process.
     */
    private val keyPair: KeyPair = generateRSAKeyPair(KEY_LENGTH)

    const val RSA = "RSA"
    const val TRANSFORMATION = "RSA/None/PKCS1Padding"

    /**
     * keyPair is declared above, so it is set before this initializer runs; moving it below would
     * leave it null here. With a 1024-bit key and PKCS#1 padding the plaintext may be at most 128
     * - 11 = 117 bytes, or doFinal throws.
     */
    private val visionApiKey: ByteArray = encryptByPublicKey(
        aesDecode("1Zm4um2/7KGn9tjs63ZN3U7gD9AT6UCE2SfOjRN7dJzG1tE8aw7xb7efG2YACUmn")
            .toByteArray(StandardCharsets.UTF_8), getPublicKey(
            keyPair
        )
    )

    private fun aesDecode(text: String): String {
        val key = SecretKeySpec(AesKey.value, "AES")
        val cipher = Cipher.getInstance("AES")
        // This runs during object initialization, so a bad key or input makes the first access to
        // the object fail with ExceptionInInitializerError.
        cipher.init(Cipher.DECRYPT_MODE, key)

        return String(
            cipher.doFinal(Base64.decode(text, Base64.DEFAULT)),
            StandardCharsets.UTF_8
        )
    }

    @JvmStatic
    fun googleOcrEnable(enable: Boolean) {
        OcrSettings.setUseGoogleOCR(enable)
    }

    /**
     * Opens the camera in collection mode
     * @param context calling activity
     * @param sourceLanguage source language
     * @param targetLanguage target language
     */
    @JvmOverloads
    @JvmStatic
    fun startCameraCollection(
        context: Activity,
        sourceLanguage: String,
        targetLanguage: String,
        screenshotId: Int = 0
    ) {
        CameraActivity.launch(context, sourceLanguage, targetLanguage, screenshotId)
    }

    @JvmStatic
    @JvmOverloads
    fun startCameraCollectionV4(
        context: Activity,
        source: String? = null,
        target: String? = null,
       screenshotId: Int = 0
    ) {
       // Unlike startCameraCollection, source and target may be null here. The event is logged
       // after the launch call returns.
       CameraActivity.launch(context, source, target, screenshotId, CameraActivity.Style.V4)
        Analytics5.logEvent(context, "PT_enter")
    }

    /**
     * @param sourceLanguage source language
     * @param targetLanguage target language
     * @param screenShotPath screenshot path
     * @param screenshotId screenshot ID
     */
    @JvmStatic
    fun startTranslateFromUri(
        context: Context,
        sourceLanguage: String,
        targetLanguage: String,
        screenShotPath: String,
        screenshotId: Long,
    ) {
        // Takes a Context rather than an Activity, unlike the other launch methods.
        CameraActivity.launchWithScreenshot(context, sourceLanguage, targetLanguage, 0, screenShotPath, screenshotId)
    }

    /**
     * @return source language
     */
    fun getSourceLanguage() = sourceLanguage

    /**
     * @param string source language
     */
    fun setSourceLanguage(string: String?) {
        sourceLanguage = string
    }

    /**
     * @return target language
     */
    fun getTargetLanguage() = targetLanguage

    /**
     * @param string target language
     */
    fun setTargetLanguage(string: String?) {
        targetLanguage = string
    }

    /**
     * @return decrypted vision API key
     */
    internal fun getVisionApiKey(): String {
        // The private key is re-parsed and the RSA decryption runs on every call. The bytes are
        // read as UTF-8 to match how they were encoded before encryption.
        return String(
            decryptByPrivateKey(
                visionApiKey,
                getPrivateKey(keyPair)
            ), StandardCharsets.UTF_8
        )
    }

    /**
     * Decrypt RSA
     * @param encryptedText encrypted data
     * @param key private key
     * @return data after decryption
     */
    private fun decryptByPrivateKey(encryptedText: ByteArray, key: ByteArray): ByteArray {
        // key must be PKCS#8 bytes, as getPrivateKey returns. For a 1024-bit key the ciphertext
        // must be exactly 128 bytes.
        val pkcs8EncodedKeySpec = PKCS8EncodedKeySpec(key)
        val keyFactory = KeyFactory.getInstance(RSA)
        val privateKey: PrivateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(encryptedText)
    }

    /**
     * Encrypt RSA
     * @param plainText data to encrypt
     * @param key public key
     * @return encrypted data
     */
    private fun encryptByPublicKey(plainText: ByteArray, key: ByteArray): ByteArray {
        // key must be X.509 encoded, as getPublicKey returns.
        val x509EncodedKeySpec = X509EncodedKeySpec(key)
        val keyFactory = KeyFactory.getInstance(RSA)
        val publicKey: PublicKey = keyFactory.generatePublic(x509EncodedKeySpec)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(plainText)
    }

    /**
     * Generate an RSA key pair of the given size
     * @param keySize key length
     * @return generated key pair
     */
    private fun generateRSAKeyPair(keySize: Int): KeyPair {
        val keyPairGenerator = KeyPairGenerator.getInstance(RSA)
        keyPairGenerator.initialize(keySize)
        // With keySize 1024 the modulus is 128 bytes, which fixes the ciphertext size and the
        // 117-byte plaintext limit.
        return keyPairGenerator.genKeyPair()
    }

    /**
     * Get the encoded private key
     */
    private fun getPrivateKey(keyPair: KeyPair) =
        (keyPair.private as RSAPrivateKey).encoded

    /**
     * Get the encoded public key
     */
    private fun getPublicKey(keyPair: KeyPair) =
        (keyPair.public as RSAPublicKey).encoded

}
