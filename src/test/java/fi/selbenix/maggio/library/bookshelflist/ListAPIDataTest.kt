/*
 * Checks that ListAPIData decodes from the list API's JSON with kotlinx.serialization and that
 * mapToItem returns one list's items, in order, by its key.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ListAPIDataTest {

    @Test
    fun `list API JSON decodes into each list's items`() {
        val data = Json.decodeFromString<ListAPIData>(
            """{"data": {"read": [{"id": "a"}, {"id": "b"}], "wish": [{"id": "c"}, {"id": "d"}, {"id": "e"}]}}"""
        )

        assertEquals(listOf(ListAPIItem("c"), ListAPIItem("d"), ListAPIItem("e")), data.mapToItem("wish"))
        // A key that is absent gives an empty list rather than an exception.
        assertEquals(emptyList<ListAPIItem>(), data.mapToItem("unknown"))
    }

    @Test
    fun `an item without an id does not decode`() {
        assertThrows(SerializationException::class.java) {
            // The second item has no id, so decoding the whole document fails.
            Json.decodeFromString<ListAPIData>("""{"data": {"read": [{"id": "a"}, {}]}}""")
        }
    }
}
