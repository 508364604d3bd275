/*
 * Checks that greeting maps each of the 24 hours to its part of the day.
 */
package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** The home's title greets by the hour of the day. */
class GreetingTest {
    @Test
    fun eachPartOfTheDayStartsOnItsHour() {
        val byHour = (0..23).map { greeting(it) }
        // Hours 0–4 night (5), 5–11 morning (7), 12–17 afternoon (6), 18–22 evening (5), and 23
        // night again: 24 entries.
        val expected = List(5) { R.string.greeting_night } + List(7) { R.string.greeting_morning } +
            List(6) { R.string.greeting_afternoon } + List(5) { R.string.greeting_evening } + R.string.greeting_night
        assertEquals(expected, byHour)
    }
}
