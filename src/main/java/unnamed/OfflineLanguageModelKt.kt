package unnamed

/**
 * Treats two models as equal when they have the same runtime class, languageTag and downloadState.
 * Null or any other class gives false.
 */
fun com.lorrovia.translate.ui.main.offline.OfflineLanguageModel.areModelsEqual(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as com.lorrovia.translate.ui.main.offline.OfflineLanguageModel
    return when {
        languageTag != other.languageTag -> false
        downloadState != other.downloadState -> false
        else -> true
    }
}
