package org.ellaria.common.cli.objects;

/**
 * Counts the good and bad action lines of a run.
 */
public class TrackingCounts {
    protected int good = 0;
    protected int bad = 0;

    public void addGood() {
        good++;
    }

    public void addBad() {
        bad++;
    }

    /**
     * This is also true when nothing ran and both counts are 0.
     */
    public boolean noBad() {
        return bad == 0;
    }

    public int getGood() {
        return good;
    }

    public int getBad() {
        return bad;
    }
}
