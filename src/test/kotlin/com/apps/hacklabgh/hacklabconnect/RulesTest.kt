/*
 * Unit checks, with no Android runtime, of the pure parsing and formatting helpers. They cover how
 * NumberUtils shortens counts, how JSONUtils turns the back end's JSON into typed posts and a
 * team, and which inputs make those readers return null or throw.
 */
package com.apps.hacklabgh.hacklabconnect

import com.apps.hacklabgh.hacklabconnect.utils.ImagePost
import com.apps.hacklabgh.hacklabconnect.utils.JSONUtils
import com.apps.hacklabgh.hacklabconnect.utils.LinkPost
import com.apps.hacklabgh.hacklabconnect.utils.NumberUtils
import com.apps.hacklabgh.hacklabconnect.utils.TextPost
import com.apps.hacklabgh.hacklabconnect.utils.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the timeline, posts and team screens read the back end's replies and counts by. */
class RulesTest {

    /**
     * Worked cases: 1540 is 1.54 thousand, shown as "1.5k". 15400 is 15.4 thousand, which is ten
     * units or more, so it loses its decimal and shows as "15k". 1000 drops a trailing ".0" and
     * shows as "1k". Negative counts keep their sign.
     */
    @Test
    fun countsShortenWithOneDecimalBelowTenUnits() {
        assertEquals(listOf("999", "1k", "1.5k", "15k", "2.3M", "-1.5k"),
            listOf(999, 1000, 1540, 15400, 2_345_678, -1540).map { NumberUtils.format(it) })
    }

    /**
     * Type "2" is read as ImagePost, "3" as LinkPost and "1" as TextPost. String counts become
     * Ints, is_like "1" means liked, and a post with no is_like is read as not liked.
     */
    @Test
    fun postsAreReadByTheirTypeWithTheirCountsAndLikes() {
        fun post(id: Int, type: Int, like: String) = """{"id":"$id","type":"$type","author_id":"3","name":"Ama","pic":"",
            "created_at":"2026-12-01 10:00:00","post":"p$id","image_url":"http://img/$id.jpg","link":"http://l/$id",
            "likes":"4","comments":"2"$like}"""
        val posts = JSONUtils.getPosts("""{"posts":[${post(1, 2, ",\"is_like\":\"1\"")},${post(2, 3, ",\"is_like\":\"0\"")},
            ${post(3, 1, "")}]}""".toJsonObject().array("posts"))
        assertEquals(listOf(2, 3, 1), posts.map { it.type })
        val image = posts[0].data as ImagePost
        assertEquals(listOf("http://img/1.jpg", 4, 2, true), listOf(image.image, image.noOfLikes, image.noOfComments, image.isLiked))
        assertEquals("http://l/2", (posts[1].data as LinkPost).link)
        assertEquals(false, (posts[2].data as TextPost).isLiked)
        // getPost reads a one-element array into that post and returns null for an empty array.
        assertEquals("3", JSONUtils.getPost("""{"posts":[${post(3, 1, "")}]}""".toJsonObject().array("posts"))!!.id)
        assertNull(JSONUtils.getPost("""{"posts":[]}""".toJsonObject().array("posts")))
    }

    /**
     * Numeric ids and the team code come back as Ints while the leader id stays a String. Gender
     * "2" reads as Female and "1" as Male, and a team with no team_code makes getTeam throw.
     */
    @Test
    fun aTeamNamesItsMembersGenderAndNeedsItsCode() {
        val team = JSONUtils.getTeam("""{"id":"5","team_name":"Bits","project_description":"An app","id_of_team_leader":"3",
            "team_code":"123456","team_members":[{"id":"3","name":"Ama","pic":"","gender":"2"},
            {"id":"4","name":"Kofi","pic":"","gender":"1"}]}""".toJsonObject())
        assertEquals(listOf(5, 123456, "3"), listOf(team.id, team.teamCode, team.idOfLeader))
        assertEquals(listOf("Female", "Male"), team.teamMembers.map { it.gender })
        val missingCode = runCatching { JSONUtils.getTeam("""{"id":"5","team_members":[]}""".toJsonObject()) }
        assertEquals(true, missingCode.isFailure)
    }
}
