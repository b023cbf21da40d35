/*
 * Declares contracts for parsing loaded playlists and for finding class metadata. A parser factory
 * hands out LoadableParser instances that may fail with ParseFailure, and a StreamFilterable
 * result can copy itself restricted to given keys. For class data, ClassFiles.find wraps a file
 * that a finder locates for a name and version, and ClassIds.idOf rebuilds the ClassRef from that
 * file's name.
 */
package unnamed

import android.net.Uri

import java.io.IOException

interface PlaylistParserFactory {
    fun createParser(): LoadableParser

    fun createParserFor(mainPlaylist: MainPlaylist, mediaPlaylist: MediaPlaylist): LoadableParser
}

fun interface LoadableParser {
    @Throws(ParseFailure::class)
    fun parse(uri: Uri, input: LoadableInput): Any?
}

interface MainPlaylist

interface MediaPlaylist

interface LoadableInput

class ParseFailure(message: String?) : IOException(message)

/** Parse results that can be cut down to the streams under the given keys. */
interface StreamFilterable {
    fun copyWith(keys: List<*>): Any
}

fun interface ClassDataSource {
    fun findClassData(ref: ClassRef): ClassMetadata?
}

/**
 * A data class, so two refs with the same name are equal.
 */
data class ClassRef(val name: String)

interface ClassMetadata

enum class MetadataVersion {
    DEFAULT
}

class ClassFile(val name: String, val bytes: ByteArray)

class FoundClass(val klass: ClassFile)

fun interface ClassFileFinder {
    fun findClassFile(ref: ClassRef, version: MetadataVersion): ClassFile?
}

class ReaderSettings(val version: MetadataVersion)

interface ClassDataReader {
    fun settings(): ReaderSettings

    fun read(found: FoundClass): ClassMetadata?
}

object ClassFiles {
    @JvmStatic
    fun find(finder: ClassFileFinder, ref: ClassRef, version: MetadataVersion): FoundClass? {
        // Returns null when the finder finds nothing.
        return finder.findClassFile(ref, version)?.let { FoundClass(it) }
    }
}

object ClassIds {
    @JvmStatic
    fun idOf(klass: ClassFile): ClassRef {
        return ClassRef(klass.name)
    }
}
