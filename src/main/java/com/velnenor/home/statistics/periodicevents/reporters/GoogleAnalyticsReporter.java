package com.velnenor.home.statistics.periodicevents.reporters;

/**
 * Reports one piece of statistics data to google analytics on every periodic report.
 */
public interface GoogleAnalyticsReporter {

    /**
     * Sends the data. Called on a background thread.
     */
    void reportDataToGoogle();
}
