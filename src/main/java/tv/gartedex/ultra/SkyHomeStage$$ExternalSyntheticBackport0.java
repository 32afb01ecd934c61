/*
 * Declares an empty public final class in the home stage's package.
 */
package tv.gartedex.ultra;

public final class SkyHomeStage$$ExternalSyntheticBackport0 {
}
