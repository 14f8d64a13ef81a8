package ixlavik

import ixlavik.fitting.SkillSet

/** A named skill set that fits refer to by [id]. */
class SkillSetHandle(val id: Int, val name: String, val skillSet: SkillSet)

/** The skill sets; for now only [default], every skill at level V. */
class SkillSets {

    val default = SkillSetHandle(1, "All V", SkillSet(emptyMap(), 5))

    fun handleByIdOrNull(id: Int): SkillSetHandle? = default.takeIf { it.id == id }

    /** The engine's skill set of [handle], the default one for null. */
    fun engineSkillSetOf(handle: SkillSetHandle?): SkillSet = (handle ?: default).skillSet
}
