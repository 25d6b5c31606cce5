package fr.elvodex.app

import android.content.Context

/** Jeton de session et clé de la base, dans les préférences privées de l'app. */
class Secrets(context: Context) {
    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    /** null efface la clé. Écrit tout de suite (commit) : la clé de la base ne doit pas se perdre. */
    fun putString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
}
