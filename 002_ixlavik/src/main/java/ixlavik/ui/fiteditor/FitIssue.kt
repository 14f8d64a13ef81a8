package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import compose.utils.EasyTooltipPlacement
import ixlavik.fitting.Fit
import ixlavik.isFlagship
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.IxlavikTheme

/**
 * A problem of a fit, e.g. "CPU: 420 of 400".
 */
class FitIssue(val description: String)

/**
 * The fitting resources [fit] uses beyond their total, and the modules [rules] refuse.
 */
internal fun fitIssues(fit: Fit, rules: TournamentRules.FittingRules): List<FitIssue> = buildList {
    with(fit.fitting) {
        val resources = listOf("CPU" to cpu, "Power" to power, "Calibration" to calibration,
            "Drone bandwidth" to droneBandwidth, "Turret hardpoints" to turrets, "Launcher hardpoints" to launchers)
        for ((name, resource) in resources) {
            val (used, total) = resource.used.toDouble() to resource.total.toDouble()
            if (used > total) add(FitIssue("$name: ${"%.1f of %.1f".format(used, total)}"))
        }
    }
    val modules = fit.modules.all
    rules.fitModulesLegality(modules.map { it.type }, fit.ship.type, fit.isFlagship).forEachIndexed { index, problem ->
        if (problem != null) add(FitIssue("${modules[index].type.name}: ${problem.message}"))
    }
}

/**
 * The issues button, listing the fit's issues when clicked, or the "fit looks good" checkmark.
 */
@Composable
internal fun FitIssuesButton(fit: Fit, rules: TournamentRules.FittingRules) {
    val issues = fitIssues(fit, rules)
    var shown by remember { mutableStateOf(false) }
    Box {
        if (issues.isNotEmpty()) IconButtonContent(issues)(onClick = { shown = true })
        AnimatedVisibility(issues.isEmpty()) {
            with(OkCheckmarkContent(EasyTooltipPlacement.ElementCenterEnd())) { invoke() }
        }
        DropdownMenu(expanded = shown && issues.isNotEmpty(), onDismissRequest = { shown = false }) {
            for (issue in issues) {
                Text(issue.description, Modifier.padding(IxlavikTheme.spacing.buttonContentPadding))
            }
        }
    }
}
