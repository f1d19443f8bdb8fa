package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper

data class Medal(val days: Int, val emoji: String, val nameRes: Int)

/** Days in a row (up to today) with reading and prayer done, the days done this year, and the medals of the streak. */
data class UserStats(val currentStreak: Int, val completedDays: Int, val medals: List<Medal>)
