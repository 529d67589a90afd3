/*
 * Holds a single operator string.
 */
package unnamed

class OperatorModel(val operator: String)
