/*
 * Home screen activity that sets up the toolbar, a three-page tab pager (timeline, events,
 * alerts), a profile image that opens a bottom dialog, and a write-post button that is shown only
 * on the first page. onCreate calls initView before everything else because it creates
 * prefsManager, which the token refresh depends on. refreshToken takes the Firebase instance token
 * and posts it with the stored user id, clearing the stored refresh flag only when the server
 * answers successfully. Results from the post screen are passed on to the timeline fragment, which
 * is found by the tag the pager gives its fragments.
 */
package com.apps.hacklabgh.hacklabconnect.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.fragments.HacklabEventFragment
import com.apps.hacklabgh.hacklabconnect.fragments.NotificationFragment
import com.apps.hacklabgh.hacklabconnect.fragments.TimelineFragment
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.dismiss
import com.apps.hacklabgh.hacklabconnect.utils.e
import com.apps.hacklabgh.hacklabconnect.utils.database
import com.apps.hacklabgh.hacklabconnect.utils.isConnectedToInternet
import com.apps.hacklabgh.hacklabconnect.utils.scaleUp
import com.apps.hacklabgh.hacklabconnect.utils.successful
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import com.apps.hacklabgh.hacklabconnect.utils.unsubscribeFrom
import com.apps.hacklabgh.hacklabconnect.utils.v
import com.apps.hacklabgh.hacklabconnect.views.ProfileDialogFragment
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class Home : AppCompatActivity(), ProfileDialogFragment.LoginClickListener {

    /**
     * Assigned in initView; any read before that call throws because the property is lateinit.
     */
    private lateinit var prefsManager: PrefsManager

    /**
     * Created in setupTabs; onTabReselected dereferences it with !!, so tab callbacks rely on
     * setupTabs having run.
     */
    private var homeTabAdapter: HomeTabAdapter? = null

    inner class HomeTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * This array sets both the page count and the tab labels, so adding a page needs a new
         * title here and a matching branch in getItem.
         */
        private val titles = arrayOf("Timeline", "Events", "Alerts")

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): Fragment {
            // Position 0 is the timeline and 1 is events; 2, and any other index, falls through to
            // the notifications page.
            return when (position) {
                0 -> TimelineFragment.newInstance()
                1 ->
                    HacklabEventFragment.newInstance()

                else -> NotificationFragment.newInstance()
            }
        }

        /**
         * Returns the fragment only if the pager has already added it to fm under the expected
         * tag, otherwise null.
         */
        fun getFragment(container: ViewPager, position: Int, fm: FragmentManager): Fragment? {
            return fm.findFragmentByTag(makeFragmentName(container.id, position))
        }

        /**
         * Rebuilds the tag FragmentPagerAdapter gives the fragments it adds: for a pager with id
         * 42, page 0 is tagged "android:switcher:42:0".
         */
        private fun makeFragmentName(viewId: Int, index: Int): String {
            return "android:switcher:$viewId:$index"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_home)
        // Must run before refreshToken, which reads prefsManager.id.
        initView()
        setupActionBar()
        setupTabs()
        refreshToken()
    }

    private fun refreshToken() {
        // The fetch is asynchronous; because the listener is registered with this activity, it is
        // removed if the activity stops before the token arrives.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this) { instanceIdResult ->
                val deviceToken = instanceIdResult.token
                // When offline, nothing is sent and the stored refresh flag keeps its current
                // value.
                if (isConnectedToInternet()) {
                    "https://api.example/hconnect/App/update_user_token.php".httpPost(
                        listOf("token" to deviceToken,
                            "user_id" to prefsManager.id)
                    ).responseString { _, _, result ->

                        when (result) {
                            is Result.Failure -> {
                                e("dogoogle sign in ${result.error}")
                            }

                            is Result.Success -> {
                                try {
                                    // Parsing happens inside the try, so a response that is not
                                    // valid JSON is absorbed by the catch below instead of
                                    // crashing.
                                    val obj = result.value.toJsonObject()
                                    if (obj.successful()) {
                                        v("token refreshed")
                                        // Cleared only when the parsed response reports success;
                                        // network failures and unsuccessful replies leave the flag
                                        // as it was.
                                        prefsManager.refreshToken = false
                                    }
                                } catch (e: Exception) {
                                    // an unparsable response leaves the refresh flag set
                                }
                            }
                        }
                    }

                }
            }
    }


    private fun initView() {
        prefsManager = PrefsManager(this)
        val img = prefsManager.pic

        if (!prefsManager.hasSubscribedToPush) {
            prefsManager.hasSubscribedToPush = true
        }


        if (prefsManager.refreshToken)
            refreshToken()


        findViewById<CircleImageView>(R.id.user_image).displayImage(img)
        findViewById<CircleImageView>(R.id.user_image).setOnClickListener {
            ProfileDialogFragment.newInstance()
                .show(supportFragmentManager, "ActionBottomDialog")
        }


        // Starts the post screen with request code 321; onActivityResult below filters on result
        // codes, not on this request code.
        write_post?.setOnClickListener { startActivityForResult<CreatePost>(321) }

    }

    private fun doLogout() {
        // The logout only runs after the user confirms with YES; NO closes the dialog and does
        // nothing else.
        alert("Do you want to logout?") {
            positiveButton("YES") {
                val prefs = PrefsManager(this@Home)
                // The unsubscribe call uses prefs.id and runs before prefs.logout().
                unsubscribeFrom(prefs.id)

                prefs.logout()

                val database = this@Home.database
                database.deleteAllRowsFromTables(database)

                startActivity<Login>()

                // Finishing Home after starting Login keeps Back from returning to the signed-in
                // screen.
                finish()

            }
            negativeButton("NO") {

            }
        }.show()

    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = "Hacklab Connect"

    }

    private fun setupTabs() {

        homeTabAdapter = HomeTabAdapter(supportFragmentManager)

        viewpager.adapter = homeTabAdapter

        viewpager.offscreenPageLimit = 4
        tabs.setupWithViewPager(viewpager)

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // The write-post button is scaled in on the timeline page and dismissed on every other
            // page.
            override fun onPageSelected(position: Int) {
                if (position == 0)
                    write_post.scaleUp()
                else
                    write_post.dismiss()
            }
        })

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

                // Tapping the already selected timeline tab scrolls its posts list back to the
                // top; the fragment is found by its pager tag and cast to TimelineFragment.
                if (tab?.position == 0) {
                    val fm = supportFragmentManager
                    val f =
                        homeTabAdapter!!.getFragment(viewpager, tab.position, fm) as TimelineFragment
                    f.view?.findViewById<RecyclerView>(R.id.posts)?.smoothScrollToPosition(0)
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

            }

        })

    }

    /**
     * Only result codes 123 and 321 are forwarded, with the request code unchanged, and only to
     * page 0; a null fragment means nothing is forwarded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 123 || resultCode == 321) {
            val fm = supportFragmentManager
            val f = homeTabAdapter?.getFragment(viewpager, 0, fm)
            f?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The profile dialog's login click leads to the logout confirmation dialog.
     */
    override fun onLoginClicked() {
        doLogout()
    }
}
