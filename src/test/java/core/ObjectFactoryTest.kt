/*
 * Round-trips an ObjectFactory through a Parcel. Checks that a stored key survives and an unset
 * key reads back null.
 */
package core

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectFactoryTest {
    @Test
    fun dataStoreTravelsThroughParcel() {
        val parcel = Parcel.obtain()
        ObjectFactory().apply { setToDataStore("payPageContext", "ctx") }.writeToParcel(parcel, 0)
        // Rewinds to the start, so reading begins where writing did.
        parcel.setDataPosition(0)
        val copy = ObjectFactory.CREATOR.createFromParcel(parcel)
        assertEquals("ctx", copy.getFromDataStore("payPageContext"))
        assertNull(copy.getFromDataStore("isExternalCardValidation"))
    }
}
