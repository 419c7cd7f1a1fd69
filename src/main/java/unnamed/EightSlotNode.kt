/*
 * Builds a SlotNode over the given node, with eight separate EmptySlot instances as its starting
 * slots.
 */
package unnamed

internal class EightSlotNode(node: Node) : SlotNode(node, slots = Array(8) { EmptySlot() })
