package fr.elvodex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.app.Patient
import fr.elvodex.core.Describe
import fr.elvodex.core.EntryMode
import fr.elvodex.core.Evaluation
import fr.elvodex.core.Labels
import fr.elvodex.core.Recorder
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.State
import fr.elvodex.core.StateLabel
import fr.elvodex.core.Tone

/**
 * Keeps a regimen, its evaluation and its state label together as one row.
 */
private data class TodayRow(val r: RegimenDto, val e: Evaluation, val label: StateLabel)

/** Pastille de synchro de l'accueil (construite par Root). */
data class SyncStatus(val tone: Tone, val text: String)

/** Accueil : une carte par traitement en cours, la plus urgente en haut. */
@Composable
fun TodayScreen(
    patient: Patient,
    syncStatus: SyncStatus?,
    banners: @Composable () -> Unit,
    onHistory: () -> Unit,
    onSettings: () -> Unit,
    onMeds: () -> Unit,
    onAdd: () -> Unit,
) {
    val p = LocalPalette.current
    val version by patient.version.collectAsState()
    val rows = remember(version) {
        val now = patient.now()
        patient.active().map { (r, e) -> TodayRow(r, e, Labels.of(r.rule, e, now, patient.zone)) }
            .sortedBy { Labels.rank(it.e.state) }
    }

    // One scrolling column for the whole screen: no nested scroller below other content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
            Text(patient.patientName.ifEmpty { "Aujourd'hui" }, fontSize = 32.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() })
            Text(Describe.dayLong(patient.now().atZone(patient.zone).toLocalDate()), color = p.muted, fontSize = 19.sp)
        }
        syncStatus?.let { Pill(it.tone, it.text) }
        banners()

        if (rows.isEmpty()) Card {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Aucun médicament en cours.", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Ajoutez un médicament pour recevoir les rappels et noter vos prises.", color = p.calmInk, fontSize = 18.sp)
                BigButton("Ajouter un médicament", onClick = onAdd)
            }
        }
        rows.forEach { row -> key(row.r.id) { MedCard(patient, row) } }

        if (rows.isNotEmpty()) SoftButton("Ajouter un médicament", onClick = onAdd)
        SoftButton("Mes médicaments", onClick = onMeds)
        SoftButton("Historique", onClick = onHistory)
        SoftButton("Réglages", onClick = onSettings)
        Gap(24)
    }
}

@Composable
private fun MedCard(patient: Patient, row: TodayRow) {
    val p = LocalPalette.current
    val (r, e, label) = row
    // Reason shown in the confirmation step of an out-of-rule intake; null: no step open.
    var reason by remember { mutableStateOf<String?>(null) }
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Pill(label.tone, label.headline)
            Text(r.rule.title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text("Dernière prise : ${label.lastIntake}", fontSize = 18.sp)
            if (label.nextLabel.isNotEmpty()) Text("${label.nextLabel} : ${label.nextText}", fontSize = 18.sp)
            val missed = e.missed.firstOrNull().takeIf { e.state == State.MISSED }
            when {
                label.canRecord -> BigButton(label.intakeAction) {
                    if (missed != null) patient.record(r, EntryMode.MISSED_CONFIRMED, takenAt = missed.scheduledAt, occurrenceKey = missed.key)
                    else patient.record(r, EntryMode.ONE_TAP)
                }
                e.state == State.INACTIVE -> Unit
                reason == null -> SoftButton("Prendre quand même…") {
                    val now = patient.now()
                    reason = Recorder.check(patient.projection(), r, now, now, patient.zone).second
                        ?: "Cette prise sort de votre prescription."
                }
                else -> {
                    Text(reason.orEmpty(), color = p.lateInk, fontSize = 18.sp)
                    Text("Enregistrer quand même cette prise ?", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    DarkButton("Non, attendre") { reason = null }
                    // Recorder stores a one-tap intake that breaks the rule as CONFIRMED_OUT_OF_RULE.
                    SoftButton("Oui, je l'ai prise") { patient.record(r, EntryMode.ONE_TAP); reason = null }
                }
            }
            if (missed != null) SoftButton("Je ne l'ai pas prise") { patient.skip(r, missed.key, "Oubliée") }
        }
    }
}
