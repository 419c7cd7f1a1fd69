// Stand-in for com.google.mlkit:translate Translation (not served here): translates with the downloaded
// models, word by word from the stand-in word list (stubs/words.tsv).
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;

import stubs.WordList;
import stubs.mlkit.TranslateModelManager;

public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator() {
            @Override
            public Task<String> translate(String text) {
                TranslateModelManager models = TranslateModelManager.INSTANCE;
                if (!models.isDownloaded(options.getSourceLanguage()) || !models.isDownloaded(options.getTargetLanguage())) {
                    return Tasks.forException(new MlKitException("Translation model is not downloaded", MlKitException.NOT_FOUND));
                }
                return Tasks.forResult(WordList.INSTANCE.translate(text, options.getSourceLanguage(), options.getTargetLanguage()));
            }

            @Override
            public Task<Void> downloadModelIfNeeded() {
                return downloadModelIfNeeded(new DownloadConditions.Builder().build());
            }

            @Override
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
                // Both model files are written at once and the conditions are never read, unlike
                // ML Kit, which holds the download until they are met (for example Wi-Fi only).
                TranslateModelManager models = TranslateModelManager.INSTANCE;
                models.download(new TranslateRemoteModel.Builder(options.getSourceLanguage()).build(), conditions);
                return models.download(new TranslateRemoteModel.Builder(options.getTargetLanguage()).build(), conditions);
            }

            @Override
            public void close() {
            }
        };
    }
}
