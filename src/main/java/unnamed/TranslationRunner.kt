/*
 * Tries the requested translation strategies (store, offline, server) in the order the caller
 * passes them and returns the first result bundle that reports success. Each attempt goes through
 * TranslateHelper with the same context, text and languages, and is logged when it starts and when
 * it succeeds or fails. A failed bundle is dropped and the next strategy runs. If none succeeds,
 * or no strategy is passed at all, an error bundle carrying the original text and languages is
 * returned instead.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import com.lorrovia.translate.STRATEGY
import com.lorrovia.translate.TranslateHelper

/**
 * Runs the translation strategies in order until one of them succeeds.
 */
public abstract class TranslationRunner {
    companion object {
        /**
         * Exposes the companion function as a static method on TranslationRunner for Java callers.
         */
        @JvmStatic
        suspend fun translateWithStrategies(
            context: Context,
            text: String,
            fromLanguage: String?,
            toLanguage: String,
            vararg strategies: STRATEGY
        ): Bundle {

            TranslateHelper.log(message = "#STRATEGY#START... text = $text, from = $fromLanguage, to = $toLanguage")
            // The vararg order sets the priority; a repeated strategy is simply attempted again,
            // and an empty list goes straight to the error bundle.
            for (s in strategies) {
                when (s) {
                    STRATEGY.STORE -> {
                        TranslateHelper.log(message = "#STRATEGY#STORE... START")
                        // fromLanguage may be null and is passed through unchanged to every
                        // strategy.
                        val bundle = TranslateHelper.translateFromStore(
                            context,
                            text,
                            fromLanguage,
                            toLanguage
                        )
                        // Both values are read only for logging; getString yields null when a key
                        // is absent, which then appears as "null" in the log.
                        val errorMessage = bundle.getString("extra_translator_error_message")
                        val translation = bundle.getString("extra_translator_target_text")
                        if (bundle.isSuccess()) {
                            TranslateHelper.log(
                                message = "#STRATEGY#STORE... SUCCESS... text = $text, from = $fromLanguage, to = $toLanguage" +
                                        " translation = $translation"
                            )
                            // Returning here stops the loop, so later strategies are never
                            // attempted once one succeeds.
                            return bundle
                        } else {
                            // Unlike the offline and server branches, this failure log does not
                            // include the error message.
                            TranslateHelper.log(
                                message = "#STRATEGY#STORE... FAILURE"
                            )
                        }
                    }
                    STRATEGY.OFFLINE -> {
                        TranslateHelper.log(message = "#STRATEGY#OFFLINE... START")
                        val bundle = TranslateHelper.translateOffline(
                            context,
                            text,
                            fromLanguage,
                            toLanguage
                        )
                        val errorMessage = bundle.getString("extra_translator_error_message")
                        val translation = bundle.getString("extra_translator_target_text")
                        // Success is decided by the bundle's isSuccess check, not by whether a
                        // translation string is present.
                        if (bundle.isSuccess()) {
                            TranslateHelper.log(
                                message = "#STRATEGY#OFFLINE... SUCCESS... text = $text, from = $fromLanguage, to = $toLanguage" +
                                        " translation = $translation"
                            )
                            return bundle
                        } else {
                            // Only the error message is logged here; the failed bundle is
                            // discarded and the loop moves on.
                            TranslateHelper.log(
                                message = "#STRATEGY#OFFLINE... FAILURE...errorMessage=$errorMessage"
                            )
                        }
                    }
                    STRATEGY.SERVER -> {
                        TranslateHelper.log(message = "#STRATEGY#SERVER... START")
                        val bundle = TranslateHelper.translateOnServer(
                            context,
                            text,
                            fromLanguage,
                            toLanguage
                        )
                        val errorMessage = bundle.getString("extra_translator_error_message")
                        val translation = bundle.getString("extra_translator_target_text")
                        // Server is tried only if it was requested and every earlier strategy
                        // failed.
                        if (bundle.isSuccess()) {
                            TranslateHelper.log(
                                message = "#STRATEGY#SERVER... SUCCESS... text = $text, from = $fromLanguage, to = $toLanguage" +
                                        " translation = $translation"
                            )
                            return bundle
                        } else {
                            TranslateHelper.log(
                                message = "#STRATEGY#SERVER... FAILURE...errorMessage=$errorMessage"
                            )
                        }
                    }
                }
            }
            // Reached only when no strategy returned a successful bundle.
            TranslateHelper.log(message = "#STRATEGY#All FAILURE...")
            // The error bundle echoes the caller's text and languages, with "all failure" as its
            // message.
            return TranslatorBundles.buildErrorBundle(
                text,
                fromLanguage,
                toLanguage,
                "all failure"
            )
        }
    }
}
