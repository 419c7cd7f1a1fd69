/*
 * Observer that forwards each list emitted by observed LiveData to a language adapter, or does
 * nothing when no adapter was given.
 */
package com.lorrovia.translate.language

import androidx.lifecycle.Observer
import unnamed.LanguageAdapter
import unnamed.LanguageInfo

internal class AdapterListObserver(private val adapter: LanguageAdapter?) : Observer<List<LanguageInfo?>?> {
    override fun onChanged(it: List<LanguageInfo?>?) = submitList(it)
    private fun submitList(list: List<LanguageInfo?>?) {
        adapter?.submitList(list)
    }
}
