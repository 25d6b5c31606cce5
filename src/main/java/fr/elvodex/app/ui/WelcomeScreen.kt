package fr.elvodex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.elvodex.app.Patient

/** Premier lancement : le prénom suffit pour commencer ; le compte reste facultatif. */
@Composable
fun WelcomeScreen(patient: Patient, onConnect: () -> Unit) {
    val p = LocalPalette.current
    var name by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Gap(24)
        Text("Bienvenue", fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
        Text(
            "Cette application vous rappelle vos médicaments et garde la trace de vos prises. Tout reste sur ce téléphone.",
            color = p.calmInk, fontSize = 19.sp, lineHeight = 27.sp,
        )
        OutlinedTextField(name, { name = it }, label = { Text("Votre prénom", fontSize = 18.sp) },
            textStyle = TextStyle(fontSize = 22.sp), singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words))
        // Patient.start trims the name and bumps the version, which sends Root to the Today screen.
        BigButton("Commencer", enabled = name.isNotBlank()) { patient.start(name) }
        TextButton(onClick = onConnect, modifier = Modifier.heightIn(min = 56.dp)) {
            Text("J'ai déjà un compte", color = p.goInk, fontSize = 18.sp)
        }
    }
}
