package com.lorrovia.translate.ui.dashboard.language

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.Analytics4
import unnamed.AnalyticsHelper
import unnamed.ConsentPrefs
import unnamed.DispatcherProvider
import unnamed.FloatSwitchTracker
import unnamed.PermissionsFragmentBinding
import unnamed.PreferenceUtils
import unnamed.isAccessibilityServiceEnabled
import unnamed.isOverlayPermissionGranted
import unnamed.openAccessibilitySettingsFromFragment
import unnamed.openOverlayPermissionSettings
import unnamed.showFloatingWindow

/**
 * A fragment that guides the user through the required system permissions:
 * the overlay permission and the accessibility service.
 */
class PermissionsFragment : BaseFragment(R.layout.permissions_fragment),
    View.OnClickListener {
    internal lateinit var binding: PermissionsFragmentBinding
    var animationRunnable: Runnable? = null
    private var overlayPollJob: Job? = null

    companion object {
        /** Request code for result from the accessibility settings activity. */
        const val REQUEST_ACCESSIBILITY_CODE = 200

        /** Request code for result from the overlay permission settings activity. */
        const val REQUEST_OVERLAY_PERMISSION_CODE = 300
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = PermissionsFragmentBinding.bind(view)
    }

    /**
     * Handles results from activities launched for permissions.
     *
     * After the user returns from the settings screen, this method re-evaluates
     * the permission states and updates the UI accordingly.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        lifecycleScope.launch {
            when (requestCode) {
                REQUEST_ACCESSIBILITY_CODE -> {
                    val isAccessibilityEnabled =
                        context?.let { isAccessibilityServiceEnabled(it) } == true
                    context?.let { AnalyticsHelper.trackPermissionResult(it, false, isAccessibilityEnabled) }
                    setState()
                }

                REQUEST_OVERLAY_PERMISSION_CODE -> {
                    val isOverlayEnabled =
                        context?.let { isOverlayPermissionGranted(it) } == true
                    context?.let { AnalyticsHelper.trackPermissionResult(it, true, isOverlayEnabled) }
                    setState()
                }
            }
        }
    }

    /**
     * Handles click events for the permission buttons.
     */
    override fun onClick(v: View?) {

        val context = v?.context ?: return
        when (v) {
            binding.btnOverlay -> {

                // Open the overlay permission settings screen
                openOverlayPermissionSettings(this, REQUEST_OVERLAY_PERMISSION_CODE)

                // Polls on the view's lifecycle scope, so it stops once the view is gone, and a new
                // tap replaces the previous poll. It waits 500
                // ms, then checks every 200 ms for at most 1000 more tries (about 200 s), and
                // continues either way.
                overlayPollJob?.cancel()
                overlayPollJob = viewLifecycleOwner.lifecycleScope.launch(DispatcherProvider.io()) {
                    delay(500)
                    var attempt = 0
                    while (!isOverlayPermissionGranted(context)) {
                        if (attempt > 999) {
                            break
                        }
                        attempt++
                        delay(200)
                    }

                    // Restarts the host activity's own intent with REORDER_TO_FRONT, bringing the
                    // existing task back from the settings screen. This also happens when polling
                    // ran out without the permission.
                    activity?.intent?.let { intent ->
                         Intent(intent).apply {
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        }.let {
                            startActivity(it)
                        }
                    }
                }
                // The boolean is true for the overlay request and false for accessibility,
                // matching trackPermissionResult.
                AnalyticsHelper.trackPermissionRequest(context, true)
            }


            binding.btnAccessibility -> {
                viewLifecycleOwner.lifecycleScope.launch {

                    // Accessibility can only be requested after the overlay is granted. Until
                    // then, the overlay checkbox shakes instead.
                    if (!isOverlayPermissionGranted(context)) {
                        val anim = AnimationUtils.loadAnimation(context, R.anim.anim_shake)
                        binding.cbPermissionsSuspension.startAnimation(anim)
                        return@launch
                    }

                    // A true result means the consent dialog is showing, and its accept button
                    // opens settings. A false result means consent was already given or the dialog
                    // failed, so settings open directly.
                    if (!checkUseNewDialog(context)) {
                        this@PermissionsFragment.openAccessibilitySettingsFromFragment(
                            REQUEST_ACCESSIBILITY_CODE
                        )
                        AnalyticsHelper.trackPermissionRequest(context, false)
                    }
                }
            }


            // Walks the missing permissions in order: the overlay first, and accessibility only
            // once the overlay is granted.
            binding.btnPermission -> {
                viewLifecycleOwner.lifecycleScope.launch {
                    if (!isOverlayPermissionGranted(context)) {
                        binding.btnOverlay.performClick()
                        return@launch
                    }

                    if (!isAccessibilityServiceEnabled(context)) {
                        binding.btnAccessibility.performClick()
                    }
                }
            }
        }
    }

    /**
     * Checks if the user has accepted the consent dialog for using the accessibility service
     * and shows it if not. If already accepted, nothing is shown.
     *
     * @param context The context to check preferences and show the dialog.
     * @return `true` if the consent dialog was shown, `false` otherwise.
     */
    internal fun checkUseNewDialog(context: Context): Boolean {
        // Once accepted, consent is remembered and the dialog is skipped. Deny stores false, so
        // the dialog returns on the next attempt.
        if (PreferenceUtils.getPreferences(context).getBoolean("user_accept_consent", false)) return false

        // Prefers the activity as the dialog context and falls back to the given context when
        // detached.
        val safeContext = activity ?: context
        return try {
            val dialog = AlertDialog.Builder(safeContext, R.style.AccessibilityServiceDialog)
                .setView(R.layout.accessibility_user_consent)
                .setOnDismissListener {
                }
                .create()

            dialog.setOnShowListener {
                Analytics4.logEvent(safeContext, "AS_show_accessibility_service_dialog")
                ConsentPrefs.setDialogVisible(safeContext, true)
            }

            dialog.setOnDismissListener {
                ConsentPrefs.setDialogVisible(safeContext, false)
            }

            dialog.show()
            lifecycleScope.launch(DispatcherProvider.io()) {
                FloatSwitchTracker.trackEvent(context, "AS_UserConsent_dialog_show")
            }

            // Buttons are looked up after show(), when the custom layout has been inflated. If an
            // id is missing, that button gets no handler.
            dialog.findViewById<Button?>(R.id.deny)?.setOnClickListener {
                dialog.dismiss()
                PreferenceUtils.getPreferences(safeContext).edit {
                    putBoolean("user_accept_consent", false)
                }
                lifecycleScope.launch(DispatcherProvider.io()) {
                    FloatSwitchTracker.trackEvent(context, "AS_UserConsent_dialog_click_deny")
                }
            }

            dialog.findViewById<Button?>(R.id.accept)?.setOnClickListener {
                dialog.dismiss()

                PreferenceUtils.getPreferences(safeContext).edit {
                    putBoolean("user_accept_consent", true)
                }

                // Inside this lambda, this is still the fragment, so the settings result comes
                // back to onActivityResult.
                openAccessibilitySettingsFromFragment(REQUEST_ACCESSIBILITY_CODE)
                Analytics4.logEvent(safeContext, "AS_click_open_btn_accessibility_service")

                lifecycleScope.launch(DispatcherProvider.io()) {
                    FloatSwitchTracker.trackEvent(context, "AS_UserConsent_dialog_click_accept")
                }

            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure to build or show the dialog is reported as not shown, so the caller
            // opens settings directly.
            false
        }
    }

    /**
     * Closes the permission flow when it is hosted in a [SheetActivity].
     */
    private fun hidePermissionSheet() {
        // Outside a SheetActivity, the flow stays on screen after all permissions are granted.
        if (requireActivity() is SheetActivity) requireActivity().finish()
    }

    /**
     * Starts a repeating shaking animation on a view to draw the user's attention to it.
     * The animation stops once the fragment is detached or the view has no context.
     *
     * @param target The view to animate.
     */
    private fun playShakeAnimation(target: View) {

        animationRunnable = object : Runnable {
            override fun run() {

                // Stops rescheduling once the fragment is detached.
                if (isDetached || target.context == null) return
                val shakeAnim = AnimationUtils.loadAnimation(target.context, R.anim.anim_shake)
                target.startAnimation(shakeAnim)

                // After the first run at 1.2 s, the shake repeats every 5 s until removed in
                // onPause.
                target.postDelayed(this, 5000)
            }
        }

        // Only the latest runnable is kept, and onPause removes it from both checkboxes.
        target.postDelayed(animationRunnable!!, 1200)
    }

    private fun resize() {
        val root = binding.root
        root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first layout so the measure runs once.
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)

                root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            }
        })
    }

    /**
     * Updates the UI based on the current status of the required permissions.
     * If all permissions are granted, this closes the sheet. Otherwise, it
     * updates the button listeners.
     */
    internal suspend fun setState() {
        // A null context here means the fragment is no longer attached, and nothing is updated.
        val context = context?.applicationContext
        if (isDetached || context == null) return

        val overlay = isOverlayPermissionGranted(context)
        val accessibility = isAccessibilityServiceEnabled(context)

        binding.cbPermissionsAccessibility.isChecked = accessibility
        binding.cbPermissionsSuspension.isChecked = overlay

        // Once both are granted, the sheet is closed.
        if (accessibility && overlay) {
            binding.btnPermission.setText(R.string.finished)
            hidePermissionSheet()
        } else {
            binding.btnPermission.setText(R.string.set_permission)
            binding.btnPermission.setOnClickListener(this)
        }

        // Rows that are already granted lose their listener so they cannot start the request
        // again.
        if (!overlay) binding.btnOverlay.setOnClickListener(this) else binding.btnOverlay.setOnClickListener(null)
        if (!accessibility) binding.btnAccessibility.setOnClickListener(this) else binding.btnAccessibility.setOnClickListener(null)
    }

    /**
     * Shows the floating window.
     */
    private suspend fun showFloating() {
        val context = requireContext()
        showFloatingWindow(context)
    }

    override fun onDestroyView() {
        // The fragment itself is the listener, so listeners are cleared before the view goes away.
        binding.btnAccessibility.setOnClickListener(null)
        binding.btnOverlay.setOnClickListener(null)
        binding.btnPermission.setOnClickListener(null)
        super.onDestroyView()
    }

    /**
     * On resume, updates the permission state and starts shake animations on any
     * permission buttons that still need to be granted.
     */
    override fun onResume() {
        super.onResume()
        // This runs on every return from a settings screen, so the checkboxes reflect changes made
        // there.
        viewLifecycleOwner.lifecycleScope.launch {
            setState()
            if (!isOverlayPermissionGranted(requireContext())) {
                playShakeAnimation(binding.cbPermissionsSuspension)
                // While the overlay is missing, the accessibility rows are dimmed to 0.5 to show
                // that step is not yet available. They are restored to full opacity once the
                // overlay is granted.
                binding.groupAccessibilityMissionItem.referencedIds.forEach {
                    binding.root.findViewById<View>(it)?.alpha = 0.5f
                }
                return@launch
            }
            binding.groupAccessibilityMissionItem.referencedIds.forEach {
                binding.root.findViewById<View>(it)?.alpha = 1.0f
            }
            if (!isAccessibilityServiceEnabled(requireContext())) {
                playShakeAnimation(binding.cbPermissionsAccessibility)
            }
        }
    }

    /**
     * Removes any pending shake animations when the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        animationRunnable?.let {
            binding.cbPermissionsSuspension.removeCallbacks(it)
            binding.cbPermissionsAccessibility.removeCallbacks(it)
        }
        animationRunnable = null
    }
}
