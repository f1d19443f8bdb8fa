/*
 * Carries a set of text, number and flag fields between Android components as a Parcelable.
 * writeToParcel writes the strings, ints, byte and nullable Boolean in a fixed sequence, and the
 * Parcel constructor, reached through CREATOR.createFromParcel, reads them back in that same
 * sequence. The no-argument constructor builds an empty instance whose fields are then set
 * directly.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import app.bible.ui.LetterIconDrawable

class ModelParce() : Parcelable {
    var title: String? = null
    var name: String? = null
    var nota: String? = null
    var age = 0.toByte()
    var namecod: String? = null
    var visimage = 0
    var imgprogress = 0
    var visprogress = 0
    var visprogressroda = 0
    var tag: String? = null
    var lang: String? = null
    var checkboxClick: Boolean? = null
    var checkboxTAG: String? = null
    var totalplano = 0
    var lastitem = 0
    var titulobtn: String? = null
    var linkbtn: String? = null
    var header: String? = null
    // Not written to the parcel
    var imgname: LetterIconDrawable? = null
    var imgdownload: Drawable? = null
    var imgsubscription: Drawable? = null
    var imgperson: Drawable? = null

    /**
     * Reads must match writeToParcel field for field, in both order and type; changing one side
     * alone shifts every later read and yields wrong values.
     */
    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        name = parcel.readString()
        nota = parcel.readString()
        age = parcel.readByte()
        namecod = parcel.readString()
        visimage = parcel.readInt()
        imgprogress = parcel.readInt()
        visprogress = parcel.readInt()
        visprogressroda = parcel.readInt()
        tag = parcel.readString()
        lang = parcel.readString()
        // writeValue tags the value with its type, so a null checkboxClick comes back as null, and
        // the safe cast stops a non-Boolean value from throwing.
        checkboxClick = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        checkboxTAG = parcel.readString()
        totalplano = parcel.readInt()
        lastitem = parcel.readInt()
        titulobtn = parcel.readString()
        linkbtn = parcel.readString()
        header = parcel.readString()
    }

    /**
     * Zero means the parcel holds no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(title)
            writeString(name)
            writeString(nota)
            writeByte(age)
            writeString(namecod)
            writeInt(visimage)
            writeInt(imgprogress)
            writeInt(visprogress)
            writeInt(visprogressroda)
            writeString(tag)
            writeString(lang)
            writeValue(checkboxClick)
            writeString(checkboxTAG)
            writeInt(totalplano)
            writeInt(lastitem)
            writeString(titulobtn)
            writeString(linkbtn)
            writeString(header)
        }
    }

    /**
     * Naming the companion CREATOR gives ModelParce a static CREATOR field, which is where the
     * Parcelable machinery looks for the creator.
     */
    companion object CREATOR : Parcelable.Creator<ModelParce> {
        override fun createFromParcel(parcel: Parcel): ModelParce {
            return ModelParce(parcel)
        }

        override fun newArray(size: Int): Array<ModelParce?> {
            return arrayOfNulls(size)
        }
    }
}
