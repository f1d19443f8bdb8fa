/*
 * A mutable row model for list UI that can travel through an Android Parcel. The secondary
 * constructor rebuilds a row by reading fields in exactly the order writeToParcel writes them.
 * CREATOR is the entry point the platform calls to do that. The four Drawable fields are never
 * parceled, so a restored row has them null and they must be set again.
 */
package app.model

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import app.bible.ui.LetterIconDrawable

class RowItem() : Parcelable {
    var title: String? = null
    var name: String? = null
    var nota: String? = null
    var age: Byte = 0
    var imgperson: Drawable? = null
    var imgname: LetterIconDrawable? = null
    var namecod: String? = null
    var visimage: Int = 0
    var imgprogress: Int = 0
    var visprogress: Int = 0
    var visprogressroda: Int = 0
    var tag: String? = null
    var lang: String? = null
    var checkboxClick: Boolean? = null
    var checkboxTAG: String? = null
    var imgdownload: Drawable? = null
    var imgsubscription: Drawable? = null
    var totalplano: Int = 0
    var lastitem: Int = 0
    var titulobtn: String? = null
    var linkbtn: String? = null
    var header: String? = null

    /**
     * Reads must match writeToParcel field for field and type for type. One mismatch shifts every
     * later read and yields wrong values.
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
        // readValue paired with writeValue keeps three states, so a null checkboxClick comes back
        // null rather than false.
        checkboxClick = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        checkboxTAG = parcel.readString()
        totalplano = parcel.readInt()
        lastitem = parcel.readInt()
        titulobtn = parcel.readString()
        linkbtn = parcel.readString()
        header = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(name)
        parcel.writeString(nota)
        parcel.writeByte(age)
        parcel.writeString(namecod)
        parcel.writeInt(visimage)
        parcel.writeInt(imgprogress)
        parcel.writeInt(visprogress)
        parcel.writeInt(visprogressroda)
        parcel.writeString(tag)
        parcel.writeString(lang)
        parcel.writeValue(checkboxClick)
        parcel.writeString(checkboxTAG)
        parcel.writeInt(totalplano)
        parcel.writeInt(lastitem)
        parcel.writeString(titulobtn)
        parcel.writeString(linkbtn)
        parcel.writeString(header)
    }

    /**
     * Zero, because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR to unparcel RowItem, so the companion's name
     * must stay CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<RowItem> {
        override fun createFromParcel(parcel: Parcel): RowItem {
            return RowItem(parcel)
        }

        /**
         * The slots start null, and the caller fills them.
         */
        override fun newArray(size: Int): Array<RowItem?> {
            return arrayOfNulls(size)
        }
    }
}
