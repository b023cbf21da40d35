/*
 * Checks two decorators: a parser factory whose parsers cut StreamFilterable results down to a key
 * list, and a class data source that reads metadata from a file found by name.
 */
package unnamed

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecoratorTest {
    /**
     * Records the keys it was copied with; null marks the unfiltered original.
     */
    private class Parsed(val keys: List<*>?) : StreamFilterable {
        override fun copyWith(keys: List<*>): Any = Parsed(keys)
    }

    @Test
    fun parserFactoryFiltersResults() {
        val inner = Parsed(null)
        val factory = object : PlaylistParserFactory {
            override fun createParser() = LoadableParser { _, _ -> inner }

            override fun createParserFor(mainPlaylist: MainPlaylist, mediaPlaylist: MediaPlaylist) = LoadableParser { _, _ -> inner }
        }
        val uri = Uri.parse("https://example.org/main.m3u8")
        val input = object : LoadableInput {}
        val filtered = TaggedValue(0, factory, listOf("a"))
        assertEquals(listOf("a"), (filtered.createParser().parse(uri, input) as Parsed).keys)
        val forMedia = filtered.createParserFor(object : MainPlaylist {}, object : MediaPlaylist {})
        assertEquals(listOf("a"), (forMedia.parse(uri, input) as Parsed).keys)
        // With no keys, the parsed result comes back as the same instance, unfiltered.
        assertSame(inner, TaggedValue(0, factory, emptyList<Any>()).createParser().parse(uri, input))
        val failing = TaggedValue(3, LoadableParser { _, _ -> throw ParseFailure("bad") }, listOf("a"))
        // A parser failure passes through to the caller unchanged.
        assertThrows(ParseFailure::class.java) { failing.parse(uri, input) }
    }

    @Test
    fun classDataFromFoundFile() {
        val file = ClassFile("a.B", byteArrayOf(1))
        val metadata = object : ClassMetadata {}
        // Only the name a.B is found; any other name gives null.
        val finder = ClassFileFinder { ref, _ -> if (ref.name == "a.B") file else null }
        val reader = object : ClassDataReader {
            override fun settings() = ReaderSettings(MetadataVersion.DEFAULT)

            override fun read(found: FoundClass) = if (found.klass.bytes[0] == 1.toByte()) metadata else null
        }
        val source = TaggedValue(0, finder, reader)
        assertSame(metadata, source.findClassData(ClassRef("a.B")))
        // A name the finder does not know yields null instead of reaching the reader.
        assertNull(source.findClassData(ClassRef("x.Y")))
    }
}
