/*
 * Feeds a ViewPager three tabs, each a TransactionHistoryFragment created through newInstance with
 * the same string as its tab title. pageCount and titles must change together, since getCount
 * returns 3 and getPageTitle indexes titles directly.
 */
package unnamed

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class TransactionPagerAdapter (fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var pageCount = 3
    private val titles = arrayOf("Transaksi", "Deposit", "Mutasi")

    override fun getItem(position: Int): Fragment? {
        val fragment: Fragment?

        when (position) {
            0 -> fragment = TransactionHistoryFragment().newInstance("Transaksi")
            1 -> fragment = TransactionHistoryFragment().newInstance("Deposit")
            2 -> fragment = TransactionHistoryFragment().newInstance("Mutasi")
            else -> fragment = null
        }

        return fragment
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * An index past the end of titles throws ArrayIndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
