package unnamed

/**
 * Computes the packed text range for a selection request.
 *
 * - When [end] is 0 the range collapses to `(start, start)`.
 * - At index 0 the range extends to the boundary after 0.
 * - At [end] the range extends to the boundary before [end].
 * - Otherwise the range extends from [start] to the boundary chosen by [preferPreviousBoundary].
 *
 * The boundary is placed first when [isRtl] is true and second otherwise.
 *
 * @param text Full input string.
 * @param start Selection start index supplied by the caller.
 * @param end Selection end index supplied by the caller.
 * @param isRtl Flag deciding whether the boundary comes before [start] in the packed range.
 * @param preferPreviousBoundary Flips which boundary is used for mid-string carets.
 * @return Packed range encoded via [packTextRange].
 */
internal fun selectionRange(
    text: String,
    start: Int,
    end: Int,
    isRtl: Boolean,
    preferPreviousBoundary: Boolean
): Long {
    // This check comes first, so start 0 with end 0 gives the collapsed range (0, 0) rather than a
    // boundary.
    if (end == 0) {
        return packTextRange(start, start)
    }
    if (start == 0) {
        return if (isRtl) packTextRange(text.boundaryAfter(0), 0) else packTextRange(
            0,
            text.boundaryAfter(0)
        )
    }
    // Reached only for a nonzero start. For example, start = end = 5 without RTL gives (5,
    // boundaryBefore(5)).
    if (start == end) {
        return if (isRtl) packTextRange(text.boundaryBefore(end), end) else packTextRange(
            end,
            text.boundaryBefore(end)
        )
    }

    // isRtl mirrors the range: it takes the boundary before start where the other side takes
    // the one after, and preferPreviousBoundary flips both.
    return if (isRtl) {
        if (!preferPreviousBoundary) packTextRange(text.boundaryBefore(start), start)
        else packTextRange(text.boundaryAfter(start), start)
    } else {
        if (!preferPreviousBoundary) packTextRange(start, text.boundaryAfter(start))
        else packTextRange(start, text.boundaryBefore(start))
    }
}
