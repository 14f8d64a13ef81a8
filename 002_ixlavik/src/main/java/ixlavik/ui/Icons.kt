/*
 * Draws the application's icons as Compose images: EVE object pictures loaded from classpath
 * resources, module state and damage type symbols, and theme-tinted warning and checkmark icons.
 * EVE pictures go through loadIconBytes, which reads the raw bytes, then cachedEveResourcePainter,
 * which decodes them into a bitmap painter and keeps it in a file-level map, then
 * EveResourceImage, which draws that painter or a tinted help icon in its place. Module state and
 * damage type icons pick their drawable, and for states also their tint, by enum ordinal from
 * fixed lists, so each list must follow its enum's declaration order.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.HelpCenter
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale

import eve.data.DamageType
import eve.data.EveItemType
import eve.data.EveObjectWithIcon

import ixlavik.fitting.Module
import ixlavik.generated.resources.Res
import ixlavik.generated.resources.dmg_em
import ixlavik.generated.resources.dmg_explosive
import ixlavik.generated.resources.dmg_kinetic
import ixlavik.generated.resources.dmg_thermal
import ixlavik.generated.resources.item_active
import ixlavik.generated.resources.item_offline
import ixlavik.generated.resources.item_online
import ixlavik.generated.resources.item_overloaded

import java.util.MissingResourceException

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.vectorResource

/**
 * Overload for decorative icons that passes a null content description, so accessibility services
 * skip the icon.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    modifier: Modifier = Modifier,
) = Icon(imageVector, null, modifier)

/**
 * Every module state icon is drawn at the theme's itemStateIconSize, with its single-color vector
 * tinted to the given color.
 */
@Composable
private fun ItemStateIconImpl(
    resource: DrawableResource,
    contentDescription: String,
    color: Color,
    modifier: Modifier,
) {
    Image(
        vectorResource(resource),
        contentDescription,
        modifier.size(IxlavikTheme.sizes.itemStateIconSize),
        colorFilter = ColorFilter.tint(color),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Shared by all compositions and never cleared, so each decoded painter stays alive for as long as
 * the process runs.
 */
private val eveObjectPainterCache = mutableMapOf<EveObjectWithIcon, Painter?>()

/**
 * Shown by EveResourceImage whenever no painter could be produced for an EVE object.
 */
private val MissingResourceImageVector: ImageVector = IxlavikTheme.autoMirroredIconStyle.HelpCenter

@Composable
fun cachedEveResourcePainter(eveObject: EveObjectWithIcon): Painter? {
    // getOrPut treats a stored null as absent, so an object whose image failed to load is loaded
    // and decoded again on every call.
    return eveObjectPainterCache.getOrPut(eveObject) {
        // Turns a MissingResourceException from loadIconBytes, or a decoding failure, into a null
        // painter instead of a crash during composition.
        runCatching {
            // A null byte array, meaning the object has no icon path, gives a null painter without
            // attempting to decode anything.
            eveObject.loadIconBytes()?.let { BitmapPainter(it.decodeToImageBitmap()) }
        }.getOrNull()
    }
}

/**
 * Loads the icon bytes for an EVE object from the resources
 */
fun EveObjectWithIcon.loadIconBytes(): ByteArray? {
    // An object without an icon path yields null, while a path with no matching resource throws
    // instead.
    val resourcePath = iconResourcePath() ?: return null
    return javaClass.getResourceAsStream(resourcePath)?.use { it.readBytes() }
        ?: throw MissingResourceException("Image for icon of $this not found", javaClass.name, resourcePath)
}

/**
 * All layout and drawing parameters are passed through unchanged to whichever image is drawn,
 * except colorFilter.
 */
@Composable
fun EveResourceImage(
    eveObject: EveObjectWithIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // The fallback ignores the caller's colorFilter and is tinted with the current content color
    // at the current content alpha, so it matches nearby text.
    cachedEveResourcePainter(eveObject)?.let { painter ->
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = alignment,
            contentScale = contentScale,
            alpha = alpha,
            colorFilter = colorFilter,
        )
    }
        ?: Image(
            imageVector = MissingResourceImageVector,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = alignment,
            contentScale = contentScale,
            alpha = alpha,
            colorFilter = ColorFilter.tint(LocalContentColor.current.copy(alpha = LocalContentAlpha.current)),
        )
}

/** The application's icons. */
object Icons {

    /** A warning sign in the theme's warning color. */
    @Composable
    fun Warning(modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.Warning, null, modifier, tint = IxlavikTheme.colors.base().warningContent)

    /** A checkmark in the theme's success color. */
    @Composable
    fun OkCheckmark(modifier: Modifier = Modifier) =
        Icon(IxlavikTheme.iconStyle.CheckCircle, null, modifier, tint = IxlavikTheme.colors.base().successContent)

    /** The item type's image. */
    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) =
        EveResourceImage(itemType, itemType.name, modifier.clip(IxlavikTheme.eveTypeRenderingClip))

    /** The state icon of a module. */
    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) = ItemStateIconImpl(
        with(Res.drawable) { listOf(item_offline, item_online, item_active, item_overloaded) }[state.ordinal],
        state.name.lowercase(),
        listOf(Color.Gray, Color(70, 130, 220), Color(0, 170, 60), Color(220, 50, 40))[state.ordinal],
        modifier,
    )

    /** The active or offline state icon. */
    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) =
        ModuleState(if (enabled) Module.State.ACTIVE else Module.State.OFFLINE, modifier)

    /** The icon of a damage type. */
    @Composable
    fun DamageType(damageType: DamageType, modifier: Modifier = Modifier) = with(Res.drawable) {
        // The drawable is chosen by DamageType ordinal, so ordinal 0 draws dmg_em and ordinal 3
        // draws dmg_explosive. The displayName doubles as the content description.
        Image(painterResource(listOf(dmg_em, dmg_thermal, dmg_kinetic, dmg_explosive)[damageType.ordinal]), damageType.displayName, modifier)
    }
}
