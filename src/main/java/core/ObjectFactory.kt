/*
 * A key-value store that can travel in an intent. writeToParcel writes the map, and CREATOR reads
 * it back into a fresh instance. The companion's context is static and is never parceled.
 */
package core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * A data store that travels with the flow: the merchant passes it as "data_factory", the activity
 * hands it on to its fragment.
 */
class ObjectFactory() : Parcelable {
    private val dataStore = HashMap<String, Any?>()

    fun setToDataStore(key: String, value: Any?) {
        dataStore[key] = value
    }

    fun getFromDataStore(key: String): Any? = dataStore[key]

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Every value must be a type Parcel can write, or writing fails.
        parcel.writeMap(dataStore)
    }

    override fun describeContents() = 0

    companion object {
        var context: Context? = null

        @JvmField
        val CREATOR = object : Parcelable.Creator<ObjectFactory> {
            override fun createFromParcel(parcel: Parcel) = ObjectFactory().apply {
                parcel.readMap(dataStore, ObjectFactory::class.java.classLoader)
            }

            override fun newArray(size: Int) = arrayOfNulls<ObjectFactory>(size)
        }
    }
}
