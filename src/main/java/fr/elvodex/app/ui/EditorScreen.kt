package fr.elvodex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.app.Patient
import fr.elvodex.core.Dose
import fr.elvodex.core.Input
import fr.elvodex.core.IntervalSpec
import fr.elvodex.core.MaxCount
import fr.elvodex.core.MaxKind
import fr.elvodex.core.Mode
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.RegimenStatus
import fr.elvodex.core.Rule
import fr.elvodex.core.RuleValidation
import fr.elvodex.core.Schedule
import fr.elvodex.core.Severity
import fr.elvodex.core.TimeWindow

/**
 * Ajout (source = null) ou modification d'un traitement. La règle est reconstruite à chaque saisie
 * et vérifiée par RuleValidation : une erreur bloque l'enregistrement, un avertissement s'affiche.
 */
@Composable
fun EditorScreen(patient: Patient, source: RegimenDto?, onBack: () -> Unit, onSaved: () -> Unit) {
    val p = LocalPalette.current
    val old = source?.rule
    val oldMax = old?.constraints?.maxCounts?.firstOrNull()
    var medication by remember { mutableStateOf(old?.medication.orEmpty()) }
    var doseLabel by remember { mutableStateOf(old?.dose?.label.orEmpty()) }
    var doseValue by remember { mutableStateOf(old?.dose?.value?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: "1") }
    var mode by remember { mutableStateOf(old?.mode ?: Mode.SCHEDULED) }
    var times by remember { mutableStateOf(old?.schedule?.times?.joinToString(", ").orEmpty()) }
    var target by remember { mutableStateOf(Input.hours(old?.interval?.targetMinutes)) }
    var condition by remember { mutableStateOf(old?.condition.orEmpty()) }
    var minInterval by remember { mutableStateOf(Input.hours(old?.constraints?.minIntervalMinutes)) }
    var maxCount by remember { mutableStateOf(oldMax?.count?.toString().orEmpty()) }
    var rolling by remember { mutableStateOf(oldMax?.kind == MaxKind.ROLLING) }
    var period by remember { mutableStateOf(Input.hours(oldMax?.periodMinutes)) }
    var from by remember { mutableStateOf(old?.constraints?.allowedWindow?.from.orEmpty()) }
    var to by remember { mutableStateOf(old?.constraints?.allowedWindow?.to.orEmpty()) }
    var instructions by remember { mutableStateOf(old?.instructions.orEmpty()) }
    var startDate by remember { mutableStateOf(old?.startDate.orEmpty()) }
    var endDate by remember { mutableStateOf(old?.endDate.orEmpty()) }
    var status by remember { mutableStateOf(source?.status ?: RegimenStatus.ACTIVE) }
    var prescriber by remember { mutableStateOf(source?.source.orEmpty()) }
    var reason by remember { mutableStateOf("") }

    // Unreadable entries, in French; like RuleValidation's errors they block saving.
    val problems = mutableListOf<String>()
    fun minutes(s: String): Int? = try { Input.duration(s) } catch (e: IllegalArgumentException) {
        // toInt overflow surfaces as NumberFormatException, whose message is not for users.
        problems += if (e is NumberFormatException) "Durée illisible : « ${s.trim()} »" else e.message.orEmpty(); null
    }
    val count = maxCount.trim().ifEmpty { null }?.let { it.toIntOrNull() ?: run { problems += "Nombre maximum illisible : « $it »"; null } }
    val label = doseLabel.trim()
    // Fields this screen does not show (days, windows, reminders, recording...) come from the source rule.
    val base = old ?: Rule(medication = "", dose = Dose(0.0, "", ""), mode = mode)
    val rule = base.copy(
        medication = medication.trim(),
        // "500 mg" -> unit "mg"; a label without a leading number is its own unit.
        dose = Dose(doseValue.trim().replace(',', '.').toDoubleOrNull() ?: 0.0, label.replace(Regex("^[\\d.,]+\\s*"), "").ifEmpty { label }, label),
        mode = mode,
        condition = condition.trim().ifEmpty { null },
        instructions = instructions.trim().ifEmpty { null },
        schedule = if (mode != Mode.SCHEDULED) null else (old?.schedule ?: Schedule(emptyList()))
            .copy(times = times.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.map(Input::time)),
        interval = if (mode != Mode.INTERVAL) null else minutes(target)?.let { old?.interval?.copy(targetMinutes = it) ?: IntervalSpec(it) },
        constraints = base.constraints.copy(
            minIntervalMinutes = minutes(minInterval),
            // Only the first maximum is edited here; any others of the source are kept.
            maxCounts = listOfNotNull(count?.let { MaxCount(it, if (rolling) MaxKind.ROLLING else MaxKind.CALENDAR_DAY, if (rolling) minutes(period) else null) }) +
                base.constraints.maxCounts.drop(1),
            allowedWindow = if (from.isBlank() && to.isBlank()) null else TimeWindow(Input.time(from), Input.time(to)),
        ),
        startDate = startDate.trim().ifEmpty { null },
        endDate = endDate.trim().ifEmpty { null },
    )
    val issues = RuleValidation.validate(rule)
    val errors = (problems + issues.filter { it.severity == Severity.ERROR }.map { it.message }).distinct()
    val warnings = issues.filter { it.severity == Severity.WARNING }.map { it.message }.distinct()

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle(if (source == null) "Nouveau médicament" else "Modifier le médicament", onBack)
        Field(medication, "Nom du médicament") { medication = it }
        Field(doseLabel, "Dose affichée (ex. 1 comprimé, 500 mg)") { doseLabel = it }
        Field(doseValue, "Quantité (nombre)", KeyboardType.Decimal) { doseValue = it }

        Section("Quand le prendre")
        Choice("Horaires fixes", mode == Mode.SCHEDULED) { mode = Mode.SCHEDULED }
        Choice("Intervalle", mode == Mode.INTERVAL) { mode = Mode.INTERVAL }
        Choice("Si besoin", mode == Mode.PRN) { mode = Mode.PRN }
        when (mode) {
            Mode.SCHEDULED -> Field(times, "Horaires, séparés par des virgules (ex. 8:00, 20:00)") { times = it }
            Mode.INTERVAL -> Field(target, "Intervalle visé (ex. 8h, 4h30)") { target = it }
            Mode.PRN -> Field(condition, "Condition (ex. mal de tête)") { condition = it }
        }

        Section("Limites prescrites")
        Field(minInterval, "Intervalle minimum entre deux prises (ex. 4h)") { minInterval = it }
        Field(maxCount, "Nombre maximum de prises", KeyboardType.Number) { maxCount = it }
        Choice("Par jour", !rolling) { rolling = false }
        Choice("Sur une durée glissante", rolling) { rolling = true }
        if (rolling) Field(period, "Durée glissante (ex. 24h)") { period = it }
        Field(from, "Heures autorisées : à partir de (ex. 8:00)") { from = it }
        Field(to, "Heures autorisées : jusqu'à (ex. 22:00)") { to = it }

        Section("Autres informations")
        Field(instructions, "Consigne (facultatif)") { instructions = it }
        Field(startDate, "Début (AAAA-MM-JJ, facultatif)") { startDate = it }
        Field(endDate, "Fin (AAAA-MM-JJ, facultatif)") { endDate = it }
        Field(prescriber, "Prescrit par (facultatif)") { prescriber = it }
        Field(reason, "Motif du changement (facultatif)") { reason = it }
        if (source != null) {
            Section("Statut")
            Choice("En cours", status == RegimenStatus.ACTIVE) { status = RegimenStatus.ACTIVE }
            Choice("En pause", status == RegimenStatus.PAUSED) { status = RegimenStatus.PAUSED }
            Choice("Terminé", status == RegimenStatus.ENDED) { status = RegimenStatus.ENDED }
        }

        errors.forEach { Text(it, color = p.lateInk, fontSize = 18.sp) }
        warnings.forEach { Text(it, color = p.waitInk, fontSize = 18.sp) }
        BigButton("Enregistrer", enabled = errors.isEmpty()) {
            patient.saveRegimen(source, rule, status, prescriber, reason.trim().ifEmpty { if (source == null) "Ajout" else "Modification" })
            onSaved()
        }
        Gap(24)
    }
}

@Composable
private fun Section(title: String) = Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

@Composable
private fun Field(value: String, label: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label, fontSize = 17.sp) }, textStyle = TextStyle(fontSize = 22.sp),
        singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = keyboard))

/** Choix exclusif, au même style que la taille du texte des réglages. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .background(if (selected) p.goSoft else p.card, RoundedCornerShape(16.dp))
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 19.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        if (selected) Icon(Icons.check, p.goInk, size = 24)
    }
}
