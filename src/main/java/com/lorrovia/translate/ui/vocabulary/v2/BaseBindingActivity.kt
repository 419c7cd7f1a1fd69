/*
 * Base for activities with a typed view binding: onCreate inflates it through the subclass, makes
 * its root the content view, then calls createObserver, initView, initObserver and initData in
 * that order.
 */
package com.lorrovia.translate.ui.vocabulary.v2

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import com.lorrovia.lib.base.activity.BaseActivity

abstract class BaseBindingActivity<VB : ViewBinding> : BaseActivity() {



    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = inflateBinding()
        setContentView(binding.root)

        createObserver(savedInstanceState)
        initView(savedInstanceState)
        initObserver(savedInstanceState)
        initData(savedInstanceState)
    }


    abstract fun inflateBinding(): VB


    abstract fun initView(savedInstanceState: Bundle?)


    abstract fun initObserver(savedInstanceState: Bundle?)


    abstract fun initData(savedInstanceState: Bundle?)

    abstract fun createObserver(savedInstanceState: Bundle?)

}
