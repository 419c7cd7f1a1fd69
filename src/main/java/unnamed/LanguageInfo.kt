/*
 * Holds one language entry: its type, code, download flags, selection and download state, two
 * display names, and a Locale that is built from the language code unless a caller passes one.
 * Equality, hashing and the string form all cover every constructor property, including the
 * mutable isSelected and isDownloading.
 */
package unnamed

import java.util.Locale

/**
 * 语言信息类
 */
class LanguageInfo(
    /**
     * 项目类型
     * */
    val type: Int,
    /**
     * 语言代码，比如：英语是‘en-US’
     * */
    val languageCode: String,
    /**
     * 是否可以下载
     * */
    val canDownload: Boolean,
    /**
     * 是否被选中，默认未选中
     * */
    var isSelected: Boolean = false,
    /**
     * 该语言资源包是否正在下载，默认未下载
     * */
    var isDownloading: Int = 0,
    /**
     * 系统语言显示名字
     * */
    val displayNameSystem: String,
    /**
     * 显示的语言名字，比如韩语显示한국어
     * */
    val displayNameLocal: String,
    /**
     * 由语言代码转成的Locale
     * */
    val locale: Locale = Locale.forLanguageTag(languageCode)
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanguageInfo) return false

        if (type != other.type) return false
        if (languageCode != other.languageCode) return false
        if (canDownload != other.canDownload) return false
        // isSelected and isDownloading are mutable yet compared here, so changing either one
        // changes equality and the hash; an entry already stored in a hash set or used as a map
        // key may then no longer be found.
        if (isSelected != other.isSelected) return false
        if (isDownloading != other.isDownloading) return false
        if (displayNameSystem != other.displayNameSystem) return false
        if (displayNameLocal != other.displayNameLocal) return false
        // locale defaults to the value derived from languageCode but can be passed in separately,
        // so it is compared on its own.
        if (locale != other.locale) return false

        return true
    }

    override fun hashCode(): Int {
        // A 31-multiplier fold over every property in declaration order, seeded with type; each
        // boolean adds 1 or 0.
        var result = type
        result = 31 * result + languageCode.hashCode()
        result = 31 * result + (if (canDownload) 1 else 0)
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + isDownloading.hashCode()
        result = 31 * result + displayNameSystem.hashCode()
        result = 31 * result + displayNameLocal.hashCode()
        result = 31 * result + locale.hashCode()
        return result
    }

    override fun toString(): String {
        return "LanguageInfo(" +
                "type=$type, " +
                "languageCode=$languageCode, " +
                "canDownload=$canDownload, " +
                "isSelected=$isSelected, " +
                "isDownloading=$isDownloading, " +
                "displayNameSystem=$displayNameSystem, " +
                "displayNameLocal=$displayNameLocal, " +
                "locale=$locale)"
    }
}
