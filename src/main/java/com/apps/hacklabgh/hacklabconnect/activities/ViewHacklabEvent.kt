/*
 * Shows one hacklab event, read from the launching intent's "hacklab_event" extra, as four tabs:
 * events, speakers, about and team. onCreate stores the event in hacklabEvent before setupTabs
 * runs. The inner HomeTabAdapter reads that field each time the pager asks for a page and passes
 * the event's id, about text or name to that page's newInstance. The toolbar shows the event name
 * and has an up button that acts as back.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.fragments.AboutFragment
import com.apps.hacklabgh.hacklabconnect.fragments.EventsFragment
import com.apps.hacklabgh.hacklabconnect.fragments.HacklabRegistrationFragment
import com.apps.hacklabgh.hacklabconnect.fragments.SpeakersFragment
import com.apps.hacklabgh.hacklabconnect.utils.HacklabEvent
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast
import kotlinx.android.synthetic.main.activity_view_hacklab_event.*

class ViewHacklabEvent : AppCompatActivity() {

    // This stays null if the extra is missing, and every read passes through wrapCast before it
    // reaches the toolbar or a fragment.
    private var hacklabEvent: HacklabEvent? = null

    private lateinit var homeTabAdapter: HomeTabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets AppCompat load vector drawables referenced from resources on older platforms. It is
        // set before setContentView so that inflating the layout is covered.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_view_hacklab_event)

        hacklabEvent = intent.extras?.getParcelable("hacklab_event")
        setupActionBar(hacklabEvent?.name.wrapCast())
        setupTabs()

    }

    private fun setupActionBar(title: String) {
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.title = title
    }

    private fun setupTabs() {
        homeTabAdapter = HomeTabAdapter(supportFragmentManager)
        viewpager.adapter = homeTabAdapter
        // With four tabs, a limit of 4 keeps every page alive once it has been created, so
        // switching tabs never rebuilds a fragment.
        viewpager.offscreenPageLimit = 4

        // The tab labels come from HomeTabAdapter.getPageTitle.
        tabs.setupWithViewPager(viewpager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // The class is inner so it can read hacklabEvent. The behaviour flag lets only the visible
    // page reach RESUMED, while the other pages stop at STARTED.
    inner class HomeTabAdapter(fm: FragmentManager): FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * The size of this array sets the page count, and its order must match the positions in
         * getItem.
         */
        private val titles = arrayOf("Events","Speakers","About", "Team")

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): Fragment {
            fun getEventFragment() : EventsFragment = EventsFragment.newInstance(hacklabEvent?.id.wrapCast())
            fun getSpeakerFragment(): SpeakersFragment = SpeakersFragment.newInstance(hacklabEvent?.id.wrapCast())
            fun getAboutFragment(): AboutFragment = AboutFragment.newInstance(hacklabEvent?.about.wrapCast())
            fun getTeamFragment() : HacklabRegistrationFragment = HacklabRegistrationFragment.newInstance(hacklabEvent?.id.wrapCast(), hacklabEvent?.name.wrapCast())

            // Positions 0 to 2 map directly to a fragment, and any other position, including 3,
            // gets the team registration fragment.
            return when(position) {
                0 -> getEventFragment()
                1 -> getSpeakerFragment()
                2 -> getAboutFragment()
                else -> getTeamFragment()
            }
        }

    }

}
