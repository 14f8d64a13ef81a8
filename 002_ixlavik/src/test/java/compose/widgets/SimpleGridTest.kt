/*
 * Checks that SimpleGrid places cells by column index, lets a cell span columns, and splits
 * leftover width among the columns whose width is unspecified.
 */
package compose.widgets

import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SimpleGridTest {

    @Test
    fun cellsGoToTheirColumns() = runComposeUiTest {
        setContent {
            SimpleGrid(columns = listOf(20.dp, Dp.Unspecified, 30.dp, Dp.Unspecified), modifier = Modifier.width(150.dp)) {
                row(0) {
                    // The cells are declared out of column order, to show that placement follows
                    // the index and not the order of the calls.
                    cell(3, Modifier.testTag("d")) { }
                    cell(0, Modifier.testTag("a")) { }
                    cell(1, Modifier.testTag("bc"), colSpan = 2) { }
                }
            }
        }
        onNodeWithTag("a").assertLeftPositionInRootIsEqualTo(0.dp).assertWidthIsEqualTo(20.dp)
        // 150 dp minus the fixed 20 and 30 leaves 100 dp for the two unspecified columns, 50 dp
        // each. So bc spans 50 + 30 = 80 dp, starting at 20.
        onNodeWithTag("bc").assertLeftPositionInRootIsEqualTo(20.dp).assertWidthIsEqualTo(80.dp)
        // d starts after 20 + 50 + 30 = 100 dp and takes the remaining 50 dp.
        onNodeWithTag("d").assertLeftPositionInRootIsEqualTo(100.dp).assertWidthIsEqualTo(50.dp)
    }
}
