/*
 * Feeds a ViewPager four tabs, each a PartnerHistoryFragment created through newInstance with the
 * same string as its tab title. pageCount and titles must stay in step, because getCount reports 4
 * while getPageTitle indexes titles directly.
 */
package unnamed

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class HistoryPagerAdapter (fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private var pageCount = 4
    private val titles = arrayOf("List", "Transaksi", "Deposit", "Mutasi")

    /**
     * A position outside 0..3 yields null instead of a fragment.
     */
    override fun getItem(position: Int): Fragment? {
        val fragment: Fragment?

        when (position) {
            0 -> fragment = PartnerHistoryFragment().newInstance("List")
            1 -> fragment = PartnerHistoryFragment().newInstance("Transaksi")
            2 -> fragment = PartnerHistoryFragment().newInstance("Deposit")
            3 -> fragment = PartnerHistoryFragment().newInstance("Mutasi")
            else -> fragment = null
        }

        return fragment
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * A position past the end of titles throws ArrayIndexOutOfBoundsException rather than
     * returning null as getItem does.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
