package nl.alterex.tunr.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The back stack: what push, pop, close and clear leave on it. */
class NavTest {
    /**
     * Routes compare by equality, not by entry.
     */
    private fun routes() = Nav.stack.map { it.route }

    @Before
    fun empty() = Nav.clear()

    @Test
    fun pushIgnoresTheTopAgainAndPopClosesFromTheTop() {
        Nav.push(Route.Music)
        Nav.grid(GridSource.Tag("jazz", "NL"))
        // An equal route built anew is still the top.
        Nav.grid(GridSource.Tag("jazz", "NL"))
        // Music under the grid is not the top, so it is pushed again.
        Nav.push(Route.Music)
        assertEquals(listOf(Route.Music, Route.Grid(GridSource.Tag("jazz", "NL")), Route.Music), routes())
        assertTrue(Nav.pop())
        assertTrue(Nav.pop())
        assertEquals(listOf(Route.Music), routes())
        assertTrue(Nav.pop())
        // On an empty stack pop returns false.
        assertFalse(Nav.pop())
    }

    @Test
    fun closeRemovesOnlyThatEntryAndClearEmptiesTheStack() {
        Nav.push(Route.Music)
        Nav.push(Route.Regions)
        Nav.push(Route.Settings)
        // Entries are closed by their id, not by their route.
        val middle = Nav.stack[1].id
        Nav.close(middle)
        assertEquals(listOf(Route.Music, Route.Settings), routes())
        // A closed id stays closed: closing it again removes nothing.
        Nav.close(middle)
        assertEquals(2, Nav.stack.size)
        Nav.clear()
        assertTrue(Nav.stack.isEmpty())
    }
}
