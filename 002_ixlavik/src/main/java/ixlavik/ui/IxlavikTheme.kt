/*
 * Holds the application's single theme object: fixed spacing, size and text-style scales, and a
 * colors holder built on two palettes, one light and one dark. Colors.base() reads the color theme
 * style from IxlavikContext.settings at each composable call and returns one of those two
 * palettes; for System it asks isSystemThemeDark(). Most color functions take base() and derive
 * their result from it by branching on isLight or by lightening or darkening a palette entry.
 * BaseColors.asMaterialColors maps a palette onto Material's Colors, and the field and control
 * color builders wrap the Material defaults with theme overrides.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.CheckboxColors
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.SwitchColors
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.utils.TooltipHostProperties

import eve.data.DamageType

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.widgets.PercentageViewColors
import ixlavik.utils.darker
import ixlavik.utils.isSystemThemeDark
import ixlavik.utils.lighter

/**
 * Each scale class is created once when the object initializes. Colors() can be created before
 * darkColors and lightColors exist, because its constructor only sets three fixed Color fields;
 * the palettes are read later, through base().
 */
object IxlavikTheme {
    val textStyles = TextStyles()
    val spacing = Spacing()
    val sizes = Sizes()
    val colors = Colors()

    /**
     * Compose Material icon style sets that callers can pick icons from, so the icon style can be
     * switched in one place.
     */
    val iconStyle = Icons.Outlined
    val autoMirroredIconStyle = Icons.AutoMirrored.Outlined

    val eveTypeRenderingClip = RoundedCornerShape(4.dp)
    val dialogShape: Shape = RoundedCornerShape(6.dp)

    /**
     * Reachable only through Colors.base(). The errorBackground alpha is 153 of 255, about 60%
     * opaque, so what lies behind it still shows through.
     */
    private val darkColors = BaseColors(
        isLight = false,
        background = Color(44, 44, 44), // Dark-ish gray
        content = Color(0xE0, 0xE0, 0xE0), // Light gray
        primary = Color(100, 140, 190), // Dark blue
        secondary = Color(80, 90, 100), // Grayish dark blue
        errorBackground = Color(146, 32, 48, 153), // Dark, faded red
        errorContent = Color(255, 96, 102), // Red
        warningContent = Color(187, 176, 80), // Dark yellow
        successContent = Color(0, 160, 40), // Green
    )
    /**
     * Shares successContent with the dark palette, so success looks the same in both themes.
     */
    private val lightColors = BaseColors(
        isLight = true,
        background = Color(235, 235, 235), // Light gray
        content = Color.Black,
        primary = Color(120, 140, 240), // Bright blue
        secondary = Color(200, 190, 180), // Grayish beige
        errorBackground = Color(180, 53, 74, 153), // Light, faded red
        errorContent = Color(170, 70, 80), // Red
        warningContent = Color(180, 150, 10), // Yellow
        successContent = Color(0, 160, 40), // Green
    )

    val tooltipHostProperties = TooltipHostProperties(decorator = TooltipHostPropertiesDecorator)

    const val DefaultTooltipDelay = 300

    /**
     * Eleven steps from 2dp to 32dp. They rise by 2dp up to 16dp, then by 4dp, 4dp and 8dp.
     */
    class Spacing {
        val xxxsmall = 2.dp
        val xxsmall = 4.dp
        val xsmall = 6.dp
        val small = 8.dp
        val medium = 10.dp
        val large = 12.dp
        val largeish = 14.dp
        val larger = 16.dp
        val xlarge = 20.dp
        val xxlarge = 24.dp
        val xxxlarge = 32.dp

        /**
         * These alias scale entries, so changing xlarge or large also moves the window edge
         * margins.
         */
        val horizontalEdgeMargin: Dp = xlarge
        val verticalEdgeMargin: Dp = large

        /**
         * PaddingValues(horizontal, vertical) gives 20dp left and right and 12dp top and bottom.
         */
        val edgeMargins = PaddingValues(horizontalEdgeMargin, verticalEdgeMargin)
        /**
         * Tooltip and button padding are both 12dp horizontal and 6dp vertical. They are separate
         * values, so each can change without touching the other.
         */
        val tooltipContentPadding = PaddingValues(large, xsmall)
        val buttonContentPadding = PaddingValues(large, xsmall)
        val actionsButtonIconPadding: Dp = xxsmall
    }

    class Sizes {
        val maxTooltipWidth: Dp = 600.dp

        /**
         * The height divides by 1.618: 1480 / 1.618 ≈ 914.7, so the unscaled size is about 1480 x
         * 914.7dp, which is then multiplied by applicationUiScale.
         */
        val mainWindowDefaultSize: DpSize = DpSize(1480.dp, (1480 / 1.618).dp) * applicationUiScale

        val savedFitsPanelWidth = 300.dp
        val eveTypeIconSmall = 22.dp
        val eveTypeIconMedium = 28.dp
        val eveTypeIconLarge = 32.dp
        val eveTypeIconFull = 64.dp
        /**
         * The width is 1480dp minus the 300dp saved-fits panel, giving 1180dp, with the same
         * height as the main window. A fit window plus that panel therefore spans the main
         * window's default width before scaling.
         */
        val fitWindowDefaultSize: DpSize = DpSize(1480.dp - savedFitsPanelWidth, (1480 / 1.618).dp) * applicationUiScale
        val settingsWindowDefaultSize: DpSize = DpSize(1010.dp, 600.dp) * applicationUiScale
        /**
         * Unlike the three sizes above, this size and the tournament size are not multiplied by
         * applicationUiScale.
         */
        val marketTreeWindowDefaultSize: DpSize = DpSize(1100.dp, 830.dp)
        val tournamentWindowDefaultSize: DpSize = DpSize(1000.dp, 800.dp)
        /**
         * Aliases the tournament size, so changing that value resizes both windows.
         */
        val doctrinesWindowDefaultSize: DpSize = tournamentWindowDefaultSize
        val maxSnackbarWidth = 540.dp
        val fitListItemHeight = 40.dp
        val fitStatsPanelWidth = 400.dp
        val fitStatsCaptionColumnWidth = 60.dp
        val fitStatsPercentageViewWidth = 60.dp
        val fitEditorSuggestedItemsResourceUseWidth = 70.dp
        val fitEditorSuggestedItemsPriceWidth = 70.dp
        /**
         * Eight widths. The third entry is Dp.Unspecified rather than a fixed size.
         */
        val fitEditorColumnWidths = listOf(24.dp, 24.dp, Dp.Unspecified, 60.dp, 60.dp, 90.dp, 120.dp, 90.dp)
        val fitEditorSlotRowHeight = 22.dp
        val itemStateIconSize = 18.dp
        val itemSelectorSuggestionDropdownMaxHeight = 300.dp
        val fitEditorSubsystemEffectDescriptionInAutoSuggestWidth = 120.dp
        val statusBarHeight = 44.dp
        val aboutDialogWidth = 480.dp
        val menuItemIconSize = 16.dp
        /**
         * hostOs is read once, when Sizes is constructed: macOS gets 25dp, every other OS 60dp.
         * The medium width below follows the same rule with 35dp and 80dp.
         */
        val menuItemKeyShortcutWidthSmall = if (hostOs == OS.MacOS) 25.dp else 60.dp
        val menuItemKeyShortcutWidthMedium = if (hostOs == OS.MacOS) 35.dp else 80.dp
        val mutationDialogSize = DpSize(440.dp, 720.dp)
        val mutatedAttributeValueTextFieldWidth = 165.dp
        val settingsPaneListWidth = 230.dp
        val skillSetsListWidth = 220.dp
        val skillGroupsListWidth = 220.dp
        val skillsListMinWidth = 200.dp
        val skillLevelsListWidth = 120.dp
        val defaultSkillSetIcon = 16.dp
        val spinnerArrowIcon = 22.dp
        val compositionListWidth = 300.dp
        val compositionListItemHeight = 40.dp
        val marketTreeWidth = 500.dp
        val marketTreeGroupItemHeight = 32.dp
        val marketTreeItemHeight = 32.dp
        /**
         * Aliases eveTypeIconSmall (22dp). miniMarketTreeArrowIconSize below likewise aliases the
         * 20dp collapse/expand size.
         */
        val marketTreeItemIconSize = eveTypeIconSmall
        val marketTreeCollapseExpandIconSize = 20.dp
        val marketTreePerLevelOffset = 26.dp
        val itemAttributesRowHeight = 24.dp
        val fitEditorMiniMarketPopupTreeWidth = 600.dp
        val miniMarketTreeArrowIconSize = marketTreeCollapseExpandIconSize
    }

    /**
     * Every style is a copy of default, directly or through another style. Changing default's font
     * size or letter spacing therefore carries into each style that does not override that
     * property.
     */
    class TextStyles {
        val default = TextStyle.Default.copy(
            fontSize = 14.sp,
            letterSpacing = 0.25.sp,
        )
        /**
         * Heading styles set LineBreak.Heading, while tooltipRegular uses LineBreak.Paragraph.
         */
        val hugeTitle = default.copy(fontSize = 36.sp, lineBreak = LineBreak.Heading)
        val largeHeading = default.copy(fontSize = 16.sp, letterSpacing = 0.5.sp, lineBreak = LineBreak.Heading)
        val mediumHeading = default.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
            lineBreak = LineBreak.Heading
        )
        val smallHeading = default.copy(
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.25.sp,
            lineBreak = LineBreak.Heading
        )
        val caption = default.copy(fontSize = 12.sp, letterSpacing = 0.4.sp)
        val menuItem = default.copy(fontSize = 12.sp, letterSpacing = 0.4.sp)
        val footnote = default.copy(fontSize = 12.sp, letterSpacing = 0.sp)
        val tooltipRegular = default.copy(fontWeight = FontWeight.Light, letterSpacing = 0.sp, lineBreak = LineBreak.Paragraph)
        /**
         * Copies tooltipRegular, so it keeps 14sp and 0sp letter spacing, and overrides only
         * weight and line break.
         */
        val tooltipHeading = tooltipRegular.copy(fontWeight = FontWeight.SemiBold, lineBreak = LineBreak.Heading)
        val percentageView = default.copy(fontSize = 12.sp, letterSpacing = 0.sp)
        val fitEditorSectionTitle = default.copy(fontWeight = FontWeight.SemiBold)
        /**
         * Converted to a SpanStyle so it can style a span within a larger text. Paragraph-level
         * settings are not part of a SpanStyle.
         */
        val fitEditorSectionTitleExtraInfo: SpanStyle = default.copy(fontWeight = FontWeight.ExtraLight).toSpanStyle()
        /**
         * A getter rather than a stored copy, so it always returns whatever caption currently is.
         */
        val fitEditorAutosuggestFooter: TextStyle
            get() = caption
        /**
         * Font sizes here scale default's 14sp: 14 × 0.92 = 12.88sp, and below 14 × 0.88 =
         * 12.32sp.
         */
        val fitEditorSecondarySlot = default.copy(fontSize = default.fontSize * 0.92, fontWeight = FontWeight.Light)
        val fitEditorTertiarySlot = default.copy(fontSize = default.fontSize * 0.88, fontWeight = FontWeight.ExtraLight)
        val sideEffectWidget = default.copy(fontSize = 9.sp)
        /**
         * 14sp × 0.9 = 12.6sp. The details style below copies this one, so it inherits 12.6sp and
         * changes only the weight.
         */
        val compositionUtilitySummaryCounts = default.copy(fontSize = default.fontSize * 0.9, fontWeight = FontWeight.Medium)
        val compositionUtilitySummaryDetails = compositionUtilitySummaryCounts.copy(fontWeight = FontWeight.ExtraLight)

        /**
         * Composable because colors.menuItemSecondary() reads base().
         */
        @Composable
        fun menuItemHeading(): TextStyle =
            menuItem.copy(
                color = colors.menuItemSecondary(),
                fontSize = 11.sp,
            )

        /**
         * Reads LocalContentColor where it is called, so the text takes the surrounding content
         * color. copy(alpha = 0.6f) replaces that color's alpha rather than multiplying it.
         */
        @Composable
        fun detailedText(): TextStyle =
            default.copy(
                color = LocalContentColor.current.copy(alpha = 0.6f),
                fontSize = 11.sp,
                letterSpacing = 0.sp,
            )

        @Composable
        fun fitListTag(): TextStyle =
            default.copy(
                color = LocalContentColor.current.copy(alpha = 0.7f),
                fontSize = 12.sp,
                letterSpacing = 0.4.sp,
            )
    }

    /**
     * One theme palette. isLight picks the Material builder in asMaterialColors and the light/dark
     * branch in every Colors function that checks it.
     */
    class BaseColors(
        val isLight: Boolean,
        val background: Color,
        val content: Color,
        val primary: Color,
        val secondary: Color,
        val errorBackground: Color,
        val errorContent: Color,
        val warningContent: Color,
        val successContent: Color,
    ) {
        /**
         * surface is set equal to background, and content fills onPrimary, onSecondary and
         * onSurface. error takes errorContent, not errorBackground. warningContent and
         * successContent are not mapped, and Material slots not passed here keep the library
         * defaults.
         */
        fun asMaterialColors(): androidx.compose.material.Colors {
            return if (isLight)
            // "Primary: Active items ~ App Bars (Regular) ~ Buttons" & "Secondary: Inactive items"
                androidx.compose.material.lightColors(
                    primary = primary,
                    secondary = secondary,
                    background = background,
                    surface = background,
                    error = errorContent,
                    onPrimary = content,
                    onSecondary = content,
                    onSurface = content,
                )
            else
                androidx.compose.material.darkColors(
                    primary = primary,
                    secondary = secondary,
                    background = background,
                    surface = background,
                    error = errorContent,
                    onPrimary = content,
                    onSecondary = content,
                    onSurface = content,
                )
        }
    }

    /**
     * Color lookups for the UI. The composable ones re-read base() on every call, so they follow
     * the current palette.
     */
    class Colors {
        /**
         * Three backgrounds returned together by threePanelScaffold().
         */
        class ThreePanelScaffoldColors(
            val sideBackground: Color,
            val middleBackground: Color,
            val statusBarBackground: Color,
        )

        /**
         * The when covers the three styles. Whatever the setting, it returns one of the same two
         * palette instances, so the result stays identity-stable between calls while the style is
         * unchanged.
         */
        @Composable
        fun base(): BaseColors = when (IxlavikContext.settings.colorThemeStyle) {
            ColorThemeStyle.Light -> lightColors
            ColorThemeStyle.Dark -> darkColors
            ColorThemeStyle.System -> if (isSystemThemeDark()) darkColors else lightColors
        }

        /**
         * Picks a palette property by theme: the light lambda runs with the palette as receiver
         * when isLight is true, otherwise the dark lambda.
         */
        @Composable
        private fun themeStyleColor(light: BaseColors.() -> Color, dark: BaseColors.() -> Color): Color =
            base().let { if (it.isLight) it.light() else it.dark() }

        /**
         * Fixed-color variant, used below by fitEditorKeyShortcutsTooltipKeysBackground, cheap and
         * expensive.
         */
        @Composable
        private fun themeStyleColor(light: Color, dark: Color): Color = base().let { if (it.isLight) light else dark }

        /**
         * When disabled, it returns the content color at ContentAlpha.disabled, not a dimmed
         * primary.
         */
        @Composable
        fun primary(enabled: Boolean = true): Color = if (enabled) base().primary else base().content.copy(alpha = ContentAlpha.disabled)

        /**
         * Valid input gives Color.Unspecified, which in Compose lets the caller's own color apply.
         * Only invalid input forces errorContent.
         */
        @Composable
        fun invalidContent(valid: Boolean): Color = if (valid) Color.Unspecified else base().errorContent

        /**
         * The selection handle is transparent. The light theme shades secondary with darker(…,
         * 0.3f) at alpha 0.5; the dark theme uses lighter(…, 0.35f) at alpha 0.6.
         */
        @Composable
        fun textSelection(): TextSelectionColors = TextSelectionColors(
            handleColor = Color.Transparent,
            backgroundColor = if (base().isLight) darker(base().secondary, 0.3f).copy(0.5f) else lighter(
                base().secondary,
                0.35f
            ).copy(0.6f),
        )

        @Composable
        fun selectedItemBackground(): Color = base().secondary

        /**
         * Secondary at 20% alpha, so rows tint the background rather than cover it.
         */
        @Composable
        fun oddRowBackground(): Color = base().secondary.copy(0.2f)

        @Composable
        fun alternatingRowBackground(index: Int): Color {
            // mod(2) is never negative for a positive divisor, so index -1 gives 1 and still
            // counts as odd, where % would give -1. Example: index 3 gives the tinted row, index 0
            // is transparent.
            return if (index.mod(2) == 1) oddRowBackground() else Color.Transparent
        }

        /**
         * Fixed 30% black, the same in both themes.
         */
        @Composable
        fun innerDialogScrim(): Color = Color.Black.copy(alpha = 0.3f)

        /**
         * The light theme applies lighter to content with 0.45f, the dark theme darker with 0.25f.
         * menuItemHeading() uses this color.
         */
        @Composable
        fun menuItemSecondary(): Color {
            base().let {
                return if (it.isLight) lighter(it.content, 0.45f)
                else darker(it.content, 0.25f)
            }
        }

        /**
         * Same pattern with stronger amounts: 0.8f lighter on light, 0.55f darker on dark.
         */
        @Composable
        fun menuItemSeparator(): Color {
            base().let {
                return if (it.isLight) lighter(it.content, 0.8f)
                else darker(it.content, 0.55f)
            }
        }

        /**
         * The light theme uses a fixed color outside the palette; the dark theme reuses the
         * palette background.
         */
        @Composable
        fun tooltipBackground(): Color {
            base().let {
                return if (it.isLight) {
                    // Light yellow background
                    Color(240, 230, 200)
                } else it.background
            }
        }

        /**
         * Reads MaterialTheme.colors rather than base(), so it follows whatever Material colors
         * the enclosing theme supplies.
         */
        @Composable
        fun interactiveBackground(): Color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

        /**
         * Copies the parameter list of the Material builder but defaults backgroundColor to
         * interactiveBackground(). Kotlin default expressions can refer only to earlier
         * parameters, so the disabled and error defaults derive from whatever was passed for
         * textColor, leadingIconColor and the others. Keep that order when adding parameters.
         */
        @Composable
        fun textFieldColors(
            textColor: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
            disabledTextColor: Color = textColor.copy(ContentAlpha.disabled),
            backgroundColor: Color = interactiveBackground(),
            cursorColor: Color = textColor,
            errorCursorColor: Color = MaterialTheme.colors.error,
            focusedIndicatorColor: Color = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.high),
            unfocusedIndicatorColor: Color = MaterialTheme.colors.onSurface.copy(alpha = 0.42f),
            disabledIndicatorColor: Color = unfocusedIndicatorColor.copy(ContentAlpha.disabled),
            errorIndicatorColor: Color = MaterialTheme.colors.error,
            leadingIconColor: Color = MaterialTheme.colors.onSurface.copy(alpha = TextFieldDefaults.IconOpacity),
            disabledLeadingIconColor: Color = leadingIconColor.copy(ContentAlpha.disabled),
            errorLeadingIconColor: Color = leadingIconColor,
            trailingIconColor: Color = MaterialTheme.colors.onSurface.copy(alpha = TextFieldDefaults.IconOpacity),
            disabledTrailingIconColor: Color = trailingIconColor.copy(ContentAlpha.disabled),
            errorTrailingIconColor: Color = MaterialTheme.colors.error,
            focusedLabelColor: Color = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.high),
            unfocusedLabelColor: Color = MaterialTheme.colors.onSurface.copy(ContentAlpha.medium),
            disabledLabelColor: Color = unfocusedLabelColor.copy(ContentAlpha.disabled),
            errorLabelColor: Color = MaterialTheme.colors.error,
            placeholderColor: Color = MaterialTheme.colors.onSurface.copy(ContentAlpha.medium),
            disabledPlaceholderColor: Color = placeholderColor.copy(ContentAlpha.disabled),
        ): TextFieldColors = TextFieldDefaults.textFieldColors(
            textColor = textColor,
            disabledTextColor = disabledTextColor,
            backgroundColor = backgroundColor,
            cursorColor = cursorColor,
            errorCursorColor = errorCursorColor,
            focusedIndicatorColor = focusedIndicatorColor,
            unfocusedIndicatorColor = unfocusedIndicatorColor,
            disabledIndicatorColor = disabledIndicatorColor,
            errorIndicatorColor = errorIndicatorColor,
            leadingIconColor = leadingIconColor,
            disabledLeadingIconColor = disabledLeadingIconColor,
            errorLeadingIconColor = errorLeadingIconColor,
            trailingIconColor = trailingIconColor,
            disabledTrailingIconColor = disabledTrailingIconColor,
            errorTrailingIconColor = errorTrailingIconColor,
            focusedLabelColor = focusedLabelColor,
            unfocusedLabelColor = unfocusedLabelColor,
            disabledLabelColor = disabledLabelColor,
            errorLabelColor = errorLabelColor,
            placeholderColor = placeholderColor,
            disabledPlaceholderColor = disabledPlaceholderColor,
        )

        /**
         * Same wrapper for the outlined field: the background defaults to transparent and the
         * unfocused border uses onSurface at ContentAlpha.disabled.
         */
        @Composable
        fun outlinedTextFieldColors(
            textColor: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
            disabledTextColor: Color = textColor.copy(ContentAlpha.disabled),
            backgroundColor: Color = Color.Transparent,
            cursorColor: Color = textColor,
            errorCursorColor: Color = MaterialTheme.colors.error,
            focusedBorderColor: Color = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.high),
            unfocusedBorderColor: Color = MaterialTheme.colors.onSurface.copy(ContentAlpha.disabled),
            disabledBorderColor: Color = unfocusedBorderColor.copy(ContentAlpha.disabled),
            errorBorderColor: Color = MaterialTheme.colors.error,
            leadingIconColor: Color = MaterialTheme.colors.onSurface.copy(alpha = TextFieldDefaults.IconOpacity),
            disabledLeadingIconColor: Color = leadingIconColor.copy(ContentAlpha.disabled),
            errorLeadingIconColor: Color = leadingIconColor,
            trailingIconColor: Color = MaterialTheme.colors.onSurface.copy(alpha = TextFieldDefaults.IconOpacity),
            disabledTrailingIconColor: Color = trailingIconColor.copy(ContentAlpha.disabled),
            errorTrailingIconColor: Color = MaterialTheme.colors.error,
            focusedLabelColor: Color = MaterialTheme.colors.primary.copy(alpha = ContentAlpha.high),
            unfocusedLabelColor: Color = MaterialTheme.colors.onSurface.copy(ContentAlpha.medium),
            disabledLabelColor: Color = unfocusedLabelColor.copy(ContentAlpha.disabled),
            errorLabelColor: Color = MaterialTheme.colors.error,
            placeholderColor: Color = MaterialTheme.colors.onSurface.copy(ContentAlpha.medium),
            disabledPlaceholderColor: Color = placeholderColor.copy(ContentAlpha.disabled),
        ): TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
            textColor = textColor,
            disabledTextColor = disabledTextColor,
            backgroundColor = backgroundColor,
            cursorColor = cursorColor,
            errorCursorColor = errorCursorColor,
            focusedBorderColor = focusedBorderColor,
            unfocusedBorderColor = unfocusedBorderColor,
            disabledBorderColor = disabledBorderColor,
            errorBorderColor = errorBorderColor,
            leadingIconColor = leadingIconColor,
            disabledLeadingIconColor = disabledLeadingIconColor,
            errorLeadingIconColor = errorLeadingIconColor,
            trailingIconColor = trailingIconColor,
            disabledTrailingIconColor = disabledTrailingIconColor,
            errorTrailingIconColor = errorTrailingIconColor,
            focusedLabelColor = focusedLabelColor,
            unfocusedLabelColor = unfocusedLabelColor,
            disabledLabelColor = disabledLabelColor,
            errorLabelColor = errorLabelColor,
            placeholderColor = placeholderColor,
            disabledPlaceholderColor = disabledPlaceholderColor,
        )

        /**
         * The checked box takes the palette primary and the check mark the palette content color.
         * The disabled color comes from MaterialTheme.colors and serves both the disabled and the
         * disabled-indeterminate state.
         */
        @Composable
        fun checkboxColors(): CheckboxColors {
            val base = base()
            val disabledColor = MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
            return CheckboxDefaults.colors(
                checkedColor = base.primary,
                checkmarkColor = base.content,
                disabledColor = disabledColor,
                disabledIndeterminateColor = disabledColor,
            )
        }

        /**
         * Only the selected color is overridden; every other state keeps the Material default.
         * switchColors below does the same for the checked thumb.
         */
        @Composable
        fun radioButtonColors(): RadioButtonColors = RadioButtonDefaults.colors(
            selectedColor = base().primary,
        )

        @Composable
        fun switchColors(): SwitchColors = SwitchDefaults.colors(
            checkedThumbColor = base().primary,
        )

        @Composable
        fun tooltipBorder(): Color = Color.Gray

        /**
         * Black at 10% alpha in the light theme, 30% in the dark.
         */
        @Composable
        fun fitEditorKeyShortcutsTooltipKeysBackground(): Color {
            return themeStyleColor(Color.Black.copy(alpha = 0.1f), Color.Black.copy(alpha = 0.3f))
        }

        /**
         * The light theme shades background with darker, 0.09f for the sides and 0.2f for the
         * status bar; the dark theme uses lighter with 0.07f and 0.1f. The middle panel always
         * uses the plain background.
         */
        @Composable
        fun threePanelScaffold(): ThreePanelScaffoldColors {
            val theme = base()
            return if (theme.isLight) {
                ThreePanelScaffoldColors(
                    darker(theme.background, 0.09f), theme.background, darker(theme.background, 0.2f)
                )
            } else {
                ThreePanelScaffoldColors(
                    lighter(theme.background, 0.07f), theme.background, lighter(theme.background, 0.1f),
                )
            }
        }

        /**
         * darker on light, lighter on dark, both by 0.2f.
         */
        @Composable
        fun smallHeaderBackground() = base().let {
            if (it.isLight) {
                darker(it.background, 0.2f)
            } else {
                lighter(it.background, 0.2f)
            }
        }

        /**
         * Delegates to the header, so changing the header color also changes the footer.
         */
        @Composable
        fun smallFooterBackground() = smallHeaderBackground()

        /**
         * Light theme: palette content. Dark theme: always white.
         */
        private fun percentageIndicatorTextColor(baseColors: BaseColors) = if (baseColors.isLight) {
            baseColors.content
        } else {
            Color.White
        }

        /**
         * The shadow pairs with the text color: palette background on light, black on dark.
         */
        private fun percentageIndicatorTextShadowColor(baseColors: BaseColors) = if (baseColors.isLight) {
            baseColors.background
        } else {
            Color.Black
        }

        /**
         * Not composable: it takes the palette as an argument, so it can run inside remember.
         * Arguments are passed by position: text color, shadow color, filled, unfilled. The light
         * theme applies lighter to filled with 0.15f and to unfilled with 0.2f; the dark theme
         * passes both unchanged.
         */
        private fun percentageViewColors(baseColors: BaseColors, filled: Color, unfilled: Color) =
            PercentageViewColors(
                percentageIndicatorTextColor(baseColors),
                percentageIndicatorTextShadowColor(baseColors),
                if (baseColors.isLight) lighter(
                    filled, 0.15f
                ) else filled,
                if (baseColors.isLight) lighter(
                    unfilled, 0.2f
                ) else unfilled
            )

        /**
         * Unlike resistanceIndicatorColors, this builds a new object on each call, with no
         * remember. powerIndicatorColors below does the same.
         */
        @Composable
        fun cpuIndicatorColors() = percentageViewColors(
            base(),
            filled = Color(170, 70, 180),
            unfilled = Color(90, 60, 100)
        )

        @Composable
        fun powerIndicatorColors() = percentageViewColors(
            base(),
            filled = Color(80, 140, 70),
            unfilled = Color(70, 90, 65)
        )

        /**
         * remember is keyed on the damage type and the palette. base() returns one of two fixed
         * instances, so the cached object is rebuilt only when the damage type or the active
         * palette changes.
         */
        @Composable
        fun resistanceIndicatorColors(damageType: DamageType): PercentageViewColors {
            val baseColors = base()
            return remember(damageType, baseColors) {
                // Used as an expression, this when must be exhaustive, so each new DamageType
                // entry needs a branch here.
                when (damageType) {
                    DamageType.EM -> percentageViewColors(
                        baseColors,
                        filled = Color(80, 150, 210),
                        unfilled = Color(70, 90, 120)
                    )
                    DamageType.THERMAL -> percentageViewColors(
                        baseColors,
                        filled = Color(210, 100, 80),
                        unfilled = Color(120, 70, 70)
                    )
                    DamageType.KINETIC -> percentageViewColors(
                        baseColors,
                        filled = Color(150, 150, 150),
                        unfilled = Color(100, 100, 100)
                    )
                    DamageType.EXPLOSIVE -> percentageViewColors(
                        baseColors,
                        filled = Color(200, 150, 70),
                        unfilled = Color(90, 90, 60)
                    )
                }
            }
        }

        /**
         * Plain fields, not composable: these three colors are the same in both themes.
         */
        val mutationColorGood = Color(0, 160, 30)
        val mutationColorBad = Color(190, 20, 50)
        val currentItemIndicator = Color.Gray

        /**
         * The selected-item color (palette secondary) at 75% alpha.
         */
        @Composable
        fun draggedSlotBackground(): Color = selectedItemBackground().copy(alpha = 0.75f)

        /**
         * The light theme uses darker with 0.09f, the same as the scaffold's side panels; the dark
         * theme uses lighter with 0.06f, slightly less than those panels' 0.07f.
         */
        @Composable
        fun tabbedBoxSelectedBackground(): Color {
            base().let {
                return if (it.isLight) {
                    darker(it.background, 0.09f)
                } else {
                    lighter(it.background, 0.06f)
                }
            }
        }

        /**
         * Fixed per-theme colors: a dark blue on light and a paler blue on dark. expensive() below
         * does the same with red and orange-red.
         */
        @Composable
        fun cheap() = themeStyleColor(Color(40, 50, 150), Color(120, 130, 200))

        @Composable
        fun expensive() = themeStyleColor(Color.Red, Color(255, 100, 60))
    }
}
