package com.zenraro.betanalyser.monetize.fragments;

/**
 * What every list fragment supplies: its layout, how it loads its items and how it shows its empty
 * states.
 */
public interface MainFragment {
    int getLayoutResId();

    /**
     * Fills or refreshes the list; what is loaded is up to each fragment.
     */
    void loadMatches();

    void showEmptyStates();
}
