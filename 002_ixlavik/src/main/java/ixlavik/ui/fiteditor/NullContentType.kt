/*
 * A content-type function that returns null for every item.
 */
package ixlavik.ui.fiteditor

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
