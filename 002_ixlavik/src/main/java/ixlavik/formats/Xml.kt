/*
 * Converts ship fits and fleet compositions between XML and the program's stored fit model, in
 * both directions. Reading runs a SAX parse with an XmlHandler and then builds the result from the
 * state the handler collected. Raw item entries become a StoredFit through parseFit, which rejects
 * the whole fit if any entry fails. Writing builds a DOM document in which each fit becomes a
 * fitting element of hardware entries, and then serializes it indented. The slot strings written
 * by encodeFit ("hi slot N", "drone bay", "cargo" and so on) are the same ones parseFit recognizes
 * on import.
 */
package ixlavik.formats

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import java.io.Reader
import java.io.Writer
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.time.DurationUnit
import kotlin.time.measureTimedValue
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import ixlavik.FitsContext
import ixlavik.fitting.utils.associateWithIndex
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredBooster
import ixlavik.storage.StoredFit.StoredCargoItem
import ixlavik.storage.StoredFit.StoredDroneGroup
import ixlavik.storage.StoredFit.StoredImplant
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.storage.StoredFit.StoredMutation
import ixlavik.storage.StoredFit.StoredSubsystem
import ixlavik.storage.StoredFit.StoredTacticalMode
import ixlavik.tournaments.Composition
import ixlavik.ui.fiteditor.initialTacticalMode

/**
 * One builder is shared by every write function; each call asks it for a fresh empty document.
 */
private val XmlDocumentBuilder = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
private val XmlTransformerFactory = TransformerFactory.newDefaultInstance()

/**
 * Returns null when the type attribute is missing. It also returns null when qty is present but
 * not an integer, for example qty="abc". A missing qty just yields a null quantity.
 */
internal fun Attributes.asFitItem(kind: FitItem.Kind): FitItem? {
	val type = getValue("type") ?: return null
	val slot = getValue("slot")
	// The inner return exits asFitItem itself, not just the let block.
	val quantity = getValue("qty")?.let { it.toIntOrNull() ?: return null }
	val baseType = getValue("base_type")
	val mutaplasmid = getValue("mutaplasmid")
	val mutatedAttrs = getValue("mutated_attrs")
	return FitItem(kind, type, slot, quantity, baseType, mutaplasmid, mutatedAttrs)
}

/**
 * All-or-nothing: an unknown ship name, any entry whose handler returns false, or a subsystem
 * mismatch makes the whole fit null, not a partial fit.
 */
internal fun EveData.parseFit(name: String, shipTypeName: String, fitItemList: List<FitItem>): StoredFit? {
	val shipType = shipTypeOrNull(shipTypeName) ?: return null

	val subsystemByKind = mutableMapOf<SubsystemType.Kind, StoredSubsystem>()
	val highSlotRack = arrayOfNulls<StoredModule>(ModuleSlotType.HIGH.maxSlotCount)
	val medSlotRack = arrayOfNulls<StoredModule>(ModuleSlotType.MEDIUM.maxSlotCount)
	val lowSlotRack = arrayOfNulls<StoredModule>(ModuleSlotType.LOW.maxSlotCount)
	val rigSlotRack = arrayOfNulls<StoredModule>(ModuleSlotType.RIG.maxSlotCount)
	val droneGroups = mutableListOf<StoredDroneGroup>()
	val cargoItems = mutableListOf<StoredCargoItem>()
	val implants = mutableListOf<StoredImplant>()
	val boosters = mutableListOf<StoredBooster>()

	// Charges are collected from all cargo entries before the main loop, so a module listed before
	// its ammo can still get a charge.
	val charges = fitItemList
		.mapNotNull { fitItem ->
			if (fitItem.slot == "cargo")
				chargeTypeOrNull(fitItem.type)
			else
				null
		}

	// Entries are applied in list order, so a later entry naming the same rack slot index
	// overwrites the earlier module.
	for (fitItem in fitItemList) {
		val success = when(fitItem.kind) {
			FitItem.Kind.Hardware -> {
				val slot = fitItem.slot
				when {
					slot == null -> false
					slot.startsWith("hi slot") -> addModule(highSlotRack, charges, ModuleSlotType.HIGH, fitItem)
					slot.startsWith("med slot") -> addModule(medSlotRack, charges, ModuleSlotType.MEDIUM, fitItem)
					slot.startsWith("low slot") -> addModule(lowSlotRack, charges, ModuleSlotType.LOW, fitItem)
					slot.startsWith("rig slot") -> addModule(rigSlotRack, charges, ModuleSlotType.RIG, fitItem)
					slot.startsWith("subsystem slot") ->  addSubsystem(subsystemByKind, fitItem.type)
					slot == "drone bay" -> addDrone(droneGroups, fitItem)
					slot == "cargo" -> addCargo(cargoItems, fitItem.type, fitItem.quantity)
					else -> false
				}
			}
			FitItem.Kind.Implant -> addImplant(implants, fitItem.type)
			FitItem.Kind.Booster -> addBooster(boosters, fitItem.type)
		}
		if (!success) return null
	}

	// Subsystems must be present exactly when the ship uses them
	if ((subsystemByKind.isNotEmpty()) != shipType.usesSubsystems) {
		return null
	}

	// Every subsystem kind must be filled. The return inside the inline Array initializer leaves
	// parseFit with null if any kind is missing.
	val subsystems: ValueByEnum<SubsystemType.Kind, StoredSubsystem>? = if (shipType.usesSubsystems) {
		val kinds = SubsystemType.Kind.values()
		ValueByEnum(Array(kinds.size) { index -> subsystemByKind[kinds[index]] ?: return null })
	} else null

	// The tactical mode is not read from the XML; the ship's initial mode is used instead.
	return StoredFit.new(
		name = name,
		shipType = shipType,
		tacticalMode = initialTacticalMode(shipType)?.let { StoredTacticalMode(it) },
		subsystems = subsystems,
		highSlotRack = highSlotRack.toModuleList(),
		medSlotRack = medSlotRack.toModuleList(),
		lowSlotRack = lowSlotRack.toModuleList(),
		rigSlotRack = rigSlotRack.toModuleList(),
		droneGroups = droneGroups,
		cargoItems = cargoItems,
		implants = implants,
		boosters = boosters
	)
}

/**
 * Parses text such as "cpu 0.9, powerOutput 1.1" into attribute id and value pairs. An entry with
 * other than two space-separated parts, an unknown attribute name or a non-numeric value is
 * dropped silently rather than failing the item.
 */
private fun EveData.decodeMutatedAttrs(attrs: String): List<Pair<Int, Double>> =
	attrs
		.split(',')
		.mapNotNull { attrNameAndValue ->
			val parts = attrNameAndValue.trim().split(' ')
			if (parts.size != 2) return@mapNotNull null

			val attribute = attributes[parts[0]] ?: return@mapNotNull null
			val value = parts[1].toDoubleOrNull() ?: return@mapNotNull null

			attribute.id to value
		}

/**
 * If any of the three mutation attributes is absent, the item is treated as plain. An unknown name
 * then falls back to abyssalItemReplacement, whose result is kept only if it is a T; reified makes
 * that check possible. For mutated items, an unknown base type fails. An unknown mutaplasmid still
 * returns the base type, just with a null mutation.
 */
private inline fun <reified T> EveData.decodeTypeAndMutation(item: FitItem, typeByName: (String) -> T?): Pair<T, StoredMutation?>? {
	if (item.baseType == null || item.mutaplasmid == null || item.mutatedAttrs == null) {
		val itemType = typeByName(item.type) ?: (abyssalItemReplacement(item.type) as? T) ?: return null
		return itemType to null
	}

	val itemType = typeByName(item.baseType) ?: return null
	val mutaplasmid = mutaplasmidOrNull(item.mutaplasmid)
	val mutatedAttrs = decodeMutatedAttrs(item.mutatedAttrs)
	val mutation = mutaplasmid?.let { StoredMutation(it.id, mutatedAttrs) }

	return itemType to mutation
}

/**
 * Loads fits from the given XML [reader].
 */
fun loadFitsFromXml(eveData: EveData, reader: Reader): FitsImportResult = loadFromXml("Reading fits from XML", eveData, reader) {
	// Only the fit half of each pair is kept; ids matter only for compositions.
	FitsImportResult(
		predictedSize = readFitsCount,
		parsed = fitsAndIds.map { (fit) -> fit },
		unparsed = unparsed
	)
}

/**
 * Loads a single composition from given XML [reader].
 */
fun loadCompositionFromXml(eveData: EveData, reader: Reader): XmlCompositionsResult = loadFromXml("Reading composition from XML", eveData, reader) {
	// Fits without an id can't be referenced by a ship and are dropped. A repeated id keeps the
	// fit that comes later.
	val fits = mutableMapOf<String, StoredFit>()
	fitsAndIds.forEach { (fit, id) ->
		if (id != null)
			fits[id] = fit
	}
	XmlCompositionsResult(
		compositionName,
		compositionNote?.toString(),
		compositionShips.map { CompositionShipData(it.shipTypeId, it.amount, it.active, it.fitId) },
		fits
	)
}

/**
 * The result builder runs on the same handler after parse returns, so it sees everything the
 * handler gathered. A parse exception propagates to the caller.
 */
private fun <T> loadFromXml(actionName: String, eveData: EveData, reader: Reader, result: XmlHandler.() -> T): T {
	// Turning these features off keeps the parser from fetching external entities or an external
	// DTD while reading untrusted input.
	val parserFactory = SAXParserFactory.newInstance().apply {
		// Don't resolve external entities or DTDs referenced by the document
		setFeature("http://xml.org/sax/features/external-general-entities", false)
		setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
	}
	val xr = parserFactory.newSAXParser().xmlReader
	val handler = XmlHandler(eveData)
	xr.contentHandler = handler
	// The timing covers both parsing and building the result.
	return measureTimedValue {
		xr.parse(InputSource(reader))
		handler.result()
	}.let { (result, duration) ->
		println("$actionName took ${duration.toString(DurationUnit.MILLISECONDS, 0)}")
		result
	}
}

/**
 * Writes the [fits] as XML to the also given [writer]. The caller has the
 * responsibility of closing the writer.
 */
fun writeFitsToXml(eveData: EveData, fits: Collection<StoredFit>, writer: Writer) {
	val document = XmlDocumentBuilder.newDocument()
	// Each fit is paired with a null id, so no fitId attributes are written.
	eveData.encodeFittings(document, fits.map { it to null })

	writeDocument(document, writer)
}

/**
 * Writes the [composition], along with the fits of its ships, as XML to the
 * also given [writer]. The caller has the responsibility of closing the writer.
 */
fun writeCompositionToXml(eveData: EveData, composition: Composition, fitsContext: FitsContext, writer: Writer) {
	val document = XmlDocumentBuilder.newDocument()
	val rootNode = document.appendElement("composition", "name" to composition.name)

	// Empty composition slots are skipped, so ships are written without gaps.
	val compShips = composition.ships.filterNotNull()
	// A ship maps to null when it has no fitId or no fit handle is found for that id.
	val fits = compShips
		.associateWith { ship ->
			val fitId = ship.fitId ?: return@associateWith null
			fitsContext.handleById(fitId)?.storedFit
		}
	// Each distinct fit gets a string id equal to its associateWithIndex index plus one; index 0
	// becomes "1". A fit shared by several ships is therefore written once and referenced by one
	// id.
	val fitIds = fits
		.values
		.filterNotNull()
		.distinct()
		.associateWithIndex()
		.mapValues { (it.value.toInt() + 1).toString() }

	for (ship in compShips) {
		val shipElement = rootNode.appendElement(
			"ship",
			"shipType" to ship.shipType.name,
			"amount" to ship.amount?.toString(),
			"active" to ship.active.toString()
		)

		val compFit = fits[ship]
		// Ships whose fit wasn't found get no fitId attribute.
		val compFitId = if (compFit == null) null else fitIds[compFit]
		if (compFitId != null)
			shipElement.setAttribute("fitId", compFitId)
	}

	// The note is written after the ship elements, and all referenced fits are written after the
	// note.
	rootNode.appendElement("note").appendChild(document.createTextNode(composition.note))
	eveData.encodeFittings(rootNode, fitIds.map { it.key to it.value })

	writeDocument(document, writer)
}

/**
 * The ownerDocument of a Document node is null, so a document node stands in for itself.
 */
private fun Node.ownerDocumentOrSelf(): Document =
	this as? Document ?: ownerDocument

/**
 * Works with a Document as parent, as for plain fit export, and with an element, as inside a
 * composition. The count attribute records how many fits follow.
 */
private fun EveData.encodeFittings(parent: Node, fits: Collection<Pair<StoredFit, String?>>) {
	val document = parent.ownerDocumentOrSelf()
	val fittings = parent.appendElement(
		"fittings",
		"count" to fits.size.toString()
	)

	for ((fit, id) in fits) {
		val element = encodeFit(document, fit)
		if (id != null)
			element.setAttribute("fitId", id)

		fittings.appendChild(element)
	}
}

/**
 * A new transformer is made for each write from the shared factory.
 */
private fun writeDocument(document: Document, writer: Writer) {
	XmlTransformerFactory.newTransformer().apply {
		setOutputProperty(OutputKeys.INDENT, "yes")
		setOutputProperty(OutputKeys.STANDALONE, "yes")
		transform(DOMSource(document), StreamResult(writer))
	}
}

/**
 * The element is created by the owning document, attached to this node, given its attributes, and
 * then returned so callers can nest children under it.
 */
private fun Node.appendElement(
	tagName: String,
	vararg attributes: Pair<String, String?>
): Element {
	val element = ownerDocumentOrSelf().createElement(tagName)
	appendChild(element)
	for ((attrName, attrValue) in attributes) {
		element.setAttribute(attrName, attrValue)
	}
	return element
}

private fun EveData.encodeFit(document: Document, fit: StoredFit): Element {
	val element = document.createElement("fitting")
	element.setAttribute("name", fit.name)

	// The description is always written as an empty value.
	element.appendElement("description", "value" to "")
	element.appendElement("shipType", "value" to shipType(fit.shipTypeId).name)

	// Racks are written low, medium, high, then rig. Slot numbers come from positions in the list,
	// for example "low slot 0".
	element.appendModuleRack("low slot", fit.lowSlotRack)
	element.appendModuleRack("med slot", fit.medSlotRack)
	element.appendModuleRack("hi slot", fit.highSlotRack)
	element.appendModuleRack("rig slot", fit.rigs)

	// Subsystems are written only for fits that have them, as "subsystem slot N" by kind order.
	fit.subsystems?.also { subsystems ->
		element.appendIndexedList(
			slotName = "subsystem slot",
			items = subsystems.values,
			type = { subsystemTypeOrNull(it.itemId) }
		)
	}

	// Each drone group becomes its own "drone bay" entry carrying its size as qty.
	element.appendListWithQuantity(
		slotName = "drone bay",
		items = fit.droneGroups,
		type = { droneTypeOrNull(it.itemId) },
		quantity = { it.size }
	)

	element.appendListWithQuantity(
		slotName = "cargo",
		items = fit.cargoItems,
		type = { cargoItemTypeOrNull(it.itemId) },
		quantity = { it.amount }
	)

	// Implants and boosters use their own tag names and carry no slot attribute.
	element.appendItemList(
		tagName = "implant",
		items = fit.implants,
		type = { implantTypes.getOrNull(it.itemId) }
	)

	element.appendItemList(
		tagName = "booster",
		items = fit.boosters,
		type = { boosterTypeOrNull(it.itemId) }
	)

	return element
}

/**
 * Returns false when the module type can't be resolved, belongs to another rack, or the slot
 * number is unusable. "med slot 3" yields index 3. "med slot" fails, because the last word "slot"
 * is not a number. An index at or past the rack's maxSlotCount also fails.
 */
private fun EveData.addModule(modules: Array<StoredModule?>, charges: List<ChargeType>, slotType: ModuleSlotType, fitItem: FitItem): Boolean {
	val (moduleType, mutation) = decodeTypeAndMutation(fitItem) { moduleTypeOrNull(it) } ?: return false

	if (moduleType.slotType != slotType) // checks for someone being bonkers
		return false

	val slotIndex = fitItem.slot!!.substringAfterLast(' ').toIntOrNull()?.takeIf { it in modules.indices } ?: return false
	modules[slotIndex] = StoredModule(
		itemId = moduleType.itemId,
		enabled = true,
		state = moduleType.importedState(),
		// load the first cargo charge the module can use
		chargeId = charges.firstOrNull { moduleType.canLoadCharge(it) }?.itemId,
		mutation = mutation,
		extraAttributes = moduleType.importedExtraAttributes()
	)
	return true
}

/**
 * A later subsystem of the same kind replaces the earlier one.
 */
private fun EveData.addSubsystem(
	subsystemByKind: MutableMap<SubsystemType.Kind, StoredSubsystem>,
	subsystemName: String
): Boolean {
	val subsystemType = subsystemTypeOrNull(subsystemName) ?: return false
	subsystemByKind[subsystemType.kind] = StoredSubsystem(subsystemType)
	return true
}

/**
 * A drone entry without qty fails the fit. Only the first group added is marked active.
 */
private fun EveData.addDrone(drones: MutableList<StoredDroneGroup>, fitItem: FitItem): Boolean {
	val size = fitItem.quantity ?: return false
	val (droneType, mutation) = decodeTypeAndMutation(fitItem) { droneTypeOrNull(it) } ?: return false

	drones += StoredDroneGroup(
		itemId = droneType.itemId,
		size = size,
		active = drones.isEmpty(),
		mutation = mutation
	)
	return true
}

private fun EveData.addCargo(cargoItems: MutableList<StoredCargoItem>, itemName: String, quantity: Int?): Boolean {
	// Cargo needs a quantity; without one the whole fit is rejected.
	quantity ?: return false
	val itemType = cargoItemTypeOrNull(itemName) ?: return false
	cargoItems += StoredCargoItem(itemType.itemId, quantity)
	return true
}

private fun EveData.addImplant(implants: MutableList<StoredImplant>, implantName: String): Boolean {
	val implantType = implantTypes.getOrNull(implantName) ?: return false
	// Imported implants are always enabled.
	implants += StoredImplant(implantType.itemId, true)
	return true
}

private fun EveData.addBooster(boosters: MutableList<StoredBooster>, boosterName: String): Boolean {
	val boosterType = boosterTypeOrNull(boosterName) ?: return false
	// Imported boosters are always enabled.
	boosters += StoredBooster(boosterType.itemId, true, emptyList())
	return true
}

/**
 * Drops trailing empty slots: a rack [A, B, null, null] gives [A, B], and an all-empty rack gives
 * an empty list, since indexOfLast returns -1. The result is a view over the array.
 */
@Suppress("UNCHECKED_CAST")
private fun Array<StoredModule?>.toModuleList(): List<StoredModule> =
	asList().subList(0, indexOfLast { it != null } + 1) as List<StoredModule>

/**
 * Null items are skipped. The slot and qty attributes are added only when their lambdas are given,
 * with the slot lambda receiving the item's list index.
 */
private fun <T> Element.appendItemList(
	tagName: String = "hardware",
	items: List<T>,
	type: (T) -> EveItemType?,
	slotName: ((Int) -> String)? = null,
	quantity: ((T) -> Int)? = null
) {
	items
		.forEachIndexed { index, item ->
			if (item != null) {
				val type = type(item)

				if (type != null) {
					// Items whose type can't be found are skipped, so that slot's index is simply
					// absent from the output.
					val attributes = listOfNotNull(
						slotName?.let { "slot" to it(index) },
						"type" to type.name,
						quantity?.let { "qty" to it(item).toString() }
					)
					appendElement(tagName, *attributes.toTypedArray())
				}
			}
		}
}

private fun <T> Element.appendIndexedList(
	tagName: String = "hardware",
	slotName: String,
	items: List<T>,
	type: (T) -> EveItemType?
) {
	// Numbers each entry by position, so the third item gets "hi slot 2".
	appendItemList(tagName, items, type, slotName = { "$slotName $it" })
}

private fun <T> Element.appendListWithQuantity(
	tagName: String = "hardware",
	slotName: String,
	items: List<T>,
	type: (T) -> EveItemType?,
	quantity: (T) -> Int
) {
	// Every entry gets the same slot name plus its own quantity.
	appendItemList(tagName, items, type, slotName = { slotName }, quantity = quantity)
}

/**
 * The context receiver supplies the EveData used to resolve each module's type by id.
 */
context(EveData)
private fun Element.appendModuleRack(slotName: String, modules: List<StoredModule>) {
	appendIndexedList(slotName = slotName, items = modules, type = { moduleTypeOrNull(it.itemId) })
}
