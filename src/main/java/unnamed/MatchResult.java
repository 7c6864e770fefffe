/*
 * Mutable record of a match's position, length and distance, all starting at zero.
 */
package unnamed;

/**
 * MatchResult
 */
final class MatchResult {

    public int position;

    public int length;

    public int distance;

    public MatchResult(ArrayUtil owner) {
        this.position = 0;
        this.length = 0;
        this.distance = 0;
    } //# MatchResult()

} //# MatchResult
