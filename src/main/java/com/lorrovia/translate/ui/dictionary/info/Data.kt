/*
 * Holds one dictionary lookup result (word, pronunciations, audio, translation, definitions,
 * phrases, synonyms, interpretations and wiki) and turns it into an Android Parcel and back.
 * writeToParcel writes the fields in a fixed order. Before each nullable list or object it writes
 * a 0/1 presence flag, and each list also gets a count before its elements.
 * DataCreator.createFromParcel reads the same sequence in the same order, so adding, removing or
 * reordering a field means changing both methods together. CREATOR is the static field that
 * Android looks up to rebuild instances.
 */
package com.lorrovia.translate.ui.dictionary.info

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class Data(
        var word: String? = null,
        val source: String? = null,
        var pronunciation: String? = null,
        var uk_pron: String? = null,
        var us_pron: String? = null,
        var uk_audio: String? = null,
        var us_audio: String? = null,
        var translated: String? = null,
        var definitions: List<Definition>? = null,
        var realDefinitions: HashMap<String, List<Definition>>? = null,
        var phrases: List<Phrase>? = null,
        var synonyms: List<String>? = null,
        var interpretations: List<Interpretation>? = null,
        var wiki: Wiki? = null
) : Parcelable {

    /**
     * Returns 0 because none of the contents are file descriptors or other special objects.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(word)
        out.writeString(source)
        out.writeString(pronunciation)
        out.writeString(uk_pron)
        out.writeString(us_pron)
        out.writeString(uk_audio)
        out.writeString(us_audio)
        out.writeString(translated)
        // A flag of 0 means null. An empty list writes 1 and then 0, so null and empty stay
        // distinct after the round trip.
        if (definitions == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(definitions!!.size)

            // Elements are written back to back with no separators, so the reader must call
            // Definition.CREATOR exactly size times to stay aligned.
            for (p in definitions!!)
                p.writeToParcel(out, flags)
        }
        if (realDefinitions == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(realDefinitions!!.size)

            // For each entry this writes the key, the list size, then the definitions. For
            // example, {"noun": [d1, d2]} writes 1, 1, "noun", 2, d1, d2.
            for ((key, value) in realDefinitions!!) {
                out.writeString(key)
                out.writeInt(value.size)
                for (d in value) {
                    d.writeToParcel(out, flags)
                }
            }
        }
        if (phrases == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(phrases!!.size)

            for (p in phrases!!)
                p.writeToParcel(out, flags)
        }
        // writeStringList encodes null and length itself, so no presence flag is written here;
        // createStringArrayList reads it back.
        out.writeStringList(synonyms)
        if (interpretations == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(interpretations!!.size)

            for (interpretation in interpretations!!)
                interpretation.writeToParcel(out, flags)
        }
        if (wiki == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Wiki is a single object, so no count follows the flag.
            wiki!!.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Data> = DataCreator()
    }

    class DataCreator : Parcelable.Creator<Data> {
        override fun createFromParcel(parcel: Parcel): Data {
            val word = parcel.readString()
            val source = parcel.readString()
            val pronunciation = parcel.readString()
            val uk_pron = parcel.readString()
            val us_pron = parcel.readString()
            val uk_audio = parcel.readString()
            val us_audio = parcel.readString()
            val translated = parcel.readString()

            // This readInt consumes the presence flag written by writeToParcel: 0 gives null,
            // anything else means a count follows.
            val definitions: ArrayList<Definition>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                // MutableList calls the lambda for indices 0 to size-1 in sequence, so elements
                // are read in the order they were written.
                ArrayList(MutableList(size) {
                    Definition.CREATOR.createFromParcel(parcel)
                })
            }

            val realDefinitions: HashMap<String, List<Definition>>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                // keys are read as nullable strings and stored as written
                val map: HashMap<String?, List<Definition>> = HashMap(size)
                // Each pass reads the key, the list count, then that many definitions, mirroring
                // the write loop.
                for (i in 0 until size) {
                    val key = parcel.readString()
                    val list = parcel.readInt()
                    map[key] = ArrayList(MutableList(list) {
                        Definition.CREATOR.createFromParcel(parcel)
                    })
                }
                @Suppress("UNCHECKED_CAST")
                (map as HashMap<String, List<Definition>>)
            }

            val phrases: ArrayList<Phrase>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                ArrayList(MutableList(size) {
                    Phrase.CREATOR.createFromParcel(parcel)
                })
            }
            val synonyms = parcel.createStringArrayList()
            val interpretations: ArrayList<Interpretation>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                ArrayList(MutableList(size) {
                    Interpretation.CREATOR.createFromParcel(parcel)
                })
            }
            // The wiki object is read only when its flag is nonzero, matching the write side.
            val wiki = if (parcel.readInt() == 0)
                null
            else Wiki.CREATOR.createFromParcel(parcel)

            // Named arguments let this list differ from the constructor's order; the parcel read
            // order above is what must match writeToParcel.
            return Data(word = word,
                    source = source,
                    pronunciation = pronunciation,
                    uk_audio = uk_audio,
                    uk_pron = uk_pron,
                    us_audio = us_audio,
                    us_pron = us_pron,
                    translated = translated,
                    definitions = definitions,
                    realDefinitions = realDefinitions,
                    phrases = phrases,
                    synonyms = synonyms,
                    interpretations = interpretations,
                    wiki = wiki)
        }

        /**
         * Supplies a typed array of nulls, which the framework fills when it reads arrays of Data.
         */
        override fun newArray(size: Int): Array<Data?> {
            return arrayOfNulls(size)
        }
    }
}
