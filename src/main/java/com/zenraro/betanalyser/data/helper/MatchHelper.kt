/*
 * Turns a Match's flags and livescore status codes into display text, colour resource ids and View
 * visibility for match rows. Every function reads only the Match or numbers it is given. getStatus
 * also reads localized strings through MyApp.context. Status codes are compared as literal
 * strings, and isPostponed accepts both "POSTP" and "Postponed".
 */
package com.zenraro.betanalyser.data.helper

import android.view.View
import com.zenraro.betanalyser.MyApp
import com.zenraro.betanalyser.R
import com.zenraro.betanalyser.data.model.Match

object MatchHelper
{
    fun getTimeOrScore(match: Match): String
    {
        // Before kick-off this shows the local kick-off time as HH:mm from the UTC startingAt.
        // Afterwards it shows the score string. Either field being null throws.
        return if (!match.isStarted && !match.isFinished)
            TimeZoneHelper
                .fromUTCtoLocalWithFormat(match.livescore.startingAt!!, "HH:mm")
        else
            match.livescore.value!!
    }

    fun getTimeOrScoreTextColor(match: Match): Int
    {
        return when
        {
            // isStarted is tested first, so a started match whose status is "POSTP" is still
            // yellow.
            match.isStarted -> return R.color.match_status_yellow
            match.livescore.status == "POSTP" -> R.color.match_status_red
            else -> R.color.match_status_white
        }
    }

    fun getStatus(match: Match): String
    {
        return when
        {
            match.isFinished -> MyApp.context!!.getString(R.string.finished)
            // Finished is checked before started, so a finished match never shows a minute. A
            // running match at minute 67 shows "67'".
            !match.isStarted ->
                return when
                {
                        match.livescore.status == "NS" -> MyApp.context!!.getString(R.string.not_started)
                        match.livescore.status == "POSTP" -> MyApp.context!!.getString(R.string.postponed)
                        else -> match.livescore.status!!
                }
            else -> match.livescore.minute.toString() + "'"
        }
    }

    fun getStatusBackgroundVisibility(match: Match): Int { return if (match.inPlay) View.VISIBLE else View.INVISIBLE }

    fun getStatusTextColor(match: Match): Int
    {
        var color = R.color.match_status_white
        if (match.inPlay)
            color = R.color.match_status_black
        else if (!match.isStarted && match.livescore.status == "POSTP")
            color = R.color.match_status_red
        return color
    }

    fun getMatchStatusTextColor(match: Match): Int
    {
        var color: Int
        // Yellow needs a started match with a non-empty score, no never-finished status and not
        // finished. Any never-finished status gives red, even before kick-off.
        color = if (match.isStarted && !isStartedWithoutStatus(match) && !isMatchNeverFinished(match) && !match.isFinished)
            R.color.match_status_yellow
        else if (isMatchNeverFinished(match))
            R.color.match_status_red
        else
            R.color.match_status_white
        return color
    }

    fun isPostponed(match: Match): Boolean { return match.livescore.status == "Postponed" || match.livescore.status == "POSTP" }
    fun isCancelled(match: Match): Boolean { return match.livescore.status == "Cancelled" }
    fun isAbandoned(match: Match): Boolean { return match.livescore.status == "Abandoned" }
    private fun isSuspended(match: Match): Boolean { return match.livescore.status == "Suspended" }
    private fun isInterrupted(match: Match): Boolean { return match.livescore.status == "Interrupted" }
    // value!! throws when a started match carries a null score.
    private fun isStartedWithoutStatus(match: Match): Boolean { return match.isStarted && match.livescore.value!!.isEmpty() }

    private fun isMatchNeverFinished(match: Match): Boolean { return isPostponed(match) || isCancelled(match) || isAbandoned(match) || isSuspended(match) || isInterrupted(match) }

    // With redcards at 2, card slots 1 and 2 are visible and slot 3 is invisible.
    fun getRedCardVisibility(current_card: Int, redcards: Int): Int { return if (redcards >= current_card) View.VISIBLE else View.INVISIBLE }
}
