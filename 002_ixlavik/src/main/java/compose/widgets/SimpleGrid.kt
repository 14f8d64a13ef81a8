package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.isSpecified

/**
 * A grid of rows whose cells line up in columns of the given widths; each [Dp.Unspecified] column
 * takes an equal share of the width left over by the others. [rowModifier] is the default modifier
 * of each row and [columnVerticalAlignment] places cells lower than their row.
 */
@Composable
fun SimpleGrid(
    columns: List<Dp>,
    modifier: Modifier = Modifier,
    rowModifier: Modifier = Modifier,
    columnVerticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable GridScope.() -> Unit,
) {
    Column(modifier) {
        GridScope(columns, rowModifier, columnVerticalAlignment).content()
    }
}

/** The index of the row being composed, for rows whose content is built apart from its caller. */
val localRowIndex = compositionLocalOf { -1 }

/** Where the rows of a [SimpleGrid] are composed. */
class GridScope internal constructor(
    private val columns: List<Dp>,
    val defaultRowModifier: Modifier,
    private val columnVerticalAlignment: Alignment.Vertical,
) {

    /** Where the cells of a row are composed. */
    interface GridRowScope {

        /** A cell in column [index] spanning [colSpan] columns. */
        @Composable
        fun cell(index: Int, modifier: Modifier = Modifier, colSpan: Int = 1, content: @Composable GridCellScope.() -> Unit)
    }

    /** The inside of a cell, which fills the width of its columns. */
    class GridCellScope internal constructor(private val box: BoxScope) {

        /** Places the element at [alignment] in the cell. */
        fun Modifier.align(alignment: Alignment): Modifier = with(box) { this@align.align(alignment) }

        /** [modifier] followed by placing the element at [alignment] in the cell. */
        @JvmName("alignModifier")
        fun align(modifier: Modifier, alignment: Alignment): Modifier = modifier.align(alignment)
    }

    private class CellId(val index: Int, val colSpan: Int)

    private object RowScope : GridRowScope {
        @Composable
        override fun cell(index: Int, modifier: Modifier, colSpan: Int, content: @Composable GridCellScope.() -> Unit) {
            Box(Modifier.layoutId(CellId(index, colSpan)).then(modifier)) {
                GridCellScope(this).content()
            }
        }
    }

    /** A row; the row [index] is only for the caller's use (e.g. alternating backgrounds). */
    @Composable
    fun row(index: Int, modifier: Modifier = defaultRowModifier, content: @Composable GridRowScope.() -> Unit) {
        Layout(content = { RowScope.content() }, modifier = modifier) { measurables, constraints ->
            val fixed = columns.sumOf { if (it.isSpecified) it.roundToPx() else 0 }
            val flexibleCount = columns.count { !it.isSpecified }
            val flexible = if (constraints.hasBoundedWidth && (flexibleCount > 0))
                ((constraints.maxWidth - fixed) / flexibleCount).coerceAtLeast(0) else 0
            val widths = columns.map { if (it.isSpecified) it.roundToPx() else flexible }
            val starts = widths.runningFold(0, Int::plus)
            val placeables = measurables.map {
                val id = it.layoutId as CellId
                val width = starts[(id.index + id.colSpan).coerceAtMost(widths.size)] - starts[id.index]
                Pair(it.measure(Constraints.fixedWidth(width)), starts[id.index])
            }
            val height = placeables.maxOfOrNull { it.first.height }?.coerceAtLeast(constraints.minHeight) ?: constraints.minHeight
            layout(constraints.constrainWidth(starts.last()), height) {
                for ((placeable, x) in placeables)
                    placeable.place(x, columnVerticalAlignment.align(placeable.height, height))
            }
        }
    }
}

/** A header row, whose cells are mostly titles. */
class HeaderRowScope(rowScope: GridScope.GridRowScope) : GridScope.GridRowScope by rowScope {

    /** A cell with no content. */
    @Composable
    fun EmptyCell(index: Int) = cell(index) { }
}

/** A header row of the grid, with the default row modifier unless given another. */
@Composable
fun GridScope.HeaderRow(modifier: Modifier = defaultRowModifier, content: @Composable HeaderRowScope.() -> Unit) =
    row(-1, modifier) { HeaderRowScope(this).content() }

/** A cell showing [text]. */
@Composable
fun GridScope.GridRowScope.TextCell(index: Int, text: String, modifier: Modifier = Modifier) =
    cell(index, modifier) { Text(text) }
