package com.jalvevo.allies;

/**
 * This is the interface used to watch the Model for changes.
 */

public interface ModelObserver {
    /**
     * This is called whenever the model state changes.
     */
    public void modelStateChanged(Model model);
}

// *** End of ModelObserver.java ***
