package fr.elvodex.core

/**
 * Structured occurrence produced by [RuleValidation].
 *
 * @property severity whether this blocks the save ([Severity.ERROR]) or only warns ([Severity.WARNING]).
 * @property field stable identifier of the problematic field (e.g. "schedule", "constraints", "medication").
 * @property message user-facing message, in French.
 */
data class RuleIssue(val severity: Severity, val field: String, val message: String)
