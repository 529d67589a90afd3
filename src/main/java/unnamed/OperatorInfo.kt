package unnamed

/**
 * Holds a single read-only Operator string, with no validation.
 */
class OperatorInfo(
    val Operator : String
)
