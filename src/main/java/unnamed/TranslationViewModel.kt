package unnamed

// The dictionary view model under another name (its language LiveData and translate switch).
typealias TranslationViewModel = DictionaryViewModel
