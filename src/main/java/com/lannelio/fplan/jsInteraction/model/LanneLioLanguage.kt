/*
 * Enumerates the supported languages as serializable constants, each carrying its name written in
 * that language.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
enum class LanneLioLanguage(val languageName: String) {
    DE("Deutsch"),
    EN("English"),
    ES("Español"),
    FR("Français"),
    IT("Italiano"),
    KO("한국어"),
    NL("Nederlands"),
    PT("Português"),
    RU("Русский"),
    TR("Türkçe"),
    ZH("中文"),
    SV("Svenska"),
    AR("العربية"),
    TH("ไทย"),
    VI("Tiếng Việt"),
    UK("Українська"),
    HE("עברית"),
    KK("Қазақша"),
    PL("Polski"),
    MN("Монгол");

    /**
     * Printing a constant gives the native name, so DE shows as Deutsch, while serialization still
     * writes the constant name.
     */
    override fun toString(): String {
        return languageName
    }
}
