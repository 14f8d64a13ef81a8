package ixlavik.ui.iteminfo

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.*
import androidx.compose.material.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.*
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ui.ItemInfoPage
import ixlavik.ui.IxlavikTheme

/**
 * The window showing the item the window manager's `itemInfoItem` names, with a tab for each
 * page visible for it; nothing while there is no such item.
 */
@Composable
fun ItemInfoWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val item = windowManager.itemInfoItem ?: return
    val itemType = item.type
    IxlavikWindow(
        onCloseRequest = windowManager::closeItemInfoWindow,
        state = rememberWindowState(size = DpSize(520.dp, 640.dp)),
        title = itemType.name,
    ) {
        val pages = ItemInfoPage.AllPages.filter { it.visible(itemType, item) }
        var selected by remember(item) { mutableStateOf(0) }
        Column {
            TabRow(selectedTabIndex = selected) {
                pages.forEachIndexed { index, page ->
                    Tab(selected = index == selected, onClick = { selected = index }, text = { Text(page.title) })
                }
            }
            Box(Modifier.padding(IxlavikTheme.spacing.edgeMargins).verticalScroll(rememberScrollState())) {
                pages[selected].content(itemType, item)
            }
        }
    }
}
