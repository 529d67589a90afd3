/*
 * Shows a row of tabs above a swipeable pager, with the pages supplied by TrxCsPagerAdapter inside
 * the shared history layout. onCreateView inflates the layout, creates the adapter on
 * childFragmentManager and attaches it to the pager. It then binds the tab strip to that pager, so
 * that tab selection and page swipes stay in step.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zendelin.uctronik2.R
import com.zendelin.uctronik2.R.id as ViewIds

class ChatTabsFragment : Fragment() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var adapter: TrxCsPagerAdapter? = null
    private var viewContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_uif_history, container, false)
        viewContext = view.context

        viewPager = view.findViewById<ViewPager>(ViewIds.vpPager)
        tabLayout = view.findViewById<TabLayout>(ViewIds.tabLayout)

        // childFragmentManager nests the page fragments under this fragment, so their lifetime
        // follows this fragment instead of the activity.
        adapter = TrxCsPagerAdapter(childFragmentManager)
        viewPager!!.adapter = adapter
        // Runs after the adapter is set, so the tab strip is filled at once from that adapter's
        // pages and their titles.
        tabLayout!!.setupWithViewPager(viewPager)

        return view
    }

    
    /**
     * Only delegates to super; the pager, tabs and adapter fields keep their references until the
     * next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
