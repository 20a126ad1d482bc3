package com.garvarix.red_messenger.interfaces.Listeners;

import com.garvarix.red_messenger.fragments.HybridFragment;

/**
 * Interface to determine if a Fragment is shown in the current Frame
 */
public interface OnFragmentChangedListener {
    void onFragmentChanged(HybridFragment f);
}
