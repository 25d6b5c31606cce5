package fr.elvodex.core

/**
 * Saisie : normalise des formes libres. Durées en minutes, heures en « hh:mm ».
 */
object Input {

    /**
     * Lit une durée depuis une saisie libre et la ramène en minutes entières
     * (« 4h », « 4h30 », « 90min », « 4:30 » → 240/270/90/270).
     * Le « h » vaut 60 minutes et le « . » décimal accepte la virgule (« 4,5h »). Blanc → null.
     * Le suffixe « h » est optionnel (« 4 » vaut 4h). Lève une erreur si la saisie reste illisible.
     */
    fun duration(s: String?): Int? {
        // Commas become dots so « 4,5h » reads as 4.5 hours; only plain spaces are removed, so « 4
        // h 30 » becomes « 4h30 ».
        val t = s?.trim()?.lowercase()?.replace(" ", "")?.replace(',', '.') ?: return null
        if (t.isEmpty()) return null
        "^(\\d+)min$".toRegex().matchEntire(t)?.let { return it.groupValues[1].toInt() }
        // « 4h30 » (ou « 4:30 ») : heures puis une ou deux chiffres de minutes.
        "^(\\d+)[h:](\\d{1,2})$".toRegex().matchEntire(t)?.let {
            return it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()
        }
        "^(\\d+(?:\\.\\d+)?)h?$".toRegex().matchEntire(t)?.let {
            // Fractions are truncated, not rounded: « 1.01h » gives 60.6, kept as 60.
            return (it.groupValues[1].toDouble() * 60).toInt()
        }
        // Digits too long for Int make toInt throw NumberFormatException, which is also an
        // IllegalArgumentException.
        throw IllegalArgumentException(
            "Durée illisible : « $s » (exemples : 4, 4h30, 90min)")
    }

    /**
     * Complète une saisie d'heure partielle en « hh:mm » : « 14 » → « 14:00 », « 9h » → « 09:00 »,
     * « 9h05 » → « 09:05 ». Une saisie que rien ne lit est renvoyée telle quelle (sans les blancs).
     */
    fun time(t: String): String {
        val m = "^(\\d{1,2})(?:[h:](\\d{2})?)?$".toRegex().matchEntire(t.trim().lowercase())
            ?: return t.trim()
        // An absent minutes group yields an empty string, hence the « 00 » default.
        return "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2].ifEmpty { "00" })
    }

    /**
     * Affiche des minutes en heures : 240 → « 4 », 90 → « 1h30 », null → « ».
     */
    fun hours(minutes: Int?): String = if (minutes == null) "" else {
        val h = minutes / 60; val m = minutes % 60
        // Under an hour: 5 → « 0h05 ».
        if (m == 0) "$h" else "${h}h%02d".format(m)
    }
}
