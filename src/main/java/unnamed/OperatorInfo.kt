package unnamed

/**
 * Holds a single read-only operator string, with no validation.
 */
class OperatorInfo(
    val operator : String
)
