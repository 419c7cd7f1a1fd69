package com.lorrovia.lib.base.activity

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments; a non-zero layout is inflated as the fragment's view.
 */
open class BaseFragment(@LayoutRes contentLayoutId: Int = 0) : Fragment(contentLayoutId)
