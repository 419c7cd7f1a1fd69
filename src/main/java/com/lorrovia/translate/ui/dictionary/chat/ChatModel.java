/*
 * Two chat model choices, each carrying the identifier string that getValue returns.
 */
package com.lorrovia.translate.ui.dictionary.chat;

import androidx.annotation.Keep;

@Keep
public enum ChatModel {
    GPT_3_5_TURBO("gpt-3.5-turbo"),
    GPT_4("gpt-4"),

    ;

    private final String value;

    ChatModel(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
