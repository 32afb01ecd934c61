package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CataloguePolicyTest {
    /** Live groups are kept only when UK; films and series always pass. */
    @Test
    public void onlyUkLiveCategoriesAreKept() {
        assertTrue(UkCataloguePolicy.include("live", "UK | ENTERTAINMENT"));
        assertFalse(UkCataloguePolicy.include("live", "FR | SPORT"));
        assertTrue(UkCataloguePolicy.include("movie", "FR | FILMS"));
    }

    /** The first matching group wins, a UK group matching none is OTHER UK, and VOD keeps its name. */
    @Test
    public void labelsFileEachGroupUnderOneUkHeading() {
        assertEquals("UK | PPV", UkCataloguePolicy.label("live", "UK | PPV Boxing"));
        assertEquals("UK | FOOTBALL", UkCataloguePolicy.label("live", "UK | Sky Sports Football"));
        assertEquals("UK | MUSIC & RADIO", UkCataloguePolicy.label("live", "UK: Music & Radio HD"));
        assertEquals("OTHER UK", UkCataloguePolicy.label("live", "UK | Shopping"));
        assertEquals("UK | Sky Cinema", UkCataloguePolicy.label("movie", "UK | Sky Cinema"));
    }
}
