/*
 * Holds one translation request (source language, target language, text) and a mutable result that
 * is filled in once a translation attempt ends.
 */
package com.lorrovia.overlay.translate

import androidx.annotation.Keep

@Keep
data class Trans(val from: String? = null,
            val to: String,
            val text: String) {

    /**
     * Stays null until a translation attempt assigns it.
     */
    var result: TransResult2? = null

    /**
     * The code defaults to FAILURE, so a result built without a code counts as failed; fromCache
     * is its only mutable field.
     */
    data class TransResult2(val code: Int = FAILURE,
                            val text: String? = null,
                            val errorMessage: String? = null,
                            val transliteration: String? = null,
                            var fromCache: Boolean = false,
                            val source: String? = null
    ) {
        override fun toString(): String {
            return super.toString()
        }
    }

    companion object{
        const val FAILURE = -1
        const val SUCCESS = 0
    }
}
