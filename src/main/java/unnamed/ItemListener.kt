/*
 * Every callback has an empty default body, so an implementer overrides only the selections it
 * handles.
 */
package unnamed

interface ItemListener {
    fun onProductSelected(item: TransactionHistory) {}
    fun onDepositSelected(item: DepositListItem) {}
    fun onPriceSelected(item: PriceListItem) {}
    fun onPaymentSelected(item: DownlineTransactionHistory) {}
    fun onHistorySelected(item: ResellerDownloadList) {}
}
