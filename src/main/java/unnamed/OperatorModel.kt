package unnamed

class OperatorModel(val Operator: String)
