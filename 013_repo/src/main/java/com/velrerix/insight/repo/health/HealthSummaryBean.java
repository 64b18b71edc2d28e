/*
 * Mutable HealthSummary holder. A default instance describes no samples: NOSAMPLE rating, null
 * score, empty note and no zones. The two-argument constructor marks the summary as sampled.
 * newWithNoSamples builds the empty case with a note. Zones are copied and sorted when set and are
 * handed out read-only.
 */
package com.velrerix.insight.repo.health;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HealthSummaryBean implements HealthSummary {
    private String note="";
    private HealthRating rating=HealthRating.NOSAMPLE;
    private BigDecimal score=null;
    private boolean hasNoSamples=true;
    private boolean hasSmallSamples=false;
    private List<HealthZone> zones= Collections.emptyList();
    
    public HealthSummaryBean(){
    }

    /**
     * The note stays empty and the zone list stays empty until the setters are called.
     */
    public HealthSummaryBean(HealthRating rating, BigDecimal score){
        this.rating=rating;
        this.score=score;
        this.hasNoSamples=false;
        this.hasSmallSamples=false;
    }

    public static HealthSummaryBean newWithNoSamples(){
        HealthSummaryBean res=new HealthSummaryBean(HealthRating.NOSAMPLE, null);
        // The constructor just cleared this flag, so it must be set back afterwards.
        res.setHasNoSamples(true);
        res.setNote("no samples");
        return res;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public HealthRating getRating() {
        return rating;
    }

    public void setRating(HealthRating rating) {
        this.rating = rating;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public boolean hasNoSamples() {
        return hasNoSamples;
    }

    public void setHasNoSamples(boolean hasNoSamples){
        this.hasNoSamples=hasNoSamples;
    }

    public boolean hasSmallSamples() {
        return hasSmallSamples;
    }

    public void setHasSmallSamples(boolean does) {
        this.hasSmallSamples=does;
    }

    public List<HealthZone> getZones() {
        // The view wraps the list that is current at call time; a later setZones swaps in a new
        // list, and earlier views keep showing the old one.
        return Collections.unmodifiableList(zones);
    }

    public void setZones(List<HealthZone> newZones){
        // Copying keeps later changes to the caller's list from reordering or altering these
        // zones. A null argument throws NullPointerException.
        this.zones=new ArrayList<HealthZone>(newZones);
        Collections.sort(this.zones, DescendingHealthZoneComparator.INSTANCE);
    }
}
