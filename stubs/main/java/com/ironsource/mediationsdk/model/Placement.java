package com.ironsource.mediationsdk.model;

/** Stand-in for an IronSource placement: its name. */
public class Placement {
    private final String name;

    /**
     * Takes only a name; IronSource's Placement also carries a reward name and amount.
     */
    public Placement(String name) {
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }

    @Override
    public String toString() {
        return "placement name: " + name;
    }
}
