/*
 * Feeds a ViewPager two tabs: a TransactionChatFragment and a ChatFragment. getCount and the
 * titles array both cover exactly two pages.
 */
package unnamed

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class TrxCsPagerAdapter (fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var pageCount = 2
    private val titles = arrayOf("Transaksi", "CS / Komplen")

    override fun getItem(position: Int): Fragment? {
        val fragment: Fragment?

        when (position) {
            0 -> fragment = TransactionChatFragment().newInstance("Trx")
            // This tab is built through withName rather than newInstance, and the strings passed
            // here, "Trx" and "CS", differ from the tab titles.
            1 -> fragment = ChatFragment().withName("CS")
            else -> fragment = null
        }

        return fragment
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
