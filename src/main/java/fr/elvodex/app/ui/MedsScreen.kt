package fr.elvodex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.app.Patient
import fr.elvodex.core.Describe
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.RegimenStatus
import fr.elvodex.core.Tone

/** « Mes médicaments » : la version courante de chaque traitement, en cours d'abord. */
@Composable
fun MedsScreen(patient: Patient, onBack: () -> Unit, onEdit: (RegimenDto) -> Unit) {
    val p = LocalPalette.current
    val version by patient.version.collectAsState()
    val regimens = remember(version) { patient.projection().current.sortedWith(compareBy({ it.status }, { it.rule.title })) }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle("Mes médicaments", onBack)
        if (regimens.isEmpty()) {
            Text("Aucun médicament pour l'instant. Ajoutez-en un depuis l'accueil.", color = p.calmInk, fontSize = 20.sp,
                modifier = Modifier.padding(8.dp))
        }
        regimens.forEach { r ->
            Card(Modifier.clip(RoundedCornerShape(28.dp)).clickable { onEdit(r) }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (r.status) {
                        RegimenStatus.ACTIVE -> Pill(Tone.GO, "En cours")
                        RegimenStatus.PAUSED -> Pill(Tone.WAIT, "En pause")
                        RegimenStatus.ENDED -> Pill(Tone.CALM, "Terminé")
                    }
                    Text(r.rule.title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(Describe.ruleSummary(r.rule), fontSize = 18.sp)
                    Text("Touchez pour modifier", color = p.muted, fontSize = 15.sp)
                }
            }
        }
        Gap(24)
    }
}
