package com.garvarix.red_messenger.interfaces.Listeners;

/**
 * Interface for the Activity to execute global more specific onBack actions. This means that the
 * activity knows which fragment is active and than it can handle the backPress convinient
 */
public interface BackPressListener {
    /**
     * invoked if a BackPress has occurred
     */
    void onBackPressed();
}
