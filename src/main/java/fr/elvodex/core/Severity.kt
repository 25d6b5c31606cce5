/*
 * Declares two severity levels, ERROR before WARNING, so ERROR has the lower ordinal.
 */
package fr.elvodex.core

enum class Severity { ERROR, WARNING }
