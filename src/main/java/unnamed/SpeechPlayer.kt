package unnamed

/** The lock screen's name for the app's text-to-speech, TextSpeech. */
typealias SpeechPlayer = TextSpeech
