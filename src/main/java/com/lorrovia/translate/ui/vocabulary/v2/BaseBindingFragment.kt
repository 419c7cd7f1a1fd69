/*
 * Fragment counterpart of the binding activity base: onCreateView inflates the subclass's binding
 * and returns its root as the fragment view. onViewCreated then runs createObserver, initView,
 * initObserver and initData in that order, so every hook can already use binding.
 */
package com.lorrovia.translate.ui.vocabulary.v2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.lorrovia.lib.base.activity.BaseFragment

abstract class BaseBindingFragment<VB : ViewBinding> : BaseFragment() {


    lateinit var binding: VB


    abstract fun inflateBinding(): VB

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflater and container are not passed on, so inflateBinding must build the views by
        // its own means.
        binding = inflateBinding()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        createObserver(savedInstanceState)
        initView(savedInstanceState)
        initObserver(savedInstanceState)
        initData(savedInstanceState)
    }


    abstract fun initView(savedInstanceState: Bundle?)


    abstract fun initObserver(savedInstanceState: Bundle?)


    abstract fun initData(savedInstanceState: Bundle?)


    abstract fun createObserver(savedInstanceState: Bundle?)

}
