/*
 * Shows an editable list of TeamMember entries in a RecyclerView with name, gender and picture.
 * When isEdit is true, each row shows a remove control whose tap reports the member and its bound
 * position through itemClick. The list itself changes only when the caller invokes remove or add.
 * These edit the backing list and notify RecyclerView, so the rows stay in step with the list.
 */
package com.apps.hacklabgh.hacklabconnect.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.apps.hacklabgh.hacklabconnect.R
import com.apps.hacklabgh.hacklabconnect.offline.PrefsManager
import com.apps.hacklabgh.hacklabconnect.utils.TeamMember
import com.apps.hacklabgh.hacklabconnect.utils.displayImage
import com.apps.hacklabgh.hacklabconnect.utils.gone
import com.apps.hacklabgh.hacklabconnect.utils.inflate
import com.apps.hacklabgh.hacklabconnect.utils.setFont
import com.apps.hacklabgh.hacklabconnect.utils.visible

import java.util.ArrayList

class TeamMemberAdapter(private var mContext : Context, private var isEdit : Boolean,private val teamMembers: ArrayList<TeamMember>,
                        private val itemClick: (TeamMember,Int) -> Unit) : RecyclerView.Adapter<TeamMemberAdapter.ViewHolder>() {

    private var prefsManager: PrefsManager = PrefsManager(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.team_member_layout))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        teamMembers[position].apply {
            with(holder) {
                nameText.setFont("Gotham-Bold.otf")
                genderText.setFont()
                speakerPic.displayImage(pic)
                nameText.text = name
                genderText.text = gender
                if(isEdit){
                    remove.visible()
                    remove.setOnClickListener { itemClick(this@apply,position) }
                }else{
                    remove.gone()
                }

            }
        }
    }

    fun remove(position: Int){
        teamMembers.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one shift down one index. For example, removing index 1 of 4
        // moves former items 2 and 3 to indexes 1 and 2. Rebinding them matters because each
        // remove listener captured its position at bind time and would otherwise report the old
        // index.
        notifyItemRangeChanged(position, teamMembers.size)
    }

    fun add(teamMember: TeamMember){
        teamMembers.add(teamMember)
        // The new member goes at the end, so its index is the new size minus one: with 3 members
        // before, it lands at index 3. notifyDataSetChanged then rebinds every row.
        notifyItemInserted(teamMembers.size-1)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = teamMembers.size

    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView){
        var nameText: TextView = convertView.findViewById(R.id.name_text)
        var genderText: TextView = convertView.findViewById(R.id.about_text)
        var container: RelativeLayout = convertView.findViewById(R.id.container)
        var speakerPic : ImageView = convertView.findViewById(R.id.speaker_pic)
        var remove : TextView = convertView.findViewById(R.id.remove_team_member)
    }
}
