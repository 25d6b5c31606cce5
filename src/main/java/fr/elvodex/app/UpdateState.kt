package fr.elvodex.app

/** Où en est la mise à jour de l'application (affiché par UpdateCard). */
sealed interface UpdateState {
    data object None : UpdateState
    data class Available(val release: AppRelease) : UpdateState
    /** progress : de 0 à 1. */
    data class Downloading(val release: AppRelease, val progress: Float) : UpdateState
    data object Installing : UpdateState
    data class NeedsPermission(val release: AppRelease) : UpdateState
    data class Failed(val release: AppRelease?, val message: String) : UpdateState
}
