/*
 * Holds deserialized item lists keyed by string; a missing key yields an empty list.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
internal data class ListAPIData(
    val data: Map<String, List<ListAPIItem>>,
) {
    fun mapToItem(listId: String) =
        this.data[listId] ?: emptyList()
}
