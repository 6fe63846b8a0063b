/*
 * Keeps fragments and their tab titles in two parallel lists that only addFragment fills, one
 * entry in each per call, so position n gives the nth fragment and the nth title. getCount reads
 * only the fragment list, and getTabsDates returns the live title list.
 */
package com.zenraro.betanalyser.data.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * This adapter is needed for the viewpager
 */
class ViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    var selectedTab: Int? = null

    private val mFragmentList = ArrayList<Fragment>()
    private val tabsTitles = ArrayList<String>()

    fun getTabsDates(): List<String> {
        return tabsTitles
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabsTitles[position]
    }

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        tabsTitles.add(title)
    }
}
