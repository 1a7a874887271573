/*
 * Pins two state objects' string and hash forms to their own names. Also checks that DrawableIds'
 * fields hold distinct values, one pinned to a fixed number.
 */
package app

import app.model.state.FailureState
import app.model.state.ScreenState
import app.resources.DrawableIds
import org.junit.Assert.assertEquals
import org.junit.Test

class StateAndIdsTest {
    @Test
    fun stateNamesAndHashesByOwnName() {
        assertEquals("Timeout", FailureState.Timeout.toString())
        assertEquals("Idle".hashCode(), ScreenState.Idle.hashCode())
    }

    @Test
    fun drawableIdsAreDistinctAndLookedUpByName() {
        // getInt(null) reads static fields. Comparing the list size with the set size finds any
        // repeated value.
        val values = DrawableIds::class.java.fields.map { it.getInt(null) }
        assertEquals(values.size, values.toSet().size)
        assertEquals(2131165734, DrawableIds::class.java.getField("test_level_drawable").getInt(null))
    }
}
