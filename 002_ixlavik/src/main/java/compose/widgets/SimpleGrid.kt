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

/** Rows of cells in columns of the given widths; [Dp.Unspecified] columns share the width left over. */
@Composable
fun SimpleGrid(
    columns: List<Dp>,
    modifier: Modifier = Modifier,
    rowModifier: Modifier = Modifier,
    columnVerticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable GridScope.() -> Unit,
) = Column(modifier) { GridScope(columns, rowModifier, columnVerticalAlignment).content() }

/** The row index. */
val localRowIndex = compositionLocalOf { -1 }

/** Where the rows of a [SimpleGrid] are composed. */
class GridScope internal constructor(
    private val columns: List<Dp>,
    val defaultRowModifier: Modifier,
    private val columnVerticalAlignment: Alignment.Vertical,
) {

    /** Where the cells of a row are composed. */
    open class GridRowScope internal constructor() {

        /** A cell in column [index] spanning [colSpan] columns. */
        @Composable
        fun cell(index: Int, modifier: Modifier = Modifier, colSpan: Int = 1, content: @Composable GridCellScope.() -> Unit) =
            Box(Modifier.layoutId(index until index + colSpan).then(modifier)) { GridCellScope(this).content() }
    }

        /** A cell's inside. */
    class GridCellScope internal constructor(private val box: BoxScope) {

        /** Places the element at [alignment] in the cell. */
        fun Modifier.align(alignment: Alignment): Modifier = with(box) { this@align.align(alignment) }

        /** [modifier], placed at [alignment] in the cell. */
        @JvmName("alignModifier")
        fun align(modifier: Modifier, alignment: Alignment): Modifier = modifier.align(alignment)
    }

    /** A row; [index] is for the caller only. */
    @Composable
    fun row(index: Int, modifier: Modifier = defaultRowModifier, content: @Composable GridRowScope.() -> Unit) =
        Layout({ GridRowScope().content() }, modifier) { measurables, constraints ->
            val fixed = columns.sumOf { if (it.isSpecified) it.roundToPx() else 0 }
            val flexible = if (!constraints.hasBoundedWidth) 0
                else ((constraints.maxWidth - fixed) / columns.count { !it.isSpecified }.coerceAtLeast(1)).coerceAtLeast(0)
            val starts = columns.map { if (it.isSpecified) it.roundToPx() else flexible }.runningFold(0, Int::plus)
            val placeables = measurables.map {
                val span = it.layoutId as IntRange
                val start = starts[span.first]
                it.measure(Constraints.fixedWidth(starts[(span.last + 1).coerceAtMost(columns.size)] - start)) to start
            }
            val height = maxOf(placeables.maxOfOrNull { it.first.height } ?: 0, constraints.minHeight)
            layout(constraints.constrainWidth(starts.last()), height) {
                for ((placeable, x) in placeables) placeable.place(x, columnVerticalAlignment.align(placeable.height, height))
            }
        }
}

/** A header row. */
class HeaderRowScope internal constructor() : GridScope.GridRowScope() {

    /** A cell with no content. */
    @Composable
    fun EmptyCell(index: Int) = cell(index) { }
}

/** A header row of the grid. */
@Composable
fun GridScope.HeaderRow(modifier: Modifier = defaultRowModifier, content: @Composable HeaderRowScope.() -> Unit) =
    row(-1, modifier) { HeaderRowScope().content() }

/** A cell showing [text]. */
@Composable
fun GridScope.GridRowScope.TextCell(index: Int, text: String, modifier: Modifier = Modifier) =
    cell(index, modifier) { Text(text) }
