/*
 * Holds a start and a mutable end as longs. Equality and hash use both values, so changing end
 * also changes the hash of a range already held in a hashed collection.
 */
package optional.udp

class TimeRange(val start: Long, var end: Long) {
    override fun toString(): String {
        return "TimeModel(start=$start, end=$end)"
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = result * 31 + end.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is TimeRange -> {
                if (this.start == other.start && this.end == other.end) return true
                else false
            }
            else -> false
        }
    }
}
