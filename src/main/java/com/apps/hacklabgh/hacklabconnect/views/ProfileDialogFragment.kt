package com.apps.hacklabgh.hacklabconnect.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Bottom sheet with the signed-in user's picture, name and email, and a logout button. The
 * logout itself is left to the hosting activity, which must implement LoginClickListener;
 * under any other activity the button only closes the sheet.
 */
class ProfileDialogFragment : BottomSheetDialogFragment() {

    /**
     * Implemented by the hosting activity, which does the actual logout.
     */
    interface LoginClickListener {
        fun onLoginClicked()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireContext does not throw here, because the fragment is attached while its view
        // exists.
        val prefsManager = PrefsManager(requireContext())

        // The details are read once, when the sheet opens; later changes to PrefsManager don't
        // show until it is opened again.
        view.findViewById<CircleImageView>(R.id.profile_pic)?.displayImage(prefsManager.pic)
        view.findViewById<TextView>(R.id.profile_name)?.text = prefsManager.name
        view.findViewById<TextView>(R.id.profile_email)?.text = prefsManager.email

        view.findViewById<Button>(R.id.logout)?.setOnClickListener {
            // The listener is taken before dismissing, so the sheet is gone by the time the
            // activity asks the user to confirm.
            val listener = activity as? LoginClickListener
            dismiss()
            listener?.onLoginClicked()
        }
    }

    companion object {
        /**
         * Takes no arguments: everything shown comes from PrefsManager.
         */
        fun newInstance(): ProfileDialogFragment = ProfileDialogFragment()
    }
}
