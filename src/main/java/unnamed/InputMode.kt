package unnamed

/**
 * How the chat's input row takes its text: typed, from a photo, spoken, or as a GPT question.
 */
enum class InputMode {
    Text, Image, Speech, GPT4
}
