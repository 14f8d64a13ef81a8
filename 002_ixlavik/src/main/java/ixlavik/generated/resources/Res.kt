/*
 * Res is the root object whose empty nested objects serve as receivers for typed resource
 * properties; its two functions resolve a path under the module's resource folder.
 */
package ixlavik.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/ixlavik.generated.resources/$path")

  public fun getUri(path: String): String = getResourceUri("composeResources/ixlavik.generated.resources/$path")
}
