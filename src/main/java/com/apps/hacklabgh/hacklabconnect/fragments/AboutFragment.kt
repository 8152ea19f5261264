package com.apps.hacklabgh.hacklabconnect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.wrapCast

/**
 * The "About" tab of a hacklab event: its about text, scrollable.
 */
class AboutFragment : Fragment() {
    /**
     * Empty until onCreate reads the arguments, so the text view never gets null.
     */
    private var about: String = ""

    /**
     * about stays empty when the fragment is created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            about = it.getString(ARG_ABOUT).wrapCast()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.about_text)?.apply {
            setFont()
            // onCreate has already run by now, so about holds the argument text.
            text = about
        }
    }

    companion object {
        /**
         * The one key both newInstance and onCreate use.
         */
        private const val ARG_ABOUT = "about"

        /**
         * @param about the hacklab event's about text
         * @return A new instance of fragment AboutFragment.
         */
        fun newInstance(about: String) =
                AboutFragment().apply {
                    // Passed as arguments so the text is still there when the system recreates the
                    // fragment.
                    arguments = Bundle().apply {
                        putString(ARG_ABOUT, about)
                    }
                }
    }
}
